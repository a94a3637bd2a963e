/*
 * Runs the whole game on the Phone harness in five ordered steps that share one phone and its
 * saved state: a first start with the language and sound prompts, toggling sound in options,
 * switching language from the flag menu, leaving through the exit question, and a restart that
 * checks what was kept. Each step presses keys and waits with Phone, then reads GameScreen's
 * statics and the music player's state.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, sound, language, the exit and what a restart keeps; the methods run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@Test
	public void a_firstRunAsksLanguageThenSoundThenMenuMusicStarts()
	{
		Phone.start();
		Phone.waitFor(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor(6);
		// After the language is chosen the prompt shown is text 20; up then fire picks its first
		// answer, turning sound on.
		assertEquals(GameScreen.getText(20), Phone.text());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(3);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(Player.STARTED, Phone.music());
	}

	@Test
	public void b_soundOptionSwitchesMusicAndIsSaved()
	{
		// kept by the save below, for the restart in d_
		Phone.set(GameScreen.class, "unlockedModes", new Byte((byte)5));
		// Filled with i * 7 so that e_ can tell these values apart after the restart.
		int[] slots = (int[])Phone.get(GameScreen.class, "saveSlots");
		for (int i = 0; i < 16; i++)
			slots[i] = i * 7;
		Phone.menu(3);
		Phone.waitFor(5);
		// Fire opens the sound choice: down then fire turns sound off and stops the music, and up
		// then fire turns both back on, leaving sound on for the later steps.
		Phone.press(Phone.FIRE);
		Phone.waitFor(6);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(5);
		assertFalse(GameScreen.soundEnabled);
		assertTrue(Phone.music() != Player.STARTED);
		Phone.press(Phone.FIRE);
		Phone.waitFor(6);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(5);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(Player.STARTED, Phone.music());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void c_eachFlagShowsTheMenusInItsLanguage()
	{
		String[] sound = {"Sound", "Son", "Ton", "Suono", "Sonido"};
		int[] flags = {1, 2, 3, 4, 0, 2};
		Phone.menu(3);
		Phone.waitFor(5);
		for (int i = 0; i < flags.length; i++) {
			Phone.menu(1);
			Phone.waitFor(2);
			// Presses right (target - current + 5) % 5 times, taking screenParam as the current
			// flag; from flag 4 to flag 0 that is (0 - 4 + 5) % 5 = 1 press, so the choice wraps
			// round the five flags.
			Phone.press(Phone.RIGHT, (flags[i] - GameScreen.screenParam + 5) % 5);
			Phone.press(Phone.FIRE);
			Phone.waitFor(5);
			// The list ends on flag 2, the language that e_ expects after the restart.
			assertEquals(sound[flags[i]], ((MenuItem)GameScreen.menu.items.elementAt(0)).text);
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void d_exitAsksAndNoReturnsYesEnds()
	{
		Phone.menu(7);
		Phone.waitFor(8);
		// Menu 7 shows the exit question, text 1; fire on its first answer, no, goes back.
		assertEquals(GameScreen.getText(1), Phone.text());
		Phone.press(Phone.FIRE);
		Phone.waitFor(3);
		Phone.menu(7);
		Phone.waitFor(8);
		Phone.press(Phone.DOWN);
		// Down then fire answers yes: half a second later the screen is 31, the frame count has
		// stopped and the music is no longer playing.
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertEquals(31, GameScreen.currentScreen);
		int frame = GameScreen.frameCount;
		Phone.sleep(300);
		assertEquals("the timer stops when the game ends", frame, GameScreen.frameCount);
		assertTrue(Phone.music() != Player.STARTED);
	}

	@Test
	public void e_secondRunGoesToSoundAndKeepsSettings()
	{
		// The sound setting, unlocked modes, save slots and language checked below all come from
		// the earlier steps.
		Phone.restart();
		Phone.waitFor(6);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(new Byte((byte)5), Phone.get(GameScreen.class, "unlockedModes"));
		int[] slots = (int[])Phone.get(GameScreen.class, "saveSlots");
		for (int i = 0; i < 16; i++)
			assertEquals(i * 7, slots[i]);
		assertEquals(2, GameScreen.language);
		Phone.press(Phone.FIRE);
		Phone.waitFor(3);
		assertEquals(Player.STARTED, Phone.music());
		assertEquals("Geschichte", ((MenuItem)GameScreen.menu.items.elementAt(0)).text);
	}
}
