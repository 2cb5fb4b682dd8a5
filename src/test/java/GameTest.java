import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
    }

    @Test
    public void wholeGameToTheResults() {
        Phone.newGame();
        long t = System.currentTimeMillis();
        Phone.playToEnd();
        System.out.println("game took " + (System.currentTimeMillis() - t) + " state " + GameBoard.board.state);
        Board board = GameBoard.board;
        assertTrue(board.gameOver[0]);
    }
}
