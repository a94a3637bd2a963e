/*
 * Draws and measures text with a single font image whose glyphs sit in 6 by 8 pixel cells, eight
 * cells to a row, using a width table for proportional spacing. Measuring and drawing use the same
 * rule: each character advances by its table width plus a one-pixel gap. As a result,
 * getStringWidth and getCharsWidth return exactly the distance that drawString and drawChars move
 * along the line.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{

  /**
   * Glyph width in pixels, indexed by character code 0 to 255; a zero entry draws nothing and
   * advances only the one-pixel gap.
   */
  private byte charWidths[] = {
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    1,1,3,5,3,5,5,1,2,2,3,3,1,3,1,3,
    3,1,3,3,4,3,3,3,3,3,1,1,3,3,3,3,
    6,3,3,3,3,3,3,3,3,1,3,3,2,5,4,3,
    3,3,3,3,3,3,3,5,3,3,3,2,3,2,3,3,
    1,3,3,3,3,3,3,3,3,1,3,3,2,5,4,3,
    3,3,3,3,3,3,3,5,3,3,3,4,1,4,4,6,
    6,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    3,3,3,4,3,6,5,3,3,3,3,3,2,2,3,3,
    6,4,3,3,3,4,3,6,6,3,3,4,3,6,6,6,
    3,3,3,4,3,6,5,3,3,3,3,3,2,2,3,3,
    6,4,3,3,3,4,3,1,3,3,3,4,3,6,6,6
  };

  private Image fontImage;

    public BitmapFont ()
  {
    fontImage=GameScreen.loadImage(141);
  }


  public static int getCellHeight()
  {
    return 8;
  }

  /**
   * Codes past the table, such as 0x410, report width 0, so they still take one pixel when
   * measured or drawn.
   */
  public final int getCharWidth(char c)
  {
    if( c >= charWidths.length )
      return 0;
    return charWidths[c];
  }

  /**
   * The gap is counted after every character, including the last; for example "AB" with widths 3
   * and 3 measures 8.
   */
  public final int getCharsWidth(char chars[], int offset, int length)
  {
    int width = 0;
    for (int i = 0; i < length; i++)
      width += getCharWidth(chars[offset + i]) + 1;

    return width;
  }

  private int getRangeWidth(String text, int offset, int length)
  {
    int width = 0;
    for (int i = 0; i < length; i++)
      width += getCharWidth(text.charAt(offset + i)) + 1;

    return width;
  }

  public final int getStringWidth(String text)
  {
    return getRangeWidth(text, 0, text.length());
  }



  /**
   * Characters up to and including space draw nothing but still advance. Codes 33 to 0x80 map to
   * cells 0 to 95, and codes from 0xC0 continue at cell 96. For example, 0xC1 gives cell 97, read
   * from sx = (97%8)*6 = 6 and sy = (97/8)*8 = 96. Only the glyph's own width is copied out of its
   * 6-pixel cell.
   */
  private int drawChar(Graphics g, char c, int x, int y)
  {
    int width = getCharWidth(c);
    if( c > ' ' )
    {
      int cell=0;
      if( c >= 0xc0 )
        cell = c - (0xc0-0x60);
      else
        cell = c - 33;
      int sx=(cell%8)*6, sy=(cell/8)*8;
      GraphicsUtil.drawRegion(g, fontImage, sx, sy, width, getCellHeight(), Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
    }
    return width + 1;
  }

  /**
   * The pen position moves by each drawChar result, matching getCharsWidth for the same range.
   */
  public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y)
  {
    for(int i=0;i<length;i++)
      x += drawChar(g,chars[offset+i], x, y);
  }


  private void drawRange(Graphics g, String text, int offset, int length, int x, int y)
  {
    for(int i=0;i<length;i++)
      x+=drawChar(g, text.charAt(offset+i), x, y);
  }

  public final void drawString(Graphics g, String text, int x, int y)
  {
    drawRange(g, text, 0, text.length(), x, y);
  }

}
