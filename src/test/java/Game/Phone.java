package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless and works its keys as a player does.
 * Record stores are files under a fresh user.home, so they outlive a restart.
 */
final class Phone
{
	/**
	 * Key codes the tests send for the game keys. Digit keys are sent as their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The MIDlet attributes, from the built jar's manifest. */
	static File attributes;
	static String version;

	static {
		try {
			// A temp file name is turned into a directory, so each run starts with its own
			// user.home and no saved records.
			File home = File.createTempFile("slidenloop", "");
			home.delete();
			home.mkdirs();
			// Set before the emulator starts, since its file record stores live under user.home.
			System.setProperty("user.home", home.getPath());
			attributes = new File(home, "SlideNLoop.jad");
			// Needs the jar to be built first; its manifest is written out to serve as the JAD.
			JarFile jar = new JarFile("target/SlideNLoop.jar");
			OutputStream out = new FileOutputStream(attributes);
			jar.getManifest().write(out);
			version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
			out.close();
			jar.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the MIDlet (again, after a quit) and waits for its first screen. */
	static void start()
	{
		// Reset so that waitFor(1) cannot pass on a screen left over from the last run.
		GameScreen.currentScreen = 0;
		GameScreen.nextScreen = 0;
		// The system class loader makes the MIDlet's classes the same ones the tests read statics
		// from.
		Headless.main(new String[] {"--rms", "file", "--propertiesjad", attributes.getPath(), "--appclassloader", "system", "Game.SlideNLoop"});
		waitFor(1);
	}

	/** A first run: the first language, sound on, then the main menu. */
	static void toMenu()
	{
		start();
		waitFor(2);
		press(FIRE);
		waitFor(6);
		press(UP);
		press(FIRE);
		waitFor(3);
	}

	/** Holds fire until the screen is left for the next one, as a player skipping a screen does. */
	static void holdFireUntil(int screen)
	{
		// Pressed just after a tick and held while screens pass, then released once the target is
		// reached.
		ticks(1);
		sleep(15);
		GameCanvasBase.canvas.keyPressed(FIRE);
		waitFor(screen);
		GameCanvasBase.canvas.keyReleased(FIRE);
	}

	/** Finds the slides, at most depth, that put the board in order: column, line and step each. */
	static int[][] solve(Stage board, int depth)
	{
		// Returns an empty list when the board is already ordered, and null when nothing within
		// depth orders it.
		if (board.isInOrder())
			return new int[0][];
		// Moves 0-7 slide rows and 8-15 columns; m % 4 is the line, and the first four of each
		// eight step by 1. The search is depth-first, so it returns the first sequence found, not
		// the shortest.
		for (int m = 0; depth > 0 && m < 16; m++) {
			Stage next = new Stage();
			// The copy gets its own cell array but shares the actors, which the tests' assertSame
			// relies on.
			next.cells = (ActorPool.Actor[])board.cells.clone();
			next.slide(m >= 8, m % 4, m % 8 < 4 ? 1 : -1);
			int[][] rest = solve(next, depth - 1);
			if (rest != null) {
				int[][] all = new int[rest.length + 1][];
				all[0] = new int[] {m >= 8 ? 1 : 0, m % 4, m % 8 < 4 ? 1 : -1};
				System.arraycopy(rest, 0, all, 1, rest.length);
				return all;
			}
		}
		return null;
	}

	/** Brings the cursor onto the row or column, holds it with fire, slides it and lets go. */
	static void slide(boolean column, int line, int step)
	{
		Stage stage = GameScreen.stage;
		// Moves the cursor onto the line first: across for a column, up or down for a row.
		int at = column ? stage.cursor % 4 : stage.cursor / 4;
		press(column ? (at < line ? RIGHT : LEFT) : (at < line ? DOWN : UP), Math.abs(line - at));
		// The first fire holds, the move slides, and the second fire lets go.
		press(FIRE);
		press(column ? (step > 0 ? DOWN : UP) : (step > 0 ? RIGHT : LEFT));
		press(FIRE);
	}

	/** Puts the board in order at once, for tests of what follows a cleared level. */
	static void clearLevel()
	{
		waitFor(14);
		// The same actors as in a fresh board, so the next update sees the level cleared.
		for (int k = 0; k < 16; k++)
			GameScreen.stage.cells[k] = ActorPool.groups[0].members[k];
	}

	/** Paints the screen as the canvas does and returns its pixels. */
	static int[] screenshot()
	{
		Image image = Image.createImage(GameScreen.presentWidth, GameScreen.presentHeight);
		GameCanvasBase.canvas.paint(image.getGraphics());
		int[] pixels = new int[GameScreen.presentWidth * GameScreen.presentHeight];
		image.getRGB(pixels, 0, GameScreen.presentWidth, 0, 0, GameScreen.presentWidth, GameScreen.presentHeight);
		return pixels;
	}

	/** Reads the record that the game saves its settings in. */
	static DataInputStream record() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("Sloop", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Starts again after a quit, as a new run of the phone's VM would: the statics that the last run
	 * changed and that the start does not set are put back to their first values.
	 */
	static void restart()
	{
		// Statics survive in the test JVM across starts, unlike on a phone, so they are reset by
		// hand.
		GameScreen.isRunning = false;
		GameScreen.soundEnabled = false;
		GameScreen.language = 0;
		GameScreen.cheatUnlocked = false;
		set(GameScreen.class, "cheatProgress", new Integer(0));
		set(GameScreen.class, "unlockedModes", new Byte((byte)1));
		set(SoundManager.class, "players", null);
		set(SoundManager.class, "playerCount", new Integer(0));
		start();
	}

	/** A field of the class, or of the running GameScreen. */
	static Object get(Class c, String name)
	{
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// Reads instance fields from the running canvas; for a static field, the object passed
			// is ignored.
			return f.get(GameCanvasBase.canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class c, String name, Object value)
	{
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// A null target works only for static fields.
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The state of the player in sound slot 0, where the music plays; 0 when there is none. */
	static int music()
	{
		javax.microedition.media.Player[] players = (javax.microedition.media.Player[])get(SoundManager.class, "players");
		return players == null || players[0] == null ? 0 : players[0].getState();
	}

	/** The text on the screen's panel. */
	static String text()
	{
		return GameScreen.textChars == null ? null : new String(GameScreen.textChars);
	}

	/** Waits until the screen is entered and has ticked twice. */
	static void waitFor(int screen)
	{
		long end = System.currentTimeMillis() + 20000;
		// Also waits until isFlushing is false before counting ticks, failing after 20 seconds.
		while (GameScreen.currentScreen != screen || GameScreen.isFlushing) {
			if (System.currentTimeMillis() > end)
				fail("screen " + screen + " not reached; at " + GameScreen.currentScreen);
			sleep(5);
		}
		// Two ticks give the new screen time to set up before keys arrive.
		ticks(2);
	}

	static void ticks(int n)
	{
		int end = GameScreen.frameCount + n;
		// Allows 20 seconds plus 100 ms per tick before treating the timer as stopped.
		long limit = System.currentTimeMillis() + 20000 + n * 100;
		while (GameScreen.frameCount < end) {
			if (System.currentTimeMillis() > limit)
				fail("the frame timer stopped");
			sleep(2);
		}
	}

	/** Presses and releases a key between two ticks. */
	static void press(int keyCode)
	{
		// Waiting for a tick and then 15 ms puts the press between ticks. The two ticks before
		// release let an update see the key down.
		ticks(1);
		sleep(15);
		GameCanvasBase.canvas.keyPressed(keyCode);
		ticks(2);
		GameCanvasBase.canvas.keyReleased(keyCode);
	}

	static void press(int keyCode, int times)
	{
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	/** Types the key sequence on the main menu that unlocks every mode, and waits for its message. */
	static void unlockAllModes()
	{
		int[] code = {'8', '4', '8', '3', '6', '3', '1', '6'};
		for (int i = 0; i < code.length; i++)
			press(code[i]);
		waitFor(26);
	}

	/** Picks the item at index of the menu on the screen. */
	static void menu(int index)
	{
		// Presses only DOWN, so index must not be above the current selection, or the assertion
		// fails.
		press(DOWN, index - GameScreen.menu.selectedIndex);
		assertEquals(index, GameScreen.menu.selectedIndex);
		press(FIRE);
	}

	static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}
}
