import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * A product home for one run: the native stand-in linked in, its script, and its log.
 */
class NativeHome
{
	/**
	 * Native-side script step that answers the enroll.
	 */
	static final String ENROLL = "send 20 i:0 s:4 i:7 i:0 s:1 s:1 str:c_session_id i:0 s:0 i:0 i:46 "
		+ "hex:0000002e0100000000020000000100000000000000640000000000000400000003000000040000000300000018 i:0";
	static final String PICTURE = new File("stubs/picture.png").getAbsolutePath();
	File m_dir;
	Vector m_taken = new Vector();

	/**
	 * Makes the folder, writes the script's lines and points the product home at it.
	 */
	NativeHome(String... script) throws Exception
	{
		m_dir = Files.createTempDirectory(new File("target").toPath(), "atas").toFile();
		// Needs a file system that supports symbolic links.
		Files.createSymbolicLink(new File(m_dir, "atasjni").toPath(), new File("stubs/atasjni").getAbsoluteFile().toPath());
		Files.write(new File(m_dir, "atasjni.script").toPath(), String.join("\n", script).getBytes());
		// The property is process-wide: the latest NativeHome wins for every CAppShare created
		// afterwards.
		System.setProperty("atas.home", m_dir.getPath());
	}

	String Await(String prefix) throws Exception
	{
		// 100 tries, about 10 seconds.
		return Await(prefix, 100);
	}

	/**
	 * Looks tries times, 100 ms apart, for a log line not returned before that starts with prefix.
	 */
	String Await(String prefix, int tries) throws Exception
	{
		for (; tries > 0; tries--)
		{
			File log = new File(m_dir, "atasjni.log");
			// The log may not exist yet early in a run.
			List lines = log.exists() ? Files.readAllLines(log.toPath()) : new Vector();
			for (int i = 0; i < lines.size(); i++)
			{
				// Taken line numbers are remembered, so duplicate lines are returned one at a
				// time, in order.
				if (((String)lines.get(i)).startsWith(prefix) && !m_taken.contains(new Integer(i)))
				{
					m_taken.addElement(new Integer(i));
					return (String)lines.get(i);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
}
