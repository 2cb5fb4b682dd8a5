import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With sound on, each sound starts its player on the worker's thread: the menu music, the
 * options' toggle, the in-game menu's music and toggle, a beaten bout, the win or the loss.
 */
public class SoundTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu(true);
    }

    // the worker plays loaded sound i, or nothing for -1
    private static void playing(String what, int i) {
        Phone.waitFor(what, () -> {
            Player player = Main.worker.current;
            if (i == -1) return player == null;
            return player != null && player == Main.worker.players[i] && player.getState() == Player.STARTED;
        }, 5000);
    }

    @Test
    public void eachSoundStartsItsPlayer() {
        assertEquals(1, PD.cfg[0]);
        playing("the menu music", 0);
        Phone.open(4);
        Phone.key(Phone.FIRE);
        playing("the options' sound off", -1);
        Phone.key(Phone.FIRE);
        playing("the options' sound on", 0);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForMenu();
        while (MenuScreen.menu != 1) Phone.key(Phone.UP);
        Phone.newGame();
        Phone.waitFor("the game's sounds", () -> Main.worker.players.length == 4, 5000);
        Phone.key(Phone.SOFT_LEFT);
        playing("the in-game menu's music", 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        playing("the in-game menu's sound off", -1);
        Phone.key(Phone.FIRE);
        playing("the in-game menu's sound on", 3);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        playing("the menu closed", -1);
        boolean[] beaten = {false};
        Phone.playToEnd(() -> {
            playing("a beaten bout", 0);
            beaten[0] = true;
        });
        assertTrue(beaten[0]);
        int state = GameBoard.board.state;
        if (state != 9) playing(state == 7 ? "the win" : "the loss", state == 7 ? 2 : 1);
    }
}
