/*
 * Drives the main menu through Phone in the emulator and checks several things: the selected row,
 * the screens reached and the texts shown, the saved language, the pixels of the score table, mode
 * unlocking, the timer and music pausing, and the message for the link. Each test starts where the
 * one before left the phone, mostly on screen 3, so the tests pass only when run together in name
 * order.
 */
package Game;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu and what it leads to; the methods run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@Test
	public void a_listMovesSelectsAndGoesBack()
	{
		Phone.toMenu();
		// UP on the first row leaves the selection at 0 rather than wrapping round.
		Phone.press(Phone.UP);
		assertEquals(0, GameScreen.menu.selectedIndex);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen.menu.selectedIndex);
		Phone.menu(3);
		Phone.waitFor(5);
		assertEquals(GameScreen.getText(5), Phone.text());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void b_languageCursorMovesOverFiveFlagsAndChoiceIsSaved() throws Exception
	{
		Phone.menu(3);
		Phone.waitFor(5);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(2);
		// Left and right wrap between the first and last of the five flags, as the expected
		// cursors show: LEFT from 0 gives 4, and RIGHT from 4 gives 0.
		int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.LEFT, Phone.RIGHT};
		int[] cursor = {1, 4, 3, 0, 4, 0};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(cursor[i], GameScreen.screenParam);
		}
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(5);
		assertEquals(1, GameScreen.language);
		assertEquals(ResourceLoader.getText(5), Phone.text());
		// The saved record starts with a boolean, skipped here, and then the language as an int.
		DataInputStream saved = Phone.record();
		saved.readBoolean();
		assertEquals(1, saved.readInt());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(2);
		// Picks flag 0 again so the later tests see the first language's texts.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(5);
		assertEquals(0, GameScreen.language);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void c_helpShowsRulesAndControlsPagedAndGoesBack()
	{
		Phone.menu(5);
		Phone.waitFor(7);
		Phone.press(Phone.FIRE);
		Phone.waitFor(26);
		assertEquals(GameScreen.getText(46), Phone.text());
		Phone.press(Phone.DOWN);
		// One DOWN scrolls the help by exactly one text line's height.
		assertEquals(GameScreen.textHeight, Phone.get(GameScreen.class, "scrollOffset"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.get(GameScreen.class, "scrollOffset"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(7);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(26);
		assertEquals(GameScreen.getText(44), Phone.text());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(7);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void d_aboutShowsTheVersionFromTheManifest()
	{
		Phone.menu(6);
		Phone.waitFor(26);
		String about = GameScreen.getText(43);
		int v = about.indexOf("%v");
		// The %v in the about text is replaced by the MIDlet-Version that Phone read from the
		// built jar's manifest.
		assertEquals(about.substring(0, v) + Phone.version + about.substring(v + 2), Phone.text());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void e_highScoresShowTheBestOfEachMode()
	{
		int[] slots = (int[])Phone.get(GameScreen.class, "saveSlots");
		// Each mode's best score goes in the first of its four save slots, so the table shows
		// these numbers.
		int[] best = {7, 0, 1234, 56};
		for (int mode = 0; mode < 4; mode++)
			slots[mode * 4] = best[mode];
		Phone.menu(4);
		Phone.waitFor(24);
		// Scores stand right-aligned, 8 pixels a digit, on the rows below the heading.
		int[] pixels = Phone.screenshot();
		int digit = pixelOf(GameScreen.digitImage);
		int rowHeight = Math.max(GameScreen.charHeight, GameScreen.digitImage.getHeight());
		int right = GameScreen.screenParam & 0xffff;
		for (int mode = 0; mode < 4; mode++) {
			// Checks a point two pixels down into the row for mode+1 below the heading. For 1234,
			// with four digits, the pixel one past right - 32 must be in the digit colour and the
			// pixel a whole digit further left must not be. This shows the number is right-aligned
			// with no extra digit.
			int y = GameScreen.textY + 8 + rowHeight * (mode + 1) + 2;
			int digits = String.valueOf(best[mode]).length();
			assertEquals(digit, pixels[y * GameScreen.presentWidth + right - digits * 8 + 1]);
			assertTrue(digit != pixels[y * GameScreen.presentWidth + right - digits * 8 - 7]);
		}
		Phone.press(Phone.FIRE);
		assertEquals("fire does not leave the table opened from the menu", 24, GameScreen.currentScreen);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	private static int pixelOf(javax.microedition.lcdui.Image image)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0];
	}

	@Test
	public void f_lockedModeSaysSoAndTheKeySequenceUnlocksAll()
	{
		Phone.menu(1);
		Phone.waitFor(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor(26);
		assertEquals(GameScreen.getText(13), Phone.text());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(4);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
		Phone.unlockAllModes();
		assertEquals(GameScreen.getText(15), Phone.text());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
		Phone.menu(1);
		Phone.waitFor(4);
		for (int i = 0; i < 3; i++)
			assertEquals(16 + i, ((MenuItem)GameScreen.menu.items.elementAt(i)).key);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void g_interruptionStopsTimerAndMusicUntilShownAgain()
	{
		// Relies on the menu music left playing by the earlier tests, which turned sound on.
		assertEquals(Player.STARTED, Phone.music());
		GameCanvasBase.canvas.hideNotify();
		int frame = GameScreen.frameCount;
		Phone.sleep(300);
		assertEquals(frame, GameScreen.frameCount);
		assertTrue(Phone.music() != Player.STARTED);
		GameCanvasBase.canvas.showNotify();
		Phone.ticks(3);
		assertEquals(Player.STARTED, Phone.music());
	}

	@Test
	public void h_moreGamesRequestsTheLinkAndEnds()
	{
		final String[] seen = new String[1];
		// Keeps the text of the last message the emulator shows, where the request for the link is
		// reported.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				seen[0] = text;
			}
		});
		Phone.menu(2);
		Phone.sleep(1000);
		assertEquals(31, GameScreen.currentScreen);
		assertTrue(seen[0], seen[0].endsWith("http://localhost/"));
	}
}
