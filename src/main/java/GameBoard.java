/*
 * Runs the in-game screen on a 176x220 canvas: the constructor loads card sheets, props and labels
 * into static fields, and runGame loops per frame, reading keys in checkInput, advancing card
 * movements in updateAnimations, asking the Board for its next turn once movements and delayTicks
 * allow, and painting with paintBoard. Movements use three sets of parallel arrays: deck flights
 * (target*), hand-to-table moves (place*) and table sweeps (drop*), started by createDrop,
 * placeDrop and animateMany. updateEffects slides an ashtray or cup prop across the screen, and
 * keys or moving cards push it away. All state is static: the constructor runs first, runGame
 * allocates the movement buffers, and release frees the rest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and every method other than the constructor is static, so building a second instance
 * overwrites the state of the first; Board receives this instance when it is created.
 */
public final class GameBoard {

    public static Main main;
    public static Graphics graphics;
    public static FrameTimer timer;
    /**
     * Supplies the card layout tables (columns give the sheet column, rows the sheet row and the
     * suit used for trump checks), the twelve table slots, per-card states and the turn logic.
     */
    public static Board board;
    /**
     * Card sheets are nine columns by four rows and are cut into cells by clipping, as the
     * constructor's width/9 and height/4 show; trump holds four suit icons and digits ten glyphs
     * side by side.
     */
    public static Image background, menuBack, digits, defender, trump, miniCard, bigCard, cover,
    ashtray, cigaret, stub, cup;
    /**
     * Picks the route of the ashtray prop: true slides it up from the bottom edge to (100,145),
     * false slides it in from the right to (112,47); runMenu sets it true and restores false on
     * exit.
     */
    public static boolean vertical = false;
    /**
     * phase 0xff means no prop is shown, 0 to 7 are ashtray stages and 8 to 10 cup stages;
     * phaseTimer counts frames down before the next stage, and ashStep and stubStep hold the
     * current slide speed in pixels per frame.
     */
    public static int ashX, ashY, ashStep, stubX, stubY, stubStep, phaseTimer, phase = 0xff;
    public static int bigWidth, bigHeight, miniWidth, miniHeight, trumpWidth, trumpHeight, digWidth, digHeight;
    /**
     * -1 hides both the trump card and the trump suit icon in paintBoard.
     */
    public static int trumpCard = -1;
    /**
     * The local hand by position; only the first handCount entries are used, and a -1 marks a card
     * already sent to the table, which updateAnimations squeezes out when that card lands.
     */
    public static int[] cards;
    /**
     * Indexed by card id; true lets the card be selected and, when only some cards are playable,
     * draws it on the raised row.
     */
    public static boolean[] cardState;
    /**
     * Per card id: 1 shows only the second toggle label, 2 and 3 show both with the active one
     * blinking; in defence 1 or 3 makes the card a transfer and 2 a cover, and up and down switch
     * 3 to 2 and 2 to 3.
     */
    public static int[] tableState;
    public static int handCount;
    /**
     * Cards held by each of up to four players: a card counts once its deal flight lands, and
     * stops counting as soon as placeDrop starts moving it to the table.
     */
    public static int[] playerCards;
    /**
     * Cards left in the deck; createDrop lowers it when a flight starts, not when it lands.
     */
    public static int deckCount;
    /**
     * 0 ignores play keys; 1 and 3 place the selected card into the first free attack slot, 2
     * covers or transfers.
     */
    public static int inputMode = 0;
    /**
     * Set by checkInput to the current mode when the 0x4000 key confirms that mode.
     */
    public static int pendingInput;
    /**
     * Index into actionLabel for the blinking hint; 0 shows none, and runGame sets 1 once the game
     * is finished.
     */
    public static int actionIndex = 0;
    /**
     * Frames to wait before the next turn: each deal and each opponent placement adds Render.gaps
     * for the current setting, each running sweep adds one per frame, and runGame takes one off
     * per frame.
     */
    public static int delayTicks = 0;
    /**
     * Pixels per frame that a card newly added to the hand slides upward; set in startAnimation.
     */
    public static int animSpeed = 0;
    /**
     * The target* arrays share one slot per card flying from the deck; targetPlayer -1 marks a
     * free slot, and targetPhase counts frames up to Render.sizes for the current setting.
     */
    public static int[] targetX;
    public static int[] targetY;
    public static int[] targetPlayer;
    public static int[] targetCard;
    public static int[] targetPhase;
    /**
     * The place* arrays are indexed by table slot 0 to 11; placeCard -1 means no card is moving
     * into that slot.
     */
    public static int[] placeFromX;
    public static int[] placeFromY;
    public static int[] placeCard;
    public static int[] placePlayer;
    public static int[] placeStep;
    /**
     * The drop* arrays hold the cards of one sweep packed from index 0 up to sweepCount; dropCard
     * -1 marks a card that has finished.
     */
    public static int[] dropX;
    public static int[] dropY;
    public static int[] dropSpeed;
    public static int[] dropCard;
    /**
     * -1 when no sweep is running; 6 moves cards off the left edge, 0 drops them into the local
     * hand, any other value lifts them off the top to that player.
     */
    public static int sweepTarget;
    public static int sweepCount;
    /**
     * True while the label of a sweep to 6 is pending; it hides the action hint and is cleared by
     * displayRules or by the end of the sweep.
     */
    public static boolean rulesPending = false;
    public static int[][] effectLabel;
    /**
     * Per hand position, how many pixels below its row a card is drawn; it shrinks by animSpeed
     * each frame until it reaches 0.
     */
    public static int[] handOffset;
    public static int[] effectTimer;
    /**
     * Hand position of the highlighted card, or -1 for no selection.
     */
    public static int selectedIndex = -1;
    /**
     * True for a frame in which a card is still moving onto the table or a sweep is running; it
     * blocks input and the next turn, while deck flights and hand slides leave it false.
     */
    public static boolean isAnimating = false;
    public static BitmapFont font;
    /**
     * Label texts as returned by TextResource and drawn through font; actionLabel[0] is null
     * because index 0 means no hint.
     */
    public static int[][] actionLabel, toggleLabels, handLabel, row, hint;
    public static int[] promptLabel, statusLabel, noticeLabel, rulesLabel, winLabel, loseLabel, tieLabel, resultLabel,
    footerLabel, headerLabel, overlayLabel;
    public static int[][] gameOverPages;
    /**
     * overlayLabel is drawn in the screen centre while this is not below 0, counting down once per
     * paint.
     */
    public static int overlayAnimTimer = -1;
    public static int[][] menuItems, selectItems, choicePages;
    public static int[] exitPrompt, restartPrompt, againPrompt, disconnectPrompt;
    /**
     * headerX and footerX centre the game-over texts on the 176-pixel width; animTicker runs 0 to
     * 199 and drives blinking; hintPulse bounces between 0 and 29 to fade the highlight colours.
     */
    public static int headerX, footerX, animTicker = 0, hintPulse, hintPulseStep;

