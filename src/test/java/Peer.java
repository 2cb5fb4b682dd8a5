/**
 * The other phone of a Bluetooth game, in a JVM of its own: it joins the game, plays it by key
 * presses to its results, and prints them as "RESULT state fool".
 */
public final class Peer {

    public static void main(String[] args) {
        Phone.startToMenu(false);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen();
        for (int i = 0; i < 3; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the game", () -> GameBoard.board != null && GameBoard.board.initialized, 90000);
        Phone.playToEnd();
        Board board = GameBoard.board;
        System.out.println("RESULT " + board.state + " " + board.choices[1]);
    }
}
