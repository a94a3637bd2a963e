/*
 * Plays through the game via Phone: into a level from the menu, moving and sliding on the board,
 * the pause menu, continue and new game, time up and retry, each mode's start, the tally after
 * every fourth level, and the finale. The tests share one running phone in name order. Each test
 * starts where the last one stopped. Save slots, tally steps and the image position are read by
 * reflection, and clearLevel and timeUp force a win or a loss.
 */
package Game;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ways into, through and out of a level; the methods run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	private static int[] slots()
	{
		return (int[])Phone.get(GameScreen.class, "saveSlots");
	}

	@Test
	public void a_newGameInTheFirstModeGoesThroughTheIntroToLevelOne()
	{
		Phone.toMenu();
		Phone.menu(0);
		Phone.waitFor(13);
		Phone.ticks(5);
		assertEquals(GameScreen.getText(47), Phone.text());
		assertEquals(Player.STARTED, Phone.music());
		// Holding fire skips the intro to screen 19, where level 1 of mode 0 is set.
		Phone.holdFireUntil(19);
		assertEquals(1, GameScreen.level);
		assertEquals(0, GameScreen.gameMode);
		Phone.press(Phone.FIRE);
		Phone.waitFor(14);
		assertEquals(0, GameScreen.stage.phase);
		assertFalse(GameScreen.stage.isInOrder());
		assertEquals("the level's music", Player.STARTED, Phone.music());
	}

	@Test
	public void b_levelIsPlayedWithCursorAndLoopingSlidesThenSaved() throws Exception
	{
		Stage stage = GameScreen.stage;
		// UP then LEFT push against the edges, and the cursor must end in cell 0 rather than
		// wrapping.
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		assertEquals("the cursor stops at the edges", 0, stage.cursor);
		Phone.press(Phone.RIGHT);
		assertEquals(1, stage.cursor);
		Phone.press(Phone.FIRE);
		assertEquals(1, stage.phase);
		Phone.press(Phone.FIRE);
		assertEquals(0, stage.phase);
		int clock = stage.clock;
		Phone.ticks(3);
		assertTrue(stage.clock < clock);

		// Stage.init shuffles in rounds of level+1 random slides from the ordered board and
		// repeats only when a round ends in order. Undoing the last round therefore always solves
		// the board within level+1 slides.
		int[][] slides = Phone.solve(stage, GameScreen.level + 1);
		for (int i = 0; i < slides.length; i++) {
			// Each key-driven slide is compared cell by cell with the same slide done by
			// Stage.slide on a copy.
			Stage expected = new Stage();
			expected.cells = (ActorPool.Actor[])stage.cells.clone();
			expected.slide(slides[i][0] == 1, slides[i][1], slides[i][2]);
			Phone.slide(slides[i][0] == 1, slides[i][1], slides[i][2]);
			for (int k = 0; k < 16; k++)
				assertSame(expected.cells[k], stage.cells[k]);
		}
		assertEquals(3, stage.phase);
		// Clearing adds 10 points per second left on the clock.
		assertTrue(GameScreen.score > 0);
		Phone.waitFor(19);
		assertEquals(2, GameScreen.level);
		assertEquals("the level's music is released", 0, Phone.music());
		// Skips the record's first five fields to reach the level, now 2, and then the score.
		DataInputStream saved = Phone.record();
		saved.readBoolean();
		saved.readInt();
		saved.readByte();
		saved.readInt();
		saved.readInt();
		assertEquals(2, saved.readInt());
		assertEquals(GameScreen.score, saved.readInt());
	}

	@Test
	public void c_pauseAndHelpOpenOnlyWhilePlaying()
	{
		Phone.press(Phone.FIRE);
		Phone.waitFor(14);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(5, GameScreen.menu.items.size());
		assertEquals(GameScreen.getText(28), ((MenuItem)GameScreen.menu.items.elementAt(0)).text);
		// The clock may move at most two ticks from here until play resumes.
		int clock = GameScreen.stage.clock;
		Phone.menu(1);
		assertEquals(GameScreen.getText(44), Phone.text());
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.menu.items.size());
		Phone.menu(2);
		assertFalse(GameScreen.soundEnabled);
		Phone.menu(2);
		assertTrue(GameScreen.soundEnabled);
		Phone.menu(3);
		assertEquals(GameScreen.getText(0), Phone.text());
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.menu.items.size());
		Phone.menu(4);
		assertEquals(GameScreen.getText(10), Phone.text());
		Phone.press(Phone.FIRE);
		Phone.menu(0);
		assertTrue(GameScreen.menu.items.isEmpty());
		assertTrue("the clock stands still in the pause", clock - GameScreen.stage.clock <= 2);
		Phone.press('0');
		assertEquals(GameScreen.getText(45), Phone.text());
		Phone.press(Phone.FIRE);
		assertNull(Phone.text());

		// With the board forced in order the level is in phase 3, where neither the soft key nor
		// '0' opens anything.
		Phone.clearLevel();
		Phone.ticks(2);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press('0');
		assertTrue(GameScreen.menu.items.isEmpty());
		assertNull(Phone.text());
		Phone.waitFor(19);
		assertEquals(3, GameScreen.level);
	}

	@Test
	public void d_continueResumesTheSavedLevelOrAsksBeforeANewGame()
	{
		int score = GameScreen.score;
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
		Phone.menu(0);
		// Screen 8 asks about continuing with text 11; fire resumes level 3 with the score kept.
		Phone.waitFor(8);
		assertEquals(GameScreen.getText(11), Phone.text());
		Phone.press(Phone.FIRE);
		Phone.waitFor(19);
		assertEquals(3, GameScreen.level);
		assertEquals(score, GameScreen.score);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
		Phone.menu(0);
		Phone.waitFor(8);
		// The other answer asks again with text 12, and DOWN then FIRE starts over at level 1 with
		// a score of 0.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(8);
		assertEquals(GameScreen.getText(12), Phone.text());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(13);
		Phone.holdFireUntil(19);
		assertEquals(1, GameScreen.level);
		assertEquals(0, GameScreen.score);
	}

	@Test
	public void e_timeUpRecordsTheBestAndRetryResumesTheSavedLevel()
	{
		Phone.press(Phone.FIRE);
		Phone.waitFor(14);
		// Timing out with 250 points records it as the mode's best in slot 0, and retrying returns
		// to the level saved in slot 2.
		GameScreen.score = 250;
		timeUp();
		assertEquals(250, slots()[0]);
		assertEquals(GameScreen.getText(2), Phone.text());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(19);
		assertEquals(slots()[2], GameScreen.level);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
	}

	@Test
	public void f_modesStartWhereTheyShouldAndPauseLeavesForTheMenu()
	{
		Phone.unlockAllModes();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(3);
		for (int mode = 1; mode < 4; mode++) {
			Phone.menu(1);
			Phone.waitFor(4);
			Phone.press(Phone.DOWN, mode - 1);
			Phone.press(Phone.FIRE);
			// Mode 2 goes straight into play at level 3, while modes 1 and 3 stop first on screen
			// 19 at level 1.
			Phone.waitFor(mode == 2 ? 14 : 19);
			assertEquals(mode, GameScreen.gameMode);
			assertEquals(mode == 2 ? 3 : 1, GameScreen.level);
			if (mode == 2) {
				timeUp();
				Phone.press(Phone.DOWN);
				Phone.press(Phone.FIRE);
				Phone.waitFor(14);
				assertEquals(3, GameScreen.level);
				timeUp();
				Phone.press(Phone.FIRE);
			} else if (mode == 3) {
				Phone.press(Phone.FIRE);
				Phone.waitFor(14);
				Phone.press(Phone.SOFT_LEFT);
				Phone.menu(3);
				Phone.press(Phone.DOWN);
				Phone.press(Phone.FIRE);
			} else
				Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor(3);
		}
	}

	/** Runs the clock out, then goes through the final tally and the table to the retry question. */
	private static void timeUp()
	{
		// With the clock at 1 the next update runs it out, and after 15 countdown ticks play gives
		// screen 22. Fire then shows the table, 24, and fire again shows the question, 8.
		GameScreen.stage.clock = 1;
		Phone.waitFor(22);
		Phone.press(Phone.FIRE);
		Phone.waitFor(24);
		Phone.press(Phone.FIRE);
		Phone.waitFor(8);
	}

	private static void waitForTally(int step)
	{
		while (((Integer)Phone.get(GameScreen.class, "subState")).intValue() != step)
			Phone.ticks(1);
	}

	private static int imageX()
	{
		return ((Integer)Phone.get(GameScreen.class, "levelImageX")).intValue();
	}

	@Test
	public void g_storyTallyAfterEveryFourLevelsNamesTheModeItUnlocks()
	{
		Phone.menu(0);
		Phone.waitFor(8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(19);
		String[] unlocked = {null, GameScreen.getText(17), GameScreen.getText(18)};
		for (int group = 0; group < 3; group++) {
			// Sets levels 4, 8 and 12 while screen 19 shows, so fire starts that level, which is
			// then cleared at once to reach the tally, screen 21.
			GameScreen.level = 4 + group * 4;
			Phone.press(Phone.FIRE);
			Phone.clearLevel();
			Phone.waitFor(21);
			waitForTally(1);
			int centre = (GameScreen.presentWidth - 64) / 2;
			// At step 1 the level image stands at (width - 64) / 2, give or take two pixels; by
			// step 2 it is past the right edge.
			assertEquals("the level image slides in to the centre", centre, imageX(), 2);
			waitForTally(2);
			assertTrue("and out to the right", imageX() >= GameScreen.presentWidth);
			assertEquals(GameScreen.getText(39), Phone.text());
			Phone.press(Phone.FIRE);
			// Clearing levels 8 and 12 puts the unlocked mode's name, text 17 or 18, in place of
			// %m in text 14; level 4 unlocks none.
			if (unlocked[group] != null) {
				Phone.waitFor(26);
				String text = GameScreen.getText(14);
				int m = text.indexOf("%m");
				assertEquals(text.substring(0, m) + unlocked[group] + text.substring(m + 2), Phone.text());
				Phone.press(Phone.FIRE);
			}
			Phone.waitFor(19);
			assertEquals(5 + group * 4, GameScreen.level);
		}
	}

	@Test
	public void h_finishingLevelSixteenPlaysTheFinaleAndEndsAtTheMenu()
	{
		GameScreen.level = 16;
		Phone.press(Phone.FIRE);
		Phone.clearLevel();
		Phone.waitFor(21);
		// Clearing level 16 plays music on the tally. Text 40 follows, then screens 26, 22, 24 and
		// 26 with text 76, and then the menu.
		assertEquals(Player.STARTED, Phone.music());
		waitForTally(2);
		assertEquals(GameScreen.getText(40), Phone.text());
		Phone.press(Phone.FIRE);
		Phone.waitFor(26);
		Phone.press(Phone.FIRE);
		Phone.waitFor(22);
		Phone.press(Phone.FIRE);
		Phone.waitFor(24);
		Phone.press(Phone.FIRE);
		Phone.waitFor(26);
		assertEquals(GameScreen.getText(76), Phone.text());
		Phone.press(Phone.FIRE);
		Phone.waitFor(3);
	}

	@Test
	public void i_exitFromThePauseMenuEndsTheGame()
	{
		Phone.menu(0);
		Phone.waitFor(8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(19);
		Phone.press(Phone.FIRE);
		Phone.waitFor(14);
		Phone.press(Phone.SOFT_LEFT);
		// Item 4, then DOWN and FIRE on its question, reaches screen 31.
		Phone.menu(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertEquals(31, GameScreen.currentScreen);
	}
}
