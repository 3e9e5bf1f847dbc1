import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The viewer as the host enrolls it, the presenter played on another node of the stand-in
 * conference.
 */
public class JAppShareTest
{
	static int s_conf = 100;
	HostSink m_host = new HostSink();
	Presenter m_presenter;
	JAppShare m_share;

	// a 3x2 bitmap, 24 bits a pixel, rows bottom-up and 4-byte aligned (B, G, R)
	static final byte[] BITMAP = {
		(byte)255, (byte)255, (byte)255, 0, 0, 0, 3, 2, 1, 0, 0, 0,
		0, 0, (byte)255, 0, (byte)255, 0, (byte)255, 0, 0, 0, 0, 0
	};
	static final int[][] EXPECTED = {{0xff0000, 0x00ff00, 0x0000ff}, {0xffffff, 0x000000, 0x010203}};

	@Before
	public void Enroll()
	{
		int conf = ++s_conf;
		m_presenter = new Presenter(conf, 7);
		m_share = new JAppShare();
		m_share.ApSessionEnroll(m_host, new GCC_Node_Controller_SAP(1), 1, conf, 7, 0, "alice", false, true, 0, 0, null, null);
	}

	@After
	public void Delete()
	{
		m_share.ATDeleteInstance();
	}

	@Test
	public void joinAndPrivilegeReplyGoOutOnTheIdleTimer() throws Exception
	{
		byte[] join = m_presenter.Take(0x01, -1);
		assertEquals(2, m_presenter.m_lastPriority);
		assertEquals(m_share.m_av.m_userId, CByteStream.readIntX(join, 5));
		assertEquals(0x4a, join[9]);
		assertEquals("alice", new String(join, 13, join[10]));
		byte[] privilege = m_presenter.Take(0x93, 0x0B);
		assertEquals(0, m_presenter.m_lastPriority);
		assertEquals(0x00FFFFFF, CByteStream.readIntX(privilege, 11));
	}

	static byte[] Screen(int cacheId, int flag, byte[] bitmap)
	{
		return Presenter.Concat(
			Presenter.Pdu(0x02, null, "iss", 0, 16, 12),
			Presenter.Pdu(0x1e, null, "ibsssss", 0, 3, 1, 0, 0, 16, 12),
			Presenter.Pdu(0x1f, bitmap, "ibssbibb", 0, 0, 3, 2, 24, bitmap.length, cacheId, flag),
			Presenter.Pdu(0x35, null, "issbbssssbbbssbb", 0, 0, 0, 0, 0, 2, 1, 3, 2, 0, 0, 0, 0, 0, cacheId, 3));
	}

	static byte[] GzipWithoutMtime(byte[] data) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		gz.close();
		byte[] g = out.toByteArray();
		byte[] wire = new byte[g.length - 4];
		System.arraycopy(g, 0, wire, 0, 4);
		System.arraycopy(g, 8, wire, 4, g.length - 8);
		return wire;
	}

	int Pixel(int x, int y)
	{
		BufferedImage b = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(m_share.m_av.m_desktopImg, 0, 0, null);
		return b.getRGB(x, y) & 0xffffff;
	}

	void AssertBitmapAt(int x, int y)
	{
		assertEquals(16, m_share.m_av.m_desktopWidth);
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 3; col++)
				assertEquals(EXPECTED[row][col], Pixel(x + col, y + row));
		assertEquals(0x008080, Pixel(0, 0));
	}

	@Test
	public void rawBitmapIsDrawnIntoTheDesktop() throws Exception
	{
		m_presenter.SendPdus(Screen(5, 0, BITMAP));
		AssertBitmapAt(2, 1);
	}

	@Test
	public void gzipBlockInAServerPackageIsUnpacked() throws Exception
	{
		byte[] pdus = Screen(5, 0, BITMAP);
		byte[] block = Presenter.Concat(Presenter.Le("i", pdus.length), GzipWithoutMtime(pdus));
		m_presenter.SendRaw(Presenter.Concat(new byte[] {1, 0, 0, 1}, Presenter.Le("ii", -1, block.length), block, Presenter.Le("i", 0)));
		AssertBitmapAt(2, 1);
	}

	@Test
	public void gzipCompressedBitmapIsDecodedAndFlipped() throws Exception
	{
		m_presenter.SendPdus(Screen(6, 2, GzipWithoutMtime(BITMAP)));
		AssertBitmapAt(2, 1);
	}

	@Test
	public void malformedUpdatesAreRejected() throws Exception
	{
		m_presenter.SendPdus(Screen(200, 0, BITMAP));
		assertEquals(0x008080, Pixel(2, 1));
		byte[] pdus = Screen(5, 0, BITMAP);
		m_presenter.SendRaw(Presenter.Concat(new byte[] {1, 0, 0, 1}, Presenter.Le("i", pdus.length + 1), GzipWithoutMtime(pdus)));
		assertEquals(0x008080, Pixel(2, 1));
	}
}
