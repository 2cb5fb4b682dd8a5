/**
 * The rules of the game. Not written yet: it deals nothing.
 */
public final class Board {
    public int[] columns = new int[36];
    public int[] rows = new int[36];
    public int[] slots = new int[12];
    public int[] states = new int[36];
    public int[] choices = new int[4];
    public boolean[] gameOver = new boolean[1];
    public int playerCount, currentPlayer, previousPlayer, playableCount, state, difficulty;
    public int trumpSuit = -1;
    public boolean networked, canMove, initialized;

    public Board(GameBoard game) {}

    public void setup(int type, int players, int start) {
        difficulty = type;
        playerCount = players;
        for (int i = 0; i < 12; i++) slots[i] = -1;
    }

    public boolean hasCards() {
        return true;
    }

    public void advanceTurn() {}

    public void updatePiles() {}

    public void refreshStatus() {}

    public int countFor(int player) {
        return 0;
    }

    public void release() {}
}
