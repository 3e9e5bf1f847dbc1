/*
 * Tests the viewer, JAppShare, from enrollment on: a Presenter plays the presenting node in the
 * same conference and session 7, taking the PDUs the viewer sends and feeding it screen, pointer
 * and command PDUs. Screen results are read by drawing the desktop image or the painted canvas
 * into a BufferedImage and comparing RGB values, with 0x008080 where nothing was drawn. Menu state
 * is checked through the sharing menu's item texts, and input through events dispatched to the
 * canvas or window. Each test gets a fresh conference from Enroll and ends in ATDeleteInstance.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The viewer as the host enrolls it, the presenter played on another node of the stand-in
 * conference.
 */
public class JAppShareTest
{
	/**
	 * Conferences count from 101, apart from CAppShareTest's numbers, since the registry keeps
	 * them across tests.
	 */
	static int s_conf = 100;
	HostSink m_host = new HostSink();
	Presenter m_presenter;
	JAppShare m_share;

	// a 3x2 bitmap, 24 bits a pixel, rows bottom-up and 4-byte aligned (B, G, R)
	static final byte[] BITMAP = {
		(byte)255, (byte)255, (byte)255, 0, 0, 0, 3, 2, 1, 0, 0, 0,
		0, 0, (byte)255, 0, (byte)255, 0, (byte)255, 0, 0, 0, 0, 0
	};
	/**
	 * Screen order, top row first: the bitmap is stored bottom-up, so its second stored row, B,G,R
	 * 0,0,255 then 0,255,0 then 255,0,0, is the top row red, green, blue, and the first stored row
	 * gives white, black, and 3,2,1 read as 0x010203.
	 */
	static final int[][] EXPECTED = {{0xff0000, 0x00ff00, 0x0000ff}, {0xffffff, 0x000000, 0x010203}};

	@Before
	public void Enroll()
	{
		int conf = ++s_conf;
		m_presenter = new Presenter(conf, 7);
		m_share = new JAppShare();
		// Node 1, not presenting, screenSample true, user alice; every test starts from this
		// joined viewer.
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
		// The join goes out at priority 2: the viewer's user id as a little-endian int at offset
		// 5, 0x4a at 9, and the name from offset 13 with its length in byte 10.
		byte[] join = m_presenter.Take(0x01, -1);
		assertEquals(2, m_presenter.m_lastPriority);
		assertEquals(m_share.m_av.m_userId, CByteStream.readIntX(join, 5));
		assertEquals(0x4a, join[9]);
		assertEquals("alice", new String(join, 13, join[10]));
		// The privilege PDU follows at priority 0 with 0x00FFFFFF as the int at offset 11.
		byte[] privilege = m_presenter.Take(0x93, 0x0B);
		assertEquals(0, m_presenter.m_lastPriority);
		assertEquals(0x00FFFFFF, CByteStream.readIntX(privilege, 11));
		JAppShare unattached = new JAppShare();
		// A second viewer with no node controller still shows its window.
		unattached.ApSessionEnroll(new HostSink(), null, 1, s_conf, 7, 0, "al", false, true, 0, 0, null, null);
		assertTrue(unattached.isShowing());
		unattached.ATDeleteInstance();
	}

	static byte[] Screen(int cacheId, int flag, byte[] bitmap)
	{
		// A 16x12 desktop, a bitmap stored under cacheId with the given flag, and a draw from that
		// same cacheId that puts it at (2,1); flag 0 carries it raw and flag 2 gzip-compressed in
		// the tests below.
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
		// Drops the 4-byte MTIME field: bytes 0..3 are kept and 4..7 skipped, so the 10-byte
		// header becomes 6 and the result is 4 bytes shorter.
		byte[] wire = new byte[g.length - 4];
		System.arraycopy(g, 0, wire, 0, 4);
		System.arraycopy(g, 8, wire, 4, g.length - 8);
		return wire;
	}

