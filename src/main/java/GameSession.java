/**
 * The Bluetooth link to the other phone. Not written yet: a session never becomes ready.
 */
public final class GameSession {

    public GameSession(int role) {}

    public static boolean isReady() {
        return false;
    }

    public static void abort() {}

    public static void send(byte[] message) {}

    public static boolean isOpen() {
        return false;
    }

    public static void close() {}
}
