import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Plays a presenter on another node of the stand-in conference: enrolls in the session, sends
 * screen-update blocks and records the viewer's PDUs with their priority.
 */
class Presenter implements ARM_APE_Sink
{
	/**
	 * m_pdus and m_priorities run in parallel: index i of both belongs to one PDU, so they are
	 * added to and removed from together.
	 */
	ARM_APE m_ape;
	int m_session;
	Vector m_pdus = new Vector();
	Vector m_priorities = new Vector();

	Presenter(int conf, int session)
	{
		m_session = session;
		m_ape = new GCC_Node_Controller_SAP(2).arm_ape_attach(conf, this);
		GCC_Session_Key key = new GCC_Session_Key();
		key.application_protocol_type = 4;
		key.session_id = session;
		// The whole 46-byte buffer is sent as APE info, whatever number of bytes SerializeTo
		// wrote.
		byte[] info = new byte[46];
		new JASUser().SerializeTo(new CByteStream(info, 0));
		m_ape.session_enroll_request(key, (short)1, null, 0, info, 0, info.length);
	}

	/**
	 * The fields that format names (b byte, s short, i int), little-endian.
	 */
	static byte[] Le(String format, int... values)
	{
		// No field takes more than 4 bytes, so 4 per value is enough; the result is cut to what
		// was written.
		byte[] buf = new byte[values.length * 4];
		CByteStream o = new CByteStream(buf, 0);
		for (int i = 0; i < values.length; i++)
		{
			// format needs a letter for every value; any letter but b or s writes an int.
			char f = format.charAt(i);
			if (f == 'b')
				o.writeByteX((byte)values[i]);
			else if (f == 's')
				o.writeShortX((short)values[i]);
			else
				o.writeIntX(values[i]);
		}
		return java.util.Arrays.copyOf(buf, o.tell());
	}

	/**
	 * One PDU of the screen-update stream: type, little-endian length, the fields, then tail.
	 */
	static byte[] Pdu(int type, byte[] tail, String format, int... values)
	{
		byte[] body = Concat(Le(format, values), tail == null ? new byte[0] : tail);
		// The length counts the 5-byte header too: a 3-byte body gives length 8.
		return Concat(Le("bi", type, 5 + body.length), body);
	}

	static byte[] Concat(byte[]... parts)
	{
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] all = new byte[n];
		n = 0;
		for (byte[] p : parts)
		{
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	/**
	 * Sends the PDUs uncompressed: version, data type 1, a zero size, then the PDUs.
	 */
	void SendPdus(byte[]... pdus) throws Exception
	{
		// on_data_indication skips these same 8 bytes.
		SendRaw(Concat(new byte[] {1, 0, 0, 1, 0, 0, 0, 0}, Concat(pdus)));
	}

	/**
	 * Sends the data and waits until the viewer has handled it.
	 */
	void SendRaw(byte[] data) throws Exception
	{
		m_ape.send_data_request(m_session, (short)0, data, data.length, 0, false);
		// The viewer gets data via invokeLater, so once this empty task has run, every earlier
		// delivery has run too. This must not be called on the event thread.
		SwingUtilities.invokeAndWait(() -> {});
	}

	public synchronized int on_data_indication(GCC_Session_Key key, int sender, int stream, boolean flag, short priority, byte[] data, int offset, int count)
	{
		// Each PDU's length includes its type byte and length int.
		CByteStream s = new CByteStream(data, offset + 8);
		while (s.tell() < offset + count)
		{
			int start = s.tell();
			s.skip(1);
			int length = s.readIntX();
			byte[] pdu = new byte[length];
			System.arraycopy(data, start, pdu, 0, length);
			m_pdus.addElement(pdu);
			m_priorities.addElement(new Integer(priority));
			s.seek(start + length);
		}
		notifyAll();
		return 0;
	}

	/**
	 * Waits for the next PDU of the type whose first body byte after the subject is first (any
	 * when -1), removes it and returns it; null after five seconds.
	 */
	synchronized byte[] Take(int type, int first) throws InterruptedException
	{
		// wait releases the lock so on_data_indication can add PDUs; the check repeats each 100 ms
		// or on notify.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			for (int i = 0; i < m_pdus.size(); i++)
			{
				byte[] pdu = (byte[])m_pdus.elementAt(i);
				// Byte 9 is the fifth byte after the 5-byte header.
				if ((pdu[0] & 0xff) == type && (first == -1 || pdu[9] == first))
				{
					m_lastPriority = ((Integer)m_priorities.elementAt(i)).intValue();
					m_pdus.removeElementAt(i);
					m_priorities.removeElementAt(i);
					return pdu;
				}
			}
			wait(100);
		}
		return null;
	}
	int m_lastPriority = -1;

	synchronized int Count(int type)
	{
		int n = 0;
		for (int i = 0; i < m_pdus.size(); i++)
			if ((((byte[])m_pdus.elementAt(i))[0] & 0xff) == type)
				n++;
		return n;
	}

	public int on_detach_indication(GCC_Session_Key key, int reason)
	{
		return 0;
	}
	public int on_session_enroll_confirm(GCC_Session_Key key, short result)
	{
		return 0;
	}
	public int on_applicaiton_roster_report_indication(GCC_Session_Key key, short total, short entities, short added, short removed, GCC_APE_Record[] records)
	{
		return 0;
	}
}
