import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link to the other phone. Creating a game offers the game's service and waits for
 * one phone; joining looks for that service until it is found. Both run on a thread of their own,
 * which then reads what the other phone sends, each message behind a byte of its length. A broken
 * link clears Main.connected.
 */
public final class GameSession implements Runnable {
    private static final String SERVICE = "5044c0de0fa1400b8a6b0c1d2e3f4a5b";

    // the phone that created the game, which deals
    public static boolean hosting;
    private static GameSession current;
    private static boolean ready;
    private static StreamConnectionNotifier notifier;
    private static StreamConnection link;
    private static DataOutputStream out;
    private static final Vector inbox = new Vector();

    // 2 creates a game, 1 joins one
    public GameSession(int role) {
        close();
        hosting = role == 2;
        ready = false;
        inbox.removeAllElements();
        current = this;
        new Thread(this).start();
    }

    public void run() {
        try {
            StreamConnection connection;
            if (hosting) {
                notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=PD");
                connection = notifier.acceptAndOpen();
            } else {
                DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                String url = null;
                while (url == null && current == this) {
                    url = agent.selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                }
                connection = (StreamConnection) Connector.open(url);
            }
            DataInputStream in = connection.openDataInputStream();
            synchronized (GameSession.class) {
                if (current != this) {
                    connection.close();
                    return;
                }
                link = connection;
                out = connection.openDataOutputStream();
                ready = true;
            }
            while (true) {
                byte[] message = new byte[in.readUnsignedByte()];
                in.readFully(message);
                inbox.addElement(message);
            }
        } catch (Throwable e) {}
        if (current == this && ready) Main.connected = false;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void abort() {
        close();
    }

    public static synchronized void send(byte[] message) throws Exception {
        out.writeByte(message.length);
        out.write(message);
        out.flush();
    }

    // the oldest message not read yet, or null
    public static byte[] receive() {
        synchronized (inbox) {
            if (inbox.isEmpty()) return null;
            byte[] message = (byte[]) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    public static boolean isOpen() {
        return link != null;
    }

    public static synchronized void close() {
        current = null;
        ready = false;
        try {
            if (notifier != null) notifier.close();
        } catch (Exception e) {}
        try {
            if (link != null) link.close();
        } catch (Exception e) {}
        notifier = null;
        link = null;
        out = null;
    }
}
