/**
 * Stand-in for the host's conference stack: a session resource of CAppShare's enroll.
 */
class CArmSessionResource
{
	short m_type;
	String m_name;
	int m_value;
	short m_result;
	byte m_global;

	short getType() { return m_type; }
	void setType(short type) { m_type = type; }
	String getName() { return m_name; }
	void setName(String name) { m_name = name; }
	int getValue() { return m_value; }
	void setValue(int value) { m_value = value; }
	short getResult() { return m_result; }
	void setResult(short result) { m_result = result; }
	int getGlobal() { return m_global; }
	void setGlobal(byte global) { m_global = global; }
}
