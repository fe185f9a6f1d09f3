import javax.microedition.lcdui.Graphics;

/**
 * The high-score name entry opened by BubbleGame.openCodeMenu.
 */
public abstract class CodeMenu {
    public abstract void paint(Graphics g);

    public abstract void dispatchKey(int key);

    public abstract void releaseKey(int key);

    /**
     * Reads /text/importname.txt into the game's lines, with the player's rank in place of '?'.
     */
    public abstract void loadNames();

    /**
     * The entered glyphs as two digits each.
     */
    public abstract String readEntry();
}
