import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu(false);
    }

    @Test
    public void mainMenuComesUpAfterTheSoundQuestion() {
        assertEquals(0, PD.cfg[0]);
        assertEquals(1, MenuScreen.menu);
    }
}
