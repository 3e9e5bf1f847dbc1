/*
 * Hosts a shared-application view for one session in a frame that can move into a full-screen
 * window. The constructor builds the frame around an AppPanel. ApSessionEnroll stores the session
 * values, creates the jAppViewX, puts it into the panel and shows the window. SwitchFullScreen
 * moves that panel between the frame and a window from JVMRelated, and handleEvent routes view
 * messages to panel labels or full-screen changes. Closing the frame runs ATDeleteInstance. Many
 * interface methods here are empty or return constants, and the roster option is static, so all
 * instances share it.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class JAppShare extends JFrame implements atas
{
	public JAppShare()
	{
		setTitle(GetString("JAppShare.Title"));
		setIconImage(MySystem.loadImage("webexball"));
		m_appPanel = new AppPanel(this);
		setContentPane(m_appPanel);
		// Closing does nothing by default, so the listener below is the only close path; it runs
		// the full teardown in ATDeleteInstance instead of a plain hide.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				ATDeleteInstance();
			}
		});
		MySystem.ArrangeWindow(this);
	}
	public void ApSetMeetingType(int meetingType)
	{
		m_meetingType = meetingType;
	}
	/**
	 * Stays 1 until ApSetMeetingType is called.
	 */
	int m_meetingType = 1;
	public void ApSessionEnroll(atas_Sink confui, GCC_Node_Controller_SAP gccProvider,
              int nodeID, int lConfHandle, int lSessionHandle, int lSessionData,
              String strUserName, boolean bPresenter, boolean bShareScreenSample,
              int colorSet, int nRosterOption, String pszGuestName,
              String strCompetitor, String strSalesCenterRoleMsg)
	{
		// Forwards every argument except strCompetitor, which is not passed on.
		ApSessionEnroll(confui, gccProvider, nodeID, lConfHandle, lSessionHandle, lSessionData, strUserName, bPresenter, bShareScreenSample, colorSet, nRosterOption, pszGuestName, strSalesCenterRoleMsg);
	}
	public void ApSessionEnroll(atas_Sink confui, GCC_Node_Controller_SAP gccProvider,
              						int nodeID, int lConfHandle, int lSessionHandle, int lSessionData,
              						String strUserName, boolean bPresenter, boolean bShareScreenSample,
              						int colorSet, int nRosterOption, String pszGuestName,
              						String strSalesCenterRoleMsg)
	{
		DumpMsg("ApSessionEnroll,lConfHandle=" + lConfHandle + ",lSessionHandle=" + lSessionHandle + ",lSessionData=" + lSessionData);
		m_confui = confui;
		this.gccProvider = gccProvider;
		this.nodeId = nodeID;
		this.confHandle = lConfHandle;
		this.sessionHandle = lSessionHandle;
		// Clears bit 24 and keeps the rest, e.g. 0x01000002 & 0xfeffffff = 0x00000002, which then
		// takes the full-screen start below; ApGetSessionData returns this masked value.
		session_data = lSessionData & 0xfeffffff;
		userName = strUserName;
		isPresenter = false;
		this.bShareScreenSample = true;
		m_colorSet = colorSet;
		m_rosterState = nRosterOption;
	
		m_av = new jAppViewX(this, gccProvider, nodeId, m_colorSet, null, userName, confHandle, sessionHandle, session_data);
	
		// The panel gets the view before the frame is shown; if full screen follows,
		// SwitchFullScreen moves the panel into the new window.
		m_appPanel.SetPanel(m_av);
		ApRestoreSessionWindow();
	
		// this session type starts in full screen
		if (session_data == 2)
			SwitchFullScreen(true);
		
	}

	boolean m_bPresenter = false;
	/**
	 * Teardown order: full-screen window, then view, then frame, and last the sink callback with
	 * code 3; nulling m_av makes later null checks skip the view.
	 */
	public void ATDeleteInstance()
	{
		DumpMsg("ATDeleteInstance");
		
		if (m_fullScreen != null) {
			m_fullScreen.dispose();
			m_fullScreen = null;
		}
		
		if (m_av != null) { 
			m_av.Destruction();
			m_av = null;
		}
	
		dispose();
		
		if (m_confui != null) {
			m_confui.OnASCallback(3, null);
		}
	}
	public int ApGetSessionHandle()
	{
		return sessionHandle;
	}
	public int ApGetSessionData()
	{
		return session_data;
	}
	/**
	 * Deiconifies and raises whichever window holds the panel: the full-screen window while one
	 * exists, otherwise the frame.
	 */
	public void ApRestoreSessionWindow()
	{
		setState(Frame.NORMAL);
		if (m_fullScreen != null) {
			m_fullScreen.show();
			m_fullScreen.toFront();
			m_fullScreen.requestFocus();
		} else {
			show();
			toFront();
			requestFocus();
		}
	}
	public void ApEnableRemoteControl(boolean bCtrlable)
	{
		DumpMsg("ApEnableRemoteControl:" + bCtrlable);
		// The panel is always updated; the view is only told after enrollment has created it.
		m_appPanel.EnableRemoteControl(bCtrlable);
		if (m_av != null)
			m_av.OnSetRemoteControlPrivilege(bCtrlable);
	}
	public void ApEnableFileTransfer(boolean bXFerable)
	{
		DumpMsg("ApEnableFileTransfer:" + bXFerable);
	}
       public void ApSetControlTo(int set_control_to)
       {
       }

       public boolean ApQueryXShareExtension()
       {
           return false;
       }
	public boolean ApOpenURL(String szUrl)
	{
		return false;
	}
       public void ApSetViewWindowTitle(String title)
       {
       }
       public void ApSetViewMode(int nCurMode)
       {
       }
       public void ApSetSCHost(int SCHostID)
       {
       }
       public void ApOnSCAgentJoin(int SCAgentID, int join, String AgentName)
       {
       }
       public void ApCustomMessage(byte[] MsgBuf)
       {
       }
	public int WbxSetNBRStatus(int userID, int status)
	{
		return 0;
	}
	public void ApSetSalesCenterRole(int role)
	{
	}
       public void ApEnableAnnotation(boolean bAnnotable)
       {
       }
       public void ApSetAnnotationStatus(boolean bStatus)
       {
       }
       public void ApSetAnnotationStatus2(boolean bStatus)
       {
       }
	public void ApRequestFocusChangeNotify(boolean bRequest)
	{
	}
       public void ApSetCoBrowserTitle(String title)
       {
       }
       public void ApSetCoBrowserID(int CoBrowserID)
       {
       }
       public void ApSetIsCoBrowsing(boolean bCoBrowsing)
       {
       }
       public int GetColorSet()
       {
           return m_colorSet;
       }
	/**
	 * Static, so it returns the option from whichever instance enrolled last.
	 */
	public static int getRosterOption()
	{
	    return m_rosterState;
	}
	public void SwitchFullScreen(boolean to_FS)
	{
		DumpMsg("SwitchFullScreen:" + to_FS);
		// Acts only when the requested mode differs from the view's flag, or when there is no view
		// yet; e.g. flag false with to_FS false skips straight to restoring the window.
		if (m_appPanel != null && (m_av == null || m_av.m_fullScreenMode != to_FS)) {
			if (m_av != null)
				m_av.m_fullScreenMode = to_FS;
			if (to_FS) {
				// The frame gets an empty pane because the panel is about to be placed in the
				// full-screen window.
				setContentPane(new JPanel());
				m_appPanel.changeFullscreenLabel(GetString("JAppShare.RestoreViewMenuText"));
				m_fullScreen = JVMRelated.GetFullScreenWindow(this);
				// Keys pressed in the full-screen window reach the view through this listener.
				if (m_av != null)
					m_av.AddKeyListener(m_fullScreen);
				JVMRelated.FullScreenWindowSetContentPane(m_fullScreen, m_appPanel);
				MySystem.ArrangeWindow(m_fullScreen, true);
			} else {
				// Leaving full screen disposes the window and puts the panel back into the frame.
				m_fullScreen.dispose();
				m_fullScreen = null;
				setContentPane(m_appPanel);
				m_appPanel.changeFullscreenLabel(GetString("JAppShare.ShowFullScreenViewMenuText"));
			}
	
			// The layout is rebuilt for the new mode; true means windowed.
			if (m_av != null)
				m_av.CreateLayout(!to_FS);
		}
		// Runs whether or not a switch happened, so a repeated request still brings the window
		// forward.
		ApRestoreSessionWindow();
	}	
	/**
	 * Uses the old AWT event model: handled cases return true, and others go to the superclass.
	 */
	public boolean handleEvent(Event event)
	{
		switch(event.id) {
		case jAppViewX.JM_CHANGE_REMOTE_CONTROL:
			m_appPanel.changeRemoteControlLabel((String)event.arg);
			break;
		case jAppViewX.JM_CHANGE_ANNOTATION:
			m_appPanel.changeAnnotationLabel((String)event.arg);
			break;
		case jAppViewX.JM_SWITCH_FULL_SCREEN:
			// The view sends the target mode as a Boolean in event.arg.
			SwitchFullScreen(((Boolean)event.arg).booleanValue());
			break;
		case jAppViewX.JM_BACK_TO_SHARE:
			ApRestoreSessionWindow();
			break;
		// This case has no break, so after the popup it falls through and the event also goes to
		// super.handleEvent.
		case jAppViewX.JM_POPUP_SHARING_MENU:
			m_appPanel.PopupSharingMenu((MouseEvent)event.arg);
		default:
			return super.handleEvent(event);
		}
		return true;
	}
	/**
	 * Gets callback code 3 when the instance is torn down.
	 */
	atas_Sink m_confui;
	GCC_Node_Controller_SAP gccProvider;
	int session_data;
	int sessionHandle;
	int confHandle;
	int nodeId;
	boolean isPresenter;
	String userName;
	boolean bShareScreenSample;
	
	jAppViewX m_av = null;
	AppPanel m_appPanel = null;
	static int m_rosterState;
	int m_colorSet;
	/**
	 * Non-null only while in full screen; set on entering and cleared on leaving or teardown.
	 */
	Window m_fullScreen = null;


	boolean m_bRAInSession = false;
	private void DumpMsg(String msg)
	{
		// Prefixes each trace line with the runtime class name.
		log.trace("[" + getClass().getName() + "] " + msg);
	}
	private ResourceBundle m_res = null;
	/**
	 * Loads the bundle on first lookup with the locale from MySystem and reuses it afterwards; an
	 * unknown key makes getString throw MissingResourceException.
	 */
	private String GetString(String key)
	{
		if (m_res == null) {
			m_res = ResourceBundle.getBundle("atas", MySystem.getLocale());
		}
		return m_res.getString(key);
	}
}
