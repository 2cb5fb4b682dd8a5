/*
 * Runs the application's top-level loop: the constructor prepares the screen, menu background,
 * font and a started worker, and run alternates the main menu with game boards chosen by the
 * menu's returned id. Each screen is created, run through its static entry point, released and
 * followed by a garbage collection. On exit the shared resources are released and the midlet
 * destroyed.
 */
import javax.microedition.lcdui.Image;

public final class Main extends BaseCanvas implements Runnable {
    /**
     * Set by the constructor to the most recently created canvas so static code can reach it.
     */
    public static Main instance;

    public static Image menuBack;
    public static BitmapFont font;

    public static boolean exitRequested;
    public static boolean scoresChanged = true;
    public static boolean playAgain = false;

    public static GameSession session = null;
    public static boolean connected = false;
    public static int bluetoothType = 0;

    public static Worker worker;

    public Main() {
        instance = this;
        initScreen();
        menuBack = loadImage("/menuback.png");
        font = new BitmapFont("gfont");
        worker = new Worker();
        worker.start();
     }

    private static void releaseResources() {
        menuBack = null;
        font.release();
        font = null;
        worker.release();
        worker = null;
    }

    public final void drawLabel(int[] text, boolean spin, int side) {
        // With spin the label starts 2 pixels from the left edge, otherwise it ends at x 174, 2
        // pixels from the right; y is 220 minus one font height minus 2.
        int x = spin ? 2 : (174 - font.stringWidth(text));
        font.drawString(graphics, x, 220 - font.height - 2, side % 2, text);
    }

    // forgets every key, after waiting for a press when wait is set
    public final void clearKeys(boolean wait) {
        if (wait) waitForKey(true);
        keyReleased(0);
    }

    public final void run() {
        try {
            exitRequested = false;
            playAgain = false;
            int sceneId = 1;
            do {
                session = null;
                connected = false;
                new MenuScreen();
                // The returned id is passed back in on the next pass; the first call gets 1.
                sceneId = MenuScreen.runMainMenu(sceneId);
                MenuScreen.release();
                System.gc();

                if (sceneId == 0 || sceneId == 1) {
                    new GameBoard();
                    int type = PD.cfg[2];
                    int playerCount = PD.cfg[4];
                    // Stays -1 for the overlay timer unless type 2 replaces it with 100.
                    int startDelay = -1;
                    // Type 2 picks a random type of 0 or 1 and a player count from 2 to 4, with a
                    // start delay of 100.
                    if (type == 2) {
                        type = randomInt(2);
                        playerCount = 2 + randomInt(3);
                        startDelay = 100;
                    }
                    GameBoard.overlayAnimTimer = startDelay;
                    GameBoard.runGame(sceneId, type, playerCount);
                    GameBoard.release();
                    System.gc();

                } else if (sceneId == 2) {
                    new GameBoard();
                    // Id 2 always runs with two players and the stored bluetoothType as the game
                    // type; ids other than 0, 1, 2 and 8 simply return to the menu.
                    GameBoard.runGame(sceneId, bluetoothType, 2);
                    GameBoard.release();
                    System.gc();

                } else if (sceneId == 8) {
                    exitRequested = true;
                }

            } while (!exitRequested);

            releaseResources();
            PD.midlet.destroyApp(false);
        } catch (Throwable error) {}
    }
}
