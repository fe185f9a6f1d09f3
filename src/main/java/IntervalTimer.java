/**
 * A repeating wait: timing starts on the first check after a reset, and a check reports true once
 * the given time has passed, which starts the next wait.
 */
public final class IntervalTimer {
    /**
     * -1 while not timing.
     */
    private long start = -1L;

    public final boolean checkElapsed(int ms) {
        long now = System.currentTimeMillis();
        if (start < 0L) {
            start = now;
            return false;
        }
        if (now - start < ms) {
            return false;
        }
        start = now;
        return true;
    }

    public final void reset() {
        start = -1L;
    }
}
