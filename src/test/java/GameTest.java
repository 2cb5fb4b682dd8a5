/*
 * Plays whole single-phone games by key presses on one MIDlet started with sound off, then checks
 * the results, the scores and the menus. The tests run in name order because they share state: the
 * setup screen keeps the last game's type and player count, and each setup step moves on from
 * there, so b's one type step gives type 1 after a's default game and c's one more gives type 2.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
    }

    // from the setup screen: the game type and the number of players, each a step on
    private static void setup(int types, int players) {
        Phone.open(1);
        // the overwrite question, once a game was played
        if (MenuScreen.saveGame) {
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.sleep(300);
        }
        // DOWN moves to the type row, the next DOWN to the players row; each FIRE steps the value
        // on that row.
        Phone.key(Phone.DOWN);
        for (int i = 0; i < types; i++) Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        for (int i = 0; i < players; i++) Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the deal", () -> GameBoard.board != null && GameBoard.board.playerCount > 0, 20000);
    }

    // the in-game menu's item, chosen
    private static void gameMenu(int item) {
        Phone.key(Phone.SOFT_LEFT);
        for (int i = 0; i < item; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void a_aWholeGameEndsOnTheResultsAndCountsOnTheScores() {
        Phone.newGame();
        Board board = GameBoard.board;
        assertEquals(2, board.playerCount);
        assertEquals(0, board.gameType);
        gameMenu(0);
        Phone.playToEnd();
        int state = board.state;
        // places and the fool, or a draw
        assertTrue(board.gameOver[0]);
        // choices[1] holds the fool: -1 for a draw (9), 0 when the person lost (8), 1 when the
        // person won (7).
        assertEquals(state == 9 ? -1 : (state == 8 ? 0 : 1), board.choices[1]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.sleep(500);
        // no more games
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
        // A win counts in wins[0], a loss in wins[1], a draw in neither.
        assertEquals(state == 7 ? 1 : 0, PD.wins[0]);
        assertEquals(state == 8 ? 1 : 0, PD.wins[1]);
        // sound is off: nothing played
        assertNull(Main.worker.current);
        Phone.open(3);
        // Row 3 of the scores screen is the win count, encoded in the menu font.
        assertArrayEquals(Main.font.encode("Won: " + PD.wins[0]), MenuScreen.score[3]);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForMenu();
    }

    @Test
    public void b_fourPlayersTransferRestartAndPlayAgain() {
        setup(1, 2);
        Board board = GameBoard.board;
        assertEquals(4, board.playerCount);
        assertEquals(1, board.gameType);
        // restart, confirmed: a new deal
        gameMenu(1);
        Phone.sleep(300);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The restart keeps the same Board object, so the wait polls the captured board until it
        // is dealt again.
        Phone.waitFor("the new deal", () -> board.initialized && board.currentPlayer != -1, 20000);
        Phone.playToEnd();
        int fool = board.choices[3];
        // With four players the fool is in choices[3]: -1 exactly on a draw, 0 exactly when the
        // person lost.
        assertEquals(board.state == 9, fool == -1);
        assertEquals(board.state == 8, fool == 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.sleep(500);
        // play again: the next game deals
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Playing again builds a new Board, told apart from the captured one by identity.
        Phone.waitFor("the next game", () -> GameBoard.board != null && GameBoard.board != board
                && GameBoard.board.initialized, 30000);
        assertEquals(4, GameBoard.board.playerCount);
        gameMenu(3);
        Phone.waitForMenu();
    }

    @Test
    public void c_theRandomTypeNamesThePickedTypeOverTheTable() {
        setup(1, 0);
        assertEquals(2, PD.cfg[2]);
        Board board = GameBoard.board;
        Phone.waitFor("the picked type", () -> GameBoard.overlayLabel != null, 5000);
        assertTrue(GameBoard.overlayAnimTimer > -1);
        // The overlay shows the very label hint holds for the type the random choice picked.
        assertSame(GameBoard.hint[board.gameType], GameBoard.overlayLabel);
        assertTrue(board.playerCount >= 2 && board.playerCount <= 4);
        gameMenu(3);
        Phone.waitForMenu();
    }
}