    //  CONSTRUCTOR
    public GameBoard() {
        // initialize class fields now
        main = PD.main;
        graphics = main.graphics;
        // Paces runGame, runMenu and displayRules through reset, startFrame, shouldDraw and
        // endFrame.
        timer = new FrameTimer(20);
        // Board is built after graphics and timer are set and receives this instance.
        board = new Board(this);
        cards = new int[36];
        cardState = new boolean[36];
        tableState = new int[36];
        // Every card starts selectable with no table action.
        for (int i = 0; i < cards.length; ++i) {cardState[i] = true; tableState[i] = 0;}
        // One counter per player, four at most.
        playerCards = new int[4];
        
        // load images
        bigCard = BaseCanvas.loadImage("/bcard.png");
        // Cells are one ninth of the sheet wide and one quarter tall; for example a 270x160 sheet
        // gives 30x40 cards.
        bigWidth = (bigCard.getWidth() / 9);
        bigHeight = (bigCard.getHeight() / 4);
        miniCard = BaseCanvas.loadImage("/scard.png");
        miniWidth = (miniCard.getWidth() / 9);
        miniHeight = (miniCard.getHeight() / 4);
        background = BaseCanvas.loadImage("/gameback.png");
        // Shared with Main rather than loaded here, and used as the backdrop of menus and prompts.
        menuBack = Main.menuBack;
        cover = BaseCanvas.loadImage("/scover.png");
        defender = BaseCanvas.loadImage("/defender.png");
        trump = BaseCanvas.loadImage("/trump.png");
        // Four icons in one row, picked by the trump card's row.
        trumpWidth = (trump.getWidth() / 4);
        trumpHeight = (trump.getHeight());
        digits = BaseCanvas.loadImage("/digits.png");
        // Ten digit glyphs in one row; paintDigits picks glyph d at d*digWidth.
        digWidth = (digits.getWidth() / 10);
        digHeight = (digits.getHeight());
        vertical = false;
        // load sprites for effects
        ashtray = BaseCanvas.loadImage("/e_ashtray.png");
        cigaret = BaseCanvas.loadImage("/e_cigarette.png");
        stub = BaseCanvas.loadImage("/e_stub.png");
        cup = BaseCanvas.loadImage("/e_cup.png");
        // initialize some visual effects
        phaseTimer = 120;
        phase = 0xff;

        // load text resources
        font = Main.font;
        // This resource is opened without the font; the page texts it yields are passed through
        // font.remap, while the prompts are kept as returned, and it is closed before the second
        // resource is opened.
        TextResource res = new TextResource("game", null);
        exitPrompt = res.get(150);
        restartPrompt = res.get(170);
        againPrompt = res.get(182);
        disconnectPrompt = res.get(75);
        gameOverPages = new int[1][];
        gameOverPages[0] = font.remap(res.get(11));
        choicePages = new int[2][];
        choicePages[0] = font.remap(res.get(131));
        choicePages[1] = font.remap(res.get(132));
        res.close();

        // Opened with the font for the labels drawn by font.drawString.
        res = new TextResource("game", font);
        statusLabel = res.get(22);
        promptLabel = res.get(23);
        noticeLabel = res.get(24);
        rulesLabel = res.get(25);
        hint = new int[2][];
        hint[0] = res.get(161);
        hint[1] = res.get(162);
        actionLabel = new int[4][];
        actionLabel[0] = null;
        actionLabel[1] = res.get(11);
        // Loads resources 12 and 13 into slots 2 and 3; slot 1 holds resource 11.
        for (int i = 2; i < 4; ++i) actionLabel[i] = res.get(10 + i);
        toggleLabels = new int[2][];
        toggleLabels[0] = res.get(26);
        toggleLabels[1] = res.get(27);

        handLabel = new int[4][];
        // Opponent names for players 1 to 3 come from resources 41 to 43; slot 0 receives the
        // local player's name below.
        for (int i = 1; i < 4; ++i) handLabel[i] = res.get(41 + (i - 1));
        headerLabel = res.get(40);
        // Centred on the 176-pixel width: a 76-pixel header starts at x 50.
        headerX = (176 - font.stringWidth(headerLabel)) / 2;
        handLabel[0] = MenuScreen.getPlayerName();
        row = new int[3][];
        for (int i = 0; i < 3; ++i) row[i] = res.get(44 + i);
        footerLabel = res.get(47);
        footerX = (176 - font.stringWidth(footerLabel)) / 2;
        winLabel = res.get(30);
        loseLabel = res.get(31);
        tieLabel = res.get(32);
        resultLabel = null;

        menuItems = new int[5][];
        for (int i = 0; i < 5; ++i) menuItems[i] = res.get(50 + i);

        selectItems = new int[2][];
        selectItems[0] = res.get(55);
        // Item 2 has two texts, resource 55 and its own original text; PD.cfg[0], kept at 0 or 1,
        // selects which one menuItems[2] shows.
        selectItems[1] = menuItems[2];
        // pick the label for the current setting
        menuItems[2] = selectItems[PD.cfg[0]];
        res.close();
        System.gc();
        // hintPulse starts at the low end and climbs by one each frame of runGame.
        hintPulse = 0;
        hintPulseStep = 1;
    }

    //  MEMORY
    public final static void release() {
        // Drops the images, labels and card buffers so they can be collected; the constructor has
        // to run again before another runGame.
        background = null;
        bigCard = null;
        miniCard = null;
        cover = null;
        trump = null;
        digits = null;
        defender = null;
        menuBack = null;

        ashtray = null;
        cigaret = null;
        stub = null;
        cup = null;
        disconnectPrompt = null;
        gameOverPages = null;
        font = null;
        
        statusLabel = null;
        promptLabel = null;
        noticeLabel = null;
        rulesLabel = null;
        actionLabel = null;
        toggleLabels = null;
        selectItems = null;
        menuItems = null;
        hint = null;
        overlayLabel = null;
        winLabel = null;
        loseLabel = null;
        tieLabel = null;
        resultLabel = null;
        exitPrompt = null;
        restartPrompt = null;
        againPrompt = null;
        choicePages = null;
        headerLabel = null;
        handLabel = null;
        row = null;
        footerLabel = null;

        cards = null;
        cardState = null;
        playerCards = null;
        // The board frees its own data before the reference to it is dropped.
        board.release();
        board = null;
        timer = null;
    }

