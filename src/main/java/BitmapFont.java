import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from /name.png, its glyphs side by side in one row for each mode (0 plain, 1
 * highlighted). /name.txt names the characters in glyph order on its first line and gives their
 * widths on the second. Glyph 0 is the space, which also stands for any character the font lacks.
 */
public final class BitmapFont {
    public int height;
    public int[] charWidths;
    // the gap left between two parts of a line
    public int[] spacing;
    private int[] offsets;
    private String chars;
    private Image image;

    public BitmapFont(String name) {
        image = BaseCanvas.loadImage("/" + name + ".png");
        height = image.getHeight() / 2;
        String text = TextResource.load("/" + name + ".txt");
        int end = text.indexOf('\n');
        chars = text.substring(0, end);
        charWidths = new int[chars.length()];
        offsets = new int[chars.length()];
        int glyph = 0, x = 0;
        for (int i = end + 1; i <= text.length() && glyph < charWidths.length; i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                charWidths[glyph] = charWidths[glyph] * 10 + (c - '0');
            } else if (charWidths[glyph] > 0) {
                offsets[glyph] = x;
                x += charWidths[glyph++];
            }
        }
        spacing = new int[] {charWidths[0]};
    }

    public void release() {
        image = null;
    }

    public int stringWidth(int[] glyphs) {
        int width = 0;
        for (int i = 0; i < glyphs.length; i++) width += charWidths[glyphs[i]];
        return width;
    }

    public void drawString(Graphics g, int x, int y, int mode, int[] glyphs) {
        for (int i = 0; i < glyphs.length; i++) {
            drawChar(g, x, y, mode, glyphs[i]);
            x += charWidths[glyphs[i]];
        }
    }

    public void drawChar(Graphics g, int x, int y, int mode, int glyph) {
        g.setClip(x, y, charWidths[glyph], height);
        g.drawImage(image, x - offsets[glyph], y - mode * height, 0);
        g.setClip(0, 0, 176, 220);
    }

    // character codes to glyphs
    public int[] remap(int[] codes) {
        int[] glyphs = new int[codes.length];
        for (int i = 0; i < codes.length; i++) glyphs[i] = glyph(codes[i]);
        return glyphs;
    }

    private int glyph(int code) {
        int glyph = chars.indexOf(code);
        return glyph < 0 ? 0 : glyph;
    }

    public int[] encode(String text) {
        int[] codes = new int[text.length()];
        for (int i = 0; i < codes.length; i++) codes[i] = text.charAt(i);
        return remap(codes);
    }

    /**
     * Breaks character codes into lines of glyphs no wider than width, at spaces and at line
     * breaks; a word wider than a line keeps a line of its own.
     */
    public int[][] wrap(int[] codes, int width) {
        Vector lines = new Vector();
        int start = 0, space = -1, lineWidth = 0;
        for (int i = 0; i <= codes.length; i++) {
            if (i == codes.length || codes[i] == '\n') {
                lines.addElement(part(codes, start, i));
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            lineWidth += charWidths[glyph(codes[i])];
            if (lineWidth > width && space > start) {
                lines.addElement(part(codes, start, space));
                start = space + 1;
                space = -1;
                lineWidth = stringWidth(part(codes, start, i + 1));
            }
            if (codes[i] == ' ') space = i;
        }
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private int[] part(int[] codes, int from, int to) {
        int[] slice = new int[to - from];
        System.arraycopy(codes, from, slice, 0, slice.length);
        return remap(slice);
    }

    public static int[] concat(int[] a, int[] b) {
        int[] joined = new int[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
