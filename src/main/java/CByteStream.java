import java.nio.charset.StandardCharsets;

/**
 * Cursor over a byte array. The plain methods are big-endian (network order); the X methods are
 * little-endian, the byte order of the screen-update PDUs.
 */
class CByteStream
{
	/**
	 * Writing or reading past the end of m_buf throws ArrayIndexOutOfBoundsException.
	 */
	byte[] m_buf;
	int m_pos;

	CByteStream(byte[] buf, int pos)
	{
		Set(buf, pos);
	}
	void Set(byte[] buf, int pos)
	{
		m_buf = buf;
		m_pos = pos;
	}
	byte[] getData()
	{
		return m_buf;
	}
	int tell()
	{
		return m_pos;
	}
	void seek(int pos)
	{
		m_pos = pos;
	}
	void skip(int count)
	{
		m_pos += count;
	}

	void writeByte(byte v)
	{
		m_buf[m_pos++] = v;
	}
	void writeShort(short v)
	{
		// High byte first, so 0x1234 is written as 12 34.
		writeByte((byte)(v >> 8));
		writeByte((byte)v);
	}
	void writeInt(int v)
	{
		writeShort((short)(v >> 16));
		writeShort((short)v);
	}
	void writeBytes(byte[] data)
	{
		writeBytes(data, 0, data.length);
	}
	void writeBytes(byte[] data, int offset, int length)
	{
		System.arraycopy(data, offset, m_buf, m_pos, length);
		m_pos += length;
	}
	/**
	 * A short length, then one byte a character; null is written as an empty string.
	 */
	void writeString(String s)
	{
		if (s == null)
			s = "";
		// The length counts characters, and writeStringX keeps only the low 8 bits of each one.
		writeShort((short)s.length());
		writeStringX(s);
	}
	/**
	 * A short length, then the UTF-8 bytes.
	 */
	void writeStringUTF8(String s)
	{
		byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not characters: "é" gives 2. Unlike writeString, null is
		// not turned into an empty string.
		writeShort((short)utf8.length);
		writeBytes(utf8);
	}

	byte readByte()
	{
		return m_buf[m_pos++];
	}
	short readShort()
	{
		// The low byte is masked so its sign does not spread into the high bits: bytes 01 FF give
		// 0x01FF.
		return (short)((readByte() << 8) | (readByte() & 0xff));
	}
	int readInt()
	{
		// The low half is masked for the same reason as in readShort.
		return (readShort() << 16) | (readShort() & 0xffff);
	}
	void readBytes(byte[] data, int offset, int length)
	{
		System.arraycopy(m_buf, m_pos, data, offset, length);
		m_pos += length;
	}
	String readString()
	{
		// Read unsigned, so the length can be 0..65535.
		int length = readShort() & 0xffff;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < length; i++)
			s.append((char)(readByte() & 0xff));
		return s.toString();
	}

	void writeByteX(byte v)
	{
		writeByte(v);
	}
	void writeShortX(short v)
	{
		// Low byte first, so 0x1234 is written as 34 12.
		writeByte((byte)v);
		writeByte((byte)(v >> 8));
	}
	void writeIntX(int v)
	{
		writeShortX((short)v);
		writeShortX((short)(v >> 16));
	}
	void writeBytesX(byte[] data, int offset, int length)
	{
		writeBytes(data, offset, length);
	}
	/**
	 * The characters one byte each, with no length before them.
	 */
	void writeStringX(String s)
	{
		for (int i = 0; i < s.length(); i++)
			writeByte((byte)s.charAt(i));
	}

	byte readByteX()
	{
		return readByte();
	}
	short readShortX()
	{
		return (short)((readByte() & 0xff) | (readByte() << 8));
	}
	int readIntX()
	{
		return (readShortX() & 0xffff) | (readShortX() << 16);
	}
	/**
	 * Reads 4 little-endian bytes at pos, using a stream of its own.
	 */
	static int readIntX(byte[] buf, int pos)
	{
		return new CByteStream(buf, pos).readIntX();
	}
	static short byteToShort(byte b)
	{
		// The byte is taken unsigned: (byte)0xFF gives 255.
		return (short)(b & 0xff);
	}
}
