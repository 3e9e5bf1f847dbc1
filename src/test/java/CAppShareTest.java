/*
 * Drives CAppShare through the host interface against a scripted atasjni helper: each test builds
 * a NativeHome whose script the helper plays, enrolls, and then waits for lines in the helper's
 * log or for callbacks recorded by HostSink. Conference membership is read through
 * GCC_Node_Controller_SAP.GetConference, and a Presenter, a JAppShare viewer or a second CAppShare
 * joins the same conference and session 7 when a test needs another node. NativeHome sets the
 * global atas.home property, so a CAppShare is created and enrolled before the next NativeHome
 * replaces it. Every wait is bounded, so a missing line or callback fails as null instead of
 * hanging.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * CAppShare as the host joins it: the native stand-in plays its side, the stand-in conference the
 * network, and a sink records the callbacks.
 */
public class CAppShareTest
{
	/**
	 * Each test instance takes the next conference number, 501 for the first, so conferences left
	 * in the registry by one test don't meet the next.
	 */
	static int s_conf = 500;
	/**
	 * Common script head for tests that need the helper through its join before their own steps;
	 * Script appends each test's tail to it.
	 */
	static final String[] JOIN = {"wait 1", "send 19 i:0", "wait 3", NativeHome.ENROLL, "wait 4"};
	int m_conf = ++s_conf;
	GCC_Node_Controller_SAP m_node = new GCC_Node_Controller_SAP(1);
	HostSink m_host = new HostSink();
	NativeHome m_home;
	CAppShare m_share;

	@After
	public void Delete()
	{
		// Only an instance still active is deleted, so one already torn down, or whose launch
		// failed, isn't deleted twice.
		if (m_share != null && m_share.m_active)
			m_share.ATDeleteInstance();
	}

