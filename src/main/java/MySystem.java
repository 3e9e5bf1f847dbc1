import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * System helpers: the platform, the product home, images and windows.
 */
class MySystem
{
	/**
	 * The array order fixes the index of each colour, so index 2 is cyan.
	 */
	static final Color[] ANNOTATION_COLORS = {
		Color.yellow, Color.green, Color.cyan, Color.magenta, Color.red, Color.blue, Color.orange,
		Color.pink, new Color(128, 0, 128), new Color(0, 128, 0), new Color(128, 64, 0),
		Color.black, Color.gray, Color.white
	};

	static Locale getLocale()
	{
		return Locale.getDefault();
	}
	/**
	 * The folder holding the native helper atasjni and trace_opt.log: the system property
	 * atas.home, else the working directory.
	 */
	static String GetProductHome()
	{
		// With atas.home unset, the working directory is used.
		return System.getProperty("atas.home", System.getProperty("user.dir"));
	}
	static String OsName()
	{
		// An unset os.name yields "", which IsUnixOS counts as Unix.
		return System.getProperty("os.name", "");
	}
	static boolean IsUnixOS()
	{
		// Anything not starting with "Windows" counts as Unix, Mac OS X included.
		return !OsName().startsWith("Windows");
	}
	static boolean IsMacOS()
	{
		return OsName().startsWith("Mac");
	}
	static boolean IsMacOSX()
	{
		return OsName().startsWith("Mac OS X");
	}
	static boolean IsSunOS()
	{
		return OsName().startsWith("SunOS");
	}
	static boolean IsHPUX()
	{
		return OsName().startsWith("HP-UX");
	}
	static boolean IsJVM1_3()
	{
		return System.getProperty("java.version", "").startsWith("1.3");
	}
	static boolean IsLinuxNS47()
	{
		// Always false.
		return false;
	}
	/**
	 * Loads name.png from the resources completely, so its size is known at once; null when
	 * missing.
	 */
	static Image loadImage(String name)
	{
		try
		{
			URL url = MySystem.class.getResource("/" + name + ".png");
			// ImageIO.read decodes the whole file, so the width and height are ready at once.
			return url == null ? null : ImageIO.read(url);
		}
		catch (Exception e)
		{
			// Read errors are traced and then treated like a missing image.
			log.traceException(e);
			return null;
		}
	}
	static void ArrangeWindow(Window w)
	{
		ArrangeWindow(w, false);
	}
	/**
	 * Full screen covers the screen; otherwise the window takes three quarters of it, centred.
	 */
	static void ArrangeWindow(Window w, boolean fullScreen)
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		if (fullScreen)
			w.setBounds(0, 0, d.width, d.height);
		else
			w.setBounds(d.width / 8, d.height / 8, d.width * 3 / 4, d.height * 3 / 4);
	}
	/**
	 * The 14 annotation colours, indexes 0..13.
	 */
	static Color ParseColor(int index)
	{
		// An index outside 0..13 throws ArrayIndexOutOfBoundsException.
		return ANNOTATION_COLORS[index];
	}
}
