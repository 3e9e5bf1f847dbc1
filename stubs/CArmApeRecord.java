/**
 * Stand-in for the host's conference stack: one member of a roster.
 */
class CArmApeRecord
{
	int m_nodeId;
	int m_userId;
	byte[] m_info;
	int m_infoLength;

	int getNodeId() { return m_nodeId; }
	void setNodeId(int nodeId) { m_nodeId = nodeId; }
	int getUserId() { return m_userId; }
	void setUserId(int userId) { m_userId = userId; }
	byte[] getApeInfo() { return m_info; }
	int getApeInfoLength() { return m_infoLength; }
	void setApeInfo(byte[] info, int length)
	{
		m_info = info;
		m_infoLength = length;
	}
}
