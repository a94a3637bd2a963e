/*
 * Loads jar resources by numeric id and keeps the current language's texts in a table that getText
 * reads, so setLanguage, which init calls, must run before any text is asked for. A missing
 * resource makes the loaders return null and leaves the table empty. This happens because
 * Class.getResourceAsStream gives null, and the failure that follows is caught.
 */
package Game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources by id from the jar: images are /ID.png, data is /ID.bin and the texts of language N
 * are /langN.txt, one "id=text" a line in UTF-8, with '|' for a line break.
 */
public final class ResourceLoader
{
	private static Hashtable texts = new Hashtable();

	public static void init(int language)
	{
		setLanguage(language);
	}

	public static void setLanguage(int language)
	{
		// The old texts are dropped first, so a language file that fails to load leaves getText
		// returning null for every id.
		texts.clear();
		try
		{
			String all = new String(loadData("/lang" + language + ".txt"), "UTF-8");
			int start = 0;
			while (start < all.length())
			{
				int end = all.indexOf('\n', start);
				if (end == -1)
					end = all.length();
				String line = all.substring(start, end);
				int eq = line.indexOf('=');
				// Lines with no '=', or with '=' first, are skipped; an id that is not a number
				// throws, which ends the reading and keeps the texts read so far.
				if (eq > 0)
					texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1).replace('|', '\n'));
				start = end + 1;
			}
		}
		catch (Exception e) {}
	}

	public static String getText(int id)
	{
		return (String)texts.get(new Integer(id));
	}

	public static Image loadImage(int id)
	{
		try
		{
			return Image.createImage("/" + id + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static byte[] loadData(int id)
	{
		return loadData("/" + id + ".bin");
	}

	private static byte[] loadData(String name)
	{
		try
		{
			InputStream in = ResourceLoader.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
