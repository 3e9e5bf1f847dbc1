/*
 * Connects a conference session to a native sharing process that this class launches, using a
 * loopback TCP socket. Enrolling starts run() on its own thread, which opens a listener on a free
 * port. The native helper is then started with that port, and enrolling waits for it to connect
 * before sending the session-create PDU and replaying any settings cached earlier. The reader
 * thread decodes incoming PDUs (a type byte, a four-byte length, then the body) and hands them to
 * handlers that either pass data to the ARM wrapper in m_armNC or report events to m_confui. The
 * ape* callbacks encode replies back to native, and every writer locks m_outputStream. In
 * standalone mode, started from main, there is no wrapper: a simulated send buffer that drains at
 * a set byte rate stands in for ARM.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Vector;

/**
 * run() is the reader thread for the native connection. Other threads call the Ap* commands and
 * the ape* callbacks at the same time, so every outgoing write goes through SendDataToNative,
 * which locks m_outputStream.
 */
class CAppShare
    implements Runnable, atas, DiabloComponent
{

    /**
     * Session type codes written as the trailing short of most PDUs.
     * GetSessionTypeFromProtocolData picks one from session_data and the remote-access and
     * meeting-manager flags.
     */
    public static final short APPSVR_SESSIONTYPE_NONE = 0;
    public static final short APPSVR_SESSIONTYPE_APPLICATION_VIEWING = 6;
    public static final short APPSVR_SESSIONTYPE_APPLICATION_SHARING = 7;
    public static final short APPSVR_SESSIONTYPE_DESKTOP_SHARING = 8;
    public static final short APPSVR_SESSIONTYPE_APPLICATION_SHARING_WEBTOUR = 13;
    /**
     * Each remote variant is its local type plus 20000; for example, 20006 is 6 + 20000.
     */
    public static final short APPSVR_SESSIONTYPE_REMOTE_APPLICATION_VIEWING = 20006;
    public static final short APPSVR_SESSIONTYPE_REMOTE_APPLICATION_SHARING = 20007;
    public static final short APPSVR_SESSIONTYPE_REMOTE_DESKTOP_SHARING = 20008;
    public static final short APPSVR_SESSIONTYPE_SHARE_MEETING_MANAGER = 20009;
    /**
     * Recognised values of session_data once the flag bits are stripped. Any other value maps to
     * application viewing.
     */
    public static final int AP_SOFTWARE_SESSION_DATA = 0;
    public static final int AP_DESKTOP_SESSION_DATA = 2;
    public static final int AP_WEB_SESSION_DATA = 3;
    /**
     * Join reports with this user type are ignored by ApOnSCAgentJoin.
     */
    public static final int SC_USER_CUSTOMER = 3;
    public static final int NOTIFY_NATIVE_BUFFER_SIZE_INTERVAL = 1000;
    public static final int ARM_MAX_LENGTH = 16384;

    public CAppShare()
    {
        m_armNC = null;
        m_apeHandle = 0;
        m_active = false;
        m_enrolled = false;
        m_armBufferReporter = null;
        m_lastpdu_sent_to_arm = 0;
        socket = null;
        m_outputStream = null;
        m_inputStream = null;
        m_useBrowserTitle = false;
        // With the maximum int as the limit, the standalone overflow test in OnTpIdle cannot trip
        // until native sends PDU 17 with a real buffer size.
        m_server_buffer_size = Integer.MAX_VALUE;
        m_asUserList = new Vector();
        m_remoteAccess = false;
        m_myMeetingManagerShare = false;
        m_bRemoteControlEnabled = true;
        m_bAnnotationEnabled = true;
		// Host mode and sales-center role are sent to native only at enroll, and only when the
		// meeting type is 5 or 7 respectively; type 1 is neither.
		m_lSCHostMode = 2;
		m_lSalesCenterRole = 0;
		m_meetingType = 1;
        m_listenPort = 0;
		m_recStatus = 0;
		m_recOption = 0;
        // Set when WbxSetNBRStatus runs before native connects, so that enroll can send the stored
        // status later.
        bSetNBRStatusWhenNativeConnected = false;
        m_coBrowserWindowTitle = null;
        m_coBrowserWindowID = 0;
        m_coBrowserFlag = false;

        m_bStandaloneDSMode = false;
        tp_buffer_over_flow = 0;
        trace_opt_log = null;
        total_size = 0L;
        // 200000 bytes per second. main() can replace it.
        m_simulatedDataSendingSpeed = 200000;
        // Lock for the simulated buffer size. The reader thread adds to the size in
        // ApeSendDataExPdu, and the thread calling OnTpIdle drains it.
        m_simulatedARMBufferSizeSync = new Object();
        m_simulatedARMBufferSize = 0;
        m_lastGetBufferedDataTime = 0L;
        
        // A trace writer is created only when trace_opt.log already exists in the product home.
        DetectTraceOptLog();
    }

    /**
     * Standalone harness: enrolls a desktop-sharing presenter with no sink and no provider, then
     * drives OnTpIdle every 100 ms so that buffer overflow changes reach native.
     */
    public static void main(String args[])
    {
        CAppShare appShare = new CAppShare();
        appShare.SetStandaloneDSMode(true);
        // node 8, conference 88, session 888 and session data 2 (desktop). Because the provider is
        // null no ARM wrapper is built, so attach and enroll PDUs get local replies.
        appShare.ApSessionEnroll(null, null, 8, 88, 888, 2, "standalone", true, true, 0, 0, null, null, "presenter");
        if(args.length > 0)
        {
            try
            {
                // The argument is in kB/s; for example, "50" gives 50000 bytes per second. A
                // non-numeric argument keeps the default.
                appShare.m_simulatedDataSendingSpeed = Integer.parseInt(args[0]) * 1000;
            }
            catch(NumberFormatException numberformatexception) {
                System.err.println("Argument could be an integer for network speed in kB/s");
            }
        }
        System.err.println("Simulating network speed " + appShare.m_simulatedDataSendingSpeed + " Bytes/s");
        // Endless poll loop; any exception from OnTpIdle is swallowed so the loop keeps running.
        do
            try
            {
                Thread.sleep(100L);
                appShare.OnTpIdle();
            }
            catch(Exception exception) { }
        while(true);
    }

    private void SetStandaloneDSMode(boolean standalone)
    {
        m_bStandaloneDSMode = standalone;
    }

    /**
     * Type 5 makes enroll send the host mode in PDU 53 and makes apeRosterChanged keep
     * m_asUserList up to date.
     */
    public boolean IsSCMeeting()
    {
        return m_meetingType == 5;
    }

    /**
     * Type 7 makes enroll send the sales-center role in PDU 56.
     */
    public boolean IsSalesCenter()
    {
        return m_meetingType == 7;
    }

    /**
     * The value is read when enroll builds PDU 1 and chooses PDUs 53 and 56, and again on each
     * roster change, so setting it after enroll changes only the roster handling.
     */
    public void ApSetMeetingType(int meetingType)
    {
        INFO_TRACE("ApSetMeetingType,lMeetingType:" + meetingType);
        m_meetingType = meetingType;
    }

    /**
     * Picks the window title by OS and forwards to the 13-argument overload. On Unix, unixTitle is
     * used; elsewhere, the URL itself is passed as the title.
     */
    public void ApSessionEnroll(atas_Sink sink, GCC_Node_Controller_SAP provider, int node, int conf, int session, int data, String user, 
            boolean presenter, boolean screenSample, int colorSet, int rosterState, String url, String unixTitle, 
            String presenterUser)
    {
        // A presenter of a web share opens the URL in a browser before native is launched; the
        // result of that launch is not checked.
        if(data == AP_WEB_SESSION_DATA && presenter)
            ApOpenURL(url);
        if(MySystem.IsUnixOS())
        {
            // This flag stops the 13-argument overload from replacing the caller's title with the
            // fixed browser title.
            m_useBrowserTitle = true;
            ApSessionEnroll(sink, provider, node, conf, session, data, user, presenter, screenSample, colorSet, rosterState, unixTitle, presenterUser);
        } else
        {
            ApSessionEnroll(sink, provider, node, conf, session, data, user, presenter, screenSample, colorSet, rosterState, url, presenterUser);
        }
    }

    /**
     * Stores the session parameters, builds the ARM wrapper and buffer reporter, and launches
     * native. On success it sends PDU 1 and the cached settings; on failure it tears everything
     * down. It blocks for up to the waits in LauchNativeAs.
     */
    public void ApSessionEnroll(atas_Sink sink, GCC_Node_Controller_SAP provider, int node, int conf, int session, int data, String user, 
            boolean presenter, boolean screenSample, int colorSet, int rosterState, String windowTitle, String presenterUser)
    {
        INFO_TRACE("ApSessionEnroll,bPresenter:" + presenter + ",lSessionData:" + data + ",lColorSet:" + colorSet);
        m_confui = sink;
        gccProvider = provider;
        nodeId = node;
        confHandle = conf;
        sessionHandle = session;
        // Bit 24 marks remote access, bit 25 a meeting manager share; both are stripped from the session data.
        m_remoteAccess = (data & 0x1000000) != 0;
        int withoutRemote = data & 0xfeffffff;
        m_myMeetingManagerShare = (withoutRemote & 0x2000000) != 0;
        // Example: data 0x03000003 sets both flags and leaves session_data at 3, so
        // GetSessionTypeFromProtocolData returns 20009 (meeting manager share).
        session_data = withoutRemote & 0xfdffffff;
        // On Sun OS, screen sampling is forced on whatever the caller passed.
        if(MySystem.IsSunOS())
            screenSample = true;
        DumpMsg("bScreenSample: " + screenSample);
        userName = user;
        isPresenter = presenter;
        bShareScreenSample = screenSample;
        m_colorSet = colorSet;
        m_rosterState = rosterState;
        presenterName = presenterUser;
        // The conference address written into PDU 1 is the loopback address.
        confAddress = "127.0.0.1";
        // On Unix without a browser title, any title other than the polling-result title becomes
        // the fixed browser title; a null title becomes it too.
        if(MySystem.IsUnixOS() && !m_useBrowserTitle && (windowTitle == null || !windowTitle.equals("Shared Polling Result")))
            windowTitle = "Shared Web Browser";
        // m_active must be true before run() starts, because the reader loop quits as soon as it
        // sees false. m_enrolled stays false until apeEnrollConfirm arrives.
        m_active = true;
        m_enrolled = false;
        // Without a provider no wrapper is made, so ARM-bound PDUs are either answered by the
        // standalone paths or dropped.
        if(gccProvider != null)
            m_armNC = new EurekaWrapArm(gccProvider);
        // A reporter left from an earlier enroll is stopped before it is replaced.
        if(m_armBufferReporter != null)
            m_armBufferReporter.stopReport();
        m_armBufferReporter = new JniARMBufferReporter(this);
        if(LauchNativeAs())
        {
            // PDU 1 goes out first. After it, the code replays state that callers may have set
            // while no connection existed: remote control, annotation, the E2E flag and key, the
            // SC host mode or sales-center role, a deferred NBR status, and the co-browser title,
            // ID and flag.
            AsOnSessionCreateIndication(GetSessionTypeFromProtocolData(session_data), sessionHandle, confHandle, nodeId, confAddress, userName, isPresenter, bShareScreenSample, windowTitle);
            ApEnableRemoteControl(m_bRemoteControlEnabled);
            ApEnableAnnotation(m_bAnnotationEnabled);
            SetE2EFlag();
            SetSessionKey();
            if(IsSCMeeting())
                SendDataToNativeASWithSessionTypeAndOneInt((byte)53, m_lSCHostMode);
            if(IsSalesCenter())
                SendDataToNativeASWithSessionTypeAndOneInt((byte)56, m_lSalesCenterRole);
            if(bSetNBRStatusWhenNativeConnected)
            {
                // Cleared before sending, so a later enroll does not replay the same status again.
                bSetNBRStatusWhenNativeConnected = false;
                WbxSetNBRStatus(m_recStatus, m_recOption);
            }
            if(m_coBrowserWindowTitle != null)
                SetViewWindowTitle(m_coBrowserWindowTitle, (byte)82);
            if(m_coBrowserWindowID != 0)
                SetCoBrowserWindowID(m_coBrowserWindowID);
            if(m_coBrowserFlag)
                SetCoBrowserFlag();
        } else
        {
            // A failed launch, or an already open connection, leads to full teardown, including
            // callback 3 to the sink.
            ATDeleteInstance();
        }
    }

    /**
     * Reads provider config 19. If bit value 4 is set, the whole config value goes in PDU 65;
     * otherwise 0 is sent. For example, 6 sends 6, and 3 sends 0.
     */
    private void SetE2EFlag()
    {
        if(gccProvider == null)
            return;
        int config = gccProvider.config(19, confHandle, 0, 0);
        DumpMsg("SetE2EFlag: " + config);
        if((config & 4) == 4)
            SendDataToNativeASWithSessionTypeAndOneInt((byte)65, config);
        else
            SendDataToNativeASWithSessionTypeAndOneInt((byte)65, 0);
    }

    /**
     * Sends the key from provider config 17 in PDU 64, but only when config 19 has bit value 4
     * set, the same test SetE2EFlag applies.
     */
    private void SetSessionKey()
    {
        if(gccProvider == null)
            return;
        int config = gccProvider.config(19, confHandle, 0, 0);
        if((config & 4) != 4)
            return;
        byte key[] = gccProvider.config(17, confHandle, null);
        DumpMsg("SetSessionKey: " + key);
        if(key != null)
            SendDataToNativeASWithSessionTypeAndByteArray((byte)64, key, key.length);
    }

    /**
     * Synchronized with ApeDetachPdu and SessionClosedPdu so teardown and detach do not interleave
     * on m_armNC. Any cleanup exception is logged, and callback 3 still fires afterwards.
     */
    public synchronized void ATDeleteInstance()
    {
        INFO_TRACE("ATDeleteInstance");
        // Cleared first so that the reader loop quits after its next header read, and so the end
        // of run() does not report the session closed a second time.
        m_active = false;
        try
        {
            if(m_armBufferReporter != null)
            {
                m_armBufferReporter.stopReport();
                m_armBufferReporter = null;
            }
            if(m_armNC != null)
            {
                m_armNC.apeDetach(m_apeHandle);
                m_armNC = null;
            }
            // A listener still waiting for a native side that never connected is closed too.
            if(m_serverSocket != null)
                m_serverSocket.close();
            if(socket != null)
            {
                // PDU 2 is written while the socket is still open so that native receives it
                // before the close.
                AsDestruction();
                socket.close();
                socket = null;
            }
            // With the streams set to null, later sends become no-ops and Receive returns -1.
            m_outputStream = null;
            m_inputStream = null;
            if(trace_opt_log != null)
            {
                trace_opt_log.close();
                trace_opt_log = null;
            }
            INFO_TRACE("Close Connection.");
        }
        catch(Exception exception)
        {
            DumpMsg("Exception in cleanup. Following excepton is captured and reported.");
            traceException(exception);
        }
        // Outside the try, so the sink hears of teardown even when cleanup threw.
        m_confui.OnASCallback(3, null);
    }

    public int ApGetSessionHandle()
    {
        return sessionHandle;
    }

    public int ApGetSessionData()
    {
        return session_data;
    }

    public void ApRestoreSessionWindow()
    {
        INFO_TRACE("ApRestoreSessionWindow");
        // PDU 9 carries only the session type; the helper builds the 7-byte frame.
        SendDataToNativeASWithSessionType((byte)9);
    }

    /**
     * The value is cached so enroll can replay it after native connects. Before that, the send
     * does nothing because there is no output stream.
     */
    public void ApEnableRemoteControl(boolean enabled)
    {
        INFO_TRACE("ApEnableRemoteControl:" + enabled);
        SendDataToNativeASWithSessionTypeAndOneInt((byte)8, enabled ? 1 : 0);
        m_bRemoteControlEnabled = enabled;
    }

    /**
     * Cached in the same way as remote control and replayed at enroll, using PDU 57.
     */
    public void ApEnableAnnotation(boolean enabled)
    {
        INFO_TRACE("ApEnableAnnotation:" + enabled);
        SendDataToNativeASWithSessionTypeAndOneInt((byte)57, enabled ? 1 : 0);
        m_bAnnotationEnabled = enabled;
    }

    public void ApRequestFocusChangeNotify(boolean notify)
    {
        INFO_TRACE("ApRequestFocusChangeNotify");
        // PDU 66 carries 1 to request focus-change notices or 0 to stop them.
        SendDataToNativeASWithSessionTypeAndOneInt((byte)66, notify ? 1 : 0);
    }

    public void ApSetAnnotationStatus(boolean started)
    {
        if(started)
            StartAnnotation();
        else
            StopAnnotation();
    }

    /**
     * Same as ApSetAnnotationStatus but uses the presenter PDUs 80 and 81 instead of 28 and 29.
     */
    public void ApSetAnnotationStatus2(boolean started)
    {
        if(started)
            StartPresenterAnnotation();
        else
            StopPresenterAnnotation();
    }

    private void StartAnnotation()
    {
        INFO_TRACE("ApStartAnnotation");
        // Type numbers 28 and 29 are also accepted from native and dispatched to
        // StartAnnotationPdu and StopAnnotationPdu.
        SendDataToNativeASWithSessionType((byte)28);
    }

    private void StartPresenterAnnotation()
    {
        INFO_TRACE("ApStartAnnotation");
        SendDataToNativeASWithSessionType((byte)80);
    }

    private void StopAnnotation()
    {
        INFO_TRACE("ApStopAnnotation");
        SendDataToNativeASWithSessionType((byte)29);
    }

    private void StopPresenterAnnotation()
    {
        INFO_TRACE("ApStopAnnotation");
        SendDataToNativeASWithSessionType((byte)81);
    }

    public void ApEnableFileTransfer(boolean enabled)
    {
        INFO_TRACE("ApEnableFileTransfer:" + enabled);
        // PDU 50 carries 1 or 0; this value is not cached, so a call made before native connects
        // is lost.
        SendDataToNativeASWithSessionTypeAndOneInt((byte)50, enabled ? 1 : 0);
    }

    public void ApSetControlTo(int controller)
    {
        INFO_TRACE("ApSetControlTo:" + controller);
        SendDataToNativeASWithSessionTypeAndOneInt((byte)48, controller);
    }

    /**
     * On Unix, runs the helper with QueryExtension XShare, waits for it, and returns true when the
     * exit code is non-zero. Other systems and I/O errors return false.
     */
    public boolean ApQueryXShareExtension()
    {
        try
        {
            String home = MySystem.GetProductHome();
            if(!home.endsWith("/"))
                home = home + "/";
            Process process = null;
            if(MySystem.IsUnixOS())
            {
                String command[] = new String[3];
                command[0] = home + "atasjni";
                command[1] = "QueryExtension";
                command[2] = "XShare";
                INFO_TRACE("Execute: " + command[0] + " " + command[1] + " " + command[2]);
                process = Runtime.getRuntime().exec(command);
                try
                {
                    process.waitFor();
                }
                catch(InterruptedException interruptedexception)
                {
                    traceException(interruptedexception);
                }
                INFO_TRACE("Returns " + process.exitValue());
                DumpMsg("ApQueryXShareExtension return:  " + process.exitValue());
                return process.exitValue() != 0;
            } else
            {
                DumpMsg("ApQueryXShareExtension return:  false");
                return false;
            }
        }
        catch(IOException ioexception)
        {
            traceException(ioexception);
        }
        return false;
    }

    /**
     * On Mac OS X, calls the platform's static openURL through reflection, choosing the class by
     * JVM version. On Unix, it has the helper run openURL(url,new-window) in a new window. It
     * returns true on Mac success or on a non-zero helper exit, and false elsewhere.
     */
    public boolean ApOpenURL(String url)
    {
        if(MySystem.IsMacOSX())
        {
            try
            {
                INFO_TRACE("ApOpenURL for Mac:" + url);
                Class fileManagerClass = null;
                if(MySystem.IsJVM1_3())
                    fileManagerClass = Class.forName("com.apple.mrj.MRJFileUtils");
                else
                    fileManagerClass = Class.forName("com.apple.eio.FileManager");
                Class paramTypes[] = {
                    String.class
                };
                Object args[] = {
                    url
                };
                Method method = fileManagerClass.getMethod("openURL", paramTypes);
                // openURL is static, so invoke takes no target object.
                method.invoke(null, args);
                return true;
            }
            catch(Exception exception)
            {
                traceException(exception);
            }
            return false;
        }
        try
        {
            String home = MySystem.GetProductHome();
            if(!home.endsWith("/"))
                home = home + "/";
            Process process = null;
            if(MySystem.IsUnixOS())
            {
                String command[] = new String[3];
                command[0] = home + "atasjni";
                command[1] = "RemoteCommand";
                if(MySystem.IsHPUX())
                {
					// On HP-UX the parentheses are escaped with backslashes, and the loop below
					// escapes ampersands. For example, url a&b becomes openURL\(a\&b,new-window\).
					command[2] = "openURL\\(" + url + ",new-window\\)";
                    // Escape every '&' with a backslash.
                    StringBuffer escaped = new StringBuffer();
                    int start;
                    int ampersand;
                    for(start = 0; (ampersand = command[2].indexOf('&', start)) != -1; start = ampersand + 1)
                    {
                        escaped.append(command[2].substring(start, ampersand));
                        escaped.append("\\&");
					}
					escaped.append(command[2].substring(start));
					command[2] = escaped.toString();
                } else
                {
					command[2] = "openURL(" + url + ",new-window)";
                }
                INFO_TRACE("Execute: " + command[0] + " " + command[1] + " " + command[2]);
                process = Runtime.getRuntime().exec(command);
                try
                {
                    process.waitFor();
                    INFO_TRACE("Returns " + process.exitValue());
                    // The helper's error output is read after it exits and traced line by line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    for(String line = reader.readLine(); line != null; line = reader.readLine())
                        INFO_TRACE(line);

                    reader.close();
                }
                catch(Exception exception)
                {
                    traceException(exception);
                }
                return process.exitValue() != 0;
            }
        }
        catch(IOException ioexception)
        {
            traceException(ioexception);
        }
        return false;
    }

    public void ApSetViewWindowTitle(String title)
    {
        SetViewWindowTitle(title, (byte)51);
    }

    /**
     * Stored only. Enroll sends it as PDU 82 after native connects, so a call made after enroll
     * has no effect until the next enroll.
     */
    public void ApSetCoBrowserTitle(String title)
    {
        m_coBrowserWindowTitle = title;
    }

    /**
     * Stored only; the next enroll sends it in PDU 83 when it is non-zero.
     */
    public void ApSetCoBrowserID(int windowId)
    {
        m_coBrowserWindowID = windowId;
    }

    /**
     * Stored only; the next enroll sends PDU 84 with value 1 when the flag is true.
     */
    public void ApSetIsCoBrowsing(boolean coBrowsing)
    {
        m_coBrowserFlag = coBrowsing;
    }

    private void SetCoBrowserWindowID(int windowId)
    {
        SendDataToNativeASWithSessionTypeAndOneInt((byte)83, windowId);
    }

    private void SetCoBrowserFlag()
    {
        SendDataToNativeASWithSessionTypeAndOneInt((byte)84, 1);
    }

    /**
     * The buffer allows 512 bytes for fixed fields plus four bytes per char, which covers the
     * UTF-8 form of the title.
     */
    private void SetViewWindowTitle(String title, byte pduType)
    {
        INFO_TRACE("ApSetViewWindowTitle:" + title);
        short sessionType = GetSessionTypeFromProtocolData(session_data);
        byte pdu[] = new byte[512 + title.length() * 4];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte(pduType);
        // Length back-patching: the four bytes after the type are reserved, the body is written,
        // and then end - 5 (body bytes, excluding the type byte and length field) goes into the
        // gap. For example, a body ending at offset 40 records 35.
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeStringUTF8(title);
        stream.writeShort(sessionType);
        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
    }

    public void SendDataToNative(byte data[], int offset, int length)
    {
        SendDataToNative(data, offset, length, true);
    }

    /**
     * Does nothing when no connection exists. Write errors are logged and not thrown. The lock is
     * re-entrant, so callers already holding it (apeDataIndication, apeDataIndicationEx) keep
     * their multi-part PDUs contiguous.
     */
    public void SendDataToNative(byte data[], int offset, int length, boolean flush)
    {
        if(m_outputStream == null)
            return;
        try
        {
            synchronized(m_outputStream)
            {
                // Null data or a zero length writes nothing, so a call with flush true just
                // flushes pending parts.
                if(data != null && length > 0)
                    m_outputStream.write(data, offset, length);
                if(flush)
                    m_outputStream.flush();
            }
        }
        catch(Exception exception)
        {
            DumpMsg("Send data to native appshare failed. Following excepton is captured and reported.");
            traceException(exception);
        }
    }

    /**
     * Sends the message in PDU 55, the same type native uses for messages in the other direction.
     * A null message sends nothing.
     */
    public void ApCustomMessage(byte message[])
    {
        INFO_TRACE("ApCustomMessage");
        if(message == null)
            return;
        short sessionType = GetSessionTypeFromProtocolData(session_data);
        // 11 bytes = type byte, length int, message-length int and session-type short. A 10-byte
        // message ends at 21 and records a length of 16.
        byte pdu[] = new byte[11 + message.length];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)55);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(message.length);
        stream.writeBytes(message, 0, message.length);
        stream.writeShort(sessionType);
        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
    }

    public void ApSetViewMode(int mode)
    {
        INFO_TRACE("ApSetViewMode:" + mode);
        SendDataToNativeASWithSessionTypeAndOneInt((byte)52, mode);
    }

    /**
     * Stored only; sent as PDU 53 at the next enroll of an SC meeting.
     */
    public void ApSetSCHost(int mode)
    {
        INFO_TRACE("ApSetSCHost:" + mode);
        m_lSCHostMode = mode;
    }

    /**
     * Stored only; sent as PDU 56 at the next enroll of a sales-center meeting.
     */
    public void ApSetSalesCenterRole(int role)
    {
        INFO_TRACE("ApSetSalesCenterRole:" + role);
        m_lSalesCenterRole = role;
    }

    /**
     * A known node gets its type and name updated, and the whole list is re-sent. A new node is
     * only recorded, and reaches native with a later list send.
     */
    public void ApOnSCAgentJoin(int node, int userType, String user)
    {
        INFO_TRACE("ApOnSCAgentJoin, lNodeId=" + node + ",lUserType=" + userType + ",userName=" + user);
        // Customer users are never tracked.
        if(userType == SC_USER_CUSTOMER)
            return;
        JASInternalUser existing = FindUserByNodeId(node);
        if(existing != null)
        {
            existing.lUserType = userType;
            existing.userName = user;
            SendSCUserListToNative();
        } else
        {
            m_asUserList.addElement(new JASInternalUser(node, userType, user));
        }
    }

    /**
     * Linear scan that returns the first user with a matching node, or null.
     */
    private JASInternalUser FindUserByNodeId(int node)
    {
        for(int index = 0; index < m_asUserList.size(); index++)
        {
            JASInternalUser user = (JASInternalUser)m_asUserList.elementAt(index);
            if(user.lNodeId == node)
                return user;
        }

        return null;
    }

    /**
     * Sends users that have a user ID other than -1, a name, and a node other than this node. Each
     * entry holds join flag, node, user ID and name. The user count goes in a slot after the
     * length.
     */
    private void SendSCUserListToNative()
    {
        INFO_TRACE("SendSCUserListToNative");
        int extraSize = 0;
        for(int index = 0; index < m_asUserList.size(); index++)
        {
            JASInternalUser user = (JASInternalUser)m_asUserList.elementAt(index);
            // This filter must match the one in the writing loop so that the buffer size covers
            // every entry written.
            if(user.lUserId != -1 && user.userName != null && user.lNodeId != nodeId)
                extraSize += 12 + user.userName.length() * 4;
        }

        short sessionType = GetSessionTypeFromProtocolData(session_data);
        byte pdu[] = new byte[512 + extraSize];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)54);
        int lengthPos = stream.tell();
        // Room for the PDU length and the user count, written at the end.
        stream.skip(4);
        stream.skip(4);
        int userCount = 0;
        for(int index = 0; index < m_asUserList.size(); index++)
        {
            JASInternalUser user = (JASInternalUser)m_asUserList.elementAt(index);
            if(user.lUserId != -1 && user.userName != null && user.lNodeId != nodeId)
            {
                stream.writeInt(user.bJoin);
                stream.writeInt(user.lNodeId);
                stream.writeInt(user.lUserId);
                stream.writeStringUTF8(user.userName);
                userCount++;
            }
        }

        stream.writeShort(sessionType);
        INFO_TRACE("SendSCUserListToNative, userCount=" + userCount);
        // With no qualifying users nothing is sent, so native keeps whatever list it last
        // received.
        if(userCount == 0)
        {
            return;
        } else
        {
            int end = stream.tell();
            stream.seek(lengthPos);
            // The length goes at offset 1 and the count directly after it at offset 5.
            stream.writeInt(end - 5);
            stream.writeInt(userCount);
            SendDataToNative(pdu, 0, end);
            return;
        }
    }

    public int GetColorSet()
    {
        return m_colorSet;
    }

    /**
     * Starts run() to open the listener, launches the native helper with its port, and waits for
     * it to connect. Returns true once m_outputStream is set; on timeout, failure, or an existing
     * connection it returns false.
     */
    public boolean LauchNativeAs()
    {
        INFO_TRACE("LauchNativeAs");
        if(m_outputStream != null)
            return false;
        // A port left from an earlier enroll would skip the wait for the new listener.
        m_listenPort = 0;
        // run() binds port 0, so the system picks a free port and run() publishes it in
        // m_listenPort. This loop waits for it for up to 100 × 100 ms = 10 s.
        new Thread(this).start();
        int listenRetries = 100;
        try
        {
            for(; m_listenPort == 0 && listenRetries-- > 0; ) {
                Thread.sleep(100L);
            }
        }
        catch(InterruptedException interruptedexception) { }
        if(m_listenPort == 0)
        {
            INFO_TRACE("Waiting for listen socket ready failed.");
            return false;
        }
        try
        {
            String home = MySystem.GetProductHome();
            if(home == null)
                home = ".";
            if(!home.endsWith("/"))
                home = home + "/";
            // Mac OS X starts the bundle executable and other Unix systems start the helper. Any
            // other OS returns false, and enroll's teardown then closes the listener run() opened.
            if(MySystem.IsMacOSX())
            {
                String command[] = new String[3];
                command[0] = home + "Sharing.app/Contents/MacOS/Sharing";
                command[1] = "ConnectToPort";
                command[2] = "" + m_listenPort;
                INFO_TRACE("Load " + command[0] + " " + command[1] + " " + command[2]);
                Runtime.getRuntime().exec(command);
            } else
            if(MySystem.IsUnixOS())
            {
                String command[] = new String[3];
                command[0] = home + "atasjni";
                command[1] = "ConnectToPort";
                command[2] = "" + m_listenPort;
                INFO_TRACE("Load " + command[0] + " " + command[1] + " " + command[2]);
                Runtime.getRuntime().exec(command);
            } else
            {
                INFO_TRACE("not a native appsharing supported os");
                return false;
            }
        }
        catch(Exception exception)
        {
            DumpMsg("Launch native appshare failed. Following excepton is captured and reported.");
            traceException(exception);
            return false;
        }
        INFO_TRACE("Waiting for native appshare connect...");
        // Waits up to 100 × 500 ms = 50 s for run() to accept the connection and set the output
        // stream. An interrupt ends the wait early.
        int connectRetries = 100;
        try
        {
            for(; m_outputStream == null && connectRetries-- > 0; ) {
                Thread.sleep(500L);
            }
        }
        catch(InterruptedException interruptedexception) { }
        if(m_outputStream == null)
        {
            return false;
        } else
        {
            DumpMsg("Appshare connected.");
            return true;
        }
    }

    /**
     * Example: data 2 with remote access gives 20008, data 3 without the meeting-manager flag
     * gives 13, and data 1 gives 6.
     */
    short GetSessionTypeFromProtocolData(int protocolData)
    {
        switch(protocolData)
        {
        case AP_SOFTWARE_SESSION_DATA:
            return m_remoteAccess ? APPSVR_SESSIONTYPE_REMOTE_APPLICATION_SHARING : APPSVR_SESSIONTYPE_APPLICATION_SHARING;

        case AP_DESKTOP_SESSION_DATA:
            return m_remoteAccess ? APPSVR_SESSIONTYPE_REMOTE_DESKTOP_SHARING : APPSVR_SESSIONTYPE_DESKTOP_SHARING;

        case AP_WEB_SESSION_DATA:
            return m_myMeetingManagerShare ? APPSVR_SESSIONTYPE_SHARE_MEETING_MANAGER : APPSVR_SESSIONTYPE_APPLICATION_SHARING_WEBTOUR;
        }
        return APPSVR_SESSIONTYPE_APPLICATION_VIEWING;
    }

    /**
     * Standalone mode returns the simulated buffer after draining it for the time elapsed since
     * the last call. For example, at 200000 B/s, 50 ms removes 10000 bytes, taking 25000 down to
     * 15000, and the result never goes below zero. Otherwise it returns ARM config 101.
     */
    private int ApeGetBufferedData()
    {
        if(m_bStandaloneDSMode)
        {
            long now = System.currentTimeMillis();
            // The first call only records the time, and a call within the same millisecond does
            // not drain the buffer.
            if(m_lastGetBufferedDataTime > 0L && now != m_lastGetBufferedDataTime)
            {
                synchronized(m_simulatedARMBufferSizeSync)
                {
                    // Drain the simulated buffer at the simulated network speed.
                    m_simulatedARMBufferSize = (int)(m_simulatedARMBufferSize - m_simulatedDataSendingSpeed * (now - m_lastGetBufferedDataTime) / 1000L);
                    if(m_simulatedARMBufferSize < 0)
                        m_simulatedARMBufferSize = 0;
                }
            }
            m_lastGetBufferedDataTime = now;
            return m_simulatedARMBufferSize;
        } else
        {
            return m_armNC.config(101);
        }
    }

    /**
     * Outside standalone mode, nothing happens until a wrapper exists and enroll is confirmed.
     * Standalone mode compares the simulated buffer with the server buffer size; otherwise ARM
     * config 131 supplies the overflow flag.
     */
    public void OnTpIdle()
    {
        if(m_armNC == null || !m_enrolled)
        {
            if(!m_bStandaloneDSMode)
                return;
        }
        int overflow = m_bStandaloneDSMode ? (ApeGetBufferedData() > m_server_buffer_size ? 1 : 0) : m_armNC.config(131, 0, 0, 0);
        // PDU 49 is sent only when the flag changes. For example, a buffer of 300000 against a
        // limit of 262144 gives 1; if the last report was 0, PDU 49 goes out with 1 and the last
        // PDU id, and later idles that still see 1 stay silent.
        if(overflow != tp_buffer_over_flow)
        {
            tp_buffer_over_flow = overflow;
            SendDataToNativeASWithSessionTypeAndTwoInt((byte)49, overflow, m_lastpdu_sent_to_arm);
        }
    }

    public void SendDataToNativeASWithSessionType(byte pduType)
    {
        short sessionType = GetSessionTypeFromProtocolData(session_data);
        // 7 bytes: type, length 2, session type.
        byte pdu[] = new byte[7];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte(pduType);
        stream.writeInt(2);
        stream.writeShort(sessionType);
        SendDataToNative(pdu, 0, 7);
    }

    public void SendDataToNativeASWithSessionTypeAndOneInt(byte pduType, int value)
    {
        short sessionType = GetSessionTypeFromProtocolData(session_data);
        // 11 bytes: type, length 6, value, session type.
        byte pdu[] = new byte[11];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte(pduType);
        stream.writeInt(6);
        stream.writeInt(value);
        stream.writeShort(sessionType);
        SendDataToNative(pdu, 0, 11);
    }

    public void SendDataToNativeASWithSessionTypeAndTwoInt(byte pduType, int first, int second)
    {
        short sessionType = GetSessionTypeFromProtocolData(session_data);
        // 15 bytes with length 10. Unlike the one-int form, the session type sits between the two
        // ints rather than last.
        byte pdu[] = new byte[15];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte(pduType);
        stream.writeInt(10);
        stream.writeInt(first);
        stream.writeShort(sessionType);
        stream.writeInt(second);
        SendDataToNative(pdu, 0, 15);
    }

    public void SendDataToNativeASWithSessionTypeAndByteArray(byte pduType, byte data[], int length)
    {
        short sessionType = GetSessionTypeFromProtocolData(session_data);
        byte pdu[] = new byte[11 + length];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte(pduType);
        // The body is the array's length, the array and the 2-byte session type. writeBytes writes
        // the whole array, so length must equal data.length.
        stream.writeInt(length + 6);
        stream.writeInt(length);
        stream.writeBytes(data);
        stream.writeShort(sessionType);
        SendDataToNative(pdu, 0, 11 + length);
    }

    /**
     * PDU 2 tells native the session is ending; it is sent by both teardown paths while the socket
     * is still open.
     */
    public void AsDestruction()
    {
        INFO_TRACE("AsDestruction");
        SendDataToNativeASWithSessionType((byte)2);
    }

    /**
     * Field order: session type, session handle, conference handle cut to a short, node, address,
     * user name, presenter and sampling bytes, colour set, window title, presenter name, meeting
     * type. presenterName must be set, since its length sizes the buffer.
     */
    public int AsOnSessionCreateIndication(short sessionType, int session, int conf, int node, String address, String user, boolean presenter, boolean screenSample, 
            String windowTitle)
    {
        INFO_TRACE("AsOnSessionCreateIndication,sessionType=" + sessionType + ",sessionHandle=" + session + ",confHandle=" + conf + ",nodeId=" + node + ",confAddress='" + address + "',userName='" + user + "',bShareScreenSample=" + screenSample);
        byte pdu[] = new byte[512 + user.length() * 4 + presenterName.length() * 4];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)1);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeShort(sessionType);
        stream.writeInt(session);
        stream.writeShort((short)conf);
        stream.writeInt(node);
        stream.writeString(address);
        stream.writeStringUTF8(user);
        stream.writeByte(presenter ? (byte)1 : 0);
        stream.writeByte(screenSample ? (byte)1 : 0);
        stream.writeInt(GetColorSet());
        stream.writeString(windowTitle);
        stream.writeStringUTF8(presenterName);
        stream.writeInt(m_meetingType);
        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
        return 0;
    }

    /**
     * PDU 3 answers an attach, either from the ARM wrapper or directly from ApeAttachPdu in
     * standalone mode.
     */
    public int apeAttachConfirm(int apeHandle, short result, int userId)
    {
        INFO_TRACE("apeAttachConfirm, ape_handle=" + apeHandle + ", result=" + result + ", userId=" + userId);
        byte pdu[] = new byte[512];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)3);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(apeHandle);
        stream.writeShort(result);
        stream.writeInt(userId);
        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
        return 0;
    }

    /**
     * Sets m_enrolled whatever the result, which lets data PDUs and OnTpIdle start reaching ARM.
     * Each resource is written as type, name, value, result and global flag after a short count.
     */
    public int apeEnrollConfirm(int apeHandle, short result, CArmSessionResource resources[])
    {
        INFO_TRACE("apeEnrollConfirm, ape_handle=" + apeHandle + ", result=" + result);
        m_enrolled = true;
        short resourceCount = 0;
        if(resources != null)
            resourceCount = (short)resources.length;
        int nameSize = 0;
        for(int index = 0; index < resourceCount; index++)
            nameSize += resources[index].getName().length() * 4;

        byte pdu[] = new byte[512 + nameSize];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)4);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(apeHandle);
        stream.writeShort(result);
        stream.writeShort(resourceCount);
        for(int index = 0; index < resourceCount; index++)
        {
            stream.writeShort(resources[index].getType());
            stream.writeStringUTF8(resources[index].getName());
            stream.writeInt(resources[index].getValue());
            stream.writeShort(resources[index].getResult());
            stream.writeInt(resources[index].getGlobal());
        }

        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
        return 0;
    }

    /**
     * Sends PDU 6 as a header followed by the caller's payload, without copying the payload.
     * Nothing is sent when native is not connected.
     */
    public int apeDataIndication(int apeHandle, int senderId, int channelId, short priority, byte data[], int offset, int size)
    {
        INFO_TRACE("apeDataIndication, ape_handle=" + apeHandle + ", senderId=" + senderId + ", channelId=" + channelId + ", priority=" + priority + ", size=" + size);
        if(m_outputStream == null)
            return 0;
        byte header[] = new byte[512];
        CByteStream stream = new CByteStream(header, 0);
        stream.writeByte((byte)6);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(apeHandle);
        stream.writeInt(senderId);
        stream.writeInt(channelId);
        stream.writeShort(priority);
        stream.writeInt(size);
        // The header body is 18 bytes, so tell() is 23. For a size of 100, end is 123, the length
        // field holds 118, and 23 header bytes go out before the payload.
        int end = stream.tell() + size;
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        // Holding the stream lock across both writes stops another PDU from landing between the
        // header and the payload; only the second write flushes.
        synchronized(m_outputStream)
        {
            SendDataToNative(header, 0, end - size, false);
            SendDataToNative(data, offset, size);
        }
        return 0;
    }

    /**
     * Like apeDataIndication but uses PDU 10 with an option block placed before the data. The
     * trace line is written even when native is not connected.
     */
    public int apeDataIndicationEx(int apeHandle, int senderId, int channelId, short priority, byte data[], int offset, int size, byte option[], int optionSize)
    {
        INFO_TRACE("apeDataIndicationEx, ape_handle=" + apeHandle + ", senderId=" + senderId + ", channelId=" + channelId + ", priority=" + priority + ", size=" + size + ", opt.size=" + optionSize);
        if(trace_opt_log != null)
            TraceToFile("RECE", option, size, optionSize);
        if(m_outputStream == null)
            return 0;
        byte header[] = new byte[512];
        CByteStream stream = new CByteStream(header, 0);
        stream.writeByte((byte)10);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(apeHandle);
        stream.writeInt(senderId);
        stream.writeInt(channelId);
        stream.writeShort(priority);
        stream.writeInt(optionSize);
        stream.writeInt(size);
        // The header ends at 27. With optionSize 8 and size 100, end is 135, the length field
        // holds 130, and 27 header bytes are sent first.
        int end = stream.tell() + size + optionSize;
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        synchronized(m_outputStream)
        {
            SendDataToNative(header, 0, end - size - optionSize, false);
            if(optionSize > 0)
                SendDataToNative(option, 0, optionSize, false);
            if(size > 0)
                SendDataToNative(data, offset, size, false);
            // All three parts are written without flushing; this call flushes them together.
            SendDataToNative(null, 0, 0);
        }
        return 0;
    }

    /**
     * Encodes PDU 5 from three rosters; the array must hold at least three. A roster with no
     * records is skipped entirely, and no roster count is written. For SC meetings, m_asUserList
     * is also updated from rosters 0 and 1.
     */
    public int apeRosterChanged(int apeHandle, short rosterConfHandle, short added, short removed, short changed, CArmApeRoster rosters[])
    {
        INFO_TRACE("apeApeRosterChanged, ape_handle=" + apeHandle + ", conf_handle=" + rosterConfHandle + ", added=" + added + ", removed=" + removed + ", changed=" + changed);
        // The initial buffer is 102400 bytes. Growth is checked after each record, so any single
        // record must fit in the space still free when it is written.
        byte pdu[] = new byte[0x19000];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)5);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(apeHandle);
        stream.writeShort(rosterConfHandle);
        stream.writeShort(added);
        stream.writeShort(removed);
        stream.writeShort(changed);
        int rosterCount = 3;
        boolean userListChanged = false;
        for(int rosterIndex = 0; rosterIndex < rosterCount; rosterIndex++)
        {
            if(rosters[rosterIndex].getApeRecordNumber() == 0)
                continue;
            stream.writeShort(rosters[rosterIndex].getProtocolType());
            stream.writeInt(rosters[rosterIndex].getSessionHandle());
            stream.writeInt(rosters[rosterIndex].getSessionData());
            stream.writeShort((short)rosters[rosterIndex].getApeRecordNumber());
            for(int recordIndex = 0; recordIndex < rosters[rosterIndex].getApeRecordNumber(); recordIndex++)
            {
                CArmApeRecord record = rosters[rosterIndex].enumerateApeRecord(recordIndex);
                stream.writeInt(record.getNodeId());
                stream.writeInt(record.getUserId());
                stream.writeInt(record.getApeInfoLength());
                stream.writeBytes(record.getApeInfo(), 0, record.getApeInfoLength());
                // Grow the buffer when less than 10 KB is left.
                if(pdu.length - stream.tell() < 10240)
                {
                    byte grown[] = new byte[pdu.length + 10240];
                    System.arraycopy(pdu, 0, grown, 0, pdu.length);
                    stream.Set(grown, stream.tell());
                    pdu = grown;
                }
                if(!IsSCMeeting())
                    continue;
                // Roster 0 adds nodes it does not yet know, with only their user ID, and refreshes
                // the user ID of known nodes. Only the refresh marks the list as changed.
                if(rosterIndex == 0)
                {
                    JASInternalUser user = FindUserByNodeId(record.getNodeId());
                    if(user == null)
                    {
                        user = new JASInternalUser(record.getNodeId(), record.getUserId());
                        m_asUserList.addElement(user);
                    } else
                    {
                        user.lUserId = record.getUserId();
                        userListChanged = true;
                    }
                    continue;
                }
                // Roster 1 marks a known node as joined and refreshes its user ID; unknown nodes
                // are ignored.
                if(rosterIndex == 1)
                {
                    JASInternalUser user = FindUserByNodeId(record.getNodeId());
                    if(user != null)
                    {
                        user.bJoin = 1;
                        user.lUserId = record.getUserId();
                        userListChanged = true;
                    }
                }
            }

        }

        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
        // The user list goes out after the roster PDU, so native receives the roster first.
        if(userListChanged)
            SendSCUserListToNative();
        return 0;
    }

    public int apeDetachIndication(int apeHandle, short reason)
    {
        INFO_TRACE("apeDetachIndication, ape_handle=" + apeHandle + ", reason=" + reason);
        // PDU 7 carries the detach handle and reason.
        byte pdu[] = new byte[512];
        CByteStream stream = new CByteStream(pdu, 0);
        stream.writeByte((byte)7);
        int lengthPos = stream.tell();
        stream.skip(4);
        stream.writeInt(apeHandle);
        stream.writeShort(reason);
        int end = stream.tell();
        stream.seek(lengthPos);
        stream.writeInt(end - 5);
        SendDataToNative(pdu, 0, end);
        return 0;
    }

    /**
     * The body is not read. Standalone mode invents handle 88888 and confirms at once; otherwise,
     * a non-zero handle from the wrapper becomes m_apeHandle, and zero leaves the old handle in
     * place.
     */
    void ApeAttachPdu(CByteStream stream, int length)
    {
        INFO_TRACE("ApeAttachPdu,confHandle=" + confHandle);
        if(m_bStandaloneDSMode)
        {
            m_apeHandle = 88888;
            apeAttachConfirm(m_apeHandle, (short)0, 8888);
            return;
        }
        if(m_armNC == null)
            return;
        int handle = m_armNC.apeAttach(this, confHandle);
        if(handle == 0)
        {
            INFO_TRACE("XXX ape attach failed ");
        } else
        {
            m_apeHandle = handle;
            INFO_TRACE("ape attach succeed, m_apeHandle=" + handle);
        }
    }

    /**
     * Body layout: handle (skipped), channel, priority short, send flag (positive means true),
     * data length, then the data. The data is passed as an offset into the receive buffer, not
     * copied.
     */
    void ApeSendDataPdu(CByteStream stream, int length)
    {
        stream.readInt();
        int channelId = stream.readInt();
        short priority = stream.readShort();
        boolean sendFlag = stream.readInt() > 0;
        int dataLength = stream.readInt();
        // A length of zero or less, a missing wrapper, or an unconfirmed enroll drops the PDU
        // silently.
        if(dataLength <= 0)
            return;
        if(m_armNC == null || !m_enrolled)
        {
            return;
        } else
        {
            m_armNC.apeSendData(m_apeHandle, channelId, priority, stream.getData(), stream.tell(), dataLength, sendFlag);
            return;
        }
    }

    void ConfigPdu(CByteStream stream, int length)
    {
        int type = stream.readInt();
        int value = stream.readInt();
        INFO_TRACE("ConfigPDU, type=" + type + ",data=" + value);
        // Type -212 becomes ARM config 106 and its value is ignored; every other type is passed on
        // with its value.
        if(type == -212)
        {
            if(m_armNC != null)
                m_armNC.config(106);
        } else
        if(m_armNC != null)
            m_armNC.config(type, value, 0, 0);
    }

    /**
     * Only a negative length is rejected, so zero-length data with an option still goes through.
     * The option is copied out, but the data stays in the receive buffer.
     */
    void ApeSendDataExPdu(CByteStream stream, int length)
    {
        stream.readInt();
        int channelId = stream.readInt();
        short priority = stream.readShort();
        boolean sendFlag = stream.readInt() > 0;
        int optionLength = stream.readInt();
        int dataLength = stream.readInt();
        if(dataLength < 0)
            return;
        byte option[] = null;
        if(optionLength > 0)
        {
            option = new byte[optionLength];
            stream.readBytes(option, 0, optionLength);
        }
        // The first four option bytes hold the PDU id reported back in PDU 49.
        if(optionLength >= 4)
            m_lastpdu_sent_to_arm = CByteStream.readIntX(option, 0);
        if(trace_opt_log != null)
            TraceToFile("SEND", option, dataLength, optionLength);
        // Whenever the data is not forwarded (standalone, no wrapper, or not yet enrolled), its
        // size is added to the simulated buffer instead. For example, 1000 data bytes and 16
        // option bytes add 1016.
        if(m_armNC != null && m_enrolled && !m_bStandaloneDSMode)
        {
            m_armNC.apeSendDataEx(m_apeHandle, channelId, priority, stream.getData(), stream.tell(), dataLength, option, optionLength, sendFlag);
            return;
        }
        synchronized(m_simulatedARMBufferSizeSync)
        {
            m_simulatedARMBufferSize += dataLength + optionLength;
        }
    }

    /**
     * The handle in the body is traced only; the wrapper is called with m_apeHandle. The stored
     * size is also the limit for the standalone overflow test.
     */
    void ApeSetServerBufferSizePdu(CByteStream stream, int length)
    {
        int apeHandle = stream.readInt();
        m_server_buffer_size = stream.readInt();
        int bufferParam = stream.readInt();
        INFO_TRACE("ApeSetServerBufferSizePdu, ape_handle=" + apeHandle + ", buffer_size=" + m_server_buffer_size);
        if(m_armNC != null)
            m_armNC.apeSetServerBufferSize(m_apeHandle, m_server_buffer_size, bufferParam);
    }

    /**
     * Synchronized with ATDeleteInstance so that only one of them detaches and clears m_armNC.
     */
    synchronized void ApeDetachPdu(CByteStream stream, int length)
    {
        INFO_TRACE("ApeDetachPdu");
        stream.readInt();
        if(m_armNC != null)
        {
            m_armNC.apeDetach(m_apeHandle);
            m_armNC = null;
        }
    }

    /**
     * Body layout: handle, protocol type, session, data, resource count and resources, ape info
     * length and bytes, then one trailing int that is skipped. A global value above zero becomes
     * 1.
     */
    void ApeEnrollPdu(CByteStream stream, int length)
    {
        int apeHandle = stream.readInt();
        short protocolType = stream.readShort();
        int session = stream.readInt();
        int data = stream.readInt();
        short resourceCount = stream.readShort();
        CArmSessionResource resources[] = new CArmSessionResource[resourceCount];
        for(int index = 0; index < resourceCount; index++)
        {
            resources[index] = new CArmSessionResource();
            resources[index].setType(stream.readShort());
            resources[index].setName(stream.readString());
            resources[index].setValue(stream.readInt());
            resources[index].setResult(stream.readShort());
            int global = stream.readInt();
            resources[index].setGlobal(global > 0 ? (byte)1 : (byte)0);
        }

        int infoLength = stream.readInt();
        byte apeInfo[] = new byte[infoLength];
        stream.readBytes(apeInfo, 0, infoLength);
        stream.readInt();
        INFO_TRACE("ApeEnrollPdu, ape_handle=" + apeHandle + ", protocol_type=" + protocolType + ", session_handle=" + session + ", session_data=" + data + ", ainfo_len=" + infoLength + ", resource_number=" + resourceCount);
        // Standalone mode fakes ARM: each resource gets value 100 plus its index, enroll is
        // confirmed, and a roster for node 8 and user 88888 is reported.
        if(m_bStandaloneDSMode)
        {
            for(int index = 0; index < resourceCount; index++)
            {
                INFO_TRACE("resource " + index + ".name=" + resources[index].getName());
                resources[index].setValue(100 + index);
            }

            apeEnrollConfirm(m_apeHandle, (short)0, resources);
            CArmApeRoster rosters[] = new CArmApeRoster[3];
            for(int index = 0; index < rosters.length; index++)
            {
                rosters[index] = new CArmApeRoster();
                rosters[index].setProtocolType((short)4);
                rosters[index].setSessionHandle(888);
                rosters[index].setSessionData(2);
            }

            CArmApeRecord record = new CArmApeRecord();
            record.setNodeId(8);
            record.setUserId(88888);
            // The copy overwrites three ints from offset 6 with 1, 1 and 11111, so the info must
            // be at least 18 bytes long. The unchanged original is added as a second record.
            byte modifiedInfo[] = new byte[infoLength];
            CByteStream infoStream = new CByteStream(modifiedInfo, 0);
            infoStream.writeBytes(apeInfo, 0, infoLength);
            infoStream.seek(6);
            infoStream.writeInt(1);
            infoStream.writeInt(1);
            infoStream.writeInt(11111);
            record.setApeInfo(modifiedInfo, infoLength);
            rosters[0].addApeRecord(record);
            CArmApeRecord ownRecord = new CArmApeRecord();
            ownRecord.setNodeId(8);
            ownRecord.setUserId(88888);
            ownRecord.setApeInfo(apeInfo, infoLength);
            rosters[0].addApeRecord(ownRecord);
            // Rosters 1 and 2 hold no records, so apeRosterChanged writes only roster 0.
            apeRosterChanged(m_apeHandle, (short)0, (short)1, (short)0, (short)0, rosters);
            return;
        }
        // Outside standalone mode this needs the wrapper, which ApeDetachPdu or teardown may
        // already have cleared.
        int result = m_armNC.apeEnroll(m_apeHandle, protocolType, session, data, resources, apeInfo, infoLength, m_rosterState);
        if(result == 0)
            INFO_TRACE("ape enroll succeed ");
        else
            INFO_TRACE("XXX ape enroll failed, error no: " + result);
    }

    void LaunchFileTransferPdu(CByteStream stream, int length)
    {
        INFO_TRACE("LaunchFileTransferPdu");
        // Each UI PDU handler maps to a sink callback code: 4 for file transfer, 2 for minimize, 1
        // for bring to front. With no sink, the PDU is ignored.
        if(m_confui != null)
            m_confui.OnASCallback(4, null);
    }

    void MinimizeMeetingWinPdu(CByteStream stream, int length)
    {
        INFO_TRACE("MinimizeMeetingWinPdu");
        if(m_confui != null)
            m_confui.OnASCallback(2, null);
    }

    void BringMeetingFrontPdu(CByteStream stream, int length)
    {
        INFO_TRACE("BringMeetingFrontPdu");
        if(m_confui != null)
            m_confui.OnASCallback(1, null);
    }

    void FocusChangedPdu(CByteStream stream, int length)
    {
        INFO_TRACE("FocusChangedPdu");
        // A non-zero first int becomes true; it is passed with callback 9.
        boolean focused = stream.readInt() != 0;
        if(m_confui != null)
            m_confui.OnASCallback(9, new Boolean(focused));
    }

    void StartAnnotationPdu(CByteStream stream, int length)
    {
        INFO_TRACE("StartAnnotationPdu");
        // Callback 7 carries true for start and false for stop.
        if(m_confui != null)
            m_confui.OnASCallback(7, new Boolean(true));
    }

    void StopAnnotationPdu(CByteStream stream, int length)
    {
        INFO_TRACE("StopAnnotationPdu");
        if(m_confui != null)
            m_confui.OnASCallback(7, new Boolean(false));
    }

    void RestoreWindowViewPdu(CByteStream stream, int length)
    {
        DumpMsg("RestoreWindowViewPdu");
        // Callback 10 carries 0 for the window view and 1 for full screen; callback 11 uses the
        // same values for the commit PDUs.
        if(m_confui != null)
            m_confui.OnASCallback(10, new Integer(0));
    }

    void ShowFullscreenViewPdu(CByteStream stream, int length)
    {
        DumpMsg("ShowFullscreenViewPdu");
        if(m_confui != null)
            m_confui.OnASCallback(10, new Integer(1));
    }

    void WindowViewCommitPdu(CByteStream stream, int length)
    {
        DumpMsg("WindowViewCommitPdu");
        if(m_confui != null)
            m_confui.OnASCallback(11, new Integer(0));
    }

    void FullscreenViewCommitPdu(CByteStream stream, int length)
    {
        DumpMsg("FullscreenViewCommitPdu");
        if(m_confui != null)
            m_confui.OnASCallback(11, new Integer(1));
    }

    void CustomMessage(CByteStream stream, int length)
    {
        int messageLength = stream.readInt();
        INFO_TRACE("CustomMessage length=" + messageLength);
        byte message[] = null;
        // A length of zero or less gives the sink callback 5 a null message.
        if(messageLength > 0)
        {
            message = new byte[messageLength];
            stream.readBytes(message, 0, messageLength);
        }
        if(m_confui != null)
            m_confui.OnASCallback(5, message);
    }

    void StartSharedUser(CByteStream stream, int length)
    {
        // Callback 12 for start and 13 for stop, each with the user int from the body.
        int user = stream.readInt();
        if(m_confui != null)
            m_confui.OnASCallback(12, new Integer(user));
    }

    void StopSharedUser(CByteStream stream, int length)
    {
        int user = stream.readInt();
        if(m_confui != null)
            m_confui.OnASCallback(13, new Integer(user));
    }

    /**
     * Also called by run() with a null stream when the connection ends while the session is still
     * active. A presenter asks the provider to close the session and leaves teardown to follow;
     * any other user tears down at once.
     */
    synchronized void SessionClosedPdu(CByteStream stream, int length)
    {
        INFO_TRACE("SessionClosedPdu");
        // Cleared first so the end-of-run check cannot call this method again.
        m_active = false;
        if(isPresenter)
        {
            if(gccProvider != null)
            {
                GCC_Session_Key key = new GCC_Session_Key();
                key.application_protocol_type = 4;
                key.session_id = sessionHandle;
                gccProvider.session_close_request(confHandle, key);
            }
        } else
        {
            ATDeleteInstance();
        }
    }

    /**
     * Accepts one native connection on loopback, then reads and dispatches PDUs until the session
     * goes inactive, a short read or oversized length occurs, or an unknown type arrives. On exit
     * it sends PDU 2, closes the socket, and reports the session closed if it is still active.
     */
    public void run()
    {
        try
        {
            // Port 0 on first use lets the system choose a free port, which is then published for
            // LauchNativeAs to pass to native.
            ServerSocket serverSocket = new ServerSocket(m_listenPort, 50, InetAddress.getByName("127.0.0.1"));
            m_serverSocket = serverSocket;
            m_listenPort = serverSocket.getLocalPort();
            DumpMsg("Waiting for native appshare to connect on port " + m_listenPort);
            // On Mac OS the port is also written to atport.ini inside the bundle. A failure there
            // is logged and the listener keeps waiting.
            if(MySystem.IsMacOS())
            {
                try
                {
					String home = MySystem.GetProductHome();
					if(!home.endsWith("/"))
					{
						home = home + "/";
					}
					String fileName = home + "Sharing.app/Contents/MacOS/atport.ini";
					PrintWriter writer = new PrintWriter(new FileOutputStream(fileName));
					writer.println(m_listenPort);
					writer.flush();
					writer.close();
                }
                catch(Exception exception)
                {
                    DumpMsg("Write port number into atport.ini failed. Following excepton is captured and reported.");
                    traceException(exception);
                }
            }
            socket = serverSocket.accept();
            INFO_TRACE("New connection accepted " + socket.getInetAddress() + ":" + socket.getPort());
			// After one connection the listener is closed, so no second client can connect.
			serverSocket.close ();
            m_outputStream = new DataOutputStream(socket.getOutputStream());
            m_inputStream = new DataInputStream(socket.getInputStream());
            // Each PDU is a one-byte type and a four-byte length, followed by the body.
            byte header[] = new byte[5];
            CByteStream headerStream = new CByteStream(header, 0);
            byte body[] = new byte[0x19000];
            boolean stop = false;
            CByteStream bodyStream = new CByteStream(body, 0);
            do
            {
                int received = Receive(header, 0, 5);
                // Checked after the blocking read, because teardown may have run while this thread
                // was waiting.
                if(!m_active)
                    break;
                if(received != 5)
                {
                    INFO_TRACE("Receive pdu header returns " + received + " != 5");
                    break;
                }
                headerStream.seek(0);
                byte pduType = headerStream.readByte();
                int pduLength = headerStream.readInt();
                // Lengths over 1,000,000 end the loop. A length of 200,000 replaces the
                // 102400-byte body buffer with one of 200,000 bytes, which then stays in use for
                // later PDUs.
                if(pduLength > 1000000)
                {
                    DumpMsg("Receive pdu size " + pduLength + " too large.");
                    break;
                }
                if(pduLength > body.length)
                {
                    body = new byte[pduLength];
                    bodyStream.Set(body, 0);
                }
                received = Receive(body, 0, pduLength);
                if(received != pduLength)
                {
                    DumpMsg("Receive pdu content returns " + received + " != " + pduLength);
                    break;
                }
                bodyStream.seek(0);
                switch(pduType)
                {
                case 28:
                    StartAnnotationPdu(bodyStream, pduLength);
                    break;

                case 29:
                    StopAnnotationPdu(bodyStream, pduLength);
                    break;

                case 30:
                    FocusChangedPdu(bodyStream, pduLength);
                    break;

                case 31:
                    RestoreWindowViewPdu(bodyStream, pduLength);
                    break;

                case 32:
                    ShowFullscreenViewPdu(bodyStream, pduLength);
                    break;

                case 33:
                    WindowViewCommitPdu(bodyStream, pduLength);
                    break;

                case 34:
                    FullscreenViewCommitPdu(bodyStream, pduLength);
                    break;

                case 16:
                    ApeSendDataPdu(bodyStream, pduLength);
                    break;

                case 17:
                    ApeSetServerBufferSizePdu(bodyStream, pduLength);
                    break;

                case 18:
                    ApeDetachPdu(bodyStream, pduLength);
                    break;

                case 19:
                    ApeAttachPdu(bodyStream, pduLength);
                    break;

                case 20:
                    ApeEnrollPdu(bodyStream, pduLength);
                    break;

                case 21:
                    SessionClosedPdu(bodyStream, pduLength);
                    break;

                case 22:
                    BringMeetingFrontPdu(bodyStream, pduLength);
                    break;

                case 24:
                    MinimizeMeetingWinPdu(bodyStream, pduLength);
                    break;

                case 25:
                    LaunchFileTransferPdu(bodyStream, pduLength);
                    break;

                case 26:
                    ApeSendDataExPdu(bodyStream, pduLength);
                    break;

                case 27:
                    ConfigPdu(bodyStream, pduLength);
                    break;

                case 55:
                    CustomMessage(bodyStream, pduLength);
                    break;

                case 85:
                    StartSharedUser(bodyStream, pduLength);
                    break;

                case 86:
                    StopSharedUser(bodyStream, pduLength);
                    break;

                default:
                    // An unknown type ends the loop, because its body has already been consumed
                    // and later framing cannot be trusted.
                    stop = true;
                    DumpMsg("Pdu type " + pduType + " not recogonized.");
                    break;
                }
            } while(!stop);
        }
        catch(NullPointerException nullpointerexception)
        {
            // Outside standalone mode this exception is dropped without a trace; cleanup below
            // still runs.
            if(m_bStandaloneDSMode)
                traceException(nullpointerexception);
        }
        catch(Exception exception)
        {
            DumpMsg("Error encountered when receive data from native appshare. Following excepton is captured and reported.");
            traceException(exception);
        }
        try
        {
            if(socket != null)
            {
                AsDestruction();
                socket.close();
                socket = null;
            }
            m_outputStream = null;
            m_inputStream = null;
            INFO_TRACE("Connection closed.");
        }
        catch(Exception exception)
        {
            DumpMsg("Error encountered when shutdown socket connectin with native appshare. Following excepton is captured and reported.");
            traceException(exception);
        }
        // Reaching this point while active means native went away on its own, so the session is
        // closed as if native had sent PDU 21.
        if(m_active)
        {
            SessionClosedPdu(null, 0);
        }
    }

    /**
     * Reads until length bytes arrive, the stream ends, or an error occurs, and returns the count
     * read. For example, asking for 5 and reaching end of stream after 3 returns 3, which ends
     * run(). With no stream it returns -1.
     */
    public int Receive(byte buffer[], int offset, int length)
    {
        if(m_inputStream == null)
            return -1;
        int total = 0;
        try
        {
            do
            {
                int remaining = length - total;
                if(remaining == 0)
                    break;
                int read = m_inputStream.read(buffer, offset + total, remaining);
                if(read == -1)
                    break;
                total += read;
            } while(true);
        }
        catch(Exception exception)
        {
            DumpMsg("Receive data from native appshare failed. Following excepton is captured and reported.");
            traceException(exception);
        }
        return total;
    }

	/**
	 * Before native connects, the status and option are stored for enroll to send. Once connected
	 * it sends a 15-byte PDU 11 with length 10, status, option and, last, the session type.
	 */
	public int WbxSetNBRStatus(int status, int option)
	{
		INFO_TRACE("WbxSetNBRStatus,status=" + status + ",option=" + option);
		if (m_outputStream == null)
		{
			INFO_TRACE("Socket connect to native have not established.");
			bSetNBRStatusWhenNativeConnected = true;
			m_recStatus = status;
			m_recOption = option;
			return 0;
		}

		short sessionType = GetSessionTypeFromProtocolData(session_data);
		byte pdu[] = new byte[15];
		CByteStream stream = new CByteStream(pdu, 0);
		stream.writeByte((byte) 11); //0x0b
		stream.writeInt(10);
		stream.writeInt(status);
		stream.writeInt(option);
		stream.writeShort(sessionType);
		SendDataToNative(pdu, 0, 15);
		return 0;
	}

    /**
     * Opens the trace only if trace_opt.log already exists as a writable regular file in the
     * product home. The file is truncated, and the writer is buffered until ATDeleteInstance
     * closes it.
     */
    private void DetectTraceOptLog()
    {
        String home = MySystem.GetProductHome();
        if(home == null)
            home = ".";
        if(!home.endsWith("/"))
            home = home + "/";
        File file = new File(home + "trace_opt.log");
        if(!file.exists() || !file.isFile() || !file.canWrite())
        {
            return;
        }
        try
        {
            trace_opt_log = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file, false)));
        }
        catch(Exception exception)
        {
            DumpMsg("Create trace_opt.log failed:" + exception);
        }
    }

    /**
     * Zero-pads the field to the given width. For example, Calendar month 0 becomes "1" and then
     * "01", and millisecond 7 with width 3 becomes "007".
     */
    private String getDateFormat(Calendar calendar, int field, int width)
    {
        String text = "";
        // Calendar months are zero-based.
        if(field == Calendar.MONTH)
            text = text + (calendar.get(field) + 1);
        else
            text = text + calendar.get(field);
        if(width > 0)
        {
            for(; text.length() < width; text = "0" + text);
        }
        return text;
    }

    /**
     * Writes one line per option block, adding the data and option sizes to a running total first.
     * The block starts with PDU id, type and reference count, followed by that many pid/cid pairs
     * and then a part specific to the type.
     */
    private void TraceToFile(String direction, byte option[], int size, int optionLength)
    {
        total_size += size + optionLength;
        try
        {
            Calendar calendar = Calendar.getInstance();
            // The prefix has the form ATASJAVA[yyyy-MM-dd HH:mm:ss.SSS, tid=0]; the thread id is
            // fixed at 0.
            String line = "ATASJAVA[" + getDateFormat(calendar, Calendar.YEAR, 4) + "-" + getDateFormat(calendar, Calendar.MONTH, 2) + "-" + getDateFormat(calendar, Calendar.DAY_OF_MONTH, 2) + " " + getDateFormat(calendar, Calendar.HOUR_OF_DAY, 2) + ":" + getDateFormat(calendar, Calendar.MINUTE, 2) + ":" + getDateFormat(calendar, Calendar.SECOND, 2) + "." + getDateFormat(calendar, Calendar.MILLISECOND, 3) + ", tid=" + 0 + "] ";
            String header = line = line + direction + " => ";
            if(option == null)
            {
                // With no option block, only the prefix and direction are logged, though the
                // running total has already been increased.
                trace_opt_log.println(header);
                return;
            }
            CByteStream stream = new CByteStream(option, 0);
            int pduId = stream.readIntX();
            short pduType = stream.readShortX();
            short refCount = stream.readShortX();
            int firstPid = 0;
            int firstCid = 0;
            line = line + "PDUID=" + pduId + " pdutype=" + pduType + ", refcount=" + refCount + " [";
            for(int index = 0; index < refCount; index++)
            {
                int pid = stream.readIntX();
                short cid = stream.readShortX();
                line = line + "{PID=" + pid + " CID=" + cid + "}";
                if(index != 0)
                    continue;
                firstPid = pid;
                firstCid = cid;
            }

            short count;
            switch(pduType)
            {
            case TS_OPTIONPDUTYPE_UPDATECACHE:
                count = stream.readShortX();
                line = line + "] CACHE [CacheIdx=" + count;
                break;

            case TS_OPTIONPDUTYPE_KEYFRAME:
                count = stream.readShortX();
                line = line + "] KEYFRAME counts=" + count + " [";
                for(int index = 0; index < count; index++)
                {
                    int keyFrame = stream.readIntX();
                    line = line + keyFrame + ", ";
                }

                break;

            case TS_OPTIONPDUTYPE_REQUESTCACHE:
                count = stream.readShortX();
                line = line + "] REQUESTCACHE counts=" + count + " [";
                for(int index = 0; index < count; index++)
                {
                    int requestId = stream.readIntX();
                    short cacheIdx = stream.readShortX();
                    line = line + "(" + requestId + ", " + cacheIdx + "), ";
                }

                break;

            case TS_OPTIONPDUTYPE_CACHEBACK:
                // A cache-back is logged as successful only when the data size is above zero.
                if(size > 0)
                {
                    count = stream.readShortX();
                    line = line + "] CACHEBACK OK! [CacheIdx=" + count;
                } else
                {
                    line = line + "] CACHEBACK FAILED!";
                }
                break;

            case TS_OPTIONPDUTYPE_GROUP:
                int firePduId = stream.readIntX();
                line = line + "] GROUP [FirePduid=" + firePduId;
                break;

            default:
                count = 0;
                // For general blocks, a trailing short is printed only when exactly two bytes
                // remain; otherwise 0 is printed.
                if(pduType == TS_OPTIONPDUTYPE_GENERAL && stream.tell() == optionLength - 2)
                    count = stream.readShortX();
                line = line + "][" + count;
                break;
            }
            line = line + "] size=" + size + ", optlen=" + optionLength + ", totalsize=" + total_size;
            trace_opt_log.println(line);
        }
        catch(Exception exception)
        {
            DumpMsg("Write trace_opt.log failed:" + exception);
        }
    }

    private void INFO_TRACE(String message)
    {
        DumpMsg(message);
    }

    /**
     * Standalone mode prints to stderr; otherwise messages go to log.traceInfo under the tag
     * CAppShare.
     */
    private void DumpMsg(String message)
    {
        if(m_bStandaloneDSMode)
            System.err.println(message);
        else
            log.traceInfo("CAppShare", message);
    }

    private void traceException(Exception exception)
    {
        if(m_bStandaloneDSMode)
            exception.printStackTrace(System.err);
        else
            log.traceException(exception);
    }

    /**
     * Option block types decoded by TraceToFile.
     */
    public static final int TS_OPTIONPDUTYPE_GENERAL = 0;
    public static final int TS_OPTIONPDUTYPE_UPDATECACHE = 1;
    public static final int TS_OPTIONPDUTYPE_KEYFRAME = 2;
    public static final int TS_OPTIONPDUTYPE_REQUESTCACHE = 3;
    public static final int TS_OPTIONPDUTYPE_CACHEBACK = 4;
    public static final int TS_OPTIONPDUTYPE_GROUP = 5;
    /**
     * Null in standalone mode, and again after detach or teardown; every ARM call checks it or
     * depends on an earlier check.
     */
    EurekaWrapArm m_armNC;
    int m_apeHandle;
    /**
     * True from enroll until teardown or session close; the reader loop stops when it reads false.
     */
    boolean m_active;
    /**
     * Set by apeEnrollConfirm and cleared by each enroll; it gates forwarding of data to ARM and
     * OnTpIdle.
     */
    boolean m_enrolled;
    JniARMBufferReporter m_armBufferReporter;
    /**
     * Written by the reader thread from option bytes and read by the thread calling OnTpIdle,
     * hence volatile.
     */
    volatile int m_lastpdu_sent_to_arm;
    Socket socket;
    /**
     * Non-null exactly while native is connected; it also serves as the lock for every outgoing
     * write.
     */
    DataOutputStream m_outputStream;
    DataInputStream m_inputStream;
    atas_Sink m_confui;
    GCC_Node_Controller_SAP gccProvider;
    int session_data;
    int sessionHandle;
    int confHandle;
    int nodeId;
    String confAddress;
    String userName;
    boolean isPresenter;
    boolean bShareScreenSample;
    String presenterName;
    boolean m_useBrowserTitle;
    int m_server_buffer_size;
    int m_rosterState;
    int m_colorSet;
    /**
     * Holds JASInternalUser entries for SC meetings; entries are added, never removed.
     */
    Vector m_asUserList;
    boolean m_remoteAccess;
    boolean m_myMeetingManagerShare;
    boolean m_bRemoteControlEnabled;
    boolean m_bAnnotationEnabled;
	int m_lSCHostMode;
	int m_lSalesCenterRole;
	int m_meetingType;
    /**
     * Zero until run() binds a listener; reset by LauchNativeAs before each launch.
     */
    int m_listenPort;
    ServerSocket m_serverSocket;
	int m_recStatus;
	int m_recOption;
	boolean bSetNBRStatusWhenNativeConnected;
    String m_coBrowserWindowTitle;
    int m_coBrowserWindowID;
    boolean m_coBrowserFlag;
    boolean m_bStandaloneDSMode;
    /**
     * The last overflow flag sent in PDU 49; OnTpIdle sends again only when the current flag
     * differs.
     */
    int tp_buffer_over_flow;
    private PrintWriter trace_opt_log;
    /**
     * Running byte total across every traced send and receive, shown in each trace line.
     */
    private long total_size;
    private int m_simulatedDataSendingSpeed;
    private Object m_simulatedARMBufferSizeSync;
    private int m_simulatedARMBufferSize;
    private long m_lastGetBufferedDataTime;

}
