/**
 * Holds a loop to a frame rate: startFrame begins a frame, endFrame sleeps out what is left of
 * it, and shouldDraw is false while the loop runs behind, so drawing is skipped to catch up.
 */
public final class FrameTimer {
    private final int period;
    private long frameEnd;

    public FrameTimer(int framesPerSecond) {
        period = 1000 / framesPerSecond;
        reset();
    }

    public void reset() {
        frameEnd = System.currentTimeMillis();
    }

    public void startFrame() {
        frameEnd += period;
    }

    public boolean shouldDraw() {
        return System.currentTimeMillis() < frameEnd;
    }

    public void endFrame() {
        long wait = frameEnd - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {}
        } else if (-wait > period * 4) {
            // too far behind to catch up by skipping draws: start again from now
            frameEnd = System.currentTimeMillis();
        }
    }
}
