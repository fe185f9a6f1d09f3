/*
 * Holds one bubble's state and draws it, with positions and sizes in tenths of a pixel that the
 * cell helpers divide by 10 before drawing. draw picks a sprite column from the units digit of
 * type and, while popping is set, also draws a shrinking ring that turns popping off once its
 * radius is no longer positive. drawPop draws one frame from the imgLeft sheet, with frame as the
 * column and the colour digit as the row, so callers advance frame between calls.
 */
import javax.microedition.lcdui.Graphics;

// ── single bubble sprite ───────────────────────────────────────────
// Positions and sizes are kept in tenths of a screen pixel.
public final class Bubble {
    // per-frame step; type keeps the colour in its units digit,
    // 10 and above draws from the alternate sprite sheet
    public int stepX;
    public int stepY;
    public byte type;

    public boolean falling;
    public byte frame = 0;
    public boolean landed = false;
    public boolean moving = false;

    public byte row;
    public byte col;
    public int x;
    public int y;
    public int width;
    public int height;

    public boolean connected = false;
    public boolean placed = false;

    public byte lifeSpan = 110;

    // popping animation
    public boolean popping = false;
    /**
     * Both start at 30 and shrink by 6 per draw while popping, so rings are drawn at 30, 24, 18,
     * 12, 6 and 0 before popping clears on that last call.
     */
    public byte popRadius = 30;
    public byte popSize = 30;

    // draws from the alternate sprite sheet when set
    public boolean spriteMode = false;
    public byte wobbleOffset;

    public int angle = 30;
    public int speed = 1;

    public byte spin = 0;

    public int velocityX;
    public int velocityY;
    public int startX;
    public int startY;
    public byte frameTick;
    public byte flightTime;
    public boolean thrown = false;
    public boolean knocked = false;
    public boolean flying = false;

    public Bubble() {
        // A default bubble is 140 tenths, i.e. 14 pixels, square.
        width = 140;
        height = width;
    }

    public final void draw(Graphics graphics) {
        if (!spriteMode) {
            // The units digit picks the column: type 13 draws column 3 of imgLucky, and type 3
            // draws column 3 of imgUnfilled.
            DrawUtil.drawClippedImage(graphics, cellX() + wobbleOffset, cellY(), tileWidth(), tileHeight(), -tileWidth() * frameIndex(), 0, type >= 10 ? LoadScreen.imgLucky : LoadScreen.imgUnfilled);
        } else {
            if (LoadScreen.dialogImage == null) {
                // The sheet is loaded on the first sprite-mode draw and then kept in LoadScreen
                // for every later bubble.
                LoadScreen.dialogImage = LoadScreen.instance.loadImage("/img/img.toyeeb", 9);
            }
            // In sprite mode the wobble offset is not added, so these bubbles draw at their plain
            // cell position.
            DrawUtil.drawClippedImage(graphics, cellX(), cellY(), tileWidth(), tileHeight(), -tileWidth() * (type % 10), 0, LoadScreen.dialogImage);
        }

        if (popping) {
            // The ring colour is picked with the same colour digit that chose the sprite column.
            graphics.setColor(DrawUtil.palette[frameIndex()]);
            graphics.drawArc(cellCenterX() - popRadius / 2, cellCenterY() - popSize / 2, popRadius, popSize, 0, 360);
            if (popRadius > 0) {
                popRadius -= 6;
                popSize -= 6;
            } else {
                popping = false;
            }
        }
    }

    // Draws the current frame of the pop animation.
    public final void drawPop(Graphics graphics) {
        // imgLeft is cut into 3 columns and 8 rows; frame selects the column and the colour digit
        // the row.
        int tileW = LoadScreen.imgLeft.getWidth() / 3;
        int tileH = LoadScreen.imgLeft.getHeight() / 8;
        // Shifting the tile size right by one centres the frame on the bubble's pixel centre.
        DrawUtil.drawClippedImage(graphics, cellCenterX() - (tileW >> 1), cellCenterY() - (tileH >> 1), tileW, tileH, -tileW * frame, -tileH * (type % 10), LoadScreen.imgLeft);
    }

    // ── setters ─────────────────────────────────────────────────────
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final byte frameIndex() {
        return (byte) (type % 10);
    }

    public final void setStep(int stepX, int stepY) {
        this.stepX = stepX;
        this.stepY = stepY;
    }

    // ── grid coordinates ────────────────────────────────────────────
    public final int centerX() {
        return x + width / 2;
    }

    public final int centerY() {
        return y + height / 2;
    }

    public final int cellCenterX() {
        // Example: x = 280 and width = 140 give (280 + 70) / 10 = 35 pixels.
        return (x + width / 2) / 10;
    }

    public final int cellCenterY() {
        return (y + height / 2) / 10;
    }

    public final int cellX() {
        return x / 10;
    }

    public final int cellY() {
        return y / 10;
    }

    public final int tileWidth() {
        return width / 10;
    }

    public final int tileHeight() {
        return height / 10;
    }

    // records the grid row and column
    public final void setRowCol(int rowIndex, int colIndex) {
        // Indices are stored as bytes, so only values up to 127 survive the cast unchanged.
        row = (byte) rowIndex;
        col = (byte) colIndex;
    }
}
