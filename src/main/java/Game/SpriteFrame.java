package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into frames of frameWidth pixels side by side.
 */
public final class SpriteFrame
{
	public Image image;
	public int frameWidth;

	public SpriteFrame (Image image, int frameWidth)
	{
		this.image = image;
		this.frameWidth = frameWidth;
	}

	/** Draws the first frame with its top-left corner at x, y. */
	public final void paint(Graphics g, int x, int y)
	{
		// One frame is the full image height and frameWidth columns from the left edge.
		GraphicsUtil.drawRegion(g, image, 0, 0, frameWidth, image.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
