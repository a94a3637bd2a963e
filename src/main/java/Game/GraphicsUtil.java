package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens, the menu and the font.
 */
public final class GraphicsUtil
{
	/**
	 * Copies the region sx, sy, w, h of image to x, y with a transform and anchor, as MIDP 2.0's
	 * Graphics.drawRegion does.
	 */
	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
	{
		// Transform and anchor are passed through unchanged as MIDP 2.0 Sprite and Graphics
		// constants.
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}
}
