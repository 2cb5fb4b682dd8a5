import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // the colours of the fonts' placeholder glyphs
    private static final int TEXT = 0xfafafa, HEADING = 0xfaf0c8, HEADING_LIT = 0xffa000;

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
    }

    @Test
    public void a_theMainMenuShowsItsItemsAndSoftKeysAfterTheSoundQuestion() {
        assertEquals(0, PD.cfg[0]);
        assertEquals(1, MenuScreen.menu);
        // the chosen item lit, the others plain, each where layoutMenu put it
        assertEquals(HEADING_LIT, Phone.color(MenuScreen.itemX[1] + 2, MenuScreen.itemY[1] + 5));
        assertEquals(HEADING, Phone.color(MenuScreen.itemX[3] + 2, MenuScreen.itemY[3] + 5));
        // no saved game, no Bluetooth: items 0 and 2 are not shown
        assertFalse(MenuScreen.active[0] || MenuScreen.active[2]);
        assertTrue(MenuScreen.active[7]);
        // OK at the left, Exit ending at the right edge
        assertEquals(TEXT, Phone.color(3, 212));
        assertEquals(TEXT, Phone.color(171, 212));
    }

    @Test
    public void b_theHelpIsLongerThanTheScreenAndScrolls() {
        Phone.open(6);
        int heading = (176 - MenuScreen.font2.stringWidth(MenuScreen.item[6])) / 2;
        assertEquals(HEADING, Phone.color(heading + 2, 19));
        // the scroll bar beside the text
        assertEquals(0xe29f1c, Phone.color(164, 100));
        int[] lines = new int[220];
        for (int y = 0; y < 220; y++) lines[y] = Phone.color(88, y);
        Phone.key(Phone.DOWN);
        int changed = 0;
        for (int y = 0; y < 220; y++) {
            if (Phone.color(88, y) != lines[y]) changed++;
        }
        assertTrue(changed > 0);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForMenu();
    }

    @Test
    public void c_aNameNeedsALetterBeforeItIsTaken() {
        Phone.open(1);
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        for (int i = 0; i < 10; i++) Phone.key(Phone.SOFT_RIGHT);
        // an empty name is not confirmed: the entry stays, and takes the next letter
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertArrayEquals(Main.font.encode("A"), MenuScreen.getPlayerName());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
    }

    @Test
    public void d_theScoresScrollPastTheRowsOfAMissingName() {
        // a stored name of no letters
        Arrays.fill(PD.cfg, 5, 15, (byte) 0);
        Phone.open(3);
        for (int i = 0; i < 4; i++) Phone.key(Phone.DOWN);
        // scrolled by 4, the third line on screen is row 6, below the null row 2
        int x = (176 - MenuScreen.font.stringWidth(MenuScreen.score[6])) / 2;
        assertEquals(TEXT, Phone.color(x + 2, 40 + 2 * MenuScreen.font.height + 5));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForMenu();
    }
}
