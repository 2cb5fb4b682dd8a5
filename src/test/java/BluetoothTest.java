/*
 * Drives a Bluetooth game between this JVM's phone and a second phone in a JVM of its own, both on
 * an emulated radio served at localhost port 8090. start runs that server on a thread and waits
 * until the port accepts connections before starting the MIDlet with sound off. The tests run in
 * name order on the one MIDlet, and b and c start the peer, whose RESULT line a reader thread
 * passes on through result.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.emu.EmuServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    private static Process peer;
    /**
     * Written by the reader thread and polled by waitFor on the test thread, hence volatile; null
     * until the peer prints its RESULT line.
     */
    private static volatile String result;

    @BeforeClass
    public static void start() {
        new Thread(() -> {
            try {
                EmuServer.main(new String[] {"--port", "8090"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // A connection that opens and closes at once only proves the server is listening; until
        // then each try fails and the poll goes on for up to 20 seconds.
        Phone.waitFor("the emulated radio", () -> {
            try (Socket socket = new Socket("localhost", 8090)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        Phone.startToMenu(false);
    }

    @AfterClass
    public static void stop() {
        if (peer != null) peer.destroy();
    }

    // the other phone joins from a JVM of its own
    private static void startPeer() throws Exception {
        // Cleared so a line left by an earlier peer cannot satisfy the wait for this game's
        // results.
        result = null;
        peer = Phone.process("-Dbluecove.stack=emulator", "Peer").start();
        new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null;) {
                    if (line.startsWith("RESULT ")) result = line.substring(7);
                }
            } catch (Exception e) {}
        }).start();
    }

    // from the main menu to the Bluetooth screen, then create a game
    private static void createGame() {
        assertTrue(PD.bluetooth);
        Phone.open(2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the wait", () -> Main.session != null, 10000);
    }

    @Test
    public void a_cancellingTheWaitReturnsToTheMenu() {
        createGame();
        Phone.sleep(500);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
        assertFalse(GameSession.isOpen());
        assertNull(Main.session);
    }

    @Test
    public void b_twoPhonesPlayAGameToItsResults() throws Exception {
        int[] before = PD.wins.clone();
        createGame();
        startPeer();
        Phone.waitFor("the game", () -> GameBoard.board != null && GameBoard.board.initialized, 90000);
        Board board = GameBoard.board;
        assertTrue(board.networked);
        Phone.playToEnd();
        Phone.waitFor("the other phone's results", () -> result != null, 60000);
        // the same game on both phones: the same fool, each phone being its own player 0, or a draw
        int state = board.state;
        // Each phone counts itself as player 0, so the results mirror: a win here (7) is the
        // peer's loss (8, fool 0), a loss here (8) the peer's win (7, fool 1), and a draw (9)
        // reads 9 -1 on both.
        assertEquals(state == 9 ? "9 -1" : (state == 7 ? "8 0" : "7 1"), result);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.sleep(500);
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
        // Networked results count in wins 2 and 3, apart from the single-phone wins 0 and 1; a
        // draw counts in neither.
        if (state == 7) assertEquals(before[2] + 1, PD.wins[2]);
        if (state == 8) assertEquals(before[3] + 1, PD.wins[3]);
        peer.destroy();
        // Waiting for the exit keeps this peer off the radio before the next test starts another.
        peer.waitFor();
    }

    @Test
    public void c_closingTheOtherPhoneMidGameShowsTheDisconnectNotice() throws Exception {
        createGame();
        startPeer();
        Phone.waitFor("the game", () -> GameBoard.board != null && GameBoard.board.initialized, 90000);
        Phone.waitFor("the first bout", () -> GameBoard.board.currentPlayer != -1, 60000);
        peer.destroy();
        // the notice shows on the menu background before the game's buffers are freed
        Phone.waitFor("the disconnect notice", () -> !Main.connected && GameBoard.targetPlayer != null
                && Phone.color(1, 1) == 0x141e5a, 30000);
        assertTrue(GameBoard.board.state < 7);
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
    }
}
