import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu opened by BubbleGame.openRecordsMenu.
 */
public abstract class RecordsMenu {
    /**
     * -1 is the list; 2 to 7 are the screens opened from it.
     */
    public byte screen = -1;

    public abstract void paint(Graphics g);

    public abstract void routeKey(int key);
}
