/*
 * Pauses and resumes the MIDlet through the emulator, both on the menu and during play. It checks
 * that the frames and music stop and go on again, and that resuming play opens the pause menu. It
 * also checks that a pause after a game left from the pause menu stops the menu music.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet paused and resumed by the emulator, as its window does when minimised and restored. */
public class PauseAppTest
{
	@Test
	public void pausedMidletStopsThenGoesOnOnTheMenuAndInPlay() throws Exception
	{
		Phone.toMenu();
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		int frame = GameScreen.frameCount;
		Phone.sleep(300);
		assertEquals(frame, GameScreen.frameCount);
		assertTrue(Phone.music() != Player.STARTED);
		midlet.startApp();
		Phone.ticks(3);
		assertEquals(Player.STARTED, Phone.music());

		Phone.menu(0);
		Phone.waitFor(13);
		Phone.holdFireUntil(19);
		Phone.press(Phone.FIRE);
		Phone.waitFor(14);
		midlet.pauseApp();
		midlet.startApp();
		Phone.ticks(2);
		// Resuming during play shows the pause menu, whose first row is text 28; picking it brings
		// back play, where cursor keys work.
		assertEquals(GameScreen.getText(28), ((MenuItem)GameScreen.menu.items.elementAt(0)).text);
		Phone.menu(0);
		int cursor = GameScreen.stage.cursor;
		// Moves away from the top row when the cursor is on it, so an edge cannot block the move.
		Phone.press(cursor < 4 ? Phone.DOWN : Phone.UP);
		assertTrue(GameScreen.stage.cursor != cursor);

		Phone.press(Phone.SOFT_LEFT);
		Phone.menu(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(3);
		assertEquals(Player.STARTED, Phone.music());
		midlet.pauseApp();
		assertTrue("the menu music stops after a game left from the pause menu", Phone.music() != Player.STARTED);
	}
}
