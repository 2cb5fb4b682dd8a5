import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, in this JVM, and presses its keys.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static DisplayAccess display;

    public static void start(String... options) {
        String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", "PD.jad", "PD"}, 0,
                args, options.length, 5);
        new Thread(() -> Headless.main(args)).start();
        waitFor("the MIDlet's display", () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            display = access == null ? null : access.getDisplayAccess();
            return display != null && display.getCurrent() != null;
        }, 20000);
    }

    // starts the MIDlet and answers the sound question, with sound on or off
    public static void startToMenu(boolean sound, String... options) {
        start(options);
        // the first logo shows, then the question on the plain menu background
        waitFor("the logo", () -> color(50, 100) == 0xf0f0f0, 20000);
        waitFor("the sound question", () -> color(50, 100) == 0x141e5a, 20000);
        sleep(500);
        key(sound ? DOWN : UP);
        key(FIRE);
        waitForMenu();
    }

    public static void waitForMenu() {
        // the items move with negative speeds only once they have come in: then menu is set again
        waitFor("the main menu", () -> MenuScreen.menu >= 0 && MenuScreen.itemSpeed != null
                && MenuScreen.itemSpeed[0] < 0, 30000);
        sleep(300);
    }

    // moves down the main menu to item and opens it
    public static void open(int item) {
        while (MenuScreen.menu != item) key(DOWN);
        key(FIRE);
        waitForScreen();
    }

    // after a menu item was chosen: its screen runs once the menu has moved out
    public static void waitForScreen() {
        waitFor("the menu to move out", () -> MenuScreen.menu >= 0 && MenuScreen.itemSpeed[0] > 0, 20000);
        sleep(300);
    }

    // from the main menu, through the setup screen, into a game
    public static void newGame() {
        key(FIRE);
        waitForScreen();
        key(SOFT_LEFT);
        waitFor("the deal", () -> GameBoard.board != null && GameBoard.board.playerCount > 0, 20000);
    }

    public static void playToEnd() {
        playToEnd(() -> {});
    }

    /**
     * Plays the person's part until the game ends: the first card the rules allow, taking when
     * nothing covers, and the right soft key on a beaten bout, after which afterBeaten runs.
     */
    public static void playToEnd(Runnable afterBeaten) {
        long end = System.currentTimeMillis() + 600000;
        int turns = 0;
        while (GameBoard.board.state < 7) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not end");
            if (GameBoard.rulesPending) {
                key(SOFT_RIGHT);
                afterBeaten.run();
            } else if (GameBoard.inputMode != 0 && !GameBoard.isAnimating && GameBoard.delayTicks <= 0) {
                // now and then another card first: the selection moves only among playable cards
                if (GameBoard.board.playableCount > 1 && (turns++ % 2) == 0) {
                    key(RIGHT);
                    if (!GameBoard.cardState[GameBoard.cards[GameBoard.selectedIndex]]) {
                        throw new AssertionError("a card the rules forbid was selected");
                    }
                }
                key(GameBoard.selectedIndex != -1 ? FIRE : SOFT_RIGHT);
            } else {
                sleep(20);
            }
        }
    }

    // a JVM of its own running mainClass on the tests' class path, headless
    public static ProcessBuilder process(String... mainClassAndOptions) {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true");
        builder.command().addAll(Arrays.asList(mainClassAndOptions));
        return builder.redirectErrorStream(true);
    }

    // holds a key for a few frames, then lets it go
    public static void key(int code) {
        display.keyPressed(code);
        sync();
        sleep(150);
        display.keyReleased(code);
        sync();
        sleep(150);
    }

    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static int color(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // null until the screen is first drawn
        return image == null ? -1 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