	int Pixel(int x, int y)
	{
		// 16x12 is the desktop size Screen sends; the mask drops alpha.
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
		// (0,0) lies outside the bitmap at (2,1) and must stay 0x008080.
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
		// The block is the PDUs' uncompressed length followed by their gzip data.
		byte[] block = Presenter.Concat(Presenter.Le("i", pdus.length), GzipWithoutMtime(pdus));
		// A server package: bytes 1,0,0,1, then the ints -1 and the block's length, the block, and
		// a trailing 0.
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
		// Cache id 200 is refused, so nothing reaches (2,1).
		m_presenter.SendPdus(Screen(200, 0, BITMAP));
		assertEquals(0x008080, Pixel(2, 1));
		byte[] pdus = Screen(5, 0, BITMAP);
		// A stated length one more than the data holds makes the package refused too.
		m_presenter.SendRaw(Presenter.Concat(new byte[] {1, 0, 0, 1}, Presenter.Le("i", pdus.length + 1), GzipWithoutMtime(pdus)));
		assertEquals(0x008080, Pixel(2, 1));
	}

	void Command(int command, int param1, int param2) throws Exception
	{
		// A 0x93 command from the presenter; below, command 1 handles remote control, 5 and 6
		// annotation and 2 the view.
		m_presenter.SendPdus(Presenter.Pdu(0x93, null, "ibbi", 0, command, param1, param2));
	}

	void Mouse(int id, int x, int y)
	{
		Component c = m_share.m_av.m_canvas;
		// Drags carry the button-1 down mask so they count as drags with the button held; other
		// events carry no modifiers.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * The sharing menu's item with that text, or null when the menu doesn't hold it.
	 */
	JMenuItem Item(String text)
	{
		// Scans the menu's components, passing over separators and anything that is not a
		// JMenuItem.
		Component[] items = m_share.m_appPanel.m_shareMenu.getComponents();
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof JMenuItem && ((JMenuItem)items[i]).getText().equals(text))
				return (JMenuItem)items[i];
		return null;
	}

	int Param2(byte[] pdu)
	{
		// The int at offset 11, where privilege and request PDUs carry their second parameter.
		return CByteStream.readIntX(pdu, 11);
	}

