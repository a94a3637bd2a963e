/*
 * Holds static tables of sprite-sheet descriptions, each with an image resource id, frame size,
 * anchor offset and flag value. Images are not loaded when the tables are built: loadImage must
 * run on an entry before createSprite. createSprite wraps that image in a SpriteFrame cut to the
 * entry's frame width. Every table entry passes null offsets.
 */
package Game;

import javax.microedition.lcdui.Image;

public final class SpriteDef {
    public final int imageId;
    public final int[] offsets;
    public final int flags;
    public final int frameWidth;
    public final int frameHeight;
    /**
     * Anchor inside a frame; for example, a 14 by 15 frame with anchor 7,14 points at the middle
     * of its bottom row.
     */
    public final int offsetX;
    public final int offsetY;
    /**
     * Null until loadImage runs; shared by everything that uses this static entry.
     */
    public Image image;
    public static final SpriteDef[] sprites = {
        new SpriteDef(101, null, 4, 14, 15, 7, 14),
        new SpriteDef(102, null, 4, 14, 15, 5, 14),
        new SpriteDef(103, null, 4, 14, 15, 7, 14),
        new SpriteDef(104, null, 2, 20, 19, 7, 18),
        new SpriteDef(105, null, 2, 16, 22, 6, 21),
        new SpriteDef(106, null, 2, 22, 19, 10, 18),
        new SpriteDef(107, null, 4, 14, 15, 7, 20),
        new SpriteDef(108, null, 1, 22, 32, 13, 31),
        new SpriteDef(109, null, 1, 24, 33, 11, 32),
        new SpriteDef(110, null, 0, 32, 34, 16, 40),
        new SpriteDef(111, null, 4, 14, 15, 7, 14),
        new SpriteDef(112, null, 4, 14, 15, 5, 14),
        new SpriteDef(113, null, 4, 14, 15, 7, 14),
        new SpriteDef(114, null, 2, 20, 19, 7, 18),
        new SpriteDef(115, null, 2, 26, 22, 13, 21),
        new SpriteDef(116, null, 2, 26, 27, 13, 26)
    };
    public static final SpriteDef[] tileSprites = {
        new SpriteDef(117, null, 3, 18, 16, 9, 15)
    };
    public static final SpriteDef[] hudSprites = {
        new SpriteDef(118, null, 3, 16, 14, 8, 13)
    };
    public static final SpriteDef[] iconSprites = {
        new SpriteDef(119, null, 3, 16, 16, 8, 15)
    };
    public static final SpriteDef[] effectSprites = {
        new SpriteDef(120, null, 3, 27, 23, 13, 22)
    };
    public static final SpriteDef[] npcSprites = {
        new SpriteDef(121, null, 3, 36, 18, 17, 17)
    };
    public static final SpriteDef[] pickupSprites = {
        new SpriteDef(122, null, 3, 14, 16, 7, 15)
    };
    public static final SpriteDef[] doorSprites = {
        new SpriteDef(123, null, 3, 16, 15, 8, 14)
    };
    public static final SpriteDef[] cursorSprites = {
        new SpriteDef(124, null, 3, 62, 35, 0, 0),
        new SpriteDef(-1, null, 3, 64, 64, 32, 32)
    };

    public final void loadImage() {
        image = GameScreen.loadImage(imageId);
    }

    /**
     * Passes whatever image loadImage set, which is null if it has not been called.
     */
    public final SpriteFrame createSprite() {
        return new SpriteFrame(image, frameWidth);
    }

    /**
     * Private, so instances exist only in the static tables above.
     */
    private SpriteDef(int imageId, int[] offsets, int flags, int frameWidth, int frameHeight, int offsetX, int offsetY) {
        this.imageId = imageId;
        this.offsets = offsets;
        this.flags = flags;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
