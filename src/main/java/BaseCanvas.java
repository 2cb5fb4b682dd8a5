/*
 * Wraps a full-screen GameCanvas for a fixed 176x220 display and keeps its own key-state bit mask
 * and held-key flags in place of the platform's. keyPressed ORs bits into keyStates and sets the
 * flags, while any keyReleased wipes them all. waitForKey polls both every 10 ms. initScreen must
 * run before drawing because it creates the graphics field.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BaseCanvas extends GameCanvas {
    /**
     * Incremented by hideNotify and decremented by showNotify; initScreen resets it to 0.
     */
    public int visibleCount;

    public boolean hidden = false;

    public Graphics graphics;

    public int keyStates = 0;

    public Random random = new Random(System.currentTimeMillis());

    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean starHeld;
    public boolean leftPressed;
    public boolean rightPressed;

    public BaseCanvas() {
        super(false);
    }

    public final void initScreen() {
        setFullScreenMode(true);
        try {
            // Waits half a second after switching to full screen before taking the graphics
            // context and fixing its clip to 176x220, the size getWidth and getHeight report.
            Thread.sleep(500L);
        } catch (Throwable error) {}
        graphics = getGraphics();
        repaint();
        graphics.setClip(0, 0, 176, 220);
        repaint();
        visibleCount = 0;
    }

    public int getKeyStates() {
        return keyStates;
    }

    public void keyPressed(int keyCode) {
        // Each press overwrites all four held flags, so only the latest key counts as held; 42 is
        // the '*' character code.
        leftHeld = keyCode == -6;
        rightHeld = keyCode == -7;
        fireHeld = keyCode == -8;
        starHeld = keyCode == 42;
        leftPressed = leftHeld;
        rightPressed = rightHeld;
        // Directional keys and keypad 2/4/5/6/8 set GameCanvas key state bits; soft keys use 0x2000 and 0x4000
        try {
            if (keyCode == -3) keyStates |= 4;
            if (keyCode == -4) keyStates |= 32;
            if (keyCode == -1) keyStates |= 2;
            if (keyCode == -2) keyStates |= 64;
            if (keyCode == -5) keyStates |= 256;
        } catch (Exception e) {}
        // Keypad digits arrive as character codes: '4' sets bit 4, '6' bit 32, '2' bit 2, '8' bit
        // 64 and '5' bit 256, the same bits as the negative codes above.
        if (keyCode == 52) keyStates |= 4;
        if (keyCode == 54) keyStates |= 32;
        if (keyCode == 50) keyStates |= 2;
        if (keyCode == 56) keyStates |= 64;
        if (keyCode == 53) keyStates |= 256;

        if (leftPressed) keyStates |= 0x2000;
        if (rightPressed) keyStates |= 0x4000;
    }

    public void keyReleased(int keyCode) {
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        starHeld = false;
        leftPressed = false;
        rightPressed = false;
        // Any single release clears the whole mask and every flag, even if other keys are still
        // down.
        keyStates = 0;
    }

    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 220;
    }

    public void showNotify() {
        this.hidden = false;
        visibleCount--;
    }

    public void hideNotify() {
        this.hidden = true;
        visibleCount++;
    }

    public final void waitForKey(boolean press) {
        while (true) {
            int state = getKeyStates();
            // A held flag counts as a key even when the mask is 0; press true returns once
            // something is down, press false once everything is clear.
            if (leftHeld || rightHeld || fireHeld || starHeld) {
                state = 1;
            }
            try {
                Thread.sleep(10L);
            } catch (Throwable error) {}

            if (press) {
                if (state != 0) {
                    break;
                }
            } else if (state == 0) {
                break;
            }
        }
    }

    public static void pause() {
        try {
            Thread.sleep(10L);
        } catch (Throwable error) {}
    }

    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Throwable error) {
            // A failed load falls back to a blank 1x1 image, so callers get an image object
            // instead of null.
            image = Image.createImage(1, 1);
        }
        System.gc();
        return image;
    }

    public final int randomInt(int limit) {
        // Java's % keeps the dividend's sign, so the result is negated into 0 to |limit|-1; for
        // limit 3 and nextInt -7, -7 % 3 is -1, returned as 1.
        int value = (limit != 0) ? (random.nextInt() % limit) : 0;
        if (value < 0) {
            value = -value;
        }
        return value;
    }
}
