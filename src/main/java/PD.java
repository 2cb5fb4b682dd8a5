import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It loads the settings and the scores, shows the Main canvas and runs it on a thread
 * of its own; everything else reads the shared state kept here.
 */
public final class PD extends MIDlet {
    public static PD midlet;
    public static Main main;
    /**
     * 0 sound, 1 hand order, 2 game type, 3 animation speed, 4 number of players, 5 to 14 the
     * player's name as glyphs of the text font (0 for no letter).
     */
    public static byte[] cfg = new byte[15];
    // won and lost, for throw-in, Bluetooth throw-in, transfer and Bluetooth transfer
    public static int[] wins = new int[8];
    public static boolean noSettings;
    public static boolean bluetooth;

    public void startApp() {
        if (main != null) return;
        midlet = this;
        byte[] stored = Storage.load("PD.CONFIG");
        noSettings = stored == null || stored.length != cfg.length;
        if (noSettings) {
            cfg = new byte[] {1, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        } else {
            cfg = stored;
        }
        // out of range values fall back to the defaults
        if (cfg[4] < 2 || cfg[4] > 4) cfg[4] = 2;
        if (cfg[3] < 0 || cfg[3] > 2) cfg[3] = 1;
        stored = Storage.load("PD.SAVEGAME");
        if (stored != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
                for (int i = 0; i < wins.length; i++) wins[i] = in.readInt();
            } catch (Exception e) {}
        }
        // the Bluetooth game is offered only where the phone's radio works
        try {
            LocalDevice.getLocalDevice();
            bluetooth = true;
        } catch (Throwable e) {}
        main = new Main();
        Display.getDisplay(this).setCurrent(main);
        new Thread(main).start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
