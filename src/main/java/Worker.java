import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music and sounds on a thread of its own, so the game and menu loops never wait on a
 * player. Each call only queues a request. A sound that cannot be created or started is skipped.
 * The thread ends once Main has dropped it. (It cannot extend Thread, whose stop is final.)
 */
public final class Worker implements Runnable {
    private static final int LOAD = 0, PLAY = 1, STOP = 2, RELEASE = 3;

    private final Vector queue = new Vector();
    // the players of the loaded sounds, null where one could not be created
    Player[] players = new Player[0];
    // the player playing now
    Player current;

    public void start() {
        new Thread(this).start();
    }

    // loads one music file as sound 0
    public void load(String path) {
        post(LOAD, new String[] {path}, 0);
    }

    // loads count sounds named name0.ext, name1.ext and so on
    public void playMusic(String name, String ext, int count) {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) paths[i] = "/" + name + i + "." + ext;
        post(LOAD, paths, 0);
    }

    /**
     * Plays loaded sound i, loops times or without end for -1, in place of what plays now. With
     * on 0 the sound is off: nothing plays, and what played stops.
     */
    public void play(int i, int loops, int on) {
        if (on == 0) {
            stop();
        } else {
            post(PLAY, new Integer(i), loops);
        }
    }

    public void playTone(int i, int loops, int on) {
        play(i, loops, on);
    }

    public void stop() {
        post(STOP, null, 0);
    }

    public void stopAll() {
        stop();
    }

    public void stopMusic() {
        stop();
    }

    // stops and frees every player
    public void release() {
        post(RELEASE, null, 0);
    }

    private void post(int command, Object what, int loops) {
        synchronized (queue) {
            queue.addElement(new Object[] {new Integer(command), what, new Integer(loops)});
            queue.notify();
        }
    }

    public void run() {
        while (Main.worker == this || !queue.isEmpty()) {
            Object[] request;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait(200);
                    } catch (InterruptedException e) {}
                    continue;
                }
                request = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            int command = ((Integer) request[0]).intValue();
            if (command != PLAY) stopPlayer();
            if (command == LOAD || command == RELEASE) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) players[i].close();
                }
                String[] sounds = command == LOAD ? (String[]) request[1] : new String[0];
                players = new Player[sounds.length];
                for (int i = 0; i < sounds.length; i++) players[i] = create(sounds[i]);
            } else if (command == PLAY) {
                start(((Integer) request[1]).intValue(), ((Integer) request[2]).intValue());
            }
        }
    }

    private void stopPlayer() {
        try {
            if (current != null) current.stop();
        } catch (Exception e) {}
        current = null;
    }

    private Player create(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    private void start(int i, int loops) {
        stopPlayer();
        if (i >= players.length || players[i] == null) return;
        try {
            players[i].setLoopCount(loops);
            players[i].start();
            current = players[i];
        } catch (Throwable e) {}
    }
}
