import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ── drawing helpers shared by all screens ──────────────────────────
public final class DrawUtil {
    /**
     * One colour per base colour 0..7 (type % 10).
     */
    public static int[] palette = {0xff3030, 0xff9020, 0xffe020, 0x30d040, 0x20d0e0, 0x3060ff, 0xa040f0, 0xff60c0};

    /**
     * Draws img at (x + offX, y + offY) seen through the rectangle x, y, w, h, then puts back the
     * clip that was set before.
     */
    public static final void drawClippedImage(Graphics g, int x, int y, int w, int h, int offX, int offY, Image img) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(img, x + offX, y + offY, 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * An outline in colour with the four quarters of img at the matching corners.
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, int colour, Image img) {
        g.setColor(colour);
        g.drawRect(x, y, w, h);
        int cw = img.getWidth() >> 1;
        int ch = img.getHeight() >> 1;
        drawClippedImage(g, x, y, cw, ch, 0, 0, img);
        drawClippedImage(g, x + w - cw, y, cw, ch, -cw, 0, img);
        drawClippedImage(g, x, y + h - ch, cw, ch, 0, -ch, img);
        drawClippedImage(g, x + w - cw, y + h - ch, cw, ch, -cw, -ch, img);
    }

    /**
     * Digits from a strip of digitW-wide cells, the first digit at x and the rest to its right.
     */
    public static final void drawNumberLeftToRight(Graphics g, int n, int x, int y, int digitW, int digitH, int gap, Image img) {
        String digits = String.valueOf(Math.abs(n));
        for (int i = 0; i < digits.length(); i++) {
            drawClippedImage(g, x + i * (digitW + gap), y, digitW, digitH, -(digits.charAt(i) - '0') * digitW, 0, img);
        }
    }

    /**
     * The units digit at x and the higher digits to its left.
     */
    public static final void drawNumberRightToLeft(Graphics g, int n, int x, int y, int digitW, int digitH, int gap, Image img) {
        String digits = String.valueOf(Math.abs(n));
        for (int i = 0; i < digits.length(); i++) {
            drawClippedImage(g, x - i * (digitW + gap), y, digitW, digitH, -(digits.charAt(digits.length() - 1 - i) - '0') * digitW, 0, img);
        }
    }

    /**
     * Text with a one-pixel outline; align 0 starts at x, 1 centres it on x.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int colour, int outline, int align) {
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT);
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The whole part of the square root of n.
     */
    public static final int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = n;
        int next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + n / root) >> 1;
        }
        return root;
    }
}
