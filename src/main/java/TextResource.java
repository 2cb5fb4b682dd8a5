import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The numbered texts of a UTF-8 resource file, /name.txt: a line for each entry, its number, a
 * space and its text, where \n stands for a line break. get returns the characters themselves,
 * or with a font their glyphs in that font.
 */
public final class TextResource {
    private Hashtable entries = new Hashtable();
    private final BitmapFont font;

    public TextResource(String name, BitmapFont font) {
        this.font = font;
        String text = load("/" + name + ".txt");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            int space = text.indexOf(' ', start);
            if (space > start && space < end) {
                String entry = text.substring(space + 1, end);
                // \n inside an entry is a line break
                for (int i; (i = entry.indexOf("\\n")) >= 0;) {
                    entry = entry.substring(0, i) + '\n' + entry.substring(i + 2);
                }
                entries.put(new Integer(Integer.parseInt(text.substring(start, space))), entry);
            }
            start = end + 1;
        }
    }

    public int[] get(int id) {
        String entry = (String) entries.get(new Integer(id));
        if (entry == null) entry = "";
        int[] chars = new int[entry.length()];
        for (int i = 0; i < chars.length; i++) chars[i] = entry.charAt(i);
        return font == null ? chars : font.remap(chars);
    }

    public void close() {
        entries = null;
    }

    // the whole resource as text, or an empty text where it cannot be read
    public static String load(String path) {
        try {
            InputStream in = TextResource.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
