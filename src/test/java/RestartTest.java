import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Settings made in one run of the game are there in the next: each run is a JVM of its own, with
 * its record stores in files, and each ends through the quit question.
 */
public class RestartTest {

    // one run of the phone: with "change" it sets options, name, game type and players first
    public static void main(String[] args) {
        Phone.startToMenu(false, "--rms", "file", "--quit");
        if (args.length > 0) {
            // options: hand order by suit, fast animation
            Phone.open(4);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.SOFT_LEFT);
            Phone.waitForMenu();
            // new game: a letter more in the name, the transfer game, three players
            Phone.open(1);
            Phone.key(Phone.FIRE);
            Phone.sleep(300);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.SOFT_LEFT);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitForMenu();
        }
        System.out.println("CFG " + Arrays.toString(PD.cfg));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    // runs the phone to its end and returns the settings it printed
    private static String run(File home, String... args) throws Exception {
        ProcessBuilder builder = Phone.process("-Duser.home=" + home, "RestartTest");
        builder.command().addAll(Arrays.asList(args));
        Process phone = builder.start();
        String settings = null;
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(phone.getInputStream()))) {
            for (String line; (line = lines.readLine()) != null;) {
                if (line.startsWith("CFG ")) settings = line.substring(4);
            }
        }
        // the quit question's Yes ends the program
        assertTrue(phone.waitFor(60, TimeUnit.SECONDS));
        return settings;
    }

    @Test
    public void settingsSurviveClosingAndStartingAgain() throws Exception {
        File home = new File("target/restart-home");
        deleteAll(home);
        String changed = run(home, "change");
        // sound off, by suit, transfer, fast, three players, "PlayerA" in the text font's glyphs
        String expected = "[0, 1, 1, 2, 3, 16, 38, 27, 51, 31, 44, 1, 0, 0, 0]";
        assertEquals(expected, changed);
        assertEquals(expected, run(home));
    }

    private static void deleteAll(File file) {
        File[] inside = file.listFiles();
        if (inside != null) {
            for (File f : inside) deleteAll(f);
        }
        file.delete();
    }
}
