/*
 * MIDlet lifecycle hooks that drive the one GameScreen. The first start creates and shows it,
 * later starts reactivate it, a pause deactivates it, and destroy stops its frame timer and music.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start.
 */
public final class SlideNLoop extends MIDlet
{
	private GameScreen screen;

	public SlideNLoop ()
	{
		// SoundManager's players send their events to this instance.
		new SoundManager();
	}

	protected void startApp()
	{
		if (screen == null)
		{
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
		}
		else
			screen.activate();
	}

	protected void pauseApp()
	{
		screen.deactivate();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameScreen.stopFrameTimerAndMusic();
	}

	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
