/*
 * Tests the rules of the 4x4 sliding board without the screen around it: sliding rows and columns
 * with wraparound, the in-order check, cursor moves while free and while holding, and the
 * countdown's time-up and clear endings with their return codes. Each test starts from ordered(),
 * scrambles the board with slide(), then drives update() through the shared key flags.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The board's rules on their own. */
public class StageTest
{
	/**
	 * Puts group 0's members in cell order, so cell k holds kind k as the kinds asserted after
	 * each slide show, and gives the clock room to run.
	 */
	private static Stage ordered()
	{
		Stage stage = new Stage();
		for (int k = 0; k < 16; k++)
			stage.cells[k] = ActorPool.groups[0].members[k];
		stage.clock = 1000;
		return stage;
	}

	private static void assertKinds(Stage stage, int[] cells, int[] kinds)
	{
		for (int i = 0; i < cells.length; i++)
			assertEquals("cell " + cells[i], kinds[i], stage.cells[cells[i]].kind);
	}

	private static int update(Stage stage, int keys)
	{
		GameScreen.keyFlags = keys;
		return stage.update();
	}

	@Test
	public void slideAtEachEdgeLoopsTheEndPieceRound()
	{
		Stage stage = ordered();
		// With false a row is slid and with true a column: +1 moves each piece right or down with
		// the end piece wrapping to the front, and -1 moves them left or up.
		stage.slide(false, 0, 1);
		assertKinds(stage, new int[] {0, 1, 2, 3}, new int[] {3, 0, 1, 2});
		stage.slide(false, 0, -1);
		stage.slide(false, 3, -1);
		assertKinds(stage, new int[] {12, 13, 14, 15}, new int[] {13, 14, 15, 12});
		stage.slide(false, 3, 1);
		stage.slide(true, 3, 1);
		assertKinds(stage, new int[] {3, 7, 11, 15}, new int[] {15, 3, 7, 11});
		stage.slide(true, 3, -1);
		stage.slide(true, 0, -1);
		assertKinds(stage, new int[] {0, 4, 8, 12}, new int[] {4, 8, 12, 0});
		stage.slide(true, 0, 1);
		assertTrue(stage.isInOrder());
	}

	@Test
	public void inOrderOnlyWhenEveryKindStandsInItsCell()
	{
		Stage stage = ordered();
		assertTrue(stage.isInOrder());
		stage.slide(true, 2, 1);
		assertFalse(stage.isInOrder());
	}

	@Test
	public void cursorStopsAtTheEdgesUnlessItHoldsAndLoopsWithItsPiece()
	{
		Stage stage = ordered();
		stage.slide(false, 2, 1);
		// Keys 1, 2, 4 and 8 are left, right, up and down; a free cursor stops at the edge, so
		// from 0 left and up do nothing, and from 15 right and down do nothing.
		update(stage, 1);
		update(stage, 4);
		assertEquals(0, stage.cursor);
		stage.cursor = 15;
		update(stage, 2);
		update(stage, 8);
		assertEquals(15, stage.cursor);
		stage.cursor = 0;
		// Fire grabs the piece under the cursor, entering phase 1.
		update(stage, 16);
		assertEquals(1, stage.phase);
		// Holding, left from cell 0 slides row 0 left: the held kind 0 wraps round to cell 3, the
		// cursor follows it, and kind 1 moves into cell 0.
		update(stage, 1);
		assertEquals(3, stage.cursor);
		assertKinds(stage, new int[] {0, 3}, new int[] {1, 0});
		// Up from cell 3 then slides column 3, carrying kind 0 round to cell 15 and bringing kind
		// 7 up into cell 3.
		update(stage, 4);
		assertEquals(15, stage.cursor);
		assertKinds(stage, new int[] {15, 3}, new int[] {0, 7});
		update(stage, 16);
		assertEquals(0, stage.phase);
	}

	@Test
	public void clockRunsDownToTimeUpThatLeavesForTheTallyFifteenTicksLater()
	{
		Stage stage = ordered();
		stage.slide(false, 1, 1);
		stage.clock = 2;
		GameScreen.showRetryPrompt = false;
		// Each tick lowers the clock and returns 14 while play goes on; the next tick, with the
		// clock at 1, ends play in phase 4 and raises the retry prompt.
		assertEquals(14, update(stage, 0));
		assertEquals(1, stage.clock);
		assertEquals(0, stage.phase);
		assertEquals(14, update(stage, 0));
		assertEquals(4, stage.phase);
		assertTrue(GameScreen.showRetryPrompt);
		for (int i = 1; i < 15; i++)
			assertEquals(14, update(stage, 0));
		assertEquals(22, update(stage, 0));
	}

	@Test
	public void clearingScoresTenASecondLeftAndLeavesFifteenTicksLater()
	{
		Stage stage = ordered();
		stage.slide(false, 0, -1);
		// 10 * 1000 / 66 is 151 ticks, ten seconds at 66 ms a tick, plus two for the ticks spent
		// grabbing and sliding, so the clear scores 10 * 10 = 100 on top of 5.
		stage.clock = 10 * 1000 / 66 + 2;
		GameScreen.score = 5;
		update(stage, 16);
		// Sliding row 0 right undoes the earlier left slide and restores order, giving phase 3
		// and, fifteen ticks later, 20 rather than time-up's 22.
		assertEquals(14, update(stage, 2));
		assertEquals(3, stage.phase);
		assertEquals(105, GameScreen.score);
		for (int i = 1; i < 15; i++)
			assertEquals(14, update(stage, 0));
		assertEquals(20, update(stage, 0));
	}
}
