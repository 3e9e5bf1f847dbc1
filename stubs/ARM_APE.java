import javax.swing.SwingUtilities;

/**
 * Stand-in for the host's conference stack: an application entity attached to a conference of
 * GCC_Node_Controller_SAP. It reports either to a viewer (ARM_APE_Sink) or, through
 * EurekaWrapArm, to a CAppShare.
 */
class ARM_APE
{
	GCC_Node_Controller_SAP m_node;
	GCC_Node_Controller_SAP.Conference m_conf;
	int m_userId;
	ARM_APE_Sink m_sink = null;
	CAppShare m_appShare = null;
	GCC_Session_Key m_key = null;
	int m_sessionData = 0;
	byte[] m_info = new byte[0];

	ARM_APE(GCC_Node_Controller_SAP node, GCC_Node_Controller_SAP.Conference conf)
	{
		m_node = node;
		m_conf = conf;
		m_userId = conf.NextId();
		synchronized (conf)
		{
			conf.m_apes.addElement(this);
		}
	}

	int get_ape_user_id()
	{
		return m_userId;
	}

	/**
	 * Joins the session, confirms, and reports the roster to every member.
	 */
	int session_enroll_request(GCC_Session_Key key, short a, GCC_Resource_Update_Record[] resources, int flags, byte[] info, int offset, int length)
	{
		Enroll(key, info, offset, length);
		m_sink.on_session_enroll_confirm(key, (short)0);
		ReportRoster();
		return 0;
	}

	void Enroll(GCC_Session_Key key, byte[] info, int offset, int length)
	{
		m_info = new byte[length];
		System.arraycopy(info, offset, m_info, 0, length);
		m_key = key;
	}

	/**
	 * Every member of the session learns the roster: the new member first, then the others.
	 */
	void ReportRoster()
	{
		ARM_APE[] members = m_conf.Members(m_key.session_id);
		ARM_APE[] roster = new ARM_APE[members.length];
		roster[0] = this;
		for (int i = 0, n = 1; i < members.length; i++)
			if (members[i] != this)
				roster[n++] = members[i];
		for (int i = 0; i < members.length; i++)
			members[i].OnRoster(roster);
	}

	void OnRoster(ARM_APE[] roster)
	{
		if (m_appShare != null)
		{
			CArmApeRoster[] rosters = new CArmApeRoster[3];
			for (int i = 0; i < 3; i++)
			{
				rosters[i] = new CArmApeRoster();
				rosters[i].setProtocolType((short)m_key.application_protocol_type);
				rosters[i].setSessionHandle(m_key.session_id);
				rosters[i].setSessionData(roster[0].m_sessionData);
			}
			for (int i = 0; i < roster.length; i++)
			{
				CArmApeRecord record = new CArmApeRecord();
				record.setNodeId(roster[i].m_node.m_nodeId);
				record.setUserId(roster[i].m_userId);
				record.setApeInfo(roster[i].m_info, roster[i].m_info.length);
				rosters[i == 0 ? 0 : 1].addApeRecord(record);
			}
			m_appShare.apeRosterChanged(m_userId, (short)m_conf.m_handle, (short)1, (short)0, (short)0, rosters);
			return;
		}
		GCC_APE_Record[] records = new GCC_APE_Record[roster.length];
		for (int i = 0; i < roster.length; i++)
		{
			records[i] = new GCC_APE_Record();
			records[i].ape_info = roster[i].m_info;
		}
		m_sink.on_applicaiton_roster_report_indication(m_key, (short)roster.length, (short)roster.length, (short)1, (short)0, records);
	}

	int send_data_request(int session, short priority, byte[] data, int length, int stream, boolean flag)
	{
		Send(session, priority, data, 0, length, stream, flag, null, 0);
		return 0;
	}

	/**
	 * Delivers a copy of the data to every other member of the session.
	 */
	void Send(int session, short priority, byte[] data, int offset, int length, int stream, boolean flag, byte[] option, int optionLength)
	{
		ARM_APE[] members = m_conf.Members(session);
		for (int i = 0; i < members.length; i++)
		{
			if (members[i] == this)
				continue;
			byte[] copy = new byte[length];
			System.arraycopy(data, offset, copy, 0, length);
			members[i].OnData(m_userId, stream, flag, priority, copy, option, optionLength);
		}
	}

	/**
	 * A viewer gets its data on the Swing event thread, in order; a CAppShare at once.
	 */
	void OnData(int sender, int stream, boolean flag, short priority, byte[] data, byte[] option, int optionLength)
	{
		if (m_sink != null)
			SwingUtilities.invokeLater(() -> m_sink.on_data_indication(m_key, sender, stream, flag, priority, data, 0, data.length));
		else if (option != null)
			m_appShare.apeDataIndicationEx(m_userId, sender, stream, priority, data, 0, data.length, option, optionLength);
		else
			m_appShare.apeDataIndication(m_userId, sender, stream, priority, data, 0, data.length);
	}

	void OnDetached()
	{
		if (m_sink != null)
			m_sink.on_detach_indication(m_key, 0);
		else
			m_appShare.apeDetachIndication(m_userId, (short)0);
	}

	void detach()
	{
		synchronized (m_conf)
		{
			m_conf.m_apes.removeElement(this);
		}
	}
}
