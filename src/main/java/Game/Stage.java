package Game;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: a 4 x 4 board of the 16 actors of ActorPool.groups[0]. A slide moves a row
 * or a column by one cell and the piece pushed off one end comes back in at the other. The level
 * is cleared when the actor of kind k stands in cell k, counted in reading order.
 */
public final class Stage
{
	/** 0 playing, 1 holding the cursor's row and column, 3 cleared, 4 time up. */
	public int phase;

	ActorPool.Actor[] cells = new ActorPool.Actor[16];
	int cursor;
	/** Ticks of 66 ms left on the clock. */
	int clock;
	/** Ticks left before update leaves a cleared or lost level. */
	private int countdown;

	/** Lays the board in order, shuffles it by level, sets the clock and starts the music. */
	public final void init()
	{
		for (int k = 0; k < 16; k++)
			cells[k] = ActorPool.groups[0].members[k];
		// Counts the slides of every pass, since the clock is set from the total.
		int slides = 0;
		// Each pass makes level + 1 random slides. It shuffles again if the board happens to come
		// out in order, so play never starts cleared.
		do
		{
			for (int i = 0; i <= GameScreen.level; i++, slides++)
				slide(GameScreen.random.nextInt(2) == 0, GameScreen.random.nextInt(4), GameScreen.random.nextInt(2) * 2 - 1);
		}
		while (isInOrder());
		// Thirty seconds plus ten per slide, in 66 ms ticks. At level 1 with one pass of 2 slides:
		// 50 s = 50000 / 66 = 757 ticks.
		clock = (30 + 10 * slides) * 1000 / 66;
		// Music plays in sound slot 0, which the screen before play has emptied.
		GameScreen.loadSound(ResourceLoader.loadData(79), "audio/midi");
		GameScreen.playSound(0);
	}

	public final void release()
	{
		GameScreen.releaseSound(0);
	}

	/** Moves column or row number line one cell by step, 1 or -1, looping the end piece round. */
	public final void slide(boolean column, int line, int step)
	{
		// Keeps the piece at the end the line moves toward, shifts the rest one cell by step, then
		// puts it in at the other end. Step 1 on row 0 turns cells 0,1,2,3 into 3,0,1,2.
		int from = step > 0 ? 3 : 0;
		ActorPool.Actor end = cells[cellOf(column, line, from)];
		for (int i = from; i != 3 - from; i -= step)
			cells[cellOf(column, line, i)] = cells[cellOf(column, line, i - step)];
		cells[cellOf(column, line, 3 - from)] = end;
	}

	private static int cellOf(boolean column, int line, int i)
	{
		// For a column, i counts down its rows; for a row, i counts across its cells.
		return column ? i * 4 + line : line * 4 + i;
	}

	public final boolean isInOrder()
	{
		for (int k = 0; k < 16; k++)
			if (cells[k].kind != k)
				return false;
		return true;
	}

	/** Whole seconds left on the clock of 66 ms ticks. */
	public final int secondsLeft()
	{
		// Rounds down: 757 ticks show as 49 seconds.
		return clock * 66 / 1000;
	}

	/** One tick of play. Returns the next screen: 14 to stay, 20 when cleared, 22 when time is up. */
	public final int update()
	{
		// A cleared or lost level stays on this screen for 15 more ticks before the next screen is
		// returned.
		if (phase >= 3)
		{
			if (--countdown > 0)
				return 14;
			return phase == 3 ? 20 : 22;
		}
		int dx = 0, dy = 0;
		// keyFlags must equal one flag exactly; two keys held together match no case and do
		// nothing.
		switch (GameScreen.keyFlags)
		{
			case 1:		dx = -1; break;
			case 2:		dx = 1; break;
			case 4:		dy = -1; break;
			case 8:		dy = 1; break;
			// Toggles only between 0 and 1, because phases 3 and 4 have already returned above.
			case 16:	phase = 1 - phase; break;
		}
		int col = cursor % 4 + dx, row = cursor / 4 + dy;
		if (phase == 1 && (dx != 0 || dy != 0))
		{
			// The cursor moves with its piece, round the loop too.
			if (dx != 0)
				slide(false, row, dx);
			else
				slide(true, col, dy);
			// Wraps only while holding, so a held piece pushed off column 3 brings the cursor
			// round to column 0. A free cursor moved off the board is dropped by the check below.
			col = (col + 4) % 4;
			row = (row + 4) % 4;
		}
		if (col >= 0 && col < 4 && row >= 0 && row < 4)
			cursor = row * 4 + col;

		// Checked before the clock, so a board ordered on the last tick still counts as cleared.
		// The bonus is 10 points per whole second left.
		if (isInOrder())
		{
			phase = 3;
			GameScreen.score += 10 * secondsLeft();
			countdown = 15;
		}
		else if (--clock <= 0)
		{
			phase = 4;
			GameScreen.showRetryPrompt = true;
			countdown = 15;
		}
		return 14;
	}

	public final void paint(Graphics g)
	{
		int w = GameScreen.presentWidth, h = GameScreen.presentHeight;
		// Cells are sized to leave 26 pixels of height free; the board is then centred on the
		// whole screen.
		int cell = Math.min(w, h - 26) / 4;
		int left = (w - cell * 4) / 2, top = (h - cell * 4) / 2;
		g.setColor(0x102040);
		g.fillRect(0, 0, w, h);
		g.setColor(0x4060a0);
		for (int i = 0; i <= 4; i++)
		{
			g.drawLine(left + i * cell, top, left + i * cell, top + cell * 4);
			g.drawLine(left, top + i * cell, left + cell * 4, top + i * cell);
		}
		for (int k = 0; k < 16; k++)
		{
			SpriteDef def = SpriteDef.sprites[cells[k].kind];
			// Each sprite is centred on its cell and stands 2 pixels above the cell's bottom edge,
			// shifted by its definition's offsets.
			cells[k].sprite.paint(g, left + (k % 4) * cell + cell / 2 - def.offsetX, top + (k / 4 + 1) * cell - 2 - def.offsetY);
		}
		g.setColor(phase == 1 ? 0xff4040 : 0xffffff);
		g.drawRect(left + (cursor % 4) * cell + 1, top + (cursor / 4) * cell + 1, cell - 2, cell - 2);
		GameScreen.drawNumber(g, GameScreen.score, 1, 1, false);
		GameScreen.drawNumber(g, secondsLeft(), w - 1, 1, true);
	}
}
