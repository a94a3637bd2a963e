/*
 * Drives a ScrollMenu of five items in a box three rows high through its key handling, checking
 * that the private scroll offset follows the selection and that the two action keys set the next
 * screen.
 */
package Game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** A list longer than its box: the rows that show follow the selection. */
public class ScrollMenuTest
{
	private static int input(ScrollMenu menu, int keys)
	{
		// handleInput reads the shared GameScreen.keyFlags, so the keys must be set just before
		// each call.
		GameScreen.keyFlags = keys;
		return menu.handleInput();
	}

	private static int scrollOffset(ScrollMenu menu) throws Exception
	{
		Field f = ScrollMenu.class.getDeclaredField("scrollOffset");
		f.setAccessible(true);
		return f.getInt(menu);
	}

	@Test
	public void listScrollsWithTheSelectionThenSelectsOrGoesBack() throws Exception
	{
		ScrollMenu menu = new ScrollMenu();
		menu.setReturnIndex(3);
		menu.setBounds(0, 0, 176, 3 + 16 * 3 + 3);
		for (int i = 0; i < 5; i++)
			menu.addItem("item", 10 + i);
		menu.layout(false);
		for (int i = 0; i < 5; i++)
			input(menu, 8);
		assertEquals(4, menu.selectedIndex);
		// Offset 2 keeps index 4 on the last of three visible rows: 4 - 3 + 1 = 2.
		assertEquals(2, scrollOffset(menu));
		for (int i = 0; i < 3; i++)
			input(menu, 4);
		assertEquals(1, menu.selectedIndex);
		assertEquals(1, scrollOffset(menu));
		// Key 16 picks item 1, whose value 10 + 1 becomes the next screen; key 64 instead goes to
		// the return index, 3.
		assertEquals(1, input(menu, 16));
		assertEquals(11, GameScreen.nextScreen);
		assertEquals(2, input(menu, 64));
		assertEquals(3, GameScreen.nextScreen);
	}
}