	/**
	 * Joins the arrays head first, e.g. JOIN's 5 lines and a 2-line tail make a 7-line script.
	 */
	static String[] Script(String[] head, String... tail)
	{
		String[] all = new String[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	/**
	 * A product home with the native stand-in playing that script, and a new CAppShare.
	 */
	CAppShare Share(String... script) throws Exception
	{
		// NativeHome sets atas.home before CAppShare exists, so MySystem.GetProductHome leads the
		// new instance to this folder and its helper.
		m_home = new NativeHome(script);
		m_share = new CAppShare();
		return m_share;
	}

	void Enroll(boolean presenter, int data)
	{
		m_share.ApSessionEnroll(m_host, m_node, 1, m_conf, 7, data, "bob", presenter, false, 0, 0, "http://x", null, "pat");
	}

	void AwaitAll(NativeHome home, String... prefixes) throws Exception
	{
		// Each prefix is also the assertion message, so a failure names the line that never came;
		// NativeHome.Await scans the whole log and skips lines already taken, so order is not
		// checked and a repeated prefix needs that many lines.
		for (int i = 0; i < prefixes.length; i++)
			assertNotNull(prefixes[i], home.Await(prefixes[i]));
	}

	@Test
	public void standaloneHarnessReportsEachOverflowChange() throws Exception
	{
		NativeHome home = new NativeHome(Script(JOIN, "wait 5", "send 17 i:0 i:100 i:0", "share " + NativeHome.PICTURE, "wait 49", "wait 49"));
		// CAppShare's main runs in its own JVM on the same class path with argument 1; atas.home
		// goes on the command line because the property NativeHome set exists only in this JVM,
		// and output lands in harness.txt.
		Process harness = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Datas.home=" + home.m_dir, "CAppShare", "1")
			.redirectErrorStream(true).redirectOutput(new File(home.m_dir, "harness.txt")).start();
		try
		{
			AwaitAll(home, "3 10 00015b380000000022b8", "4 ", "5 ", "49 10 00000001000800000001", "49 10 00000000000800000001");
		}
		finally
		{
			// Destroyed in finally so the child JVM never outlives the test, whether or not the
			// lines arrived.
			harness.destroy();
		}
	}

	@Test
	public void enrollReplaysTheSettingsAfterTheCreatePdu() throws Exception
	{
		// Conference settings are stored before CAppShare exists, and the calls below are made
		// before enrollment; each is expected in the helper log once Enroll runs.
		m_node.SetConfig(19, m_conf, new Integer(4));
		m_node.SetConfig(17, m_conf, new byte[] {1, 2, 3});
		Share("wait 2");
		m_share.ApSetMeetingType(5);
		m_share.WbxSetNBRStatus(1, 2);
		m_share.ApSetCoBrowserTitle("t");
		m_share.ApSetCoBrowserID(9);
		m_share.ApSetIsCoBrowsing(true);
		Enroll(true, 3);
		AwaitAll(m_home, "RemoteCommand openURL(http://x,new-window)", "1 ", "8 6 00000001000d", "57 6 00000001000d",
			"65 6 00000004000d", "64 9 00000003010203000d", "53 6 00000002000d", "11 10 0000000100000002000d",
			"82 5 000174000d", "83 6 00000009000d", "84 6 00000001000d");
	}

	@Test
	public void otherOverloadSendsTheSalesCenterRoleAndNoKeyWithoutTheSecurityBit() throws Exception
	{
		m_node.SetConfig(17, m_conf, new byte[] {1, 2, 3});
		Share("wait 2");
		m_share.ApSetMeetingType(7);
		m_share.ApSetSalesCenterRole(3);
		// The window-title overload, with presenter false and data 0.
		m_share.ApSessionEnroll(m_host, m_node, 1, m_conf, 7, 0, "bob", false, false, 0, 0, "title", "pat");
		AwaitAll(m_home, "1 ", "65 6 000000000007", "56 6 000000030007");
		// A single try: Await reads the log once, sleeps 100 ms and returns null, so this asserts
		// no line with prefix 64 had appeared.
		assertNull(m_home.Await("64 ", 1));
	}

	@Test
	public void failedLaunchTearsDownAndReportsCallback3() throws Exception
	{
		// A fresh folder without the atasjni link becomes the product home, so the helper can't
		// start; no NativeHome is made here.
		System.setProperty("atas.home", Files.createTempDirectory(new File("target").toPath(), "atas").toString());
		m_share = new CAppShare();
		Enroll(false, 0);
		assertNotNull(m_host.Await(3));
		assertFalse(m_share.m_active);
		// Connecting to the port CAppShare listened on must be refused, showing the teardown
		// closed it.
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), m_share.m_listenPort));
	}

	@Test
	public void hostCommandsReachTheNativeSide() throws Exception
	{
		Share("wait 2");
		Enroll(false, 0);
		m_share.ApRestoreSessionWindow();
		m_share.ApEnableRemoteControl(false);
		m_share.ApEnableAnnotation(false);
		m_share.ApRequestFocusChangeNotify(true);
		m_share.ApSetAnnotationStatus(true);
		m_share.ApSetAnnotationStatus(false);
		m_share.ApSetAnnotationStatus2(true);
		m_share.ApSetAnnotationStatus2(false);
		m_share.ApEnableFileTransfer(true);
		m_share.ApSetControlTo(5);
		m_share.ApSetViewWindowTitle("ab");
		m_share.ApCustomMessage(new byte[] {9});
		m_share.ApSetViewMode(2);
		m_share.WbxSetNBRStatus(3, 4);
		AwaitAll(m_home, "9 2 0007", "8 6 000000000007", "57 6 000000000007", "66 6 000000010007", "28 2 0007", "29 2 0007",
			"80 2 0007", "81 2 0007", "50 6 000000010007", "48 6 000000050007", "51 6 000261620007", "55 7 00000001090007",
			"52 6 000000020007", "11 10 00000003000000040007");
	}

	@Test
	public void scAgentListFollowsTheRoster() throws Exception
	{
		Share(Script(JOIN, "wait 2"));
		m_share.ApSetMeetingType(5);
		Enroll(true, 0);
		m_share.ApOnSCAgentJoin(2, 1, "ann");
		m_share.ApOnSCAgentJoin(4, 3, "customer");
		assertNotNull(m_home.Await("5 "));
		// A second member of session 7; its user id is part of the agent list line expected below.
		Presenter other = new Presenter(m_conf, 7);
		String list = m_home.Await("54 ");
		assertEquals(String.format("54 23 000000010000000000000002%08x0003616e6e0007", other.m_ape.m_userId), list);
		// Node 2 joins again under another name; Await never returns a line twice, so this is a
		// new list line.
		m_share.ApOnSCAgentJoin(2, 1, "al");
		assertTrue(m_home.Await("54 ").endsWith("0002616c0007"));
	}

	@Test
	public void sharedPictureReachesAViewerOnAnotherNodeAndItsJoinComesBackAs6() throws Exception
	{
		Share(Script(JOIN, "wait 6", "share " + NativeHome.PICTURE, "wait 2"));
		Enroll(true, 0);
		JAppShare viewer = new JAppShare();
		viewer.ApSessionEnroll(new HostSink(), new GCC_Node_Controller_SAP(2), 2, m_conf, 7, 0, "vic", false, true, 0, 0, null, null);
		try
		{
			// The two calls take two different lines with prefix 6.
			assertNotNull(m_home.Await("6 "));
			assertTrue(m_home.Await("6 ").contains("766963"));
			// Polls up to about five seconds, 50 times 100 ms, for the viewer's desktop to reach
			// the picture's width of 64.
			for (int i = 0; i < 50 && viewer.m_av.m_desktopWidth != 64; i++)
				Thread.sleep(100);
			// The desktop image is drawn into an RGB BufferedImage so getRGB can read it; the mask
			// drops the alpha byte.
			java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			b.getGraphics().drawImage(viewer.m_av.m_desktopImg, 0, 0, null);
			assertEquals(0xff0000, b.getRGB(10, 10) & 0xffffff);
			assertEquals(0xffffff, b.getRGB(40, 30) & 0xffffff);
		}
		finally
		{
			viewer.ATDeleteInstance();
		}
	}

	@Test
	public void dataWithAnOptionReachesAnotherNodeAs10AndBothSidesTraceIt() throws Exception
	{
		m_home = new NativeHome("wait 1", "send 16 i:0 i:0 s:0 i:0 i:2 hex:0102", "send 19 i:0", "wait 3", NativeHome.ENROLL, "wait 4",
			"wait 5", "wait 5", "send 26 i:0 i:0 s:0 i:0 i:8 i:3 hex:2a00000000000000 hex:aabbcc", "send 18 i:0", "wait 2");
		// An empty trace_opt.log in each home is made before its instance starts, and both files
		// are read at the end for the SEND and RECE lines.
		new File(m_home.m_dir, "trace_opt.log").createNewFile();
		m_share = new CAppShare();
		Enroll(true, 0);
		// This home replaces atas.home, which is why m_share was created and enrolled first and
		// receiver only after it.
		NativeHome other = new NativeHome(Script(JOIN, "wait 10", "wait 2"));
		new File(other.m_dir, "trace_opt.log").createNewFile();
		CAppShare receiver = new CAppShare();
		receiver.ApSessionEnroll(new HostSink(), new GCC_Node_Controller_SAP(3), 3, m_conf, 7, 0, "rob", false, false, 0, 0, null, "pat");
		try
		{
			assertTrue(other.Await("10 ").endsWith("000000080000000" + "32a00000000000000aabbcc"));
			assertNull(other.Await("6 ", 1));
			// Waits up to about five seconds for session 7 to drop back to one member before
			// asserting it.
			for (int i = 0; i < 50 && GCC_Node_Controller_SAP.GetConference(m_conf).Members(7).length > 1; i++)
				Thread.sleep(100);
			assertEquals(1, GCC_Node_Controller_SAP.GetConference(m_conf).Members(7).length);
		}
		finally
		{
			receiver.ATDeleteInstance();
		}
		m_share.ATDeleteInstance();
		assertTrue(new String(Files.readAllBytes(new File(m_home.m_dir, "trace_opt.log").toPath())).contains("SEND => PDUID=42 pdutype=0"));
		assertTrue(new String(Files.readAllBytes(new File(other.m_dir, "trace_opt.log").toPath())).contains("RECE => PDUID=42 pdutype=0"));
	}

	@Test
	public void nativeRequestsMapToHostCallbacksUntilAnUnknownType() throws Exception
	{
		Share("wait 1", "send 22", "send 24", "send 25", "send 28", "send 29", "send 30 i:1", "send 31", "send 32", "send 33",
			"send 34", "send 55 i:3 hex:010203", "send 85 i:5", "send 86 i:6", "send 99", "wait 2");
		Enroll(false, 0);
		// Callback code and expected argument in the order sent: code 7 twice, true then false, 10
		// and 11 twice each; the final 3 follows the unknown type.
		Object[][] expected = {{1, null}, {2, null}, {4, null}, {7, true}, {7, false}, {9, true}, {10, 0}, {10, 1},
			{11, 0}, {11, 1}, {12, 5}, {13, 6}, {3, null}};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i][1], m_host.Await((Integer)expected[i][0])[1]);
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])m_host.Await(5)[1]);
		assertNotNull(m_home.Await("2 "));
	}

	@Test
	public void sessionClosedByThePresenterClosesItInTheConferenceAndAnAttendeeTearsDown() throws Exception
	{
		Share(Script(JOIN, "send 21", "wait 7", "wait 2"));
		// Another member of session 7 before enrolling as presenter; after the close the session
		// has no members at all and the host got no callback.
		new Presenter(m_conf, 7);
		Enroll(true, 0);
		assertNotNull(m_home.Await("7 "));
		assertEquals(0, GCC_Node_Controller_SAP.GetConference(m_conf).Members(7).length);
		assertTrue(m_host.m_calls.isEmpty());
		// A second home and instance for the attendee case, where the same step makes CAppShare
		// tear down with callback 3.
		Share("send 21", "wait 2");
		Enroll(false, 0);
		assertNotNull(m_host.Await(3));
		assertNotNull(m_home.Await("2 "));
	}

	@Test
	public void deleteInstanceEndsNativeSideAndConferenceMembership() throws Exception
	{
		Share(Script(JOIN, "wait 2"));
		Enroll(true, 0);
		assertNotNull(m_home.Await("5 "));
		// Deleted only after the 5 line shows the join got that far.
		m_share.ATDeleteInstance();
		AwaitAll(m_home, "2 2 0007");
		assertNotNull(m_host.Await(3));
		assertEquals(0, GCC_Node_Controller_SAP.GetConference(m_conf).Members(7).length);
	}

	@Test
	public void helperQueriesRunTheNativeHelper() throws Exception
	{
		// An empty script: the queries need only the helper in the home, not a session.
		Share();
		assertFalse(m_share.ApQueryXShareExtension());
		// The & in the URL reaches the helper unchanged, as the log line shows.
		assertFalse(m_share.ApOpenURL("http://a&b"));
		AwaitAll(m_home, "QueryExtension XShare: absent", "RemoteCommand openURL(http://a&b,new-window)");
	}

	@Test
	public void overflowStateChangesAreReportedOnTheIdleTimer() throws Exception
	{
		// Two send 17 steps, with -1 and then 1000, and the test expects one 49 line for each
		// change.
		Share(Script(JOIN, "send 26 i:0 i:0 s:0 i:0 i:4 i:1 hex:07000000 hex:00", "send 17 i:0 i:-1 i:0", "wait 49",
			"send 17 i:0 i:1000 i:0", "wait 49", "wait 2"));
		Enroll(true, 0);
		AwaitAll(m_home, "49 10 00000001000700000007", "49 10 00000000000700000007");
	}
}