    //   BOARDPLAY
    private static int lerp(int from, int to, int step, int total) {
        // Integer interpolation from from to to at step out of total; step equal to total gives
        // to. Example: 146 to 20 at step 3 of 6 is 146 + (-126*3)/6 = 83. total must not be 0.
        return from + (to - from) * step / total;
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel with the same rule as lerp. Example: 0xff00ff
     * to 0xff0000 at 15 of 30 keeps red 255 and green 0 and gives blue 255 + (-255*15)/30 = 128,
     * so 0xff0080.
     */
    private static int lerpColor(int from, int to, int step, int total) {
        int r0 = (from >> 16) & 0xff, g0 = (from >> 8) & 0xff, b0 = from & 0xff,
        r1 = (to >> 16) & 0xff, g1 = (to >> 8) & 0xff, b1 = to & 0xff;
        r0 = (r0 + ((r1 - r0) * step / total)) & 0xff;
        g0 = (g0 + ((g1 - g0) * step / total)) & 0xff;
        b0 = (b0 + ((b1 - b0) * step / total)) & 0xff;
        // Repacks the channels; the mask above keeps each in 0 to 255.
        return (r0 * 256 * 256 + g0 * 256 + b0);
    }

    // sends a running effect off the screen, or delays the next one
    private static void dismissEffects() {
        // When no prop is shown, restarts the 120-frame wait so none appears while the player
        // acts. Otherwise a prop that rests or slides in switches to a leaving stage at once: 0
        // and 2 go to 1, 3 and 5 to 7, 4 to 6, 8 and 10 to 9; stages already leaving (1, 6, 7, 9)
        // are left alone.
        int pause;
        if (phase == 0xff) {
            pause = 120;
        } else {
            int next;
            if (phase == 0 || phase == 2) {
                next = 1;
            } else if (phase == 3 || phase == 5) {
                next = 7;
            } else if (phase == 4) {
                next = 6;
            } else if (phase == 8 || phase == 10) {
                next = 9;
            } else {
                return;
            }
            phase = next;
            pause = 0;
        }
        phaseTimer = pause;
    }

    /**
     * Advances the prop state machine by one frame. While phaseTimer is above 0 it only counts
     * down; at 0 or below it runs the current stage, and sliding stages return without setting a
     * pause so they move again on the next call.
     */
    private static void updateEffects() {
        int pause;
        if (phaseTimer < 1) {
            if (phase == 0xff) {
                // The ashtray is always chosen in the vertical layout and half the time otherwise;
                // else the cup is used.
                if (main.randomInt(2) == 0 || vertical) {
                    ashX = vertical ? 100 : 112;
                    ashY = vertical ? 145 : 47;
                    // The prop starts at its rest point and is pushed off-screen with steps
                    // growing by one, so sliding back with the same steps shrinking lands it on
                    // that point. Horizontally: 112 plus 2, 3, ... 11 reaches 177 with ashStep 11,
                    // and the return 177-11-10-...-2 ends at 112 with ashStep 1.
                    ashStep = 1;
                    if (vertical) {
                        do {ashY += ++ashStep;} while (ashY < 220);
                    } else {
                        do {ashX += ++ashStep;} while (ashX < 176);
                    }
                    phase = 0;
                } else {
                    stubX = 104;
                    stubY = 137;
                    stubStep = 1;
                    // The same pattern for the cup, from its rest point 104 to past the right
                    // edge.
                    do {stubX += ++stubStep;} while (stubX < 176);
                    phase = 8;
                }
                return;
            }
            // animate ash tray movements
            if (phase == 0) {
                // Slides back in, slowing by one pixel per frame; on reaching rest it waits 20
                // frames in stage 2.
                if (vertical) {
                    ashY -= ashStep--;
                    if (ashY <= 145 || ashStep <= 0) {phase = 2; pause = 20;} else return;
                } else {
                    ashX -= ashStep--;
                    if (ashX <= 112 || ashStep <= 0) {phase = 2; pause = 20;} else return;
                }
            } else {
                // Stages 1, 6 and 7 leave with growing speed; once fully off-screen the machine
                // goes idle for 100 frames plus a random amount.
                if (phase == 1 || phase == 6 || phase == 7) {
                    // check the movements
                    if (vertical) {
                        ashY += ++ashStep;
                        if (ashY <= 220) return;
                    } else {
                        ashX += ++ashStep;
                        if (ashX <= 176) return;
                    }
                    phase = 0xff;
                    pause = 100 + main.randomInt(40);
                } else {
                    // Resting stages change which props sit on the ashtray (paintEffects draws the
                    // cigarette in 3, the stub in 4, both in 5) and set their own wait before
                    // returning.
                    if (phase == 2) {
                        phaseTimer = 150 + main.randomInt(50);
                        phase = 3;
                        return;
                    }
                    if (phase == 3) {
                        phaseTimer = 60 + main.randomInt(60);
                        phase = 4;
                        return;
                    }
                    if (phase == 4) {
                        phaseTimer = 150 + main.randomInt(50);
                        // From 4 the ashtray either shows the cigarette again (5, which then
                        // leaves as 7) or leaves with the stub (6).
                        phase = (main.randomInt(2) == 0) ? 5 : 6;
                        return;
                    }
                    // The timer stays at 0 or below, so stage 7 starts moving on the next call.
                    if (phase == 5) {phase = 7; return;}
                    // The cup slides in, rests in stage 10, then leaves as stage 9 like the
                    // ashtray.
                    if (phase == 8) {
                        stubX -= stubStep--;
                        if (stubX <= 104 || stubStep <= 0) {
                            phase = 10;
                            pause = 150 + main.randomInt(60); } else return;
                    }
                    else if (phase == 10) {phase = 9; return;}
                    else if (phase == 9) {
                        stubX += ++stubStep;
                        if (stubX <= 176) return;
                        phase = 0xff;
                        pause = 100 + main.randomInt(40);
                    } else {return;}
                }
            }
        } else {
            // Still counting down; no stage runs this frame.
            pause = phaseTimer - 1;
        }
        phaseTimer = pause;
    }

    // paint effects
    private static void paintEffects() {
        // Full-screen clip, since card and digit drawing leave a one-cell clip set. Nothing is
        // drawn in the idle phase 0xff.
        graphics.setClip(0, 0, 176, 220);
        if (phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4 ||
        phase == 5 || phase == 6 || phase == 7) {
            graphics.drawImage(ashtray, ashX, ashY, 0);
        }
        if (phase == 4 || phase == 5 || phase == 6 || phase == 7) {
            graphics.drawImage(stub, ashX + 8, ashY + 10, 0);
        }
        if (phase == 3 || phase == 5 || phase == 7) {
            graphics.drawImage(cigaret, ashX - 6, ashY + 11, 0);
        }
        if (phase == 8 || phase == 9 || phase == 10) {
            graphics.drawImage(cup, stubX, stubY, 0);
        }
    }
    
    //  done at start of the game, animation buffers setup
    private static void startAnimation() {
        // vertical slide offsets of the cards in the hand
        handOffset = new int[36];
        // All 36 positions start at 0; a card joining the hand sets its own offset.
        for (int i = 0; i < 36; ++i) handOffset[i] = 0;
        // cards moving from a hand onto the table slots
        placeCard = new int[12];
        placePlayer = new int[12];
        placeStep = new int[12];
        placeFromX = new int[12];
        placeFromY = new int[12];
        // placeCard and placePlayer -1 mark a free table slot.
        for (int i = 0; i < 12; ++i) {
            placeCard[i] = -1;
            placePlayer[i] = -1;
            placeStep[i] = 0;
        }
        // set animation step duration
        animSpeed = (220 - Render.dimensions[0]) / Render.sizes[PD.cfg[3]];
        // cards flying from the deck to a player's hand
        targetPlayer = new int[Render.offsets[PD.cfg[3]]];
        // animSpeed above splits the distance from Render.dimensions[0] to the bottom edge into
        // Render.sizes steps, so a card started Render.sizes*animSpeed pixels low reaches its row
        // when the step count ends; for example a row at 160 with 6 steps gives 10 pixels per
        // frame. The flight buffers get Render.offsets slots for the setting PD.cfg[3].
        targetX = new int[Render.offsets[PD.cfg[3]]];
        targetY = new int[Render.offsets[PD.cfg[3]]];
        targetCard = new int[Render.offsets[PD.cfg[3]]];
        targetPhase = new int[Render.offsets[PD.cfg[3]]];
        for (int i = 0; i < Render.offsets[PD.cfg[3]]; ++i) {
            targetPlayer[i] = -1;
            targetCard[i] = -1;
            targetPhase[i] = -1;
        }
        // cards swept off the table
        dropX = new int[12];
        dropY = new int[12];
        dropSpeed = new int[12];
        dropCard = new int[12];
        sweepCount = 0;
        sweepTarget = -1;
        // labels briefly shown over a player's hand
        effectLabel = new int[4][];
        // -1 timers and null labels mean no label over that player.
        effectTimer = new int[4];
        for (int i = 0; i < 4; ++i) {
            effectLabel[i] = null;
            effectTimer[i] = -1;
        }
    }

    // frees the animation buffers
    private static void releaseAnimation() {
        // Frees the movement buffers once runGame ends; startAnimation must run again before
        // paintBoard or updateAnimations touch them.
        targetPlayer = null;
        targetX = null;
        targetY = null;
        targetCard = null;
        targetPhase = null;
        placeCard = null;
        placePlayer = null;
        placeStep = null;
        placeFromX = null;
        placeFromY = null;
        dropX = null;
        dropY = null;
        dropSpeed = null;
        dropCard = null;
        effectLabel = null;
        effectTimer = null;
    }

    /**
     * Ids outside 0 to 35, such as -1 for an empty slot, draw nothing. The clip keeps one cell
     * visible and the whole sheet is shifted so the card's cell lands at (x,y); for example column
     * 3, row 1 shifts it 3*miniWidth left and miniHeight up.
     */
    private static void paintSmallCard(int x, int y, int card) {
        if (card > -1 && card < 36) {
            graphics.setClip(x, y, miniWidth, miniHeight);
            graphics.drawImage(miniCard, x - board.columns[card] * miniWidth,
            y - board.rows[card] * miniHeight, 0);
        }
    }

    /**
     * Same cell lookup as paintSmallCard, on the large sheet used for the local hand.
     */
    private static void paintCard(int x, int y, int card) {
        if (card > -1 && card < 36) {
            graphics.setClip(x, y, bigWidth, bigHeight);
            graphics.drawImage(bigCard, x - board.columns[card] * bigWidth,
            y - board.rows[card] * bigHeight, 0);
        }
    }
    
    // draws the last two digits of n; otherwise x is the right edge
    private static void paintDigits(int n, int x, int y, boolean leftAligned) {
        // Only n mod 100 is shown, as one or two glyphs. Example: n 127 becomes 27; right-aligned
        // at x 160 with 6-pixel glyphs it starts at 148, drawing 2 at 148 and 7 at 154.
        int w = 1; n %= 100;
        if (n > 9) w = 2;
        if (!leftAligned) x -= w * digWidth;
        if (w == 2) {
            graphics.setClip(x, y, digWidth, digHeight);
            graphics.drawImage(digits, x - digWidth * (n / 10), y, 0);
            x += digWidth;
        }
        graphics.setClip(x, y, digWidth, digHeight);
        graphics.drawImage(digits, x - digWidth * (n % 10), y, 0);
    }

    /**
     * Draws one frame back to front: background, deck, props, table, moving cards, opponents,
     * flights, hand, labels, game-over table and overlay. With immediate false the action hint and
     * the flush are skipped so displayRules can add its label first.
     */
    private static void paintBoard(boolean immediate) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(background, 0, 0, 0);
        // With exactly one card left both the suit icon and the card are drawn at (134,96), the
        // card last.
        if (trumpCard != -1) {
            // with the deck nearly empty, show the trump suit icon
            if (deckCount < 2) {
                graphics.setClip(134, 96, trumpWidth, trumpHeight);
                graphics.drawImage(trump, 134 - board.rows[trumpCard] * trumpWidth, 96, 0);
            }
            // draw trump card only if its still there
            if (deckCount > 0) {
                paintSmallCard(134, 96, trumpCard);
            }
        }
        // draw cover sprites. The actual number depends on cards left in the deck
        int x = 146, y = 96;
        // One cover fewer than the deck size is stacked, four at most, each 2 pixels right and up;
        // for example 3 cards give covers at (146,96) and (148,94). The count is shown only while
        // more than one card remains.
        if (deckCount > 1) {
            int n = deckCount < 5 ? deckCount : 5;
            graphics.setClip(0, 0, 176, 220);
            for (int i = 0; i < n - 1; ++i) {
                graphics.drawImage(cover, x, y, 0);
                x += 2; y -= 2;
            }
            // and the number of cards left
            paintDigits(deckCount, 148, 98, true);
        }
        
        paintEffects();
        // draw cards on the table
        if (sweepCount == 0) {
            // During a sweep the slots have already been cleared, so only the drop arrays are
            // drawn. Even slots hold attack cards and the odd slot after each holds its cover;
            // hintPhase limits the frame to the first attack card whose cover slot is empty.
            int hintPhase = 0;
            for (int i = 0; i < 12; ++i) {
                if (board.slots[i] != -1) {
                    paintSmallCard(Render.positions[i][0], Render.positions[i][1], board.slots[i]);
                    // highlight the first attack card that is not covered yet
                    if (hintPhase == 0 && (i % 2 == 0) && board.slots[i] != -1) {
                        if (board.slots[(i + 1)] == -1) {
                            hintPhase = 1;
                            graphics.setClip(0, 0, 176, 220);
                            // Fades between magenta and red as hintPulse bounces between 0 and 29.
                            int color = lerpColor(0x00ff00ff, 0x00ff0000, hintPulse, 30);
                            graphics.setColor(color);
                            graphics.drawRect(Render.positions[i][0] - 2, Render.positions[i][1] - 3, miniWidth + 3, miniHeight + 5);
                            graphics.drawRect(Render.positions[i][0] - 3, Render.positions[i][1] - 2, miniWidth + 5, miniHeight + 3);
                        }
                    }
                }
            }
        } else {
            // cards being swept off the table
            for (int i = 0; i < sweepCount; ++i) {
                if (dropCard[i] != -1) {
                    paintSmallCard(dropX[i], dropY[i], dropCard[i]);
                }
            }
        }

        // draw cards moving onto the table
        if (board.playerCount < 3) {
            // With fewer than three players cards start from placeFromX/Y; otherwise from the
            // player's point in Render.layouts for this player count. Both interpolate over
            // Render.sizes steps of the current setting.
            for (int i = 0; i < 12; ++i) {
                if (placeCard[i] != -1) {
                    paintSmallCard(lerp(placeFromX[i], Render.positions[i][0], placeStep[i], Render.sizes[PD.cfg[3]]),
                    lerp(placeFromY[i], Render.positions[i][1], placeStep[i], Render.sizes[PD.cfg[3]]), placeCard[i]);
                }
            }
        } else {
            for (int i = 0; i < 12; ++i) {
                if (placeCard[i] != -1) {
                    paintSmallCard(lerp(Render.layouts[board.playerCount - 1][placePlayer[i]][0], Render.positions[i][0], placeStep[i], Render.sizes[PD.cfg[3]]),
                    lerp(Render.layouts[board.playerCount - 1][placePlayer[i]][1], Render.positions[i][1], placeStep[i], Render.sizes[PD.cfg[3]]), placeCard[i]);
                }
            }
        }
        // here we draw info about opponent card count
        graphics.setClip(0, 0, 176, 220);
        // x is reused below: after the two-player fan it holds the position one step left of the
        // last cover, where the two-player effect labels are drawn.
        x = 0;
        if (board.playerCount < 3) {
            // Two players: the opponent's covers run right to left from x 171-miniWidth and
            // squeeze into 94 pixels; with miniWidth 20 and 5 cards the step is (94-20)/4 = 18,
            // with 2 cards 74 is capped to 20. The defender image goes on the leftmost cover when
            // player 1 is current.
            if (playerCards[1] > 0) {
                // count how much space we have to draw the cards
                int step = miniWidth;
                if (playerCards[1] > 1) {
                    if ((step = (94 - miniWidth) / (playerCards[1] - 1)) > miniWidth) step = miniWidth;
                }
                x = (164 + 7) - miniWidth;
                for (int j = 0; j < playerCards[1]; ++j) {
                    graphics.drawImage(cover, x, 5, 0);
                    x -= step;
                }
                if (board.currentPlayer == 1) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawImage(defender, x + step, 5, 0);
                }
            }
        } else {
            // Three or more players: each opponent's covers are stacked 2 pixels apart, centred on
            // the layout point, followed by the defender image for the current player and the card
            // count.
            for (int i = 1; i < board.playerCount; ++i) {
                if (playerCards[i] > 0) {
                    x = Render.layouts[board.playerCount - 1][i][0] - (2 * playerCards[i] + miniWidth) / 2;
                    y = Render.layouts[board.playerCount - 1][i][1];
                    graphics.setClip(0, 0, 176, 220);
                    for (int j = 0; j < playerCards[i]; ++j) {
                        graphics.drawImage(cover, x, y, 0);
                        x += 2;
                    }
                    if (playerCards[i] > 0) {
                        if (i == board.currentPlayer) {
                            graphics.setClip(0, 0, 176, 220);
                            graphics.drawImage(defender, x, y, 0);
                        }
                        paintDigits(playerCards[i], x + 2, y + 2, true);
                    }
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // Flights start at the deck cover (146,96); with two players they end at targetX/Y, with
        // more at the receiving player's layout point.
        if (board.playerCount < 3) {
            // draw cards which are currently "in flight"
            for (int i = 0; i < Render.offsets[PD.cfg[3]]; ++i) {
                if (targetPlayer[i] != -1) {
                    int flyX = lerp(146, targetX[i], targetPhase[i], Render.sizes[PD.cfg[3]]);
                    int flyY = lerp(96, targetY[i], targetPhase[i], Render.sizes[PD.cfg[3]]);
                    graphics.drawImage(cover, flyX, flyY, 0);
                }
            }
        } else {
            for (int i = 0; i < Render.offsets[PD.cfg[3]]; ++i) {
                if (targetPlayer[i] != -1) {
                    int flyX = lerp(146, Render.layouts[board.playerCount - 1][targetPlayer[i]][0], targetPhase[i], Render.sizes[PD.cfg[3]]);
                    int flyY = lerp(96, Render.layouts[board.playerCount - 1][targetPlayer[i]][1], targetPhase[i], Render.sizes[PD.cfg[3]]);
                    graphics.drawImage(cover, flyX, flyY, 0);
                }
            }
        }
        // The hand is spread over at most 150 pixels and centred: dx =
        // (150-bigWidth)/(handCount-1), capped at bigWidth. Example: bigWidth 30 and 7 cards give
        // dx 20 and handX (176-30-120)/2 = 13.
        if (handCount > 0) {
            // draw the player's hand
            // find maximum horizontal step for the cards
            int dx = 150 - bigWidth;
            if ((dx = (handCount > 1) ? (dx / (handCount - 1)) : bigWidth) > bigWidth) {
                dx = bigWidth;
            }
            int handX = ((176) - bigWidth - dx * (handCount - 1)) / 2;
            // when only some cards can be played, those are raised
            int col = board.playableCount != handCount && inputMode != 0 ? 0 : 1;
            // col 0 means only some cards are playable while input is on; then selectable cards
            // use the Render.dimensions[1] row and the rest dimensions[0]. selDX keeps the x of a
            // selectable selected card.
            int selDX = -1;
            for (int i = 0; i < handCount; ++i) {
                // Entries holding -1 after placeDrop leave a gap but still advance handX.
                if (cards[i] != -1) {
                    y = Render.dimensions[(col == 0 && cardState[cards[i]]) ? 1 : 0];
                    paintCard(handX, y + handOffset[i], cards[i]);
                    if (selectedIndex == i && cardState[cards[i]]) {
                        selDX = handX;
                        graphics.setClip(0, 0, 176, 220);
                        int pulseColor = lerpColor(0x00ff0000, 0x00ffff00, hintPulse, 30);
                        graphics.setColor(pulseColor);
                        graphics.drawRect(handX - 2, y + handOffset[i] - 3, bigWidth + 3, bigHeight + 5);
                        graphics.drawRect(handX - 3, y + handOffset[i] - 2, bigWidth + 5, bigHeight + 3);
                        // The label blink flips every three frames (animTicker 0-2 off, 3-5 on).
                        // State 2 blinks the first toggle label, 3 the second; state 1 shows only
                        // the second.
                        if (tableState[cards[i]] == 2 || tableState[cards[i]] == 3) {
                            y -= font.height * 2 + 2;
                            int blink = animTicker % 6 / 3 % 2;
                            boolean running = tableState[cards[i]] == 2;
                            font.drawString(graphics, handX, y, running ? blink : 0, toggleLabels[0]);
                            font.drawString(graphics, handX, y + 1 + font.height, !running ? blink : 0, toggleLabels[1]);
                        } else {
                            if (tableState[cards[i]] == 1) {
                                y -= font.height + 1;
                                int blink = animTicker % 6 / 3 % 2;
                                font.drawString(graphics, handX, y, blink, toggleLabels[1]);
                            }
                        }
                    }
                }
                handX += dx;
            }
            // redraw the selected card on top of its neighbours
            if (selDX > -1) {
                // Redrawn after the loop so neighbours to its right, drawn later, do not hide it;
                // the frame is drawn again for the same reason, the labels are not.
                y = Render.dimensions[(col == 0 && cardState[cards[selectedIndex]]) ? 1 : 0];
                paintCard(selDX, y + handOffset[selectedIndex], cards[selectedIndex]);
               
                graphics.setClip(0, 0, 176, 220);
                int pulseColor = lerpColor(0x00ff0000, 0x00ffff00, hintPulse, 30);
                graphics.setColor(pulseColor);
                graphics.drawRect(selDX - 2, y + handOffset[selectedIndex] - 3, bigWidth + 3, bigHeight + 5);
                graphics.drawRect(selDX - 3, y + handOffset[selectedIndex] - 2, bigWidth + 5, bigHeight + 3);
            }
        }
        
        // draw labels shown over the opponents' hands
        int blink = animTicker % 10 / 5 % 2;
        // blink flips every five frames and is shared with the results below. Labels go under each
        // opponent's cards: at the layout point for three or more players, else at the x left by
        // the two-player fan and y 5.
        for (int i = 1; i < 4; ++i) {
            if (effectLabel[i] != null) {
                x = (board.playerCount > 2) ? Render.layouts[board.playerCount - 1][i][0] : x;
                y = 2 + miniHeight + ((board.playerCount > 2) ? Render.layouts[board.playerCount - 1][i][1] : 5);
                font.drawString(graphics, x, y, 0, effectLabel[i]);
            }
        }
        // the hint for the current action
        if (!board.gameOver[0] && resultLabel == null && immediate && !rulesPending && actionIndex != 0 && !isAnimating) {
            main.drawLabel(actionLabel[actionIndex], false, blink);
        }

        // game over screen
        if (board.gameOver[0]) {
            // Centres playerCount+6 lines: 3 players with font.height 10 start at (220-90)/2 = 65.
            // A two-player tie skips the table and centres the result alone.
            int dx, dy = (220 - (board.playerCount + 6) * font.height) / 2;
            if (board.playerCount == 2 && resultLabel == tieLabel) {
                dy = (220 - font.height) / 2;
            } else {
                font.drawString(graphics, headerX, dy, 0, headerLabel);
                dy += font.height * 2;
                // board.choices holds a player index for each row, -1 skipping it; an index of 0
                // shows the local name blinking. The last entry is printed under the footer.
                for (int i = 0; i < board.playerCount - 1; ++i) {
                    if (board.choices[i] != -1) {
                        dx = font.stringWidth(row[i]) + font.spacing[0];
                        x = (176 - dx - font.stringWidth(handLabel[board.choices[i]])) / 2;
                        font.drawString(graphics, x, dy, 0, row[i]);
                        font.drawString(graphics, x + dx, dy, board.choices[i] == 0 ? blink : 0, handLabel[board.choices[i]]);
                        dy += font.height;
                    }
                }
                if (board.choices[board.playerCount - 1] != -1) {
                    int state = board.choices[board.playerCount - 1] == 0 ? blink : 0;
                    dy += font.height;
                    font.drawString(graphics, footerX, dy, 0, footerLabel);
                    dy += font.height;
                    x = (176 - font.stringWidth(handLabel[board.choices[board.playerCount - 1]])) / 2;
                    font.drawString(graphics, x, dy, state, handLabel[board.choices[board.playerCount - 1]]);
                }
                dy += font.height * 2;
            }
            if (resultLabel != null) {
                x = (176 - font.stringWidth(resultLabel)) / 2;
                font.drawString(graphics, x, dy, blink, resultLabel);
            }
            // States 7 to 10 are the finished states; runGame quits on the 0x4000 key only in
            // them, and this hint is shown there.
            if (board.state == 7 || board.state == 8 || board.state == 9 || board.state == 10) {
                main.drawLabel(actionLabel[1], false, 0);
            }
        }
        // the overlay stays on screen while its timer runs
        if (overlayAnimTimer > -1) {
            x = (176 - font.stringWidth(overlayLabel)) / 2;
            y = (220 - font.height) / 2;
            font.drawString(graphics, x, y, blink, overlayLabel);
            if (overlayAnimTimer > -1) --overlayAnimTimer;
        }
        if (immediate) main.flushGraphics();
    }

    //   FOR ANIMATIONS
    public final static void displayEffectForPlayer(int[] effects, int player) {
        // The label is cleared on the 11th call of updateSpecialEffects: the timer runs 10 down to
        // 0 and the label goes when it falls below 0. paintBoard draws labels for players 1 to 3
        // only.
        effectLabel[player] = effects;
        effectTimer[player] = 10;
    }

    /**
     * Cards still flying to the player, which playerCards does not count yet.
     */
    public final static int countFlyingTo(int player) {
        int n = 0;
        for (int i = 0; i < Render.offsets[PD.cfg[3]]; ++i) {
            if (targetPlayer[i] == player) ++n;
        }
        return n;
    }

    // deals the top deck card to a player
    public final static void createDrop(int to, int card) {
        // Takes the first free flight slot. For the local player the flight ends at the hand row
        // centre; for a two-player opponent at the x of its current leftmost cover, with the same
        // spacing as paintBoard. If every slot is busy the call does nothing.
        for (int i = 0; i < Render.offsets[PD.cfg[3]]; ++i) {
            if (targetPlayer[i] == -1) {
                if (to == 0) {
                    targetX[i] = (176 - bigWidth) / 2;
                    targetY[i] = Render.dimensions[1];
                } else {
                    targetX[i] = (164 + 7) - miniWidth;
                    if (playerCards[1] > 1) {
                        int step;
                        if ((step = (94 - miniWidth) / (playerCards[1] - 1)) > miniWidth) {
                            step = miniWidth;
                        }
                        targetX[i] -= step * (playerCards[1] - 1);
                    }
                    targetY[i] = 5;
                }
                // 7 marks the card as moving until it lands and gets the player index; deckCount
                // and delayTicks change now, so the next turn waits for the deal.
                board.states[card] = 7;
                targetPlayer[i] = to;
                targetPhase[i] = 0;
                targetCard[i] = card;
                delayTicks += Render.gaps[PD.cfg[3]];
                --deckCount; return;
            }
        }
    }

    // moves a card from a player's hand onto a table slot
    public final static void placeDrop(int pos, int who, int card) {
        // Slots outside 0 to 11 are ignored. The card stops counting for its holder now but only
        // enters board.slots when the move ends in updateAnimations.
        if (pos > -1 && pos < 12) {
            board.states[card] = 7;
            placeCard[pos] = card;
            placePlayer[pos] = who;
            placeStep[pos] = 0;
            --playerCards[who];
            // Local cards start from their current spot in the hand, found with the same spacing
            // as paintBoard, and leave a -1 there; a local move adds no delay. A card not found in
            // the hand starts from the hand row centre.
            if (who == 0) {
                placeFromX[pos] = (176 - bigWidth) / 2;
                placeFromY[pos] = Render.dimensions[1];
                // now remove the card from the player's hand
                for (int i = 0; i < handCount; ++i) {
                    if (cards[i] == card) {
                        cards[i] = -1;
                        int step = (150 - bigWidth);
                        if ((step = (handCount > 1) ? (step / (handCount - 1)) : bigWidth) > bigWidth) {step = bigWidth;}
                        placeFromX[pos] = (176 - bigWidth - step * (handCount - 1)) / 2 + i * step;
                        return;
                    }
                }
                return;
            }
            // Opponent cards start from (124,5) and add a turn delay.
            delayTicks += Render.gaps[PD.cfg[3]];
            placeFromX[pos] = 124;
            placeFromY[pos] = 5;
        }
    }
    
    // sorts the player's hand, trumps go last
    public final static void sortBoard() {
        // Falls back to the suit of card 35 while board.trumpSuit is -1. Expects every entry below
        // handCount to be a card id.
        int trumpSuit = (board.trumpSuit == -1) ? board.rows[35] : board.trumpSuit;
        for (int i = 0; i < handCount - 1; ++i) {
            for (int j = i + 1; j < handCount; ++j) {
                int vi, vj;
                // Keys add 100 for trumps so they follow every other card. With PD.cfg[1] 1 the
                // key is column + row*9 (suit, then rank), otherwise column*4 + row (rank, then
                // suit); column 2 row 1 gives 9 and column 1 row 3 gives 7, so the second card
                // comes first.
                if (PD.cfg[1] == 1) {
                    vi = board.columns[cards[i]] + board.rows[cards[i]] * 9 + ((board.rows[cards[i]] == trumpSuit) ? 100 : 0);
                    vj = board.columns[cards[j]] + board.rows[cards[j]] * 9 + ((board.rows[cards[j]] == trumpSuit) ? 100 : 0);
                } else {
                    vi = board.columns[cards[i]] * 4 + board.rows[cards[i]] + ((board.rows[cards[i]] == trumpSuit) ? 100 : 0);
                    vj = board.columns[cards[j]] * 4 + board.rows[cards[j]] + ((board.rows[cards[j]] == trumpSuit) ? 100 : 0);
                }
                // Exchange sort; handOffset is swapped too so each card keeps its slide offset.
                if (vi > vj) {
                    int tmp = cards[i]; cards[i] = cards[j]; cards[j] = tmp;
                    tmp = handOffset[i]; handOffset[i] = handOffset[j]; handOffset[j] = tmp;
                }
            }
        }
    }

    // sweeps all table cards towards a player, or off the table when state is 6
    public final static void animateMany(int state) {
        // Only a sweep to 6 raises rulesPending.
        rulesPending = state == 6;
        sweepTarget = state;
        sweepCount = 0;
        // Occupied slots are packed into the drop arrays, marked 7 and emptied, so paintBoard
        // stops drawing them on the table at once.
        for (int i = 0; i < 12; ++i) {
            if (board.slots[i] != -1) {
                dropX[sweepCount] = Render.positions[i][0];
                dropY[sweepCount] = Render.positions[i][1];
                dropCard[sweepCount] = board.slots[i];
                ++sweepCount;
                board.states[board.slots[i]] = 7;
                board.slots[i] = -1;
            }
        }
        // initial speeds, staggered so the cards leave one after another
        if (state == 0) {
            // A negative speed is a wait: the speed grows by 2 per frame and the card moves only
            // once it is positive. With 3 cards the speeds -9, -6, -3 make the last card leave
            // first.
            for (int i = 0; i < sweepCount; ++i) {
                dropSpeed[i] = -((sweepCount - i) * 3);
            }
        } else {
            // For the other targets the speed falls by 2 and the card moves only once it is
            // negative, so speeds 0, 3, 6 send the first card first.
            for (int i = 0; i < sweepCount; ++i) {
                dropSpeed[i] = (i * 3);
            }
        }
        // Holds the next turn for at least this frame.
        ++delayTicks;
        // displayRules runs its own loop, so this call blocks until the label is dismissed, before
        // any swept card has moved.
        if (rulesPending) {
            displayRules(rulesLabel);
            Main.worker.playTone(0, 1, PD.cfg[0]);
        }
    }

    // TICKS THE ANIMATION
    private static void updateAnimations() {
        // Advances every movement by one frame. isReady stays true only when nothing moved; sel
        // first counts local cards that landed, then cards still sweeping.
        int sel = 0;
        isAnimating = false;
        boolean isReady = true;
        // cards flying from the deck
        for (int i = 0; i < Render.offsets[PD.cfg[3]]; ++i) {
            if (targetPlayer[i] != -1) {
                isReady = false;
                ++targetPhase[i];
                // On landing the card is counted for its player and its state set to the player
                // index; a local card is appended, started animSpeed*Render.sizes pixels low, and
                // the hand is re-sorted.
                if (targetPhase[i] >= Render.sizes[PD.cfg[3]]) {
                    // the card has arrived, give it to the player
                    ++playerCards[targetPlayer[i]]; board.states[targetCard[i]] = targetPlayer[i];
                    if (targetPlayer[i] == 0) {
                        ++handCount; cards[handCount - 1] = targetCard[i];
                        handOffset[handCount - 1] = Render.sizes[PD.cfg[3]] * animSpeed;
                        sortBoard();
                        board.updatePiles();
                    }
                    targetPlayer[i] = -1;
                }
            }
        }
        // cards sliding into the hand
        for (int i = 0; i < handCount; ++i) {
            if (handOffset[i] > 0) {
                isReady = false;
                handOffset[i] -= animSpeed;
                // Clamped so an offset that is not a multiple of animSpeed ends exactly at 0.
                if (handOffset[i] < 0) handOffset[i] = 0;
            }
        }
        // cards moving from a hand onto the table
        for (int i = 0; i < 12; ++i) {
            if (placeCard[i] != -1) {
                isReady = false;
                ++placeStep[i];
                if (placeStep[i] >= Render.sizes[PD.cfg[3]]) {
                    // State 5 marks a card lying on the table.
                    board.states[placeCard[i]] = 5;
                    board.slots[i] = placeCard[i];
                    placeCard[i] = -1;
                    // close the gap the card left in the player's hand
                    if (placePlayer[i] == 0) {
                        // Packs the hand over the -1 gaps: f counts gaps passed and each later
                        // card moves f places left. Example: [4,-1,9] with handCount 3 becomes
                        // [4,9] with handCount 2. handOffset entries are not moved.
                        int f = 0;
                        for (int j = 0; j < handCount; ++j) {
                            if (cards[j + f] == -1) {
                                ++f; --handCount;
                            }
                            if (f > 0) {cards[j] = cards[j + f];}
                        }
                        board.updatePiles();
                        ++sel;
                    }
                } else {
                    // Only moves still under way block input and turns; a landing frame does not.
                    isAnimating = true;
                }
            }
        }
        // Board status is refreshed once a single local card has landed this frame.
        if (sel == 1) board.refreshStatus();

        // cards swept off the table
        if (sweepTarget != -1) {
            isReady = false;
            sel = 0;
            // Discarded cards slide left and get state 6 once past the left edge.
            if (sweepTarget == 6) {
                for (int i = 0; i < sweepCount; ++i) {
                    if (dropCard[i] != -1) {
                        dropSpeed[i] -= 2;
                        if (dropSpeed[i] < 0) {dropX[i] += dropSpeed[i];}
                        if (dropX[i] < -miniWidth) {board.states[dropCard[i]] = sweepTarget; dropCard[i] = -1;}
                        ++sel;
                    }
                }
            } else {
                // the player takes the cards into the hand
                if (sweepTarget == 0) {
                    // Cards taken by the local player fall below 220 and join the hand like a
                    // dealt card.
                    for (int i = 0; i < sweepCount; ++i) {
                        if (dropCard[i] != -1) {
                            dropSpeed[i] += 2;
                            if (dropSpeed[i] > 0) {dropY[i] += dropSpeed[i];}
                            if (dropY[i] > 220) {
                                board.states[dropCard[i]] = sweepTarget;
                                ++handCount;
                                cards[handCount - 1] = dropCard[i];
                                handOffset[handCount - 1] = Render.sizes[PD.cfg[3]] * animSpeed;
                                dropCard[i] = -1;
                                ++playerCards[sweepTarget];
                                sortBoard();
                                board.updatePiles();
                            }
                            ++sel;
                        }
                    }
                } else {
                    // Cards taken by an opponent rise above the top edge and are counted for that
                    // player.
                    for (int i = 0; i < sweepCount; ++i) {
                        if (dropCard[i] != -1) {
                            dropSpeed[i] -= 2;
                            if (dropSpeed[i] < 0) {dropY[i] += dropSpeed[i];}
                            if (dropY[i] < -miniHeight) {board.states[dropCard[i]] = sweepTarget; dropCard[i] = -1; ++playerCards[sweepTarget];}
                            ++sel;
                        }
                    }
                }
            }
            // The sweep ends on the first frame with no card left; until then it blocks input and
            // adds a delay tick each frame.
            if (sel == 0) {
                sweepTarget = -1;
                sweepCount = 0;
                rulesPending = false;
            } else {
                isAnimating = true; ++delayTicks;
            }
        }
        // The first frame with nothing moving after setup updates the piles and status once.
        if (isReady && !board.initialized) {
            board.updatePiles();
            board.refreshStatus();
            board.initialized = true;
        }
        // Any movement pushes the prop away.
        if (!isReady) dismissEffects();
    }

    // counts down the labels shown over the players' hands
    private static void updateSpecialEffects() {
        for (int i = 0; i < 4; ++i) {
            if (effectLabel[i] != null) {
                --effectTimer[i];
                if (effectTimer[i] < 0) {
                    effectLabel[i] = null;
                }
            }
        }
    }

    // send network packet to opponent about our next move
    // called from checkInput
    public final static boolean sendCommand(byte c1, byte c2, byte c3) {
        // A local game sends nothing and reports success. In a networked game, a cleared
        // Main.connected stops sending; a failed send clears it, and runGame then ends the game.
        if (!board.networked) return true;
        // The message is the three bytes in order: command, table slot, card id; checkInput sends
        // commands 1 to 4 for placed cards and 5 and 6 for the 0x4000 key.
        if (!Main.connected) return false;
        byte[] message = new byte[3];
        message[0] = c1; message[1] = c2; message[2] = c3;
        try {
            GameSession.send(message);
            return true;
        } catch (Exception e) {}
        Main.connected = false;
        return false;
    }

    //   EVENT HANDLING
    private static void checkInput(int keys) {
        // Any key pushes the prop away; play keys are handled only when inputMode is not 0.
        if (keys != 0) {
            dismissEffects();
        }
        if (inputMode != 0) {
            // The 0x4000 key confirms the mode: in 1 and 2 only while slot 0 holds a card, in 3 at
            // once. Modes 3 and 2 also send commands 5 and 6.
            if ((keys & 0x4000) != 0) {
                if (inputMode == 1) {
                    if (board.slots[0] != -1) {pendingInput = 1;}
                }
                else if (inputMode == 3) {
                    pendingInput = 3;
                    sendCommand((byte)5, (byte)0, (byte)0);
                } else if (inputMode == 2) {
                    if (board.slots[0] != -1) {
                        pendingInput = 2;
                        sendCommand((byte)6, (byte)0, (byte)0);
                    }
                }
            }

            if (selectedIndex != -1) {
                int selDirection = 0;
                // The 4 and 0x20 bits equal the GameCanvas LEFT and RIGHT masks; when both are
                // set, right wins.
                if ((keys & 4) != 0) {selDirection = -1;}
                if ((keys & 0x0020) != 0) {selDirection = 1;}
                // up and down switch the action chosen for the selected card
                if (board.gameType == 1 && board.canMove) {
                    // Only in game type 1 while board.canMove: the 2 bit switches the selected
                    // card from 3 to 2, the 0x40 bit from 2 to 3.
                    if (selectedIndex != -1) {
                        if ((keys & 2) != 0) {
                            if (tableState[cards[selectedIndex]] == 3) tableState[cards[selectedIndex]] = 2;
                        }
                        if ((keys & 0x40) != 0) {
                            if (tableState[cards[selectedIndex]] == 2) tableState[cards[selectedIndex]] = 3;
                        }
                    }
                }

                // play the selected card
                if ((keys & 0x100) != 0) {
                    // The 0x100 key plays the selected card. moveCode is sent along: 1 in mode 1,
                    // 3 in mode 3, 4 for a transfer, 2 for a cover.
                    int moveCode = 1;
                    boolean transfer = false;
                    int target = -1;
                    if (inputMode == 1 || inputMode == 3) {
                        if (inputMode == 3) {moveCode = 3;}
                        // attack into the first free slot
                        for (int i = 0; i < 6; ++i) {
                            if (board.slots[(i * 2)] == -1) {
                                target = i * 2; break;
                            }
                        }
                    }
                    else if (inputMode == 2) {
                        // Example of a cover: slots 0, 1 and 2 filled and 3 empty send the card to
                        // slot 3.
                        if (tableState[cards[selectedIndex]] == 3 || tableState[cards[selectedIndex]] == 1) {
                            transfer = true;
                            moveCode = 4;
                            // a transferred card goes into a free attack slot
                            for (int i = 0; i < 6; ++i) {
                                if (board.slots[(i * 2)] == -1) {
                                    target = i * 2; break;
                                }
                            }
                        } else {
                            moveCode = 2;
                            // cover the first attack card that is not covered yet
                            for (int i = 0; i < 6; ++i) {
                                int k = i * 2;
                                if (board.slots[k] != -1 && board.slots[(k + 1)] == -1) {
                                    target = (i * 2) + 1;
                                    break;
                                }
                            }
                        }
                    }

                    // With no free slot the key does nothing. The command goes out before
                    // placeDrop, which replaces the hand entry with -1.
                    if (target != -1) {
                        // tell the opponent before placing the card
                        sendCommand((byte)moveCode, (byte)target, (byte)cards[selectedIndex]);
                        placeDrop(target, 0, cards[selectedIndex]);
                        // a transfer passes the defence to the next player who has cards
                        if (transfer) {
                            // The defence passes to the first player after the current one,
                            // wrapping round, who still holds cards.
                            int nextPlayer = -1;
                            for (int i = 0; i < board.playerCount; ++i) {
                                int j = board.currentPlayer + 1 + i;
                                if (j >= board.playerCount) j -= board.playerCount;
                                if (board.countFor(j) > 0) {
                                    nextPlayer = j;
                                    break;
                                }
                            }
                            // find free slot
                            int target2 = -1;
                            // board.slots only fills when a placement lands, so the slot just
                            // chosen still reads as free here; target2 is -1 only when all six
                            // attack slots are taken.
                            for (int i = 0; i < 6; ++i) {
                                if (board.slots[(i * 2)] == -1) {
                                    target2 = i;
                                    break;
                                }
                            }
                            if (target2 != -1) {
                                // State 3 hands control back to the board with input off.
                                board.previousPlayer = board.currentPlayer;
                                board.currentPlayer = nextPlayer;
                                inputMode = 0;
                                board.state = 3;
                            }
                        }
                        // no more transfers after covering
                        else if (inputMode == 2) {
                            // canMove false also stops the up and down toggle above.
                            board.canMove = false;
                        }
                    }
                }
                if (selDirection != 0) {
                    // move the selection to the next selectable card
                    for (int i = 0; i < handCount; ++i) {
                        // Steps at most handCount times with wrap-around and returns at the first
                        // selectable card; if none is selectable it ends where it started.
                        selectedIndex += selDirection;
                        if (selectedIndex >= handCount) selectedIndex -= handCount;
                        if (selectedIndex < 0) selectedIndex += handCount;
                        if (cardState[cards[selectedIndex]]) return;
                    }
                }
            }
        }
    }

    // show menu over the playing scene
    private static int runMenu() {
        main.waitForKey(false);
        
        // The menu runs its own loop with the prop sliding up from the bottom; phase and timer are
        // reset so a new prop starts after 120 frames.
        phase = 0xff;
        phaseTimer = 120;
        vertical = true;
        Main.worker.playTone(3, -1, PD.cfg[0]);
        // items with locale specific text
        menuItems[2] = selectItems[PD.cfg[0]];
        // horizontal offsets of the centered items
        int[] xTab = new int[menuItems.length];
        // Centred x of each item, recomputed later only for item 2 when its text changes.
        for (int i = 0; i < menuItems.length; ++i) {
            xTab[i] = (176 - font.stringWidth(menuItems[i])) / 2;
        }

        int curItem = 0;
        timer.reset();
        int button, last = 0; boolean quitRequested = false;
        while (true) {
            timer.startFrame();
            button = main.getKeyStates();
            // Keys act only when the key state changes, so a held key moves one item. Up and down
            // stop at the ends without wrapping.
            if (button != last) {
                if ((button & 2) != 0) {if (curItem > 0) --curItem;}
                if ((button & 64) != 0) {if (curItem < menuItems.length - 1) ++curItem;}
                // Fire closes the menu on every item except 2, and on item 1 only after a
                // confirmed restart; the index is returned and runGame acts on 3 and 4.
                if ((button & 0x0100) != 0) {
                    // Item 2 flips PD.cfg[0] between 0 and 1 and swaps its text; the menu stays
                    // open.
                    if (curItem == 2) {
                        PD.cfg[0] = (byte)(1 - PD.cfg[0]);
                        menuItems[2] = selectItems[PD.cfg[0]];
                        // re-evaluate label offset
                        xTab[2] = (176 - font.stringWidth(menuItems[2])) / 2;
                        Main.worker.playTone(3, 1, PD.cfg[0]);
                    } else {
                        // Item 1 restarts only a local game: after confirmation the turn and
                        // selection state is reset and the board is dealt again with start -1; in
                        // a networked game the menu stays open.
                        if (curItem == 1) {
                            // restart the game after confirmation
                            if (!board.networked) {
                                if (MenuScreen.runSelectMenu(menuBack, restartPrompt, choicePages, 0) == 1) {
                                    trumpCard = -1; inputMode = 0; actionIndex = 0;
                                    delayTicks = 0; animSpeed = 0; rulesPending = false;
                                    selectedIndex = -1; isAnimating = false;
                                    for (int i = 0; i < 36; ++i) {cardState[i] = true; tableState[i] = 0;}
                                    board.setup(board.gameType, board.playerCount, -1);
                                    quitRequested = true;
                                }
                            }
                        } else {
                            // just resume playing
                            quitRequested = true;
                        }
                    }
                }
                last = button;
            }
            // update visual effects on the menu screen
            updateEffects();
            // then draw the menu
            if (timer.shouldDraw()) {
                // paint background
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(menuBack, 0, 0, 0);
                // paint menu items
                int y = 93;
                for (int i = 0; i < menuItems.length; ++i) {
                    // The current item switches mode 1 on for five frames of every ten.
                    int mode = (i == curItem && animTicker % 10 / 5 % 2 == 0) ? 1 : 0;
                    font.drawString(graphics, xTab[i], y, mode, menuItems[i]);
                    y += font.height;
                }
                paintEffects();
                main.flushGraphics();
            }
            ++animTicker; 
            if (animTicker >= 200) {animTicker = 0;}
            timer.endFrame();
            // The loop ends after the frame in which an item was chosen, so that frame is still
            // drawn.
            if (quitRequested) break;
        }
        
        System.gc();
        Main.worker.stopAll();

        // Back in play the prop slides in from the right again after 120 frames.
        phase = 0xff;
        phaseTimer = 120;
        vertical = false;
        main.waitForKey(false);
        timer.reset();
        timer.startFrame();
        // Returns the chosen item; after a restart this is 1, which runGame ignores.
        return curItem;
    }
    
    // shows a message over the board until the key is pressed
    private final static void displayRules(int[] label) {
        // Nothing is shown once the game is over. In a networked game the rules label is skipped
        // while the local player is current.
        if (board.gameOver[0]) {
            rulesPending = false;
            return;
        }
        if (board.networked) {
            if (board.currentPlayer == 0 && label == rulesLabel) {
                rulesPending = false;
                return;
            }
        }
        main.waitForKey(false);
        timer.reset();
        boolean quit = false;
        while (true) {
            timer.startFrame();
            int keys = main.getKeyStates();
            // The loop reacts to the key being held, not to a change; the final frame is still
            // drawn.
            quit = (keys & 0x4000) != 0;
            if (timer.shouldDraw()) {
                // The board is drawn without flush or action hint so the label lands on top.
                paintBoard(false);
                main.drawLabel(label, false, animTicker % 10 / 5 % 2);
                main.flushGraphics();
            }
            ++animTicker; 
            if (animTicker >= 200) {animTicker = 0;}
            timer.endFrame();
            if (quit) break;
        }
        rulesPending = false;
        main.waitForKey(false);
        timer.reset();
    }

    // the game loop
    public final static void runGame(int mode, int gameType, int playerCount) {
        // run music
        Main.worker.playMusic("game", "mid", 4);
        // allocate animation buffers
        startAnimation();
        
        // mode 2 passes start 1 to board.setup, other modes -1. last holds the previous key state
        // for change detection.
        int start = -1, last = 0;
        boolean quit = false, aborted = false;
        if (mode == 2) {start = 1;}
        board.setup(gameType, playerCount, start);
        // a new game is dealt again when no cards came out
        if (mode == 0) {
        if (!board.hasCards()) {
            board.setup(gameType, playerCount, -1);
        }
        }
        // The hint overlay for the game type is set in mode 0, or while an overlay timer is still
        // running; mode 2 sets none.
        if (mode != 2) {
            if (mode == 0 || overlayAnimTimer > -1) overlayLabel = hint[gameType];
        }

        Main.playAgain = false;
        timer.reset();
        while (true) {
            timer.startFrame();
            int button = main.getKeyStates();
            // Keys act on change only. While the game runs, the 0x2000 key opens the menu: item 3
            // leaves the game, item 4 leaves the application after confirmation.
            if (button != last) {
                if (!board.gameOver[0]) {
                    if ((button & 0x2000) != 0) {
                        phase = 0xff;
                        phaseTimer = 120;
                        int choice = runMenu();
                        if (choice == 3) {
                            aborted = true;
                            break;
                        } else if (choice == 4) {
                            if (MenuScreen.runSelectMenu(menuBack, exitPrompt, choicePages, 0) == 1) {
                                aborted = true;
                                Main.exitRequested = true;
                                break;
                            } else {
                                timer.reset();
                                timer.startFrame();
                            }
                        }
                    }
                    // process from PLAYER
                    if (!isAnimating) checkInput(button);
                } else {
                    // After the game ends only the 0x4000 key is read, and it quits once a
                    // finished state (7 to 10) is reached.
                    if ((button & 0x4000) != 0) {
                        if (board.state == 7 || board.state == 8 || board.state == 9 || board.state == 10) {
                            quit = true;
                        }
                    }
                }
                last = button;
            }
            if (!quit) {
                // Movements advance before the turn check, so a card landing this frame can free
                // the next turn.
                updateAnimations();
                updateSpecialEffects();
                // the next turn starts once all animations are done
                if (delayTicks <= 0 && !isAnimating) {
                    // Turns stop in the finished states. A lost connection sets quit, but
                    // advanceTurn still runs for this frame.
                    if (board.state != 9 && board.state != 7 && board.state != 8 && board.state != 10) {
                        // a lost connection ends the game
                        if (board.networked && !Main.connected) quit = true;
                        board.advanceTurn();
                        // State 7 shows the win label and tone, 8 the loss label and tone, 9 the
                        // tie label; 10 is finished without a result label.
                        if (board.state == 7 || board.state == 8 || board.state == 9 || board.state == 10) actionIndex = 1;
                        if (board.state == 7) {
                            resultLabel = winLabel;
                            Main.worker.playTone(2, 1, PD.cfg[0]);
                        }
                        if (board.state == 8) {
                            resultLabel = loseLabel;
                            Main.worker.playTone(1, 1, PD.cfg[0]);
                        }
                        if (board.state == 9) resultLabel = tieLabel;
                    }
                } else {
                    // Counts down only while positive, so a turn can follow as soon as movements
                    // stop.
                    if (delayTicks > 0) --delayTicks;
                }
                updateEffects();
                if (timer.shouldDraw()) paintBoard(true);
                hintPulse += hintPulseStep;
                // Reverses at 29 and at 0, so hintPulse covers 0 to 29, matching the 30 steps
                // passed to lerpColor.
                if (hintPulse >= 1 && hintPulse <= 28) {} else {hintPulseStep = -hintPulseStep;}
                // Wraps at 200; the blink rates divide animTicker by 3 and by 5.
                ++animTicker; 
                if (animTicker >= 200) {animTicker = 0;}
            }
            timer.endFrame();
            if (quit) break;
        }
        
        // A networked game that ended unfinished, and not through the menu, reports the lost
        // connection.
        if (board.state != 9 && board.state != 7 && board.state != 8 && board.state != 10) {
            if (board.networked && !aborted && !Main.connected) {
                // tell the player the connection was lost
                MenuScreen.runSelectMenu(menuBack, disconnectPrompt, gameOverPages, 0);
            }
        }
        // The session is closed and the connection flag cleared whether or not the game finished.
        if (board.networked && GameSession.isOpen()) {
            // close the network session
            GameSession.close();
            Main.connected = false;
        }
        
        // The movement buffers are dropped; runGame calls startAnimation again before the next
        // game.
        releaseAnimation();
        main.waitForKey(false);
        Main.worker.stopMusic();
        // PD.wins holds wins and losses as pairs: 0/1 local and 2/3 networked for game type 0, 4/5
        // and 6/7 for any other type. Ties and state 10 change no counter but still save.
        if (board.state == 9 || board.state == 7 || board.state == 8 || board.state == 10) {
            // count the win
            if (board.state == 7) {
                if (board.networked) {
                    PD.wins[board.gameType == 0 ? 2 : 6]++;
                } else {
                    PD.wins[board.gameType == 0 ? 0 : 4]++;
                }
            }
            // count the loss
            if (board.state == 8) {
                if (board.networked) {
                    PD.wins[board.gameType == 0 ? 3 : 7]++;
                } else {
                    PD.wins[board.gameType == 0 ? 1 : 5]++;
                }
            }
            // Saved after every finished game, then Main.scoresChanged is raised.
            Storage.save("PD.SAVEGAME", PD.wins);
            // A yes to the prompt below sets Main.playAgain, which every runGame clears at its
            // start.
            Main.scoresChanged = true;
            // ask whether to play again
            if (MenuScreen.runSelectMenu(menuBack, againPrompt, choicePages, 0) == 1) Main.playAgain = true;
        }
    }
}