	@Test
	public void remotePointersAreCachedSelectedAndDrawnWithTheirLastRun() throws Exception
	{
		// mono 4x2, rows bottom-up: AND rows, then XOR rows; top row black black white white,
		// bottom row clear white white clear
		byte[] mono = {(byte)0x90, 0, 0, 0, 0, 0, 0, 0, 0x60, 0, 0, 0, 0x30, 0, 0, 0};
		// colour 3x1: AND row, then the 24-bit row (B, G, R); clear, red, green
		byte[] colour = {(byte)0x80, 0, 0, 0, 9, 9, 9, 0, 0, (byte)255, 0, (byte)255, 0, 0, 0, 0};
		// cache index 16 is past the caches and is dropped
		m_presenter.SendPdus(Presenter.Pdu(0x24, mono, "ibssss", 0, 16, 0, 0, 4, 2), Presenter.Pdu(0x24, mono, "ibssss", 0, 3, 0, 0, 4, 2),
			Presenter.Pdu(0x23, colour, "ibssss", 0, 4, 1, 0, 3, 1),
			Presenter.Pdu(0x1a, null, "ib", 0, 3), Presenter.Pdu(0x14, null, "iss", 0, 5, 5));
		// Cache 16 was dropped and cache 3 selected at (5,5), so the mono pointer covers x 5..8, y
		// 5..6: black, black, white, white on top, and its clear ends below show the 0x008080
		// desktop.
		BufferedImage b = Paint();
		int[][] expected = {{0x000000, 0x000000, 0xffffff, 0xffffff}, {0x008080, 0xffffff, 0xffffff, 0x008080}};
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 4; x++)
				assertEquals(expected[y][x], b.getRGB(5 + x, 5 + y) & 0xffffff);
		// The colour pointer for cache 16 is dropped, so cache 4 keeps the earlier one; at (20,9)
		// its pixels fall on x 19, 20, 21 as clear, red, green, so 18 and 19 show desktop.
		m_presenter.SendPdus(Presenter.Pdu(0x23, colour, "ibssss", 0, 16, 1, 0, 3, 1), Presenter.Pdu(0x1b, null, "ib", 0, 4), Presenter.Pdu(0x14, null, "iss", 0, 20, 9));
		b = Paint();
		assertEquals(0x008080, b.getRGB(18, 9) & 0xffffff);
		assertEquals(0x008080, b.getRGB(19, 9) & 0xffffff);
		assertEquals(0xff0000, b.getRGB(20, 9) & 0xffffff);
		assertEquals(0x00ff00, b.getRGB(21, 9) & 0xffffff);
	}

	BufferedImage Paint() throws Exception
	{
		final AppImgCanvas c = m_share.m_av.m_canvas;
		final BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting on the event thread through invokeAndWait gives an image that includes what the
		// canvas draws over the desktop, such as the pointer.
		SwingUtilities.invokeAndWait(() -> c.paint(b.getGraphics()));
		return b;
	}

	@Test
	public void remoteControlIsRequestedGivenUsedAndEnded() throws Exception
	{
		int me = m_share.m_av.m_userId;
		// Takes the privilege PDU sent at enrollment so later Takes see only new ones.
		m_presenter.Take(0x93, 0x0B);
		assertNull(Item("Request Remote control"));
		m_share.ApEnableRemoteControl(true);
		// Enabling resends the privilege with 0x00FFFFFF, and only then does the menu offer the
		// request.
		assertEquals(0x00FFFFFF, Param2(m_presenter.Take(0x93, 0x0B)));
		Item("Request Remote control").doClick();
		byte[] request = m_presenter.Take(0x93, 1);
		// The request carries 3 at byte 10 and this viewer's id; no further 0x93 within half a
		// second shows it is sent once.
		assertEquals(3, request[10]);
		assertEquals(me, Param2(request));
		Thread.sleep(500);
		assertEquals(0, m_presenter.Count(0x93));

		// Command 1 with 1 and this viewer's id grants control, turning the item into Stop.
		Command(1, 1, me);
		assertNotNull(Item("Stop Remote control"));
		Mouse(MouseEvent.MOUSE_PRESSED, 7, 8);
		assertNotNull(m_presenter.Take(0x92, 1));
		// The press goes out as 0x92 with 1; the presenter's 0x92 with 2 is answered by 0x92 with
		// 4.
		m_presenter.SendPdus(Presenter.Pdu(0x92, null, "ib", 0, 2));
		assertNotNull(m_presenter.Take(0x92, 4));
		Mouse(MouseEvent.MOUSE_MOVED, 7, 8);
		byte[] move = m_presenter.Take(0x6e, -1);
		assertEquals(3, m_presenter.m_lastPriority);
		// Moves go out at priority 3 with y and x packed in one int, y high: (7,8) gives
		// 0x00080007.
		assertEquals(0x00080007, CByteStream.readIntX(move, 10));
		m_share.dispatchEvent(new KeyEvent(m_share, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t'));
		byte[] key = m_presenter.Take(0x70, -1);
		// The key PDU holds 0 at byte 9 and the key code at byte 10.
		assertEquals(0, key[9]);
		assertEquals(KeyEvent.VK_TAB, key[10]);

		// Command 1 with 2 takes control away and the menu offers the request again.
		Command(1, 2, 0);
		assertNotNull(Item("Request Remote control"));
		Command(1, 1, 0);
		Item("Stop Remote control").doClick();
		// Stopping from the menu sends 0x93 with 4 at byte 10.
		assertEquals(4, m_presenter.Take(0x93, 1)[10]);
		assertNotNull(Item("Request Remote control"));

		m_share.ApEnableRemoteControl(false);
		assertNull(Item("Request Remote control"));
		// Disabling removes the item and resends the privilege with 0 as its second parameter.
		assertEquals(0, Param2(m_presenter.Take(0x93, 0x0B)));
	}

	@Test
	public void annotationIsRequestedDrawnRepliedAndCleared() throws Exception
	{
		Item("Request Annotation").doClick();
		// The request is 0x93 with 3 at byte 10, as for remote control; command 5 with 1 grants
		// it.
		assertEquals(3, m_presenter.Take(0x93, 5)[10]);
		Command(5, 1, 0);
		assertNotNull(Item("Stop Annotation"));
		assertTrue(m_share.m_appPanel.m_colorMenu.isEnabled());
		JPopupMenu colours = m_share.m_appPanel.m_colorMenu.getPopupMenu();
		// The popup is sized and laid out so its items exist; item 2 is the third colour, cyan in
		// MySystem.ANNOTATION_COLORS.
		colours.setSize(colours.getPreferredSize());
		colours.doLayout();
		((JMenuItem)colours.getComponent(2)).doClick();
		Mouse(MouseEvent.MOUSE_DRAGGED, 10, 10);
		Mouse(MouseEvent.MOUSE_DRAGGED, 12, 11);
		Mouse(MouseEvent.MOUSE_DRAGGED, 14, 12);
		Mouse(MouseEvent.MOUSE_RELEASED, 14, 12);
		// One stroke PDU for the whole drag: the int at 9 is 1, and bytes 15..17 are 0,255,255,
		// cyan's RGB, then 2 and 0.
		byte[] stroke = m_presenter.Take(0x71, -1);
		assertEquals(1, CByteStream.readIntX(stroke, 9));
		assertArrayEquals(new byte[] {0, (byte)255, (byte)255, 2, 0}, java.util.Arrays.copyOfRange(stroke, 15, 20));
		Thread.sleep(500);
		// No second stroke arrives within half a second.
		assertEquals(0, m_presenter.Count(0x71));
		Command(6, 1, 0);
		// Command 6 with 1 clears the strokes.
		assertEquals(0, m_share.m_av.m_annotationList.size());

		Mouse(MouseEvent.MOUSE_DRAGGED, 10, 10);
		Mouse(MouseEvent.MOUSE_DRAGGED, 12, 11);
		Mouse(MouseEvent.MOUSE_RELEASED, 12, 11);
		// Drawing again adds one stroke; command 5 with 6 then ends annotation, clearing it,
		// restoring the request item and disabling the colour menu.
		assertEquals(1, m_share.m_av.m_annotationList.size());
		Command(5, 6, 0);
		assertEquals(0, m_share.m_av.m_annotationList.size());
		assertNotNull(Item("Request Annotation"));
		assertFalse(m_share.m_appPanel.m_colorMenu.isEnabled());
	}

	@Test
	public void presenterSwitchesTheViewAndAutoScroll() throws Exception
	{
		Command(2, 1, 0);
		// Command 2 with 1 opens full screen and 2 with 2 restores the window, each swapping the
		// menu item.
		assertNotNull(m_share.m_fullScreen);
		assertNotNull(Item("Restore View"));
		Command(2, 2, 0);
		assertNull(m_share.m_fullScreen);
		assertNotNull(Item("Show Full Screen View"));

		m_share.setLocation(30, 40);
		Command(2, 3, 0);
		// Command 2 with 3 moves the window to the screen origin.
		assertEquals(new Point(0, 0), m_share.getLocation());

		m_presenter.SendPdus(Presenter.Pdu(0x02, null, "iss", 0, 4000, 3000));
		// On a 4000x3000 desktop, after 2 with 5 a pointer at (3000,2000) leaves the view at
		// (0,0); after 2 with 4 the next move scrolls it, so x turns negative.
		Command(2, 5, 0);
		m_presenter.SendPdus(Presenter.Pdu(0x14, null, "iss", 0, 3000, 2000));
		assertEquals(new Point(0, 0), m_share.m_av.m_canvas.m_view_point);
		Command(2, 4, 0);
		m_presenter.SendPdus(Presenter.Pdu(0x14, null, "iss", 0, 3100, 2100));
		assertTrue(m_share.m_av.m_canvas.m_view_point.x < 0);
	}

	@Test
	public void menuReturnsToTheMeetingAndStopsSharing() throws Exception
	{
		Item("Return to Meeting Window").doClick();
		// Return to Meeting Window reports callback 1.
		assertNotNull(m_host.Await(1));
		Item("Stop Application Sharing").doClick();
		assertFalse(m_share.isDisplayable());
		assertNotNull(m_host.Await(3));
		// Stopping closes the window and reports callback 3, while one member stays in session 7.
		assertEquals(1, GCC_Node_Controller_SAP.GetConference(s_conf).Members(7).length);
	}
}
