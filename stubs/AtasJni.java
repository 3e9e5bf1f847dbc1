import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Stand-in for the native app-sharing process that CAppShare launches (started by the script
 * stubs/atasjni). It captures no screen: it plays a script and records what it receives, one
 * line a PDU (type, body length, body in hex) in atasjni.log beside the script.
 */
class AtasJni
{
	static File s_dir;
	static Vector s_arrived = new Vector();
	static DataOutputStream s_out;
	static int s_pduId = 0;

	public static void main(String[] args) throws Exception
	{
		s_dir = new File(System.getProperty("atasjni.dir", "."));
		if (!args[0].equals("ConnectToPort"))
		{
			Log(args[0] + (args[0].equals("QueryExtension") ? " " + args[1] + ": absent" : " " + args[1]));
			return;
		}
		final Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[1]));
		s_out = new DataOutputStream(socket.getOutputStream());
		new Thread() {
			public void run()
			{
				Receive(socket);
				System.exit(0);
			}
		}.start();
		String script = System.getenv("ATASJNI_SCRIPT");
		File file = script != null ? new File(script) : new File(s_dir, "atasjni.script");
		BufferedReader in = new BufferedReader(new FileReader(file));
		for (String line = in.readLine(); line != null; line = in.readLine())
			Play(line.trim().split("\\s+"), file.getAbsoluteFile().getParentFile());
	}

	static synchronized void Log(String line)
	{
		try
		{
			FileWriter w = new FileWriter(new File(s_dir, "atasjni.log"), true);
			w.write(line + "\n");
			w.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Logs every PDU until the socket closes or PDU 2 arrives.
	 */
	static void Receive(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int type;
			do
			{
				type = in.readUnsignedByte();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				StringBuffer hex = new StringBuffer();
				for (int i = 0; i < body.length; i++)
					hex.append(String.format("%02x", body[i] & 0xff));
				Log(type + " " + body.length + " " + hex);
				synchronized (s_arrived)
				{
					s_arrived.addElement(new Integer(type));
					s_arrived.notifyAll();
				}
			} while (type != 2);
		}
		catch (Exception e)
		{
		}
	}

	static void Play(String[] cmd, File dir) throws Exception
	{
		if (cmd[0].equals("wait"))
			Wait(Integer.parseInt(cmd[1]));
		else if (cmd[0].equals("sleep"))
			Thread.sleep(Long.parseLong(cmd[1]));
		else if (cmd[0].equals("send"))
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			for (int i = 2; i < cmd.length; i++)
				Field(out, cmd[i].substring(0, cmd[i].indexOf(':')), cmd[i].substring(cmd[i].indexOf(':') + 1), dir);
			Send(Integer.parseInt(cmd[1]), body.toByteArray());
		}
		else if (cmd[0].equals("share"))
			Share(Files.readAllBytes(Resolve(dir, cmd[1]).toPath()));
	}

	/**
	 * Waits until a PDU of that type has arrived, and takes it; gives up after a minute.
	 */
	static void Wait(int type) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		synchronized (s_arrived)
		{
			while (!s_arrived.removeElement(new Integer(type)))
			{
				if (System.currentTimeMillis() >= end)
				{
					Log("gave up waiting for " + type);
					return;
				}
				s_arrived.wait(100);
			}
		}
	}

	static File Resolve(File dir, String path)
	{
		File file = new File(path);
		return file.isAbsolute() ? file : new File(dir, path);
	}

	static void Field(DataOutputStream out, String kind, String value, File dir) throws Exception
	{
		if (kind.equals("b"))
			out.writeByte(Integer.parseInt(value));
		else if (kind.equals("s"))
			out.writeShort(Integer.parseInt(value));
		else if (kind.equals("i"))
			out.writeInt(Integer.parseInt(value));
		else if (kind.equals("str"))
		{
			out.writeShort(value.length());
			out.writeBytes(value);
		}
		else if (kind.equals("hex"))
		{
			for (int i = 0; i < value.length(); i += 2)
				out.writeByte(Integer.parseInt(value.substring(i, i + 2), 16));
		}
		else if (kind.equals("file"))
		{
			byte[] data = Files.readAllBytes(Resolve(dir, value).toPath());
			out.writeInt(data.length);
			out.write(data);
		}
	}

	static synchronized void Send(int type, byte[] body) throws Exception
	{
		s_out.writeByte(type);
		s_out.writeInt(body.length);
		s_out.write(body);
		s_out.flush();
	}

	/**
	 * Sends a PNG picture as a presenter would, in one screen-update block of PDU 26: desktop
	 * size, a region covering it, the picture as a bitmap (compressed 1), a memory blt.
	 */
	static void Share(byte[] png) throws Exception
	{
		int width = new DataInputStream(new java.io.ByteArrayInputStream(png, 16, 8)).readInt();
		int height = new DataInputStream(new java.io.ByteArrayInputStream(png, 20, 4)).readInt();
		byte[] block = new byte[png.length + 200];
		CByteStream o = new CByteStream(block, 0);
		o.writeShort((short)0x0100);
		o.writeShort((short)1);
		o.writeIntX(0);
		o.writeByteX((byte)0x02);
		o.writeIntX(13);
		o.writeIntX(0);
		o.writeShortX((short)width);
		o.writeShortX((short)height);
		o.writeByteX((byte)0x1e);
		o.writeIntX(20);
		o.writeIntX(0);
		o.writeByteX((byte)0);
		o.writeShortX((short)1);
		o.writeShortX((short)0);
		o.writeShortX((short)0);
		o.writeShortX((short)width);
		o.writeShortX((short)height);
		o.writeByteX((byte)0x1f);
		o.writeIntX(21 + png.length);
		o.writeIntX(0);
		o.writeByteX((byte)0);
		o.writeShortX((short)width);
		o.writeShortX((short)height);
		o.writeByteX((byte)24);
		o.writeIntX(png.length);
		o.writeByteX((byte)0);
		o.writeByteX((byte)1);
		o.writeBytes(png);
		o.writeByteX((byte)0x35);
		o.writeIntX(32);
		o.writeIntX(0);
		o.writeIntX(0);
		o.writeShortX((short)0);
		o.writeShortX((short)0);
		o.writeShortX((short)0);
		o.writeShortX((short)width);
		o.writeShortX((short)height);
		o.writeByteX((byte)0);
		o.writeByteX((byte)0);
		o.writeByteX((byte)0);
		o.writeIntX(0);
		o.writeByteX((byte)0);
		o.writeByteX((byte)0);
		byte[] option = new byte[8];
		CByteStream opt = new CByteStream(option, 0);
		opt.writeIntX(++s_pduId);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(0);
		out.writeInt(0);
		out.writeShort(0);
		out.writeInt(0);
		out.writeInt(option.length);
		out.writeInt(o.tell());
		out.write(option);
		out.write(block, 0, o.tell());
		Send(26, body.toByteArray());
	}
}
