import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase screen that takes over the canvas once a mode's free game is used. Confirming asks
 * the billing service to charge for the mode; F2 returns to the menu. Only a paid answer clears
 * the mode.
 */
public final class ActivationScreen {
    public static boolean running = false;
    /**
     * The name of the mode asked for, set by the menu.
     */
    public static String prefix = "";
    private int width;
    private int height;
    private Vector paid = new Vector();
    private boolean failed = false;

    public ActivationScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        DrawUtil.drawOutlinedText(g, prefix + "模式试玩已结束", width >> 1, height / 3, 16777215, 16075310, 1);
        DrawUtil.drawOutlinedText(g, failed ? "激活失败" : "按5键激活" + prefix + "模式", width >> 1, height / 2, 16777215, 16075310, 1);
        DrawUtil.drawOutlinedText(g, "返回", width - 40, height - 25, 16777215, 16075310, 0);
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if (!BillingService.service.purchase(prefix)) {
                    failed = true;
                    return;
                }
                paid.addElement(prefix);
                failed = false;
                running = false;
                // The menu entry is chosen again, and now opens the mode box.
                ThisMIDlet.instance.canvas.menu.dispatchKey(keyCode);
                return;
            case -7:
                failed = false;
                running = false;
                return;
            default:
                return;
        }
    }

    /**
     * True only once the mode named by prefix was paid.
     */
    public final boolean isCleared() {
        return paid.contains(prefix);
    }
}
