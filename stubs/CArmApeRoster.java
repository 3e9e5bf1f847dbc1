import java.util.Vector;

/**
 * Stand-in for the host's conference stack: the roster of one session.
 */
class CArmApeRoster
{
	short m_protocolType;
	int m_sessionHandle;
	int m_sessionData;
	Vector m_records = new Vector();

	short getProtocolType() { return m_protocolType; }
	void setProtocolType(short type) { m_protocolType = type; }
	int getSessionHandle() { return m_sessionHandle; }
	void setSessionHandle(int session) { m_sessionHandle = session; }
	int getSessionData() { return m_sessionData; }
	void setSessionData(int data) { m_sessionData = data; }
	int getApeRecordNumber() { return m_records.size(); }
	CArmApeRecord enumerateApeRecord(int index) { return (CArmApeRecord)m_records.elementAt(index); }
	void addApeRecord(CArmApeRecord record) { m_records.addElement(record); }
}
