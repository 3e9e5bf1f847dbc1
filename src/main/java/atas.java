/**
 * The module's interface, called by the host (the meeting client).
 */
public interface atas
{
	/**
	 * Enrolls the module in a session; this overload takes a URL and a Unix title, the other a
	 * window title. The arguments give the sink for callbacks, the node controller, then the node,
	 * conference, session and data numbers and the user, with presenterUser last.
	 */
	void ApSessionEnroll(atas_Sink sink, GCC_Node_Controller_SAP provider, int node, int conf, int session, int data, String user,
			boolean presenter, boolean screenSample, int colorSet, int rosterState, String url, String unixTitle,
			String presenterUser);
	void ApSessionEnroll(atas_Sink sink, GCC_Node_Controller_SAP provider, int node, int conf, int session, int data, String user,
			boolean presenter, boolean screenSample, int colorSet, int rosterState, String windowTitle, String presenterUser);
	/**
	 * Ends the instance; in CAppShare the sink then gets callback 3 and the conference session
	 * loses this member.
	 */
	void ATDeleteInstance();
	int ApGetSessionHandle();
	int ApGetSessionData();
	void ApRestoreSessionWindow();
	void ApEnableRemoteControl(boolean enabled);
	void ApEnableAnnotation(boolean enabled);
	void ApEnableFileTransfer(boolean enabled);
	void ApRequestFocusChangeNotify(boolean notify);
	void ApSetAnnotationStatus(boolean started);
	void ApSetAnnotationStatus2(boolean started);
	void ApSetControlTo(int controller);
	boolean ApQueryXShareExtension();
	boolean ApOpenURL(String url);
	void ApSetViewWindowTitle(String title);
	void ApSetCoBrowserTitle(String title);
	void ApSetCoBrowserID(int windowId);
	void ApSetIsCoBrowsing(boolean coBrowsing);
	void ApCustomMessage(byte[] message);
	void ApSetViewMode(int mode);
	void ApSetSCHost(int mode);
	void ApSetSalesCenterRole(int role);
	void ApSetMeetingType(int meetingType);
	void ApOnSCAgentJoin(int node, int userType, String user);
	int WbxSetNBRStatus(int status, int option);
	int GetColorSet();
}
