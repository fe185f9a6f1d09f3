import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ── fixed-point trigonometry and the turning title ─────────────────
public final class RotationMath {
    /**
     * The scale of sineTable: 1000 stands for 1.
     */
    public static final int precision = 1000;
    /**
     * sin of each whole degree 0..359, times precision.
     */
    public static int[] sineTable = new int[360];

    public static final void initTable() {
        for (int i = 0; i < sineTable.length; i++) {
            sineTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * precision + 0.5);
        }
    }

    /**
     * Draws img turned and shrunk about its centre as step runs from 1 up to steps: a whole turn
     * and nothing at the start, upright and full size at the end. At step == steps it stands as
     * drawImage puts it at x, y. clockwise picks the direction of the turn.
     */
    public static final void drawRotatedImage(Graphics g, int step, int steps, boolean clockwise, Image img, int x, int y, int scale) {
        if (step >= steps) {
            g.drawImage(img, x, y, 0);
            return;
        }
        if (step <= 0) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int angle = (steps - step) * 360 / steps;
        if (!clockwise) {
            angle = (360 - angle) % 360;
        }
        int sin = sineTable[angle];
        int cos = sineTable[(450 - angle) % 360];
        // The turned image fits in a square as wide as its diagonal.
        int size = DrawUtil.isqrt(w * w + h * h) + 1;
        int half = size >> 1;
        int[] line = new int[size];
        for (int dy = 0; dy < size; dy++) {
            int first = -1;
            int last = -1;
            for (int dx = 0; dx < size; dx++) {
                int rx = dx - half;
                int ry = dy - half;
                // Turned back and grown by steps / step, each screen pixel finds its source.
                int sx = (rx * cos + ry * sin) * steps / (scale * step) + (w >> 1);
                int sy = (ry * cos - rx * sin) * steps / (scale * step) + (h >> 1);
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    line[dx] = src[sy * w + sx];
                    if (first < 0) {
                        first = dx;
                    }
                    last = dx;
                }
            }
            // Only the run of pixels the image covers is drawn, so the rest of the row is left as
            // it was.
            if (first >= 0) {
                g.drawRGB(line, first, size, x + (w >> 1) - half + first, y + (h >> 1) - half + dy, last - first + 1, 1, true);
            }
        }
    }
}
