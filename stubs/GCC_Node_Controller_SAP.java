import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Stand-in for the host's conference stack (the GCC node controller): one node of a small
 * in-process conference. Conferences are shared by handle within the JVM, so several nodes can
 * join one and their data really flows between them.
 */
class GCC_Node_Controller_SAP
{
	static Hashtable s_conferences = new Hashtable();
	int m_nodeId;
	Timer m_timer = null;

	GCC_Node_Controller_SAP(int nodeId)
	{
		m_nodeId = nodeId;
	}

	/**
	 * One conference: its settings, its attached APEs and the ids it hands out.
	 */
	static class Conference
	{
		int m_handle;
		Hashtable m_config = new Hashtable();
		Vector m_apes = new Vector();
		int m_nextId = 1000;

		synchronized int NextId()
		{
			return ++m_nextId;
		}
		synchronized ARM_APE[] Members(int session)
		{
			Vector members = new Vector();
			for (int i = 0; i < m_apes.size(); i++)
			{
				ARM_APE ape = (ARM_APE)m_apes.elementAt(i);
				if (ape.m_key != null && ape.m_key.session_id == session)
					members.addElement(ape);
			}
			ARM_APE[] list = new ARM_APE[members.size()];
			members.copyInto(list);
			return list;
		}
	}

	static synchronized Conference GetConference(int conf)
	{
		Conference c = (Conference)s_conferences.get(new Integer(conf));
		if (c == null)
		{
			c = new Conference();
			c.m_handle = conf;
			s_conferences.put(new Integer(conf), c);
		}
		return c;
	}

	/**
	 * The host's part: sets a conference setting (an Integer or a byte array).
	 */
	void SetConfig(int type, int conf, Object value)
	{
		GetConference(conf).m_config.put(new Integer(type), value);
	}
	int config(int type, int conf, int a, int b)
	{
		Object value = GetConference(conf).m_config.get(new Integer(type));
		return value instanceof Integer ? ((Integer)value).intValue() : 0;
	}
	byte[] config(int type, int conf, byte[] buf)
	{
		Object value = GetConference(conf).m_config.get(new Integer(type));
		return value instanceof byte[] ? (byte[])value : null;
	}

	ARM_APE arm_ape_attach(int conf, ARM_APE_Sink sink)
	{
		ARM_APE ape = new ARM_APE(this, GetConference(conf));
		ape.m_sink = sink;
		return ape;
	}

	synchronized void AddTpIdleListener(final TpIdleListener listener, int ms)
	{
		if (m_timer == null)
			m_timer = new Timer(true);
		m_timer.schedule(new TimerTask() {
			public void run()
			{
				try
				{
					listener.OnTpIdle();
				}
				catch (Exception e)
				{
					log.traceException(e);
				}
			}
		}, ms, ms);
	}

	/**
	 * Ends the session: every APE in it leaves and gets its detach indication.
	 */
	void session_close_request(int conf, GCC_Session_Key key)
	{
		ARM_APE[] members = GetConference(conf).Members(key.session_id);
		for (int i = 0; i < members.length; i++)
		{
			members[i].detach();
			members[i].OnDetached();
		}
	}
}
