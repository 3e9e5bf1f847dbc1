import java.util.Hashtable;

/**
 * Stand-in for the host's conference stack: the conference of GCC_Node_Controller_SAP as CAppShare
 * sees it. An APE's handle is its user id. Delivery is immediate, so nothing is ever buffered.
 */
class EurekaWrapArm
{
	GCC_Node_Controller_SAP m_node;
	Hashtable m_apes = new Hashtable();
	Hashtable m_config = new Hashtable();
	int m_serverBufferSize = 0x7fffffff;

	EurekaWrapArm(GCC_Node_Controller_SAP node)
	{
		m_node = node;
	}

	ARM_APE Find(int handle)
	{
		return (ARM_APE)m_apes.get(new Integer(handle));
	}

	int apeAttach(CAppShare appShare, int conf)
	{
		ARM_APE ape = new ARM_APE(m_node, GCC_Node_Controller_SAP.GetConference(conf));
		ape.m_appShare = appShare;
		m_apes.put(new Integer(ape.m_userId), ape);
		appShare.apeAttachConfirm(ape.m_userId, (short)0, ape.m_userId);
		return ape.m_userId;
	}

	/**
	 * Joins the session, gives each resource a value allocated by the conference, confirms, and
	 * reports the roster to every member.
	 */
	int apeEnroll(int handle, short protocolType, int session, int data, CArmSessionResource[] resources, byte[] info, int infoLength, int rosterState)
	{
		ARM_APE ape = Find(handle);
		if (ape == null)
			return -1;
		GCC_Session_Key key = new GCC_Session_Key();
		key.application_protocol_type = protocolType;
		key.session_id = session;
		ape.m_sessionData = data;
		ape.Enroll(key, info, 0, infoLength);
		for (int i = 0; i < resources.length; i++)
			resources[i].setValue(ape.m_conf.NextId());
		ape.m_appShare.apeEnrollConfirm(handle, (short)0, resources);
		ape.ReportRoster();
		return 0;
	}

	int apeSendData(int handle, int channel, short priority, byte[] data, int offset, int length, boolean flag)
	{
		return apeSendDataEx(handle, channel, priority, data, offset, length, null, 0, flag);
	}

	int apeSendDataEx(int handle, int channel, short priority, byte[] data, int offset, int length, byte[] option, int optionLength, boolean flag)
	{
		ARM_APE ape = Find(handle);
		if (ape == null || ape.m_key == null)
			return -1;
		ape.Send(ape.m_key.session_id, priority, data, offset, length, channel, flag, option, optionLength);
		return 0;
	}

	void apeSetServerBufferSize(int handle, int size, int param)
	{
		m_serverBufferSize = size;
	}

	/**
	 * 101: the bytes buffered.
	 */
	int config(int type)
	{
		return 0;
	}

	/**
	 * 131: 1 when the bytes buffered exceed the server buffer size; other types are stored.
	 */
	int config(int type, int value, int a, int b)
	{
		if (type == 131)
			return config(101) > m_serverBufferSize ? 1 : 0;
		m_config.put(new Integer(type), new Integer(value));
		return 0;
	}

	void apeDetach(int handle)
	{
		ARM_APE ape = Find(handle);
		if (ape != null)
			ape.detach();
		m_apes.remove(new Integer(handle));
	}
}
