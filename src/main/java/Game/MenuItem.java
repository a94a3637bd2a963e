package Game;

/**
 * One row of a ScrollMenu: its text, icon cell (-1 for none), the screen it leads to, its place
 * and the offset that centres its text.
 */
public final class MenuItem
{
	public String text;
	public int iconIndex;
	public int key;
	/**
	 * The constructor leaves these at 0; whoever lays out the menu must set them.
	 */
	public int x,y,width,height;
	public int textOffsetX,textOffsetY;

	public MenuItem (String text, int iconIndex, int key)
	{
		this.text = text;
		this.iconIndex = iconIndex;
		this.key = key;
	}
}
