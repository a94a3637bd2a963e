/*
 * Provides a vertical list of text items shown through a scrolling window. addItem stacks items
 * one below the next, layout decides how many rows fit and can centre the list, alignItems sets
 * horizontal and text offsets, handleInput moves the selection or reports a chosen screen, and
 * paint draws the visible rows. setBounds must run before addItem, because item width depends on
 * maxChars, and items must exist before layout, which reads item 0. scrollOffset is the first
 * visible index, and the input methods keep selectedIndex within the visible window. The icon
 * sheet fields are static, so they are shared by every menu.
 */
package Game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollMenu
{
	// ScrollMenu parameters
	public Vector items = new Vector (10);
	public int selectedIndex;
	public static Image sheetImage;
	public static int cellWidth;
	public static int cellHeight;
	public int columns;
	/**
	 * Screen written to GameScreen.nextScreen when back is pressed.
	 */
	public int returnIndex;
	/**
	 * Screen that was current when an item was chosen.
	 */
	public int sourceScreen;
	public int x,y,width,height;
	
    /**
     * maxChars is the number of 8-pixel text columns left after 28 pixels of margin; visibleCount
     * is the number of rows shown at once, set by layout.
     */
    private int maxChars,visibleCount;
	private int scrollOffset;

	public ScrollMenu () 
	{
		scrollOffset = 0;
		selectedIndex = 0;
		sourceScreen = 0;
		setBounds(0,0,GameScreen.presentWidth, GameScreen.presentHeight);
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.width=w;
		this.height=h;
		// For example, a width of 176 gives (176-28)/8 = 18 columns.
		this.maxChars = (width - 12 - 16) / 8;
	}
	
	public final void clear()
	{
		items.removeAllElements();
		selectedIndex = 0;
		// Because sheetImage is static, clearing one menu removes the icon sheet for every menu.
		sheetImage = null;
	}

	public final void setReturnIndex(int screen)
	{
		clear();
		returnIndex=screen;
	}

	/**
	 * Uses item 0's height for every row and leaves 3 pixels of padding top and bottom. For
	 * example, height 200 with 16-pixel items gives 194/16 = 12 rows, capped at the item count.
	 * Centering moves y down by half the unused space and shrinks height by the same amount, so
	 * each further call shifts the list again.
	 */
	public final void layout(boolean centered)
	{
		MenuItem m = (MenuItem)items.elementAt(0);
		visibleCount = Math.min((height-3-3)/(m.height + 0), items.size() );
		scrollOffset = 0;
		if(centered)
		{
			int listHeight = (3 + visibleCount *m.height + (visibleCount-1) * 0 + 3);
			int dif= (height-listHeight)/2;
			y+=dif;
			height-=dif;
		}
	}
	/**
	 * Mode 0 puts items at the left edge, mode 1 centres them on the screen width, and any other
	 * mode keeps x; in all modes the text is centred inside the item box.
	 */
	public final void alignItems(int mode)
	{
		MenuItem m;
		for(int i=0;i<items.size();i++)
		{
			m = (MenuItem)items.elementAt(i);
			if(mode==0)
				m.x=0;
			else
			if(mode==1)
				m.x=(GameScreen.presentWidth-m.width)/2;
			if(m.text!=null)
			{
				m.textOffsetX = (m.width - GameScreen.font.getStringWidth(m.text))/2 ;
				m.textOffsetY =(m.height-GameScreen.charHeight)/2;
			}
		}
	}

	/**
	 * Each new item starts at the previous item's bottom, with no gap. Width is 8*(maxChars+2), so
	 * 18 columns give 160. Height is 24 when the font is taller than 8 pixels, otherwise 16.
	 */
	public final MenuItem addItem(String text, int key)
	{
		int y=0,cellW;
		if(items.size()==0)
			y=0;
		else
		{
			MenuItem itm=(MenuItem)items.lastElement();
			y=itm.y+itm.height +0;
		}

		cellW=8;
		MenuItem item=new MenuItem(text, -1, key);
		item.width = cellW * (maxChars+2) ;
		item.height = cellW * (cellW<GameScreen.charHeight? 3 : 2);
		item.x = 0;
		item.y=y;

		items.addElement(item);
		return item;
	}
	/**
	 * Jumping past the visible window puts the selection at the top row, or as near it as the
	 * last full window of the list allows.
	 */
	public final void setSelection(int index)
	{
		selectedIndex = index;
		if(selectedIndex < scrollOffset)
			scrollOffset = selectedIndex;
		else
		if( selectedIndex >= (scrollOffset + visibleCount) )
			scrollOffset = Math.min(selectedIndex, items.size()-visibleCount);
	}

	/**
	 * Returns 0 for no action, 1 when an item was chosen (nextScreen is set to its key), and 2 for
	 * back (nextScreen is set to returnIndex). keyFlags is compared as a whole value, so combined
	 * key bits match no case.
	 */
	public final int handleInput()
	{
		int action=0;
		switch(GameScreen.keyFlags)
		{
			case 4:		// up
				if(selectedIndex > 0)
				{
					selectedIndex--;
					// Scrolls up one row once the selection passes the top of the window.
					if(scrollOffset > selectedIndex) scrollOffset--;
				}
				break;
			case 8:		// down
				if(selectedIndex < (items.size()-1))
				{
					selectedIndex ++;
					// Scrolls down one row once the selection reaches the row just below the
					// window.
					if(scrollOffset+visibleCount <= (selectedIndex)) scrollOffset++;
				}
				break;
			case 16:	// select
			case 32:
				sourceScreen = GameScreen.currentScreen;
				GameScreen.nextScreen = ((MenuItem)items.elementAt(selectedIndex)).key;
				action = 1;
				break;
			case 64:	// back
				action = 2;
				GameScreen.nextScreen = returnIndex;
				break;
		}

	  return action;
	}

	/**
	 * Draws visibleCount rows starting at scrollOffset, beginning 3 pixels below the menu top. The
	 * selected row gets arrows on both sides that move outward by 0 to 3 pixels as frameCount
	 * cycles. Frames and text use the running position pos, while icons use the item's own stacked
	 * x and y.
	 */
	public final void paint(Graphics g)
	{
		int i,pos,itemX,arrowY,textX;
		g.translate(x,y);
		pos=3;
		MenuItem item;
		boolean isSelected;
		itemX=0;
		int count=visibleCount;
		int first=scrollOffset;
			for(i=first;i-first<count;i++)
			{
				item=(MenuItem)items.elementAt(i%items.size());
				itemX = item.x;
				isSelected=false;

				if(i==selectedIndex)
				{
					isSelected=true;
					int animOffset=GameScreen.frameCount % 4;
					arrowY=pos+ (item.height -11)/2;
					GraphicsUtil.drawRegion(g, GameScreen.arrowImage, 0, 0, 6, 11, Sprite.TRANS_NONE,itemX-(7+animOffset),arrowY, Graphics.LEFT | Graphics.TOP);
					GraphicsUtil.drawRegion(g, GameScreen.arrowImage, 0, 0, 6, 11, Sprite.TRANS_MIRROR,itemX+item.width+(1+animOffset),arrowY, Graphics.LEFT | Graphics.TOP);
				}
				GameScreen.drawFrame(g, itemX, pos, (maxChars+2)*8,item.height,isSelected,true);

				if(item.iconIndex!=-1)
				{
					if(selectedIndex==i)
					{
					    g.setColor(0xffffff);
						g.drawRect(item.x-1, item.y-1, item.width+1, item.height+1);
					}
					GraphicsUtil.drawRegion(g,sheetImage, cellWidth * (item.iconIndex%columns), cellHeight * (item.iconIndex/columns), cellWidth, cellHeight, Sprite.TRANS_NONE, item.x,item.y, Graphics.LEFT | Graphics.TOP);
				}

				g.setColor(0xffffff);
				if(item.text!=null)
				{
					textX = item.x+item.textOffsetX;
					GameScreen.font.drawString(g, item.text, textX, pos+item.textOffsetY);
				}
				pos+=item.height+0;

			}
		// draw scroll arrow
		GameScreen.drawScrollArrows(g, (width-10)/2, 0, pos-3, 1+(items.size()-visibleCount), (scrollOffset));
		// Resets the translation to zero, not just back to the value it had before this method.
		g.translate(-g.getTranslateX(),-g.getTranslateY());
	}
}
