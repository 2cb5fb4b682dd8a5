import java.util.Random;

/**
 * The rules of the game and the phone's players. GameBoard draws and animates what happens here:
 * each call of advanceTurn takes one step of the game, and the person's moves come in through the
 * table slots that GameBoard fills when the person's card lands.
 */
public final class Board {
    // where a card is, besides a player's hand (0 to 3)
    static final int DECK = 4, TABLE = 5, BEATEN = 6;
    // steps of the game: dealing, leading a bout, playing it
    static final int DEAL = 0, LEAD = 1, BOUT = 2;

    public int[] columns = new int[36];
    public int[] rows = new int[36];
    public int[] slots = new int[12];
    public int[] states = new int[36];
    public int[] choices = new int[4];
    // per player: out of play; [0] also once the game is over
    public boolean[] gameOver = new boolean[4];
    public int playerCount, currentPlayer, previousPlayer, playableCount, state, gameType;
    public int trumpSuit = -1;
    public boolean networked, canMove, initialized;

    private final Random random = new Random();
    // where each card is by the rules, ahead of the cards still flying on screen
    final int[] owner = new int[36];
    final int[] deck = new int[36];
    final int[] table = new int[12];
    int dealt, outCount, attacker;
    boolean taking;
    // attackers that added nothing since the table last changed
    final boolean[] passed = new boolean[4];
    // players in the order they get cards
    private int[] dealOrder;
    private int dealIndex;

    public Board(GameBoard game) {
        for (int i = 0; i < 36; i++) {
            columns[i] = i % 9;
            rows[i] = i / 9;
        }
    }

