import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules Board plays by, each case laid out on a table of its own: the person's choices show
 * in GameBoard.cardState and tableState, a phone player's card in GameBoard.placeCard.
 */
public class BoardRulesTest {
    private static final int TRUMP = 3;
    private Board board;

    // rank 0 is a six, 8 an ace
    private static int card(int rank, int suit) {
        return suit * 9 + rank;
    }

    // a dealt game whose hands and table each test lays out itself; suit 3 is trumps
    private Board start(int players, int type) {
        PD.cfg = new byte[] {0, 0, 0, 1, (byte) players, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Main.worker = new Worker();
        int flights = Render.offsets[1];
        GameBoard.targetPlayer = new int[flights];
        GameBoard.targetX = new int[flights];
        GameBoard.targetY = new int[flights];
        GameBoard.targetCard = new int[flights];
        GameBoard.targetPhase = new int[flights];
        GameBoard.placeCard = new int[12];
        GameBoard.placePlayer = new int[12];
        GameBoard.placeStep = new int[12];
        GameBoard.placeFromX = new int[12];
        GameBoard.placeFromY = new int[12];
        GameBoard.dropX = new int[12];
        GameBoard.dropY = new int[12];
        GameBoard.dropSpeed = new int[12];
        GameBoard.dropCard = new int[12];
        GameBoard.playerCards = new int[4];
        GameBoard.cards = new int[36];
        GameBoard.cardState = new boolean[36];
        GameBoard.tableState = new int[36];
        GameBoard.effectLabel = new int[4][];
        GameBoard.effectTimer = new int[4];
        board = GameBoard.board = new Board(null);
        board.setup(type, players, -1);
        Arrays.fill(board.owner, Board.DECK);
        Arrays.fill(GameBoard.targetPlayer, -1);
        board.trumpSuit = TRUMP;
        board.dealt = 24;
        return board;
    }

    private void give(int player, int... cards) {
        for (int c : cards) board.owner[c] = player;
        // the person's hand on screen as well
        if (player == 0) {
            for (int c : cards) GameBoard.cards[GameBoard.handCount++] = c;
        }
    }

    // a bout under way: slot i holds cards[i], -1 for none
    private void bout(int attacker, int defender, int... cards) {
        board.attacker = attacker;
        board.currentPlayer = defender;
        board.state = Board.BOUT;
        board.canMove = board.gameType == 1;
        for (int i = 0; i < cards.length; i++) {
            board.table[i] = board.slots[i] = cards[i];
            if (cards[i] != -1) board.owner[cards[i]] = Board.TABLE;
        }
    }

    @Test
    public void aCardCoversAHigherOfItsSuitOrAnyPlainCardWithATrump() {
        start(2, 0);
        give(0, card(3, 0), card(1, 0), card(0, TRUMP), card(5, 1));
        give(1, card(7, 2));
        bout(1, 0, card(2, 0));
        board.advanceTurn();
        assertEquals(2, GameBoard.inputMode);
        assertEquals(3, GameBoard.actionIndex);
        assertTrue(GameBoard.cardState[card(3, 0)]);
        assertFalse(GameBoard.cardState[card(1, 0)]);
        assertTrue(GameBoard.cardState[card(0, TRUMP)]);
        assertFalse(GameBoard.cardState[card(5, 1)]);
        // a trump only by a higher trump
        bout(1, 0, card(4, TRUMP));
        give(0, card(8, TRUMP), card(8, 0));
        board.advanceTurn();
        assertFalse(GameBoard.cardState[card(0, TRUMP)]);
        assertTrue(GameBoard.cardState[card(8, TRUMP)]);
        assertFalse(GameBoard.cardState[card(8, 0)]);
    }

    @Test
    public void attackersAddOnlyRanksOnTheTableAndNoMoreThanTheDefenderCanCover() {
        start(2, 0);
        give(0, card(2, 1), card(3, 2), card(4, 1));
        give(1, card(8, 0), card(8, 1));
        bout(0, 1, card(2, 0), card(3, 0));
        board.advanceTurn();
        assertEquals(1, GameBoard.inputMode);
        assertEquals(2, GameBoard.actionIndex);
        assertTrue(GameBoard.cardState[card(2, 1)]);
        assertTrue(GameBoard.cardState[card(3, 2)]);
        assertFalse(GameBoard.cardState[card(4, 1)]);
        // the defender takes with two cards and one open card: one more may come, not two
        board.taking = true;
        bout(0, 1, card(2, 0), -1);
        board.advanceTurn();
        assertEquals(3, GameBoard.inputMode);
        assertTrue(GameBoard.cardState[card(2, 1)]);
        bout(0, 1, card(2, 0), -1, card(2, 2));
        board.advanceTurn();
        assertEquals(0, GameBoard.inputMode);
        // six attack cards are the most
        start(2, 0);
        give(0, card(0, 3));
        give(1, card(8, 0), card(8, 1), card(8, 2));
        bout(0, 1, card(0, 0), card(1, 0), card(0, 1), card(1, 1), card(0, 2), card(1, 2), card(2, 0), card(3, 0),
                card(2, 1), card(3, 1), card(2, 2), card(3, 2));
        board.advanceTurn();
        assertEquals(0, GameBoard.inputMode);
    }

    @Test
    public void aTransferNeedsTheRankNoCoverYetAndANextPlayerWithCardsEnough() {
        start(2, 1);
        give(0, card(2, 1), card(2, TRUMP), card(5, 1));
        give(1, card(8, 0), card(8, 1));
        bout(1, 0, card(2, 0));
        board.advanceTurn();
        assertEquals(1, GameBoard.tableState[card(2, 1)]);
        assertTrue(GameBoard.cardState[card(2, 1)]);
        // a trump of the rank may cover or transfer
        assertEquals(2, GameBoard.tableState[card(2, TRUMP)]);
        assertEquals(0, GameBoard.tableState[card(5, 1)]);
        // the next player would hold fewer cards than would lie on the table
        board.owner[card(8, 1)] = Board.BEATEN;
        board.advanceTurn();
        assertFalse(GameBoard.cardState[card(2, 1)]);
        // not once a card is covered
        board.owner[card(8, 1)] = 1;
        bout(1, 0, card(2, 0), card(3, 0), card(2, 2));
        board.canMove = false;
        board.advanceTurn();
        assertFalse(GameBoard.cardState[card(2, 1)]);
        // never in the throw-in game
        start(2, 0);
        give(0, card(2, 1));
        give(1, card(8, 0), card(8, 1));
        bout(1, 0, card(2, 0));
        board.advanceTurn();
        assertFalse(GameBoard.cardState[card(2, 1)]);
    }

    @Test
    public void aPhoneDefendsWithItsCheapestCoverTakesOrTransfersToSpareATrump() {
        start(2, 0);
        give(0, card(8, 2));
        give(1, card(6, 0), card(3, 0), card(0, TRUMP));
        bout(0, 1, card(2, 0));
        board.advanceTurn();
        assertEquals(card(3, 0), GameBoard.placeCard[1]);
        start(2, 0);
        give(0, card(8, 2));
        give(1, card(1, 0), card(0, TRUMP));
        bout(0, 1, card(2, 0));
        board.advanceTurn();
        assertEquals(card(0, TRUMP), GameBoard.placeCard[1]);
        start(2, 0);
        give(0, card(8, 2));
        give(1, card(1, 0), card(5, 1));
        bout(0, 1, card(2, 0));
        board.advanceTurn();
        assertTrue(board.taking);
        assertEquals(-1, GameBoard.placeCard[1]);
        start(3, 1);
        give(0, card(8, 2), card(7, 2));
        give(1, card(2, 1), card(0, TRUMP));
        give(2, card(8, 1), card(7, 1));
        bout(0, 1, card(2, 0));
        board.advanceTurn();
        assertEquals(card(2, 1), GameBoard.placeCard[2]);
        assertEquals(2, board.currentPlayer);
        assertEquals(1, board.attacker);
    }

    @Test
    public void aPhoneLeadsItsLowestPlainCardAndAddsLowCardsKeepingTrumpsWhileTheDeckLasts() {
        start(2, 0);
        give(0, card(8, 2));
        give(1, card(0, TRUMP), card(3, 0), card(1, 1));
        board.attacker = 1;
        board.currentPlayer = 0;
        board.state = Board.LEAD;
        board.advanceTurn();
        assertEquals(card(1, 1), GameBoard.placeCard[0]);
        start(2, 0);
        give(0, card(8, 2), card(8, 1));
        give(1, card(1, 2), card(1, TRUMP));
        bout(1, 0, card(1, 1), card(3, 1), -1, -1, -1, -1, card(7, 3), card(8, 3));
        board.advanceTurn();
        assertEquals(card(1, 2), GameBoard.placeCard[2]);
        // only the trump is left: kept while the deck has cards, added once it is empty
        board.owner[card(1, 2)] = Board.BEATEN;
        board.table[2] = board.slots[2] = -1;
        GameBoard.placeCard[2] = -1;
        board.advanceTurn();
        assertEquals(-1, GameBoard.placeCard[2]);
        board.passed[1] = false;
        board.dealt = 36;
        board.advanceTurn();
        assertEquals(card(1, TRUMP), GameBoard.placeCard[2]);
    }

    @Test
    public void aBeatenBoutLeavesTheGameAndHandsRefillAttackersFirst() {
        start(4, 0);
        // the person is out, so nothing waits on the person's key
        board.gameOver[0] = true;
        give(1, card(0, 0), card(1, 0), card(2, 0), card(3, 0));
        give(2, card(4, 0), card(5, 0), card(6, 0));
        give(3, card(0, 1), card(1, 1), card(2, 1), card(3, 1), card(4, 1));
        bout(1, 2, card(0, 2), card(1, 2), card(0, 3), card(1, 3));
        board.passed[1] = board.passed[3] = true;
        // the cards to deal next, which nobody holds
        int[] next = {card(8, 0), card(8, 1), card(8, 2), card(7, 2), card(6, 2), card(5, 2)};
        System.arraycopy(next, 0, board.deck, 24, 6);
        board.advanceTurn();
        assertEquals(Board.BEATEN, board.owner[card(0, 2)]);
        assertEquals(Board.BEATEN, board.owner[card(1, 3)]);
        assertEquals(-1, board.table[0]);
        // the defender leads next; first the attacker who led gets two, the other one, the defender three
        assertEquals(2, board.attacker);
        int[] order = new int[6];
        for (int i = 0; i < 6; i++) {
            board.advanceTurn();
            Arrays.fill(GameBoard.targetPlayer, -1);
            order[i] = board.owner[board.deck[24 + i]];
        }
        assertArrayEquals(new int[] {1, 1, 3, 2, 2, 2}, order);
        // a defender who takes gets the table and the next player leads
        bout(2, 3, card(2, 2), -1);
        board.taking = true;
        board.passed[1] = board.passed[2] = true;
        board.advanceTurn();
        assertEquals(3, board.owner[card(2, 2)]);
        assertEquals(1, board.attacker);
    }

    @Test
    public void playersWithoutCardsGoOutAndTheLastHolderIsTheFool() {
        start(3, 0);
        board.dealt = 36;
        give(2, card(0, 0));
        board.state = Board.DEAL;
        board.currentPlayer = 1;
        board.advanceTurn();
        assertEquals(7, board.state);
        assertArrayEquals(new int[] {0, 1, 2}, Arrays.copyOf(board.choices, 3));
        assertTrue(board.gameOver[0]);
        // the person holds the last cards
        start(2, 0);
        board.dealt = 36;
        give(0, card(0, 0));
        board.state = Board.DEAL;
        board.currentPlayer = 1;
        board.advanceTurn();
        assertEquals(8, board.state);
        // the last cards went out together: no fool
        start(2, 0);
        board.dealt = 36;
        board.state = Board.DEAL;
        board.currentPlayer = 1;
        board.advanceTurn();
        assertEquals(9, board.state);
        assertEquals(-1, board.choices[1]);
    }
}
