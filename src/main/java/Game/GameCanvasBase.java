package Game;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas the game is shown on. It hands painting, keys, visibility, size changes and each
 * step of its frame timer to the screen controller.
 */
public abstract class GameCanvasBase extends Canvas
{
	/** The one canvas, which the MIDlet shows on its display. */
	public static GameCanvasBase canvas;

	private Timer timer;

	public GameCanvasBase (SlideNLoop owner)
	{
		canvas = this;
	}

	public abstract void paintScreen(Graphics g);
	public abstract void tick();
	public abstract void handleKeyPress(int keyCode);
	public abstract void handleKeyRelease(int keyCode);
	public abstract void activate();
	public abstract void deactivate();
	public abstract void setScreenSize(int width, int height);

	/** Runs tick and a repaint every period milliseconds, the first after delay. */
	public final void startTimer(int period, int delay)
	{
		// Stops any running timer first, so calling startTimer twice never leaves two timers
		// ticking.
		stopTimer();
		timer = new Timer();
		// tick and repaint run on the Timer's own thread, not on the thread that delivers keys and
		// paint calls.
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				tick();
				repaint();
			}
		}, delay, period);
	}

	public final void stopTimer()
	{
		if (timer != null)
		{
			// A cancelled java.util.Timer cannot be scheduled again, which is why startTimer
			// always makes a new one.
			timer.cancel();
			timer = null;
		}
	}

	protected void paint(Graphics g)
	{
		paintScreen(g);
	}

	protected void keyPressed(int keyCode)
	{
		handleKeyPress(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		handleKeyRelease(keyCode);
	}

	protected void showNotify()
	{
		activate();
	}

	protected void hideNotify()
	{
		deactivate();
	}

	protected void sizeChanged(int w, int h)
	{
		setScreenSize(w, h);
	}
}