    // a new deal: start is 1 for a Bluetooth game and -1 otherwise
    public void setup(int type, int players, int start) {
        gameType = type;
        playerCount = players;
        networked = start == 1;
        for (int i = 0; i < 36; i++) deck[i] = i;
        for (int i = 35; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        if (networked) shareDeal();
        for (int i = 0; i < 36; i++) owner[deck[i]] = states[deck[i]] = DECK;
        for (int i = 0; i < 12; i++) slots[i] = table[i] = -1;
        for (int i = 0; i < 4; i++) {
            choices[i] = -1;
            gameOver[i] = false;
            passed[i] = false;
            GameBoard.playerCards[i] = 0;
        }
        dealt = outCount = 0;
        taking = false;
        canMove = false;
        state = DEAL;
        currentPlayer = previousPlayer = -1;
        trumpSuit = rows[deck[35]];
        // the screen starts from an empty table and full deck as well
        GameBoard.trumpCard = deck[35];
        GameBoard.deckCount = 36;
        GameBoard.handCount = 0;
        GameBoard.inputMode = GameBoard.actionIndex = GameBoard.pendingInput = 0;
        GameBoard.selectedIndex = -1;
        GameBoard.delayTicks = 0;
        GameBoard.sweepTarget = -1;
        GameBoard.sweepCount = 0;
        for (int i = 0; i < GameBoard.targetPlayer.length; i++) GameBoard.targetPlayer[i] = -1;
        for (int i = 0; i < 12; i++) GameBoard.placeCard[i] = -1;
        for (int i = 0; i < 36; i++) GameBoard.tableState[i] = 0;
        // six rounds of one card each
        dealOrder = new int[6 * players];
        for (int i = 0; i < dealOrder.length; i++) dealOrder[i] = i % players;
        // the joining phone is the dealer's player 1, so its first card goes to the other phone
        if (networked && !GameSession.hosting) {
            for (int i = 0; i < dealOrder.length; i++) dealOrder[i] = 1 - dealOrder[i];
        }
        dealIndex = 0;
        initialized = false;
        // the first card flies at once, so GameBoard sees the deal begin
        deal();
    }

    public boolean hasCards() {
        return dealt < 36 || outCount < playerCount;
    }

    public int countFor(int player) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            if (owner[i] == player) n++;
        }
        return n;
    }

    public void release() {
        dealOrder = null;
    }

    // after the person's hand changed on screen
    public void updatePiles() {
        if (GameBoard.inputMode != 0) await(GameBoard.inputMode);
    }

    // after the person's own card landed, and once the first deal has landed
    public void refreshStatus() {
        collect();
        updatePiles();
    }

    //  ONE STEP OF THE GAME
    public void advanceTurn() {
        collect();
        if (state == DEAL) {
            deal();
        } else if (flying()) {
            // the last cards dealt are still on their way
        } else if (state == LEAD) {
            if (attacker == 0) {
                await(1);
            } else if (networked) {
                remote();
            } else {
                play(attacker, 0, lead(attacker));
            }
        } else if (!taking && firstOpen() >= 0) {
            defend();
        } else {
            attack();
        }
    }

    // picks up the cards the person laid: GameBoard fills the slot when such a card lands
    private void collect() {
        for (int i = 0; i < 12; i++) {
            if (slots[i] != -1 && table[i] == -1) {
                int card = slots[i];
                if (state == 3) {
                    // GameBoard has already passed the defence on
                    state = BOUT;
                    attacker = 0;
                }
                GameBoard.inputMode = 0;
                laid(0, i, card);
            }
        }
    }

    // who puts card on the table, in slot
    private void laid(int who, int slot, int card) {
        table[slot] = card;
        owner[card] = TABLE;
        if (state == LEAD) state = BOUT;
        if (slot % 2 == 1) canMove = false;
        clearPasses();
        // with the deck empty, a player without cards is out
        if (dealt == 36 && countFor(who) == 0) goOut(who);
    }

    private void play(int who, int slot, int card) {
        laid(who, slot, card);
        GameBoard.placeDrop(slot, who, card);
        GameBoard.delayTicks += Render.sizes[PD.cfg[3]];
    }

    private void goOut(int who) {
        gameOver[who] = true;
        choices[outCount++] = who;
    }

    // the defender takes: every attacker may add again, up to the limit
    private void take() {
        taking = true;
        clearPasses();
    }

    private void clearPasses() {
        for (int i = 0; i < 4; i++) passed[i] = false;
    }

    // whether dealt cards are still on their way
    private boolean flying() {
        return GameBoard.countFlyingTo(-1) < Render.offsets[PD.cfg[3]];
    }

    //  DEALING
    private void deal() {
        while (dealIndex < dealOrder.length && (countFor(dealOrder[dealIndex]) >= 6 || gameOver[dealOrder[dealIndex]])) {
            dealIndex++;
        }
        if (dealIndex < dealOrder.length && dealt < 36) {
            int before = GameBoard.deckCount;
            GameBoard.createDrop(dealOrder[dealIndex], deck[dealt]);
            // a refused card is dealt again on a later step
            if (GameBoard.deckCount < before) owner[deck[dealt++]] = dealOrder[dealIndex];
            return;
        }
        if (flying()) return;
        if (currentPlayer == -1) attacker = firstAttacker();
        if (dealt == 36) {
            for (int i = 0; i < playerCount; i++) {
                if (!gameOver[i] && countFor(i) == 0) goOut(i);
            }
        }
        if (playerCount - outCount < 2) {
            finish();
            return;
        }
        if (gameOver[attacker]) attacker = next(attacker);
        previousPlayer = attacker;
        currentPlayer = next(attacker);
        canMove = gameType == 1;
        taking = false;
        clearPasses();
        state = LEAD;
    }

    // the holder of the lowest trump, or of the lowest card where nobody holds a trump
    private int firstAttacker() {
        int best = 0, value = 1000;
        for (int i = 0; i < 36; i++) {
            int v = cost(i) + (rows[i] == trumpSuit ? -200 : 0);
            if (owner[i] < 4 && v < value) {
                value = v;
                best = owner[i];
            }
        }
        return best;
    }

    private void finish() {
        int fool = -1;
        for (int i = 0; i < playerCount; i++) {
            if (!gameOver[i]) fool = i;
        }
        choices[playerCount - 1] = fool;
        state = fool == -1 ? 9 : (fool == 0 ? 8 : 7);
        gameOver[0] = true;
        GameBoard.inputMode = GameBoard.actionIndex = 0;
    }

    //  THE BOUT
    private void defend() {
        int defender = currentPlayer;
        if (defender == 0) {
            await(2);
            return;
        }
        if (networked) {
            remote();
            return;
        }
        int open = table[firstOpen()];
        int cover = -1, transfer = -1;
        for (int i = 0; i < 36; i++) {
            if (owner[i] != defender) continue;
            if (covers(open, i) && (cover == -1 || cost(i) < cost(cover))) cover = i;
            if (canTransfer(i) && (transfer == -1 || cost(i) < cost(transfer))) transfer = i;
        }
        if (transfer != -1 && (cover == -1 || (rows[cover] == trumpSuit && rows[transfer] != trumpSuit))) {
            // the defence goes on to the next player
            play(defender, freeAttackSlot(), transfer);
            transferred(defender);
        } else if (cover != -1) {
            play(defender, firstOpen() + 1, cover);
        } else {
            take();
            GameBoard.displayEffectForPlayer(GameBoard.statusLabel, defender);
            GameBoard.delayTicks += Render.sizes[PD.cfg[3]];
        }
    }

    // the defence goes on from who to the next player with cards
    private void transferred(int who) {
        attacker = previousPlayer = who;
        currentPlayer = nextWithCards(who);
        GameBoard.displayEffectForPlayer(GameBoard.noticeLabel, who);
    }

    // the attackers, from the one who led, may add cards until all of them pass
    private void attack() {
        for (int k = 0; k < playerCount; k++) {
            int p = (attacker + k) % playerCount;
            if (p == currentPlayer || gameOver[p] || passed[p]) continue;
            if (p == 0) {
                await(p == attacker && !taking ? 1 : 3);
                return;
            }
            if (networked) {
                remote();
                return;
            }
            int card = -1;
            for (int i = 0; i < 36; i++) {
                if (owner[i] == p && mayAdd(i) && (dealt == 36 || (rows[i] != trumpSuit && columns[i] < 5))
                        && (card == -1 || cost(i) < cost(card))) {
                    card = i;
                }
            }
            if (card != -1) {
                play(p, freeAttackSlot(), card);
            } else {
                passed[p] = true;
                GameBoard.displayEffectForPlayer(GameBoard.promptLabel, p);
                GameBoard.delayTicks += Render.sizes[PD.cfg[3]];
            }
            return;
        }
        endBout();
    }

    private void endBout() {
        int defender = currentPlayer;
        for (int i = 0; i < 12; i++) {
            if (table[i] != -1) owner[table[i]] = taking ? defender : BEATEN;
            table[i] = -1;
        }
        GameBoard.animateMany(taking ? defender : BEATEN);
        // refill: attackers from the one who led, then the defender
        dealOrder = new int[playerCount];
        int n = 0;
        for (int k = 0; k < playerCount; k++) {
            int p = (attacker + k) % playerCount;
            if (p != defender) dealOrder[n++] = p;
        }
        dealOrder[n] = defender;
        dealIndex = 0;
        attacker = taking ? next(defender) : defender;
        if (gameOver[defender] && !taking) attacker = next(defender);
        state = DEAL;
    }

    //  THE OTHER PHONE
    /**
     * The dealer sends the game type and the deck's order; the joining phone waits for them and
     * plays that deal.
     */
    private void shareDeal() {
        byte[] deal = new byte[38];
        try {
            if (GameSession.hosting) {
                deal[1] = (byte) gameType;
                for (int i = 0; i < 36; i++) deal[2 + i] = (byte) deck[i];
                GameSession.send(deal);
                return;
            }
            while ((deal = GameSession.receive()) == null && Main.connected) BaseCanvas.pause();
            gameType = deal[1];
            for (int i = 0; i < 36; i++) deck[i] = deal[2 + i];
        } catch (Exception e) {
            Main.connected = false;
        }
    }

    // the other phone's move, as its GameBoard sent it: code, slot and card
    private void remote() {
        byte[] move = GameSession.receive();
        if (move == null) return;
        int code = move[0];
        if (code == 5) {
            passed[1] = true;
            GameBoard.displayEffectForPlayer(GameBoard.promptLabel, 1);
        } else if (code == 6) {
            take();
            GameBoard.displayEffectForPlayer(GameBoard.statusLabel, 1);
        } else {
            play(1, move[1], move[2]);
            if (code == 4) transferred(1);
        }
    }

    //  THE PERSON
    /**
     * Lets the person play: mode 1 leads or adds as the attacker, 2 defends, 3 adds beside another
     * attacker or after the defender took. With nothing to add the person passes at once.
     */
    private void await(int mode) {
        if (gameOver[0]) return;
        int pending = GameBoard.pendingInput;
        GameBoard.pendingInput = 0;
        if (pending == 2) {
            take();
        }
        if (pending == 1 || pending == 3) passed[0] = true;
        // GameBoard sends the other moves itself
        if (pending == 1) GameBoard.sendCommand((byte) 5, (byte) 0, (byte) 0);
        if (pending != 0) {
            GameBoard.inputMode = GameBoard.actionIndex = 0;
            return;
        }
        int open = firstOpen();
        int count = 0;
        for (int i = 0; i < 36; i++) {
            boolean cover = mode == 2 && owner[i] == 0 && covers(table[open], i);
            boolean transfer = mode == 2 && owner[i] == 0 && canTransfer(i);
            GameBoard.cardState[i] = cover || transfer || (mode != 2 && owner[i] == 0 && (state == LEAD || mayAdd(i)));
            if (GameBoard.cardState[i]) count++;
            int both = GameBoard.tableState[i] == 3 ? 3 : 2;
            GameBoard.tableState[i] = transfer ? (cover ? both : 1) : 0;
        }
        if (count == 0 && mode != 2 && state != LEAD) {
            passed[0] = true;
            GameBoard.sendCommand((byte) 5, (byte) 0, (byte) 0);
            GameBoard.inputMode = GameBoard.actionIndex = 0;
            return;
        }
        GameBoard.inputMode = mode;
        GameBoard.actionIndex = mode == 2 ? 3 : (state == LEAD ? 0 : 2);
        playableCount = 0;
        for (int i = 0; i < GameBoard.handCount; i++) {
            if (GameBoard.cards[i] != -1 && GameBoard.cardState[GameBoard.cards[i]]) playableCount++;
        }
        int selected = GameBoard.selectedIndex;
        if (selected < 0 || selected >= GameBoard.handCount || GameBoard.cards[selected] == -1
                || !GameBoard.cardState[GameBoard.cards[selected]]) {
            GameBoard.selectedIndex = -1;
            for (int i = GameBoard.handCount - 1; i >= 0; i--) {
                if (GameBoard.cards[i] != -1 && GameBoard.cardState[GameBoard.cards[i]]) GameBoard.selectedIndex = i;
            }
        }
    }

    //  THE RULES
    // whether card beats the attack card
    private boolean covers(int attack, int card) {
        if (rows[card] == rows[attack]) return columns[card] > columns[attack];
        return rows[card] == trumpSuit;
    }

    // whether card may pass the defence on to the next player
    private boolean canTransfer(int card) {
        int attacks = attackCount();
        if (!canMove || attacks == 6 || columns[card] != columns[table[0]]) return false;
        for (int i = 1; i < 12; i += 2) {
            if (table[i] != -1) return false;
        }
        return countFor(nextWithCards(currentPlayer)) >= attacks + 1;
    }

    // whether an attacker may add card to the table
    private boolean mayAdd(int card) {
        int attacks = attackCount(), open = 0;
        for (int i = 0; i < 12; i += 2) {
            if (table[i] != -1 && table[i + 1] == -1) open++;
        }
        if (attacks == 6 || open >= countFor(currentPlayer)) return false;
        for (int i = 0; i < 12; i++) {
            if (table[i] != -1 && columns[table[i]] == columns[card]) return true;
        }
        return false;
    }

    private int attackCount() {
        int n = 0;
        for (int i = 0; i < 12; i += 2) {
            if (table[i] != -1) n++;
        }
        return n;
    }

    // the first attack card not covered yet, or -1
    private int firstOpen() {
        for (int i = 0; i < 12; i += 2) {
            if (table[i] != -1 && table[i + 1] == -1) return i;
        }
        return -1;
    }

    private int freeAttackSlot() {
        for (int i = 0; i < 12; i += 2) {
            if (table[i] == -1 && GameBoard.placeCard[i] == -1) return i;
        }
        return -1;
    }

    // how much a phone player would rather keep a card: trumps last, then by rank
    private int cost(int card) {
        return (rows[card] == trumpSuit ? 100 : 0) + columns[card] * 4 + rows[card];
    }

    // the lowest card of a phone player's lead, keeping trumps while it can
    private int lead(int who) {
        int best = -1;
        for (int i = 0; i < 36; i++) {
            if (owner[i] == who && (best == -1 || cost(i) < cost(best))) best = i;
        }
        return best;
    }

    private int next(int player) {
        for (int k = 1; k < playerCount; k++) {
            int p = (player + k) % playerCount;
            if (!gameOver[p]) return p;
        }
        return player;
    }

    // as GameBoard finds the player a transfer goes to
    private int nextWithCards(int player) {
        for (int k = 1; k <= playerCount; k++) {
            int p = (player + k) % playerCount;
            if (countFor(p) > 0) return p;
        }
        return -1;
    }
}
