/*
 * Client viewer for a shared remote desktop. It attaches to a conference application entity
 * through m_GCCProvider, enrolls an app-sharing session, decodes incoming drawing, pointer and
 * control PDUs onto the off-screen m_desktopImg, and queues outgoing key, mouse, annotation and
 * control PDUs. Received data flows from on_data_indication through HandleASPduData (optionally
 * gunzipped) into TShRcvConnectDataCallBack, which hands each PDU to a TS_Handle_ method that
 * fills the caches or draws under this object's lock. Outgoing PDUs go into three CByteStream
 * queues that OnTpIdle flushes. Mouse and key handling depends on m_as_mode and
 * m_nMouseControlState, which input-control PDUs drive.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.MouseInputAdapter;

/**
 * Panel that holds the image canvas and its two scroll bars; it is also the sink the attached APE
 * reports session, data and roster events to, and it listens to its own scroll bars.
 */
public class jAppViewX extends JPanel
    implements AdjustmentListener,ARM_APE_Sink,ARMMacro
{

    public static final int DEFAULT_PRIORITY = 2;


    /**
     * Protocol type placed in the session key when OnApeAttachConfirmMsg enrolls the session.
     */
    public final static int
	JAPPSVR_PROTOCOLTYPE_APPLICATION_SHARING = 4;
    
    
    /**
     * Data type expected in the second short of every received block; on_data_indication drops
     * blocks with any other type.
     */
    public final static int
	DV_PDU_APPSHARING 			= 0x00000001;

    
    /**
     * Bits of the instruction byte in ASCE join PDUs; Send_NewTSCEJoinPdu ORs TS_ATTENDEE and
     * TS_JAVA into whatever instruction it is given.
     */
    public final static int
	TS_ASCE_LEAVE			= 0x00000001,
	TS_ASCE_JOIN			= 0x00000002,
	TS_ASCE_REPLY			= 0x00000004,
	TS_ATTENDEE				= 0x00000008,
	TS_PRESENTER				= 0x00000010,
	TS_SERVER				= 0x00000020,
	TS_JAVA					= 0x00000040;
	

    /**
     * PDU type codes, the first byte of every PDU header written by the Send_ methods and
     * dispatched on in TShRcvConnectDataCallBack.
     */
    public final static int
	TS_ASCE_PDU              		= 0x01,
	TS_UPDATELOCALINFO_PDU           	= 0x02,
	TS_CLEARCACHE_PDU                	= 0x0c,
	
	TS_POINTERMOVE_PDU               	= 0x14,
	TS_SYSTEMPOINTER_PDU             	= 0x19,
	TS_MONOPOINTER_PDU               	= 0x1a,
	TS_COLORPOINTER_PDU              	= 0x1b,
	
	TS_UPDATEREGION_ORDER_PDU        	= 0x1e,
	TS_UPDATEBITMAP_ORDER_PDU        	= 0x1f,
	TS_UPDATEBRUSH_ORDER_PDU         	= 0x20,
	TS_UPDATECOLOR_ORDER_PDU         	= 0x22,
	TS_UPDATECOLORPOINTER_ORDER_PDU  	= 0x23,
	TS_UPDATEMONOPOINTER_ORDER_PDU   	= 0x24,
	
	TS_PATTERNBLT_ORDER_PDU          	= 0x33,
	TS_MEMORYBLT_ORDER_PDU           	= 0x35,
	
	TS_POINTER_EVENT_PDU             	= 0x6e,
	TS_VIRTUAL_EVENT_PDU					= 0x70,
	TS_HILIGHT_ANNOTATION_PDU			= 0x71,

	TS_INPUTCONTROL_PDU              	= 0x92,
	TS_CONTROLCOMMAND_PDU            	= 0x93,
	TS_CURSORIMAGE_PDU					= 0x97;
	
    /**
     * Command and parameter codes of control-command PDUs. Values repeat across groups, so a
     * parameter code is only meaningful together with its command: TS_SET_INPUTCONTROL and
     * TS_GIVE_INPUTCONTROL are both 1, TS_CONTROL_VIEWWINDOW and TS_WINDOW_VIEWWINDOW both 2.
     */
    public final static int
	TS_SET_INPUTCONTROL = 1,
	TS_GIVE_INPUTCONTROL = 1,
	TS_FIRE_INPUTCONTROL = 2,
	TS_REQUEST_INPUTCONTROL = 3,
	TS_GIVEUP_INPUTCONTROL = 4,

	TS_CONTROL_VIEWWINDOW = 2,
	TS_FULLSCREEN_VIEWWINDOW = 1,
	TS_WINDOW_VIEWWINDOW = 2,
	TS_ZOOMOUT_VIEWWINDOW = 3,
	TS_ENABLE_AUTOSCROLL = 4,
	TS_DISABLE_AUTOSCROLL = 5,

	TS_ANNOTATION_COMMAND = 5,
	TS_ENTER_ANNOTATION = 1, // enable annotating
	TS_LEAVE_ANNOTATION = 2, // disable annotating
	TS_REQUEST_ANNOTATION = 3,
	TS_GIVEUP_ANNOTATION= 4,
	TS_PRESENTER_ENTER_ANNOTATION = 5,	// presenter enters annotating mode
	TS_PRESENTER_LEAVE_ANNOTATION= 6,// presenter leaves annotating mode
	
	TS_ANNOTATIONREPLY_COMMAND = 6,
	TS_REMOTE_CONTROL_VERSION				= 7,
	TS_BRINGUP_SHARINGAPP = 2;
	
    /**
     * State byte of input-control PDUs: a controller sends REQUIRE, the current holder answers
     * REPLY, and the new holder confirms with RECEIVE.
     */
    public final static byte
	TS_REQUIRE_INPUTCONTROL	= 1,
	TS_REPLY_INPUTCONTROL	= 2,
	TS_RECEIVE_INPUTCONTROL = 4;

    public final static int	
	TS_USER_PRIVILEGE_COMMAND		= 0x0B;
    
    public final static int
	TS_REQUEST_PRIVILEGE = 1,
	TS_RESPOND_PRIVILEGE = 2;

    /**
     * Values of m_nMouseControlState; JUSTLOST matches none of the mouse handlers' branches, so no
     * pointer PDUs or hints are produced in it.
     */
    public final static int
	AS_MOUSE_NO_CONTROL = 80,
	AS_MOUSE_WAIT_CONTROL = 81,
	AS_MOUSE_HAS_CONTROL = 82,
	AS_MOUSE_JUSTLOST_CONTROL = 83;
	

    public final static int
	ASMODE_VIEW = 0,	// View only
	ASMODE_CTRLVIEW = 1;	//control and view

    /**
     * Key flag bits; a key release is sent with Down|Release, which is 0x0C, or 0x2C once the 0x20
     * action-key bit is added.
     */
    public final static byte
	TS_KBF_Right				=0x01,
	TS_KBF_Quiet				=0x02,
	TS_KBF_Down					=0x04,
	TS_KBF_Release				=0x08;


    /**
     * Flag bits ORed with a button bit into the one flags byte of a pointer-event PDU; a
     * right-button press sends TS_PDF_Down|TS_PDF_Button3 = 0x14.
     */
    public final static byte
	TS_PDF_Move				=0x01,
	TS_PDF_Button1			=0x02,
	TS_PDF_Button2			=0x08,
	TS_PDF_Button3			=0x04,
	TS_PDF_Down				=0x10,
	TS_PDF_DblClick			=0x20;
	
	public final static byte  MOUSE_LEFT_BUTTON = 1,
		MOUSE_MIDDLE_BUTTON = 2,
		MOUSE_RIGHT_BUTTON = 4;

    /**
     * Ids of old-style AWT events posted to the parent frame m_tv, which reacts to them outside
     * this class.
     */
    public final static int	JM_CHANGE_REMOTE_CONTROL = 30,
		JM_CHANGE_ANNOTATION = 31,
		JM_SWITCH_FULL_SCREEN = 33,
		JM_BACK_TO_SHARE = 34,
		JM_POPUP_SHARING_MENU = 35;

    
	/**
	 * Ids this panel posts to itself through JPostMessage and consumes in handleEvent.
	 */
	public final static int  JM_APE_ATTACH_CONFIRM_MSG   = 19,
		JM_APE_ENROLL_CONFIRM_MSG    = 20;

    String m_confName    = null,
        m_nodeName    = "Client jAppView",
        m_nodeInfo     = "Client jAppView";
	int m_nodeId = 0;
	/**
	 * Stored as 300 plus the color index; ParseColor is later called with m_color_type - 300.
	 */
	int m_color_type = 0;
    String m_userName   = null;
	int m_userId = 0;
    int   m_apeHandle          = 0,
        m_appViewSessionHandle = 0,
		m_appViewSessionId = 0;

    /**
     * Index into statusSign; the constructor reads statusSign[session_data], so only 0 to 3 are
     * accepted without an exception.
     */
    int m_session_data = -1;

	/*****    Color Configuration    *****/
    Color NICEBKCOLOR = new Color( 0, 128, 128 ),
        NICEBKCOLOR2 = new Color( 128, 128, 0 );

    /**
     * m_desktopImg is the off-screen copy of the remote desktop that drawing PDUs paint into;
     * m_cache_img holds the bitmap most recently decoded by TS_Handle_UPDATEBITMAP_ORDER_PDU until
     * it is stored in a cache slot.
     */
    Image   m_desktopImg = null,
        m_cache_img = null;
    /**
     * True when the current cached image came from the gzip path, which carries one spare row;
     * DrawImage then clips that row off.
     */
    boolean m_cache_img_flip = false;

    /**
     * Graphics of m_desktopImg; DrawPattern and DrawImage only log while it is null.
     */
    Graphics m_desktopGC = null;

    /**
     * -1 until CreateNewDesktop runs; OnImgViewerPaint fills canvas space beyond these bounds with
     * the background color.
     */
    int m_desktopWidth  = -1,
        m_desktopHeight = -1;
    /**
     * Panel size captured in reshape; used for full-screen edge scrolling, Maximize and the
     * resolution-reduction request.
     */
    Dimension screen_size = new Dimension();      

    boolean m_bRemoteControlEnabled = true;

    /**
     * NO_CONTROL becomes WAIT_CONTROL on a click, WAIT or NO becomes HAS_CONTROL on a reply, HAS
     * becomes JUSTLOST when another user requires control, and a RECEIVE PDU returns it to
     * NO_CONTROL.
     */
    int       m_nMouseControlState    = AS_MOUSE_NO_CONTROL; // mouse control state
    /**
     * Switched to ASMODE_CTRLVIEW when a GIVE_INPUTCONTROL command targets this user, and back to
     * ASMODE_VIEW when control is fired or given up.
     */
    int       m_as_mode               = ASMODE_VIEW;

    /**
     * Drawing annotations requires both m_canAnnotate (this user may annotate) and
     * m_presenterInAnnotation (the presenter is in annotation mode); either alone leaves the mouse
     * in normal handling.
     */
    boolean   m_fullScreenMode        = false,
        m_canAutoScroll  = true,
		m_canAnnotate = false,
		m_presenterInAnnotation = false;


    /**
     * Counts mouse moves; the control hint is only redrawn on every third move to limit repaints.
     */
    int     m_mouseMoveTimes = 0;
    boolean m_statusWindowExist = false;
    /**
     * Status window size, text, and last position in desktop coordinates; the initial -1000 keeps
     * the first repaint of the "old" position off the view.
     */
    Dimension   m_csSize = null;
    String  m_csString = null;
    long    m_lastCSShowTime = 0;
    int     m_lastCSShowX = -1000,
        m_lastCSShowY = -1000;

    /**
     * Rectangles in desktop coordinates; RefreshDirtyAreas shifts them by the view point before
     * repainting.
     */
    Vector m_dirtyAreas = new Vector();
    /**
     * Annotations drawn over the desktop on every paint; entries are removed by id on an
     * annotation reply, or all at once when the presenter leaves annotation mode.
     */
    Vector m_annotationList = new Vector();
	int m_nextAnnotationId = 0;
	AnnoObjHilight m_curAnnotationObj = null;
    /**
     * Written at the start of each outgoing queue: two shorts and an int, 8 bytes, which is why
     * OnTpIdle seeks back to 8 after sending.
     */
    short   m_comm_wVersion = 0x0100;
    short   m_comm_wType    = 0x0001;
    int     m_comm_dwFlag   = 0x0000;

	/**
	 * Decompression buffer reused between calls while it is at most 200000 bytes; larger ones are
	 * dropped after use.
	 */
	byte[]	m_comm_gzip_buf = null;
	int	m_comm_gzip_buf_size = 0;

	byte[]	m_img_gzip_buf = null;
	int	m_img_gzip_buf_size = 0;

    /**
     * Outgoing queues: m_comm_os carries control, input-control and annotation PDUs on stream 0,
     * m_comm_os1 join PDUs on stream 2, m_comm_os2 key and mouse events on stream 3.
     */
    CByteStream m_comm_os = null;
    CByteStream m_comm_os1 = null;
    CByteStream m_comm_os2 = null;
    int         m_comm_os_size = 0,
        m_comm_os1_size = 0,
        m_comm_os2_size = 0;

    /**
     * Caches indexed by one-byte ids from PDUs: 128 bitmap slots, 256 brush and region slots, 16
     * of each pointer kind.
     */
    JTSBitmapCache[]   m_bitmap_cache_list = null;
    JTSBrushCache[]    m_brush_cache_list = null;
    JTSRegionCache[]   m_region_cache_list = null;
    JTSPointerCache[]  m_mono_pointer_cache_list = null;
    JTSPointerCache[]  m_color_pointer_cache_list = null;
    /**
     * Set once the first pointer position arrives; the remote cursor is not drawn before that.
     */
    boolean	m_showCursor = false;
    JTSPointerCache m_currentCursor = null;
    int	m_currentCursorX = 0,
        m_currentCursorY = 0;

    JASTpIdleListener	m_tp_idle_listener = null;
    /**
     * Set at the start of each received block and checked at its end to decide whether to repaint;
     * some handlers clear it to avoid flicker.
     */
    boolean bNeedRefresh = true;
    int m_sessionSign=0;
    
    int[] statusSign = {
    		0x200000,
    		0,
    		0x400000,
    		0x800000
    };
    
	Font fn = null;

    JFrame		m_tv = null;
    JScrollBar	m_hsb = null, 
		m_vsb = null;
    AppImgCanvas	m_canvas = null;
	Cursor m_hilight;

	/**
	 * False while a control request made by a click is pending, so the reply is treated as
	 * answering that click rather than as control handed over unasked.
	 */
	boolean m_autoReply = true;

	GCC_Node_Controller_SAP m_GCCProvider = null;
	int m_confId = 0;
	ARM_APE m_armApe = null;
	
    /**
     * Builds UI, caches and queues before ConnectToServer, because the attach confirmation it
     * triggers sends an enroll request and the later enroll confirmation writes PDUs into the
     * queues.
     */
    jAppViewX( JFrame parent, GCC_Node_Controller_SAP gcc, int node_id, int colorType, String conference_name, String userName, int confId, int session_handle, int session_data )
    {
		fn = new Font("Dialog", Font.PLAIN, MySystem.IsMacOS()?10:12);
		
		m_GCCProvider = gcc;
		m_confId = confId;
		m_tv = parent;

		m_nodeId = node_id;
		// Example: colorType 17 gives 303, and annotations later use ParseColor(3).
		m_color_type  = 300 + colorType%14;
		m_appViewSessionHandle = session_handle;
		m_confName    = conference_name;
		m_userName	= userName;

		m_session_data = session_data;
		m_sessionSign = statusSign[m_session_data];

		m_fullScreenMode = false;
		m_csSize = new Dimension( 180, 20 );
		m_canvas = new AppImgCanvas(this);
		m_canvas.setBackground(NICEBKCOLOR);
		m_vsb = new JScrollBar( JScrollBar.VERTICAL );
		m_canvas.SetVScrollBar( m_vsb );
		m_hsb = new JScrollBar( JScrollBar.HORIZONTAL );
		m_canvas.SetHScrollBar( m_hsb );

		m_vsb.addAdjustmentListener( this );
		m_hsb.addAdjustmentListener( this );
    
      	ImgCanvasMouseAdapter adapter= new ImgCanvasMouseAdapter(this);

		m_canvas.addMouseListener(adapter);
		m_canvas.addMouseMotionListener(adapter);

		// The frame gets the key listener; disabling focus traversal keys lets Tab reach
		// keyPressed and be forwarded instead of moving focus.
		m_tv.addKeyListener(new ImgCanvasKeyAdapter(this));
		m_tv.setFocusTraversalKeysEnabled(false);
		try
		{
			// Hot spot (1,15) of the annotation cursor; if creation fails m_hilight stays null and
			// changeToAnnotationCursor leaves the cursor unchanged.
			m_hilight = Toolkit.getDefaultToolkit().createCustomCursor(
					MySystem.loadImage("appannotation"),
				new Point(1, 15), "annotation");
		}catch(Exception se)
		{
			DumpMsg("Create custom cursor failed: "+se.getMessage());
		}
    
		CreateLayout(true);
    
		show();

		// 128 slots, matching the 0 to 127 check in the bitmap and memory-blt handlers.
		m_bitmap_cache_list = new JTSBitmapCache[0x80];
		for ( int i = 0; i < 0x80; i++ )
		{
			m_bitmap_cache_list[i] = new JTSBitmapCache();
		}
	
		m_brush_cache_list = new JTSBrushCache[0x100];
		for ( int i = 0; i < 0x100; i++ )
		{
			m_brush_cache_list[i] = new JTSBrushCache();
		}
    
		m_region_cache_list = new JTSRegionCache[0x100];
		for ( int i = 0; i < 0x100; i++ )
		{
			m_region_cache_list[i] = new JTSRegionCache();
		}
    
		m_mono_pointer_cache_list = new JTSPointerCache[0x10];
		for ( int i = 0; i < 0x10; i++ )
		{
			m_mono_pointer_cache_list[i] = new JTSPointerCache();
		}
    
		m_color_pointer_cache_list = new JTSPointerCache[0x10];
		for ( int i = 0; i < 0x10; i++ )
		{
			m_color_pointer_cache_list[i] = new JTSPointerCache();
		}

		// Each queue starts with the 8-byte header; capacities are 10 KB, 1 KB and 50 KB, and a
		// Send_ method drops its PDU when the remaining room is too small.
		m_comm_os_size = 10 * 1024;
		byte[] comm_os_buf = new byte[m_comm_os_size];
		m_comm_os = new CByteStream( comm_os_buf, 0 );
		m_comm_os.writeShort( m_comm_wVersion );
		m_comm_os.writeShort( m_comm_wType );
		m_comm_os.writeIntX( m_comm_dwFlag );
	
		m_comm_os1_size = 1 * 1024;
		byte[] comm_os1_buf = new byte[m_comm_os1_size];
		m_comm_os1 = new CByteStream( comm_os1_buf, 0 );
		m_comm_os1.writeShort( m_comm_wVersion );
		m_comm_os1.writeShort( m_comm_wType );
		m_comm_os1.writeIntX( m_comm_dwFlag );
	
		m_comm_os2_size = 50 * 1024;
		byte[] comm_os2_buf = new byte[m_comm_os2_size];
		m_comm_os2 = new CByteStream( comm_os2_buf, 0 );
		m_comm_os2.writeShort( m_comm_wVersion );
		m_comm_os2.writeShort( m_comm_wType );
		m_comm_os2.writeIntX( m_comm_dwFlag );

		m_tp_idle_listener = new JASTpIdleListener( this );
		// Without a provider no idle listener is registered, ConnectToServer logs the failure, and
		// m_armApe stays null so OnTpIdle returns at once.
		if ( m_GCCProvider != null )
		{
			DumpMsg("begin connecting to server");
	    	m_GCCProvider.AddTpIdleListener( m_tp_idle_listener, 200 );
		}
		ConnectToServer();
    }

    /**
     * Lets another component forward its key events into the same translation and sending path as
     * the frame.
     */
    public void AddKeyListener(Component c)
    {
		c.addKeyListener(new ImgCanvasKeyAdapter(this));
		c.setFocusTraversalKeysEnabled(false);
    }
    
    /**
     * AWT routes setBounds through reshape, so overriding it keeps screen_size equal to the
     * panel's current size.
     */
    public void reshape(int a, int b, int c, int d ) 
	{	    
		super.reshape(a, b, c, d);
	    screen_size.width = c; 
	    screen_size.height = d;
    }

    /**
     * Detaches from the APE and releases the desktop image; after this the drawing methods only
     * log because m_desktopGC is null.
     */
    void Destruction()
    {
		if ( m_armApe != null )
		{
			m_armApe.detach();
			m_armApe = null;
		}
		
		if ( m_desktopImg != null )
		{
			m_desktopImg.flush();
			m_desktopImg = null;
    	    m_desktopGC  = null;
		}

		if ( m_currentCursor != null )
		{
			m_currentCursor = null;
		}

		DumpMsg("*** leave Destruction");
    }

    
    /**
     * Blocks until MediaTracker reports the image loaded or errored; an interruption ends the wait
     * silently.
     */
    public void waitForImage(Component comp, Image img)
	{
		MediaTracker trk = new MediaTracker(comp);
		try
        {
			trk.addImage(img,0);
			trk.waitForID(0);
        }catch(InterruptedException e){}
	}

    /**
     * Forwards canvas mouse events to the owner with a fresh canvas Graphics that is disposed
     * right after each call, plus the canvas's current view point and zoom size.
     */
    static class ImgCanvasMouseAdapter extends MouseInputAdapter
    {
		private final jAppViewX owner;
		ImgCanvasMouseAdapter(jAppViewX aMe) {
	    	this.owner=aMe;
		}
	
		public void mouseMoved(MouseEvent e) {    
	    	Graphics g = owner.m_canvas.getGraphics();
	    	owner.OnImageMouseMove(e, g, owner.m_canvas.m_view_point, owner.m_canvas.m_zoom_size);
	    	g.dispose();
		}
	
		public void mouseDragged(MouseEvent e) {    
	    	Graphics g = owner.m_canvas.getGraphics();
	    	owner.OnImageMouseDrag(e, g, owner.m_canvas.m_view_point, owner.m_canvas.m_zoom_size);
	    	g.dispose();
		}
	
		public void mousePressed(MouseEvent e) {
	    	Graphics g = owner.m_canvas.getGraphics();
	    	owner.OnImageMouseDown(e, g, owner.m_canvas.m_view_point, owner.m_canvas.m_zoom_size);
	    	g.dispose();
		}
	
		public void mouseReleased(MouseEvent e) {
	    	Graphics g = owner.m_canvas.getGraphics();
	    	owner.OnImageMouseUp(e, g, owner.m_canvas.m_view_point, owner.m_canvas.m_zoom_size);
	    	g.dispose();
		}
    }

    
    /**
     * Translates key events into virtual-key PDUs, but only while this user is in control mode and
     * holds input control.
     */
    static class ImgCanvasKeyAdapter extends KeyAdapter
    {
	private final jAppViewX owner;
	ImgCanvasKeyAdapter(jAppViewX aMe) {
	    owner= aMe;
	}
	public void keyPressed(KeyEvent e)
		{
		if ( owner.m_as_mode == ASMODE_CTRLVIEW 
			&& owner.m_nMouseControlState == AS_MOUSE_HAS_CONTROL)
			{
			// A result of 0 means the key is not forwarded at all.
			short vk = owner.TranslateKey(e);
			if ( vk == 0 )
				{
				owner.DumpMsg("Key not support:"+e);
				return;
				}
			// 0x20 flags an action key
			if ( e.isActionKey() )
				{
				owner.Send_NewKeyEventPdu(
					(byte)0x20,
					vk);
   	   			}
			else
				{
				owner.Send_NewKeyEventPdu(
					(byte)0,
					vk);
				}
	       	}
		}

	public void keyReleased(KeyEvent e)
		{
		if ( owner.m_as_mode == ASMODE_CTRLVIEW 
			&& owner.m_nMouseControlState == AS_MOUSE_HAS_CONTROL)
			{
			// 0x04|0x08 = 0x0C marks the PDU as a release.
			byte keyFlags = 
				(byte)(TS_KBF_Down|TS_KBF_Release);
               
			short vk = owner.TranslateKey(e);
			if ( vk == 0 )
				return;

			if ( e.isActionKey() )
				{
				owner.Send_NewKeyEventPdu(
					(byte)(0x20|keyFlags),
					vk);
				}
			else
				{
				owner.Send_NewKeyEventPdu(
					keyFlags,
					vk);
				}
			}

		}
    }

    
    //! On mouse drag message handler
    void OnImageMouseDrag( MouseEvent e, Graphics dc, Point viewPoint, Dimension size )
    {
		// While annotating, the first drag event only creates the annotation object and adds it to
		// the list; later events extend it.
		if ( m_canAnnotate && m_presenterInAnnotation )
		{
			if ( m_curAnnotationObj == null )
			{
				// Ids wrap from 255 to 256 to 0, so they run 1 to 255 and then continue from 0.
				m_nextAnnotationId++;
		    	if (m_nextAnnotationId > 255)
				{
					m_nextAnnotationId = 0;
	        	}

				m_curAnnotationObj = new AnnoObjHilight(
					this, ParseColor(m_color_type - 300),
					m_nextAnnotationId);
				m_annotationList.addElement( m_curAnnotationObj );
			}
			else
			{
				m_curAnnotationObj.mouseDragTo( e.getX(), e.getY(), viewPoint );
				m_canvas.repaint();
			}
		}
		else if ( m_as_mode == ASMODE_CTRLVIEW )
		{
			// Outside annotation, dragging behaves like moving: a hint when not in control, a move
			// PDU when in control.
			if ( m_nMouseControlState == AS_MOUSE_NO_CONTROL || m_justGiveInputControl )
			{
				if ( m_mouseMoveTimes % 3 == 0 )
					ShowControlStatus(e.getX(), e.getY(), GetString("JAppShare.ClickMouseToGetControlPromptText"), viewPoint);
			}
			else if ( m_nMouseControlState == AS_MOUSE_HAS_CONTROL )
			{
				// Canvas coordinates minus the view point give desktop coordinates; with view
				// point x -200, a drag at x 50 is sent as 250.
				Send_NewMouseEventPdu( TS_PDF_Move, (byte)0,
						e.getX() - viewPoint.x, e.getY() - viewPoint.y);
			}
			else if ( m_nMouseControlState == AS_MOUSE_WAIT_CONTROL )
			{
	    		if ( m_mouseMoveTimes % 3 == 0 )
					ShowControlStatus(e.getX(), e.getY(),
								  GetString("JAppShare.WaitingForControlPromptText"), viewPoint);
			}
    	}
    }
    
    /**
     * Folds any index into 0 to 13 before MySystem maps it to a color.
     */
    Color ParseColor(int colorIndex )
    {
		return MySystem.ParseColor(colorIndex%14);
    }

    void OnImageMouseMove( MouseEvent e, Graphics dc, Point viewPoint, Dimension size )
    {
		// Annotation drawing consumes all motion, so no PDUs or hints are produced while both
		// annotation flags are set.
		if (m_canAnnotate && m_presenterInAnnotation) return;
		m_mouseMoveTimes++;
	
		if ( m_as_mode == ASMODE_CTRLVIEW )
			{
			if ( m_nMouseControlState == AS_MOUSE_NO_CONTROL || m_justGiveInputControl )
				{
				if ( m_mouseMoveTimes % 3 == 0 )
					ShowControlStatus(e.getX(), e.getY(),
						GetString("JAppShare.ClickMouseToGetControlPromptText"), viewPoint);
			    }
			else if ( m_nMouseControlState == AS_MOUSE_HAS_CONTROL )
				{
				if ( m_currentCursor != null )
					{
					// The local pointer position drives the remote-cursor position too, so
					// auto-scroll follows the user's own mouse while in control.
					OnPointerMove(
						(short)(e.getX() - viewPoint.x),
						(short)(e.getY() - viewPoint.y));
					}

				Send_NewMouseEventPdu( TS_PDF_Move, (byte)0,
						e.getX() - viewPoint.x, e.getY() - viewPoint.y);
				}
			else if ( m_nMouseControlState == AS_MOUSE_WAIT_CONTROL )
			{
	    		if ( m_mouseMoveTimes % 3 == 0 )
	    			ShowControlStatus(e.getX(), e.getY(),
				    	GetString("JAppShare.WaitingForControlPromptText"), viewPoint);
	       	}
		} //end if m_as_mode == ASMODE_CTRLVIEW
	
		// Touching the left or top edge adds 20 to the view point, clamped at 0 (the desktop
		// origin); the right edge (last column) and bottom band (last 20 rows) subtract 20,
		// leaving AdjustViewPoint to apply the lower limit.
		if ( m_fullScreenMode )
		{
			// scroll the view when the mouse touches a screen border
			if ( e.getX() == 0 )
			{
				m_canvas.m_view_point.x += 20;
				if ( m_canvas.m_view_point.x > 0 )
				{
					m_canvas.m_view_point.x = 0;
				}
			}
			else if ( e.getX() == (screen_size.width - 1) )
			{
				m_canvas.m_view_point.x -= 20;
			}
			else if ( e.getY() == 0 )
			{
				m_canvas.m_view_point.y += 20;
		    	if ( m_canvas.m_view_point.y > 0 )
				{
					m_canvas.m_view_point.y = 0;
				}
			}
			else if ( e.getY() > (screen_size.height - 20) )
			{
				m_canvas.m_view_point.y -= 20;
	    	}
			else
			{
				// Not at an edge: no scrolling and no repaint.
				return;
			}
	
			//Adjust view point.
			m_canvas.AdjustViewPoint();
	    
			m_canvas.repaint();
		}
    }
    

    //! On mouse up message handler
    void OnImageMouseUp( MouseEvent e, Graphics dc, Point viewPoint, Dimension size )
    {
		// In control mode without active annotation, a release becomes a pointer PDU with no flags
		// and the button bit; nothing is sent unless this user holds control.
		if (m_as_mode == ASMODE_CTRLVIEW 
				&& ( m_canAnnotate == false || m_presenterInAnnotation == false))
		{
			if ( m_nMouseControlState == AS_MOUSE_HAS_CONTROL )
			{
				Send_NewMouseEventPdu( (byte)0, 
					(MouseEvent.BUTTON3_MASK&e.getModifiers())==0?TS_PDF_Button1:TS_PDF_Button3,
					e.getX() - viewPoint.x, e.getY() - viewPoint.y);
			}
	    	return;
		}
		
		if (m_curAnnotationObj != null )
		{
			// Fewer than two drag steps is treated as a single dot and not sent.
			if ( m_curAnnotationObj.getDragTimes()< 2 )
			{
				this.DumpMsg("*** drag obj, 1 dot, ignored");
			}else if ( m_canAnnotate )
			{
				byte[] hl_pdu = m_curAnnotationObj.NewAnnotationPdu();
				// The annotation PDU is dropped if m_comm_os lacks room for it.
				synchronized( m_comm_os )
				{
		    		if ( m_comm_os_size - m_comm_os.tell() >= hl_pdu.length)
					{
						m_comm_os.writeBytesX(hl_pdu,0, hl_pdu.length);
					}
				}
			}
			else
			{
				DumpMsg( "XXX !(canAnnotate && presenterInAnnotation)");
			}
			// Cleared in every branch so the next drag starts a new annotation object.
			m_curAnnotationObj = null;
		}
    }
    
    //! On mouse down message handler
    void OnImageMouseDown( MouseEvent e, Graphics dc, Point viewPoint, Dimension size )
    {
		// The first click after control arrived unrequested only dismisses the hint and is not
		// forwarded.
		if ( m_justGiveInputControl )
		{
			m_justGiveInputControl = false;
			m_statusWindowExist = false;
			RepaintView(
				m_lastCSShowX,
				m_lastCSShowY,
				m_csSize.width,
				m_csSize.height );
			return;
		}
	
		// AWT delivers the first press of a double click with click count 1, so a single Down PDU
		// has already been sent for it when in control.
		if ( e.getClickCount() >= 2 ) // double click
		{
			if (m_as_mode != ASMODE_CTRLVIEW 
				|| (m_canAnnotate && m_presenterInAnnotation))
	    	{
				SwitchFullScreen(m_fullScreenMode?false:true);
				return;
	    	}

			if ( (MouseEvent.CTRL_MASK & e.getModifiers()) != 0 )
			{
				SwitchFullScreen(m_fullScreenMode?false:true);
				return;
			}

			// pass the double click on to the shared desktop
			if ( m_nMouseControlState == AS_MOUSE_HAS_CONTROL )
			{
				Send_NewMouseEventPdu( TS_PDF_DblClick,
				(MouseEvent.BUTTON3_MASK&e.getModifiers())==0?TS_PDF_Button1:TS_PDF_Button3,
				 e.getX() - viewPoint.x, e.getY() - viewPoint.y);
			}
		}
		else if ( m_as_mode == ASMODE_CTRLVIEW )
		{
			if ( m_nMouseControlState == AS_MOUSE_HAS_CONTROL )
			{
				Send_NewMouseEventPdu( TS_PDF_Down,
					(MouseEvent.BUTTON3_MASK&e.getModifiers())==0?TS_PDF_Button1:TS_PDF_Button3,
					e.getX() - viewPoint.x, e.getY() - viewPoint.y);
			}
			else if ( m_nMouseControlState == AS_MOUSE_WAIT_CONTROL )
			{
				// wait for input control
			}
	    	else if ( m_nMouseControlState == AS_MOUSE_NO_CONTROL )
			{
	    		DumpMsg("Requiring input control... send pdu");
				// m_autoReply false marks the coming reply as the answer to this click, so
				// m_justGiveInputControl stays false and the next click is forwarded.
				Send_NewInputControlPdu( TS_REQUIRE_INPUTCONTROL );
				m_nMouseControlState = AS_MOUSE_WAIT_CONTROL;
				m_autoReply = false;
			}
		}
		else
		{
			if ( ( MouseEvent.BUTTON3_MASK&e.getModifiers()) != 0)
			{
				// A right click in view-only mode asks the frame to show the sharing menu.
				m_tv.postEvent(new Event( this, JM_POPUP_SHARING_MENU, e));
			}
		}
    }
    
    /**
     * Paints what lies outside and on top of the desktop image: background beyond its bounds,
     * annotations, the status hint and the remote cursor.
     */
    void OnImgViewerPaint( Graphics dc, Point viewPoint, Dimension size, Image bg )
    {
		Dimension size1 = m_canvas.size();
	
		dc.setColor(NICEBKCOLOR);
		// Canvas area right of and below the desktop is filled with the background color.
		if ( size1.width > m_desktopWidth )
		{
			dc.fillRect(m_desktopWidth,0,size1.width,size1.height);
		}
	
		if ( size1.height > m_desktopHeight )
		{
			dc.fillRect(0,m_desktopHeight,size1.width,size1.height);
		}
	
		for ( int i = 0; i < m_annotationList.size(); i++ )
			((AnnoObjHilight)m_annotationList.elementAt(i)).ShowMe( dc, viewPoint );
	
		if ( m_curAnnotationObj != null )
			m_curAnnotationObj.ShowMe( dc, viewPoint );

		if ( m_statusWindowExist )
		{
			// The hint position is stored in desktop coordinates, so the view point is added back
			// here.
			DrawStatusWindow(dc, 
					m_lastCSShowX + viewPoint.x, 
					m_lastCSShowY + viewPoint.y,
					m_csString
					);
		}
	
		// draw the remote cursor unless we are controlling the mouse ourselves
		if ( m_showCursor && m_currentCursor != null 
			&& m_nMouseControlState != AS_MOUSE_HAS_CONTROL )
		{
			// Subtracting the hot spot puts the cursor's active point at the reported position.
			m_currentCursor.DrawCursor(dc, 
				m_currentCursorX + viewPoint.x - m_currentCursor.m_hotSpot.x,
				m_currentCursorY + viewPoint.y - m_currentCursor.m_hotSpot.y );
    	}
	}

    /**
     * Shares this object's lock with the drawing handlers; creates a desktop the size of the local
     * screen on first use and reports the desktop size through bmInfo.
     */
    synchronized Image OnRefreshImage( Dimension bmInfo )
    {
		if ( m_desktopImg == null )
		{
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension sco = tk.getScreenSize();
	    	CreateNewDesktop( sco.width, sco.height );

		}
		bmInfo.width = m_desktopWidth;
		bmInfo.height = m_desktopHeight;
		return m_desktopImg;
    }
    
    /**
     * The frame decides how to enter or leave full screen; this only posts the request.
     */
    void SwitchFullScreen(boolean toFull)
    {
		m_tv.postEvent(new Event( this, JM_SWITCH_FULL_SCREEN,new Boolean(toFull)));
    }
    
    /**
     * Waits until the image is fully prepared: MediaTracker on Unix, otherwise polling width,
     * height and then prepareImage every 20 ms, all against one 5000 ms deadline measured from
     * start_tick.
     */
    void LoadImage(Image image )
    {
    	try
    	{
    		long start_tick = System.currentTimeMillis();
    		long inter_tick=0;
    		
    		if(MySystem.IsUnixOS())
    		{
    			waitForImage(this,image);
  			}else
    		{
    			while(true)
    			{
    				int w=image.getWidth(this);
    				if(w==-1)
    				{
    					try
    					{
    						Thread.sleep(20);    						
    					}catch(InterruptedException ie){};
    					if(System.currentTimeMillis()-start_tick>5000)
    					{
    						DumpMsg("!!!Loading image failed. Timeout...");
    						return;
    					}
    					continue;
    				}
    				break;
    			}
    			while(true)
    			{
    				int h=image.getHeight(this);
    				if(h==-1)
    				{
    					try
    					{
    						Thread.sleep(20);    						
    					}catch(InterruptedException ie){};
    					if(System.currentTimeMillis()-start_tick>5000)
    					{
    						DumpMsg("!!!Loading image failed. Timeout...");
    						return;
    					}
    					continue;
    				}
    				break;
    			}
    				
    			int w = image.getWidth(this);
    			int h = image.getHeight(this);    				
    			
    			for(;;)
    			{
    				// prepareImage returns true once the image is fully loaded at the given size.
    				if(prepareImage(image, w, h, this))
    				{
    					break;
    				}
    				try
    				{
    					Thread.sleep(20);    						
    				}catch(InterruptedException ie){};
    				if(System.currentTimeMillis()-start_tick>5000)
    				{
    					DumpMsg("!!!Loading image failed. Timeout...");
    					return;
    				}
    			}
    		}
    		
    		inter_tick = System.currentTimeMillis()-start_tick;
    		if(inter_tick > 400)
    			DumpMsg("LoadImage inter_tick = "+inter_tick);
    	}catch(Exception e)
    	{
    		 DumpMsg("LoadImage "+image+" exception = "+e);
    	}
    }

    /**
     * Fills the parts of the target rectangle covered by a cached region with the brush color;
     * with no usable region nothing is drawn.
     */
    void DrawPattern(int x, int y, int width, int height,
	    	     JTSRegionCache region, JTSBrushCache brush)
    {
    	synchronized(this)
    	{
    		if( m_desktopImg == null )
    		{
    			Toolkit tk = Toolkit.getDefaultToolkit();
    			Dimension sco = tk.getScreenSize();
    			CreateNewDesktop( sco.width, sco.height );
    		}
    		if ( m_desktopGC != null )
    		{
	    		// Color choice: a solid brush (style 0) uses its color, any other styled brush
	    		// uses NICEBKCOLOR2, and a missing brush or color uses NICEBKCOLOR.
	    		Color orgc = m_desktopGC.getColor();
		
    			// style 0 is a solid brush
    			if ( brush != null
    					&& brush.m_style == 0
    					&& brush.m_color != null )
    			{
    				m_desktopGC.setColor( brush.m_color );          
    			}
    			else if ( brush != null
    					&& brush.m_style != 0
    					&& brush.m_color != null )
    			{
    				m_desktopGC.setColor( NICEBKCOLOR2 );
    			}else
    			{
    				m_desktopGC.setColor(NICEBKCOLOR);
    			}

    			// Only the overlap of each region rectangle with the target is filled; e.g. target
    			// (0,0,100,100) and region rect (50,50,100,100) fill (50,50,50,50).
    			if (region != null && region.m_rect_list != null
    					&& region.m_numOfRect > 0 )
    			{
    				Rectangle fillRect = new Rectangle(x, y, width, height);
    				for ( int i = 0; i < region.m_numOfRect; i++ )
    				{
    					Rectangle tmp = new Rectangle(
    						region.m_rect_list[i].x,
    						region.m_rect_list[i].y,
    						region.m_rect_list[i].width,
    						region.m_rect_list[i].height );
    					if (!fillRect.intersects(tmp))
    						continue;
    					Rectangle interRect = fillRect.intersection(tmp);
    		    		m_desktopGC.fillRect( interRect.x, interRect.y, interRect.width, interRect.height);
    				}
    			}
				// The shared GC's color is restored so later drawing is not affected.
				m_desktopGC.setColor(orgc);
    		}else
    		{
				DumpMsg("XXX DrawPattern, m_desktopGC == null");
    		}
    	}
    }
    
    /**
     * Draws a cached image at (x, y) clipped to each rectangle of the region; without region
     * rectangles nothing is drawn.
     */
    void DrawImage( Image image, int x, int y, JTSRegionCache region )
    {
    	synchronized(this)
    	{
    		if( m_desktopGC != null )
    		{
    			if ( region != null
    					&& region.m_rect_list != null
    					&& region.m_numOfRect > 0 )
    			{
    				for ( int i = 0; i < region.m_numOfRect; i++ )
    				{
    					int regionHeight = region.m_rect_list[i].height; 

    					// For flipped images the spare last row is clipped: a 101-row image at y 0
    					// in a rect at y 0 of height 200 gives regionHeight 0 + 101 - 0 - 1 = 100.
    					if ( m_cache_img_flip 
    							&& y + image.getHeight(this) <= (region.m_rect_list[i].y + regionHeight) )
    						regionHeight = y + image.getHeight(this) - region.m_rect_list[i].y - 1;

    					// create returns a copy translated to the rect origin and clipped to it,
    					// hence the image offset relative to the rect.
    					Graphics clipDC= m_desktopGC.create(
    							region.m_rect_list[i].x,
    							region.m_rect_list[i].y,
    							region.m_rect_list[i].width,
    							regionHeight );

    					clipDC.drawImage( image,
    						x - region.m_rect_list[i].x,
    						y - region.m_rect_list[i].y, this );

    					clipDC.dispose();
    				}
    			}
    		}else
    		{
    			DumpMsg("XXX DrawImage, m_desktopGC == null");
    		}
    	}
    }
    
    /**
     * Canvas fills cell (1,1) and takes all extra space; with view_ctl the vertical bar sits to
     * its right and the horizontal bar below, each stretched along one axis only.
     */
    void CreateLayout(boolean view_ctl)
    {
		// Clearing first makes the layout safe to rebuild.
		removeAll();
		GridBagLayout gbLayout = new GridBagLayout();
		setLayout( gbLayout );
	
		GridBagConstraints gbBag = new GridBagConstraints();
		gbBag.gridwidth = 1;
		gbBag.gridheight = 1;
		gbBag.fill = GridBagConstraints.BOTH;
		gbBag.gridx = 1;
		gbBag.gridy = 1;
		gbBag.weightx = 100;
		gbBag.weighty = 100;
		gbLayout.setConstraints(m_canvas, gbBag );
		this.add( m_canvas );
	
		if ( view_ctl )
		{
	    	GridBagConstraints gbBag1 = new GridBagConstraints();
	    	gbBag1.gridwidth = 1;
	    	gbBag1.gridheight = 1;
	    	gbBag1.fill = GridBagConstraints.VERTICAL;
	    	gbBag1.gridx = 2;
	    	gbBag1.gridy = 1;
	    	gbBag1.weightx = 0;
	    	gbBag1.weighty = 100;
	    	gbBag1.insets = new Insets( 0, 1, 0, 1 );
	    	gbLayout.setConstraints(m_vsb, gbBag1 );
	    	this.add( m_vsb );
	    
	    	GridBagConstraints gbBag2 = new GridBagConstraints();
	    	gbBag2.fill = GridBagConstraints.HORIZONTAL;
	    	gbBag2.gridheight = 1;
	    	gbBag2.gridwidth = 1;
	    	gbBag2.gridx = 1;
	    	gbBag2.gridy = 2;
	    	gbBag2.weightx = 100;
	    	gbBag2.weighty = 0;
	    	gbBag2.insets = new Insets( 1, 0, 1, 0 );
	    	gbLayout.setConstraints(m_hsb, gbBag2 );
	    	this.add( m_hsb );
		}
	}

    /**
     * The privilege answer is only sent once the session id is known; enabled is encoded as
     * 0x00FFFFFF and disabled as 0.
     */
    void OnSetRemoteControlPrivilege( boolean enable )
    {
		m_bRemoteControlEnabled  = enable;
		if ( m_appViewSessionId != 0 )
		{
			Send_NewRemoteControlCommandPdu( (byte)TS_USER_PRIVILEGE_COMMAND, (byte)TS_RESPOND_PRIVILEGE, (m_bRemoteControlEnabled?0x00FFFFFF:0));
		}
    }

    /**
     * Only asks for control; the mode changes when a TS_GIVE_INPUTCONTROL command comes back.
     */
    void OnUIRequestRemoteCtrl()
    {
		DumpMsg("*** OnUIRequestRemoteCtrl");
    	Send_NewRemoteControlCommandPdu( (byte)TS_SET_INPUTCONTROL, (byte)TS_REQUEST_INPUTCONTROL,
    		m_userId );
    }

    /**
     * Local state is dropped at once without waiting for an answer, and the frame's menu text
     * returns to the request form.
     */
    void OnUIGiveupRemoteCtrl()
    {
		DumpMsg("*** OnUIGiveupRemoteCtrl");
    	Send_NewRemoteControlCommandPdu( (byte)TS_SET_INPUTCONTROL, (byte)TS_GIVEUP_INPUTCONTROL,
    		m_userId );

		m_as_mode = ASMODE_VIEW;
		m_nMouseControlState = AS_MOUSE_NO_CONTROL;
		m_statusWindowExist = false;

		m_tv.postEvent(new Event(this, JM_CHANGE_REMOTE_CONTROL, "Request Remote control"));
    }

    void OnUIRequestAnnotationPriv()
    {
		DumpMsg("*** OnUIRequestAnnotationPriv");
    	Send_NewRemoteControlCommandPdu( (byte)TS_ANNOTATION_COMMAND,
    		 (byte)TS_REQUEST_ANNOTATION, m_userId);
    }

    /**
     * Annotation rights are dropped locally, the default cursor restored and the menu switched
     * back to the request form.
     */
    void OnUIGiveupAnnotationPriv()
    {
		DumpMsg("*** OnUIGiveupAnnotationPriv");
    	Send_NewRemoteControlCommandPdu( (byte)TS_ANNOTATION_COMMAND,
    		(byte)TS_GIVEUP_ANNOTATION, m_userId );

		m_canAnnotate = false;

		removeCursor();

		m_tv.postEvent(new Event(this, JM_CHANGE_ANNOTATION, "Request Annotation"));
    }
    
    void OnUIBringupSharingApps()
    {
		DumpMsg("*** OnUIBringupSharingApps");
    	Send_NewRemoteControlCommandPdu( (byte)TS_REMOTE_CONTROL_VERSION, (byte)TS_BRINGUP_SHARINGAPP,
    		0 );
    }

    void OnUISendCtrlAltDelete()
    {
		DumpMsg("*** OnUISendCtrlAltDelete");
    	Send_NewRemoteControlCommandPdu( (byte)3, (byte)5,
    		 0);
    }

    /**
     * Packs the panel size into one int: 1024 by 768 gives (768 << 16) | 1024 = 0x03000400.
     */
    void OnUIReduceResolusion()
    {
		DumpMsg("*** OnUIReduceResolusion");
    	Send_NewRemoteControlCommandPdu( (byte)8, (byte)16,
    		(screen_size.height << 16) | (screen_size.width & 0xffff) );
    }

    void OnUIDisableKeyboard(int disableKeyboard)
    {
		DumpMsg("*** OnUIDisableKeyboard");
    	Send_NewRemoteControlCommandPdu( (byte)7, (byte)32,
    		disableKeyboard );
    }

    void OnUIBlankScreen(int blankScreen)
    {
		DumpMsg("*** OnUIBlankScreen");
    	Send_NewRemoteControlCommandPdu( (byte)7, (byte)33,
    		blankScreen );
    }

    /**
     * Always returns 0; on success the attach-confirm message is posted, and Component.postEvent
     * calls handleEvent directly, so the enroll request is sent before this returns.
     */
    int ConnectToServer()
    {	
		DumpMsg("OnApeAttach");

		m_armApe = m_GCCProvider == null ? null : m_GCCProvider.arm_ape_attach( m_confId, this );
		if ( m_armApe == null )
		{
			DumpMsg( "ERROR ape attach failed ");
			return 0;
		}
		else
		{
	    	// The user id becomes the subject field of every outgoing PDU.
	    	m_userId = m_armApe.get_ape_user_id( );
			DumpMsg("ape attach succeed, user_id="+m_userId);
			JPostMessage( JM_APE_ATTACH_CONFIRM_MSG);
		}
		return 0;
    }

    /**
     * Join PDU: 5-byte header (type, length), subject, instruction, name length, a reserved short
     * and the name, so 13 bytes plus the name.
     */
    int Send_NewTSCEJoinPdu( byte instruction )
    {
    	int pdu_type = TS_ASCE_PDU,
    		subject = m_userId;    		
    	instruction = (byte)(instruction | TS_ATTENDEE | TS_JAVA);
    	byte nameLength = (byte)m_userName.length(), reserved = 0;
    	int pdu_length = 13 + nameLength;

		synchronized(m_comm_os1)
		{
	    	// A PDU that does not fit the 1 KB queue is dropped silently.
	    	if ( m_comm_os1_size - m_comm_os1.tell() >= pdu_length )
	    	{
				m_comm_os1.writeByteX(   (byte)pdu_type );
				m_comm_os1.writeIntX(   pdu_length );
				m_comm_os1.writeIntX(   subject );
				m_comm_os1.writeByteX(   instruction );
				m_comm_os1.writeByteX(   nameLength );
				m_comm_os1.writeShortX(   (short)reserved );
		
				m_comm_os1.writeStringX( m_userName );
	    	}
		}
		return 0;
    }
  
    /**
     * Sends nothing and returns 0.
     */
    int Send_TSCELeavePdu()
    {
		return 0;
    }
    
    /**
     * 12 bytes: type, length, subject, flags byte and a 2-byte virtual key.
     */
    int Send_NewKeyEventPdu( byte flags, short vKey )
    {
    	int pdu_type = TS_VIRTUAL_EVENT_PDU,
    		subject = m_userId;
    	int pdu_length = 12;

		synchronized(m_comm_os2)
		{
	    	if ( m_comm_os2_size - m_comm_os2.tell() >= pdu_length )
	    	{
				m_comm_os2.writeByteX(   (byte)pdu_type );
				m_comm_os2.writeIntX(   pdu_length );
				m_comm_os2.writeIntX(   subject );
				m_comm_os2.writeByteX(   flags );
				m_comm_os2.writeShortX(   vKey );
	    	}
		}
		return 0;
    }

    /**
     * Keys AWT reports with a usable code are passed through or remapped; keys in the second list
     * return 0 and are not sent; everything else is resolved from its character by VkKeyScan.
     */
    short TranslateKey(KeyEvent e )
	{
		int key_code = e.getKeyCode();
		switch(key_code)
		{
		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL:
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_PAUSE:
		case KeyEvent.VK_CAPS_LOCK:
		case KeyEvent.VK_ESCAPE:
		case KeyEvent.VK_PAGE_UP:
		case KeyEvent.VK_PAGE_DOWN:
		case KeyEvent.VK_END:
		case KeyEvent.VK_HOME:
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_F1:
		case KeyEvent.VK_F2:
		case KeyEvent.VK_F3:
		case KeyEvent.VK_F4:
		case KeyEvent.VK_F5:
		case KeyEvent.VK_F6:
		case KeyEvent.VK_F7:
		case KeyEvent.VK_F8:
		case KeyEvent.VK_F9:
		case KeyEvent.VK_F10:
		case KeyEvent.VK_F11:
		case KeyEvent.VK_F12:
		case KeyEvent.VK_NUM_LOCK:
			// These AWT key codes are sent unchanged.
			return (short)key_code;
		case KeyEvent.VK_ENTER:
			return 0xd;
		case KeyEvent.VK_DELETE:
			return 0x2E;
		case KeyEvent.VK_INSERT:
			return 0x2D;
		// Keypad arrows are sent as the main arrow keys.
		case KeyEvent.VK_KP_UP:
			return KeyEvent.VK_UP;
		case KeyEvent.VK_KP_DOWN:
			return KeyEvent.VK_DOWN;
		case KeyEvent.VK_KP_LEFT:
			return KeyEvent.VK_LEFT;
		case KeyEvent.VK_KP_RIGHT:
			return KeyEvent.VK_RIGHT;
		// keys that are not forwarded
		case KeyEvent.VK_KANA: case KeyEvent.VK_FINAL: case KeyEvent.VK_KANJI: case KeyEvent.VK_CONVERT:
		case KeyEvent.VK_NONCONVERT: case KeyEvent.VK_ACCEPT: case KeyEvent.VK_MODECHANGE:
		case KeyEvent.VK_SCROLL_LOCK: case KeyEvent.VK_PRINTSCREEN: case KeyEvent.VK_HELP:
		case KeyEvent.VK_ALPHANUMERIC: case KeyEvent.VK_KATAKANA: case KeyEvent.VK_HIRAGANA:
		case KeyEvent.VK_FULL_WIDTH: case KeyEvent.VK_HALF_WIDTH: case KeyEvent.VK_ROMAN_CHARACTERS:
		case KeyEvent.VK_ALL_CANDIDATES: case KeyEvent.VK_PREVIOUS_CANDIDATE: case KeyEvent.VK_CODE_INPUT:
		case KeyEvent.VK_JAPANESE_KATAKANA: case KeyEvent.VK_JAPANESE_HIRAGANA: case KeyEvent.VK_JAPANESE_ROMAN:
		case KeyEvent.VK_KANA_LOCK: case KeyEvent.VK_INPUT_METHOD_ON_OFF:
		case KeyEvent.VK_F13: case KeyEvent.VK_F14: case KeyEvent.VK_F15: case KeyEvent.VK_F16:
		case KeyEvent.VK_F17: case KeyEvent.VK_F18: case KeyEvent.VK_F19: case KeyEvent.VK_F20:
		case KeyEvent.VK_F21: case KeyEvent.VK_F22: case KeyEvent.VK_F23: case KeyEvent.VK_F24:
		case KeyEvent.VK_STOP: case KeyEvent.VK_AGAIN: case KeyEvent.VK_PROPS: case KeyEvent.VK_UNDO:
		case KeyEvent.VK_COPY: case KeyEvent.VK_PASTE: case KeyEvent.VK_FIND: case KeyEvent.VK_CUT:
			return 0;
		default:
			return VkKeyScan( e.getKeyChar() );
		}
	}
    
    /**
     * Maps a character to a key code through a fixed table; characters outside 0 to 0x7F give 0,
     * which the key handlers treat as unsupported.
     */
    short VkKeyScan(int c)
    {
    	int vk=0;
    	switch ( c )
    	{
    	case 0x00: vk = 0x0332;break;
    	case 0x01: vk = 0x0241;break;
    	case 0x02: vk = 0x0242;break;
    	case 0x03: vk = 0x0003;break;
    	case 0x04: vk = 0x0244;break;
    	case 0x05: vk = 0x0245;break;
    	case 0x06: vk = 0x0246;break;
    	case 0x07: vk = 0x0247;break;
    	case 0x08: vk = KeyEvent.VK_BACK_SPACE;break;
    	case 0x09: vk = KeyEvent.VK_TAB;break;
    	case 0x0a: vk = 0x020d;break;
    	case 0x0b: vk = 0x024b;break;
    	case 0x0c: vk = 0x024c;break;
    	case 0x0d: vk = 0x000d;break;
    	case 0x0e: vk = 0x024e;break;
    	case 0x0f: vk = 0x024f;break;
    	case 0x10: vk = 0x0250;break;
    	case 0x11: vk = 0x0251;break;
    	case 0x12: vk = 0x0252;break;
    	case 0x13: vk = 0x0253;break;
    	case 0x14: vk = KeyEvent.VK_T;break;
    	case 0x15: vk = KeyEvent.VK_U;break;
    	case 0x16: vk = 0x0256;break;
    	case 0x17: vk = KeyEvent.VK_W;break;
    	case 0x18: vk = KeyEvent.VK_X;break;
    	case 0x19: vk = KeyEvent.VK_Y;break;
    	case 0x1a: vk = KeyEvent.VK_Z;break;
    	case 0x1b: vk = 0x02db;break;
    	case 0x1c: vk = 0x02dc;break;
    	case 0x1d: vk = 0x02dd;break;
    	case 0x1e: vk = KeyEvent.VK_6;break;
    	case 0x1f: vk = 0x03bd;break;
    	case 0x20: vk = KeyEvent.VK_SPACE;break;
    	case 0x21: vk = KeyEvent.VK_1;break;
    	case 0x22: vk = 0x01de;break;
    	case 0x23: vk = KeyEvent.VK_3;break;
    	case 0x24: vk = KeyEvent.VK_4;break;
    	case 0x25: vk = KeyEvent.VK_5;break;
    	case 0x26: vk = 0x0137;break;
    	case 0x27: vk = KeyEvent.VK_QUOTE;break;
    	case 0x28: vk = 0x0139;break;
    	case 0x29: vk = 0x0130;break;
    	case 0x2a: vk = KeyEvent.VK_8;break;
    	case 0x2b: vk = 0x01bb;break;
    	case 0x2c: vk = 0x00bc;break;
    	case 0x2d: vk = 0x00bd;break;
    	case 0x2e: vk = 0x00be;break;
    	case 0x2f: vk = 0x00bf;break;
    	case 0x30: vk = KeyEvent.VK_0;break;
    	case 0x31: vk = KeyEvent.VK_1;break;
    	case 0x32: vk = KeyEvent.VK_2;break;
    	case 0x33: vk = KeyEvent.VK_3;break;
    	case 0x34: vk = KeyEvent.VK_4;break;
    	case 0x35: vk = KeyEvent.VK_5;break;
    	case 0x36: vk = KeyEvent.VK_6;break;
    	case 0x37: vk = KeyEvent.VK_7;break;
    	case 0x38: vk = KeyEvent.VK_8;break;
    	case 0x39: vk = KeyEvent.VK_9;break;
    	case 0x3a: vk = 0x01ba;break;
    	case 0x3b: vk = 0x00ba;break;
    	case 0x3c: vk = 0x01bc;break;
    	case 0x3d: vk = 0x00bb;break;
    	case 0x3e: vk = 0x01be;break;
    	case 0x3f: vk = 0x01bf;break;
    	case 0x40: vk = 0x0132;break;
    	case 0x41: vk = KeyEvent.VK_A;break;
    	case 0x42: vk = KeyEvent.VK_B;break;
    	case 0x43: vk = KeyEvent.VK_C;break;
    	case 0x44: vk = KeyEvent.VK_D;break;
    	case 0x45: vk = KeyEvent.VK_E;break;
    	case 0x46: vk = KeyEvent.VK_F;break;
    	case 0x47: vk = KeyEvent.VK_G;break;
    	case 0x48: vk = KeyEvent.VK_H;break;
    	case 0x49: vk = KeyEvent.VK_I;break;
    	case 0x4a: vk = KeyEvent.VK_J;break;
    	case 0x4b: vk = KeyEvent.VK_K;break;
    	case 0x4c: vk = KeyEvent.VK_L;break;
    	case 0x4d: vk = KeyEvent.VK_M;break;
    	case 0x4e: vk = KeyEvent.VK_N;break;
    	case 0x4f: vk = KeyEvent.VK_O;break;
    	case 0x50: vk = KeyEvent.VK_P;break;
    	case 0x51: vk = KeyEvent.VK_Q;break;
    	case 0x52: vk = KeyEvent.VK_R;break;
    	case 0x53: vk = KeyEvent.VK_S;break;
    	case 0x54: vk = KeyEvent.VK_T;break;
    	case 0x55: vk = KeyEvent.VK_U;break;
    	case 0x56: vk = KeyEvent.VK_V;break;
    	case 0x57: vk = KeyEvent.VK_W;break;
    	case 0x58: vk = KeyEvent.VK_X;break;
    	case 0x59: vk = KeyEvent.VK_Y;break;
    	case 0x5a: vk = KeyEvent.VK_Z;break;
    	case 0x5b: vk = 0x0db;break;
    	case 0x5c: vk = 0x0dc;break;
    	case 0x5d: vk = 0x0dd;break;
    	case 0x5e: vk = 0x136;break;
    	case 0x5f: vk = 0x1bd;break;
    	case 0x60: vk = 0x0c0;break;
    	case 0x61: vk = KeyEvent.VK_A;break;
    	case 0x62: vk = KeyEvent.VK_B;break;
    	case 0x63: vk = KeyEvent.VK_C;break;
    	case 0x64: vk = KeyEvent.VK_D;break;
    	case 0x65: vk = KeyEvent.VK_E;break;
    	case 0x66: vk = KeyEvent.VK_F;break;
    	case 0x67: vk = KeyEvent.VK_G;break;
    	case 0x68: vk = KeyEvent.VK_H;break;
    	case 0x69: vk = KeyEvent.VK_I;break;
    	case 0x6a: vk = KeyEvent.VK_J;break;
    	case 0x6b: vk = KeyEvent.VK_K;break;
    	case 0x6c: vk = KeyEvent.VK_L;break;
    	case 0x6d: vk = KeyEvent.VK_M;break;
    	case 0x6e: vk = KeyEvent.VK_N;break;
    	case 0x6f: vk = KeyEvent.VK_O;break;
    	case 0x70: vk = KeyEvent.VK_P;break;
    	case 0x71: vk = KeyEvent.VK_Q;break;
    	case 0x72: vk = KeyEvent.VK_R;break;
    	case 0x73: vk = KeyEvent.VK_S;break;
    	case 0x74: vk = KeyEvent.VK_T;break;
    	case 0x75: vk = KeyEvent.VK_U;break;
    	case 0x76: vk = KeyEvent.VK_V;break;
    	case 0x77: vk = KeyEvent.VK_W;break;
    	case 0x78: vk = KeyEvent.VK_X;break;
    	case 0x79: vk = KeyEvent.VK_Y;break;
    	case 0x7a: vk = KeyEvent.VK_Z;break;
    	case 0x7b: vk = 0x1db;break;
    	case 0x7c: vk = 0x1dc;break;
    	case 0x7d: vk = 0x1dd;break;
    	case 0x7e: vk = 0x1c0;break;
    	case 0x7f: vk = 0x208;break;
    	default: vk = 0;break;
    	}
        // Only the low byte of the table entry is sent: 0x0241 becomes 0x41, and 'a' (0x61) gives
        // VK_A, 0x41.
        return (short)(vk&0xFF);
	}
    
    /**
     * 14 bytes: header, subject, one byte combining flags and button, then x and y truncated to
     * shorts.
     */
    int Send_NewMouseEventPdu( byte flags, byte button, int x, int y )
    {
    	int pdu_type = TS_POINTER_EVENT_PDU,
    		subject = m_userId;
    	int pdu_length = 14;

		synchronized(m_comm_os2)
		{
	    	if ( m_comm_os2_size - m_comm_os2.tell() >= pdu_length )
			{
				m_comm_os2.writeByteX(   (byte)pdu_type );
				m_comm_os2.writeIntX(   pdu_length );
				m_comm_os2.writeIntX(   subject );
				m_comm_os2.writeByteX(   (byte)(button | flags) );
				m_comm_os2.writeShortX(   (short)x );
				m_comm_os2.writeShortX(   (short)y );
			}
		}
		return 0;
    }

    /**
     * 15 bytes: header, subject, command byte, param1 byte and a 4-byte param2 (often a user id or
     * 0).
     */
    int Send_NewRemoteControlCommandPdu( byte controlCommand, byte param1, int param2 )
    {
    	int pdu_type = TS_CONTROLCOMMAND_PDU,
    		subject = m_userId;
    	int pdu_length = 15;

		synchronized(m_comm_os)
		{
    	if ( m_comm_os_size - m_comm_os.tell() >= pdu_length )
			{
				m_comm_os.writeByteX( (byte)pdu_type );
				m_comm_os.writeIntX(   pdu_length );
				m_comm_os.writeIntX(   subject );
		
				m_comm_os.writeByteX(   controlCommand );
				m_comm_os.writeByteX(   param1 );
				m_comm_os.writeIntX(   param2 );
			}
		}
		return 0;
    }

    /**
     * 10 bytes: header, subject and the one-byte control state.
     */
    int Send_NewInputControlPdu( byte inputControl )
    {
    	int pdu_type = TS_INPUTCONTROL_PDU,
    		subject = m_userId;
    	int pdu_length = 10;

		synchronized(m_comm_os)
		{
	    	if ( m_comm_os_size - m_comm_os.tell() >= pdu_length )
			{
				m_comm_os.writeByteX( (byte)pdu_type );
				m_comm_os.writeIntX(   pdu_length );
				m_comm_os.writeIntX(   subject );
		
				m_comm_os.writeByteX(   inputControl );
			}
		}
		return 0;
    }

    /**
     * Sends each queue's content as one data request (streams 0, 2 and 3) and rewinds it to just
     * past its 8-byte header; holding each queue's lock keeps Send_ methods from writing into a
     * buffer being sent.
     */
    void OnTpIdle()
    {
    	if ( m_armApe == null )
			return;
	
		synchronized(m_comm_os)
		{
			// More than 8 bytes means at least one PDU follows the header.
			if ( m_comm_os != null && m_comm_os.tell() > 8 )
			{
				m_armApe.send_data_request(m_appViewSessionId, (short)0,
			    m_comm_os.getData(), m_comm_os.tell(), 0, false);
				m_comm_os.seek(8);
			}
		}
	
		synchronized(m_comm_os1)
		{
			if ( m_comm_os1 != null && m_comm_os1.tell() > 8 )
			{
				m_armApe.send_data_request(m_appViewSessionId, (short)2,
			    m_comm_os1.getData(), m_comm_os1.tell(), 0, false);
				m_comm_os1.seek(8);
			}
		}
	
	synchronized( m_comm_os2 )
		{
			if ( m_comm_os2 != null && m_comm_os2.tell() > 8 )
			{
				m_armApe.send_data_request(m_appViewSessionId, (short)3,
			    m_comm_os2.getData(), m_comm_os2.tell(), 0, false);
				m_comm_os2.seek(8);
			}
		}
    }

    /**
     * Returns -1 for a -1 length word, otherwise 0 (or the raw handler's result); compressed data
     * is only dispatched when the gunzipped size matches the announced length exactly.
     */
    int HandleASPduData( byte[] pDataBuf, int offset, int nDataSize )
	{
		int length = 0;
		CByteStream bs = new CByteStream( pDataBuf, offset );
		// leading int: uncompressed size of gzip data, or not positive for raw data
		length = bs.readIntX();
		if( length == -1 )
		{
			return -1;
		}
	
		// The payload follows the 4-byte length word: offset 12 and nDataSize 100 give data at 16,
		// 96 bytes long.
		int dataOffset = offset + 4;
		int dataSize = nDataSize - 4;
	
		if(length<=0) // not compressed
		{
			return TShRcvConnectDataCallBack(pDataBuf, dataOffset,dataSize);
		}

		// deflate cannot expand data by more than 1032:1
		if ( dataSize <= 0 || length > dataSize * 1032L )
		{
			DumpMsg( "Uncompressed size does not match compressed data : length = "
				+ length + ", dataSize = " + dataSize );
			return 0;
		}
	
		// The buffer grows to at least 200000 bytes: length 50000 allocates 200000 and keeps it,
		// length 300000 allocates 300000.
		if ( length > m_comm_gzip_buf_size || m_comm_gzip_buf == null )
		{
			if ( m_comm_gzip_buf == null )
			{
				m_comm_gzip_buf = null;
				System.gc();
			}

			if ( length > 200000 )
			{
				m_comm_gzip_buf_size = length;
			}
			else
			{
				m_comm_gzip_buf_size = 200000;
			}
			
			m_comm_gzip_buf = new byte[m_comm_gzip_buf_size];
		}
	
		if ( m_comm_gzip_buf == null )
		{
			DumpMsg( "Can't allocate memory for comm-gzip : m_comm_gzip_buf_size = "
				+ m_comm_gzip_buf_size );
			m_comm_gzip_buf_size = 0;
			return 0;
		}
	
		int dest_len = 
			GZIP_Decompress( 
			pDataBuf, dataOffset, dataSize, m_comm_gzip_buf, 0, length );
		if ( dest_len == length )
		{
			TShRcvConnectDataCallBack( m_comm_gzip_buf, 0, dest_len);
		}
	
		// Buffers grown past 200000 bytes are released after one use.
		if ( m_comm_gzip_buf_size > 200000)
		{
			m_comm_gzip_buf = null;
			m_comm_gzip_buf_size = 0;
			System.gc();
		}
		return 0;
	}
    
    
    /**
     * Returns the number of bytes unpacked into dstBuf, or 0 on a bad offset, an I/O error or a
     * size other than nUncompressedDataSize; srcBuf is modified during the call and its four bytes
     * before src_off are restored before returning.
     */
    int GZIP_Decompress(byte[] srcBuf,int src_off, int src_size,byte[] dstBuf,int dst_off,int nUncompressedDataSize)
    {
    	int nRet = 0;
    	// The four bytes before the data are borrowed, so src_off must be at least 4.
    	if(src_off<4)
    	{
    		DumpMsg(
    		"Offset of compress gzip src data is invalid. src_off = " + src_off );
    		return 0;
    	}
    	
    	// move the gzip header 4 bytes back; the 4 bytes before it are restored afterwards
    	byte[] pTmpBuf = new byte[4];
    	// Example with src_off 104: bytes 100 to 103 are saved, bytes 104 to 107 move to 100 to
    	// 103, and 104 to 107 become zero.
    	System.arraycopy(srcBuf,src_off-4,pTmpBuf,0,4);
    	System.arraycopy(srcBuf,src_off,srcBuf,src_off-4,4);

    	// The stream read is the first four payload bytes, four zero bytes, then the rest; in gzip
    	// header terms a zero modification-time field is inserted after the ID, method and flag
    	// bytes.
    	srcBuf[src_off+0] = 0;
    	srcBuf[src_off+1] = 0;
    	srcBuf[src_off+2] = 0;
    	srcBuf[src_off+3] = 0;

    	GZIPInputStream gzip_decomp = null;

    	try
    	{
    		// Starting 4 bytes earlier with 4 more bytes keeps the end of the range at src_off +
    		// src_size.
    		gzip_decomp = new GZIPInputStream(new ByteArrayInputStream(srcBuf,src_off-4,src_size+4));
    		if(gzip_decomp==null)
    		{
    			DumpMsg("Can't creat GZIPInputStream.");
    			System.arraycopy(pTmpBuf,0,srcBuf,src_off-4,4);
    			return 0;
    		}

    		// Reads in blocks of at most 1024 bytes and never asks for more than the announced
    		// size, so dstBuf cannot be overrun.
    		int blocksize = 1024;
    		int remainsize =  nUncompressedDataSize>blocksize?blocksize:nUncompressedDataSize;

    		int suc_bytes = gzip_decomp.read(dstBuf,dst_off,remainsize);

    		while(suc_bytes>0)
    		{
    			nRet += suc_bytes;
    			if(nRet>nUncompressedDataSize)
    				break;
    			remainsize = nUncompressedDataSize-nRet;
    			remainsize = remainsize>blocksize?blocksize:remainsize;
    			if(remainsize==0) break;
    			suc_bytes = gzip_decomp.read(dstBuf,dst_off+nRet,remainsize);
    		}
	    
    		gzip_decomp.close();
    		gzip_decomp = null;

    		// A short stream yields 0, which HandleASPduData treats as no data.
    		if(nRet!= nUncompressedDataSize)
    		{
    			DumpMsg("Uncompress gzip data size is invalid. nUncompressedDataSize = " + nUncompressedDataSize + ", actual size = " + nRet );
    			nRet = 0;
    		}
    	}
    	catch(IOException e)
    	{
    		DumpMsg("GZIPInputStream error : "+e);
    		try{ if(gzip_decomp!=null) gzip_decomp.close(); }catch(IOException ce){}
    		System.arraycopy(pTmpBuf,0,srcBuf,src_off-4,4);
    		return 0;
    	}
    	System.arraycopy(pTmpBuf,0,srcBuf,src_off-4,4);
    	return nRet;
    }
    
    /**
     * Walks a run of PDUs, each with a 5-byte header of type byte and int length that includes the
     * header, handing each body to its handler; always returns 0.
     */
    int TShRcvConnectDataCallBack(byte[] byPDUData,int offset,int nSize)
    {
    	int nRemain = nSize;
    	CByteStream is = new CByteStream(byPDUData,offset);

    	short sh_pdu_type = (short)is.readByteX();
    	int length = is.readIntX();
    	while( nRemain > 5 ) // packet is AS packet
    	{
    		// Maps the signed byte into 0 to 255: -110 becomes 146, 0x92, the input-control type.
    		if(sh_pdu_type>=0) sh_pdu_type = (short)sh_pdu_type;
    		else sh_pdu_type = (short)(256+ (short)sh_pdu_type);
    		DumpMsg("TSh PDU "+sh_pdu_type);

	    	switch( sh_pdu_type )
	    	{
	    	case TS_ASCE_PDU:
	    		// Handlers get the offset just past the header and the body length; they parse
	    		// with their own streams, so is does not move.
	    		TS_Handle_ASCE_PDU( byPDUData,is.tell(),length-5 );
	    		break;
		
	    	case TS_UPDATELOCALINFO_PDU:
	    		TS_Handle_UPDATELOCALINFO_PDU( byPDUData,is.tell(),length-5 );
    			break;
		
	    	case TS_INPUTCONTROL_PDU:
	    		TS_Handle_INPUTCONTROL_PDU( byPDUData,is.tell(),length-5 );
    			break;
		
	    	case TS_CONTROLCOMMAND_PDU:
	    		TS_Handle_CONTROLCOMMAND_PDU( byPDUData,is.tell(),length-5 );
    			break;
		
	    	case TS_UPDATEBITMAP_ORDER_PDU:
	    		TS_Handle_UPDATEBITMAP_ORDER_PDU( byPDUData,is.tell(),length-5 );
	    		break;
		
	    	case TS_UPDATEBRUSH_ORDER_PDU:
	    		TS_Handle_UPDATEBRUSH_ORDER_PDU(byPDUData,is.tell(),length-5);
    			break;
		
	    	case TS_UPDATECOLOR_ORDER_PDU:
	    		TS_Handle_UPDATECOLOR_ORDER_PDU( byPDUData,is.tell(),length-5 );
	    		break;
		
	    	case TS_POINTERMOVE_PDU:
	    		TS_Handle_POINTERMOVE_PDU( byPDUData,is.tell(),length-5 );
	    		break;
		
			case TS_UPDATEMONOPOINTER_ORDER_PDU:
	    		TS_Handle_UPDATEMONOPOINTER_ORDER_PDU( byPDUData,is.tell(),length-5 );
				break;
			
			case TS_UPDATECOLORPOINTER_ORDER_PDU:
	    		TS_Handle_UPDATECOLORPOINTER_ORDER_PDU( byPDUData,is.tell(),length-5 );
			   	break;
			
		case TS_MONOPOINTER_PDU:
			   	TS_Handle_MONOPOINTER_PDU( byPDUData,is.tell(),length-5 );
			   	break;

		case TS_COLORPOINTER_PDU:
			   	TS_Handle_COLORPOINTER_PDU( byPDUData,is.tell(),length-5 );
			   	break;
			
		case TS_MEMORYBLT_ORDER_PDU:
			    TS_Handle_MEMORYBLT_ORDER_PDU(byPDUData,is.tell(),length-5 );
			    break;

		case TS_UPDATEREGION_ORDER_PDU:
			    TS_Handle_UPDATEREGION_ORDER_PDU( byPDUData,is.tell(),length-5);
			    break;
			
		case TS_PATTERNBLT_ORDER_PDU:
			    TS_Handle_PATTERNBLT_ORDER_PDU(byPDUData,is.tell(),length-5);
			    break;

		// Pointer events from other users are read past and ignored.
		case TS_POINTER_EVENT_PDU:
			   break;
			
		default:
			   DumpMsg("Invalid package receieved : "+sh_pdu_type );
			   break;
	    	}
	    
	    	// process the next PDU
			nRemain -= length;
			// Stops when the announced lengths use up the data or a zero length would loop
			// forever; e.g. nSize 30 with PDUs of 12 and 18 bytes leaves 18 and then 0.
			if ( nRemain <= 0 || nRemain >= 0xefefefefL || length == 0)
				return 0;

			// skip the rest of the current PDU (its 5-byte header is already read)
			is.skip( length - 5 ) ;
			// is still sits right after the previous header, so skipping length - 5 lands on the
			// next header.
			sh_pdu_type = (short)is.readByteX();
    		length = is.readIntX();
    	}

    	return 0;
    }
 
    //! Tsh ASCE PDU handler 
    int TS_Handle_ASCE_PDU( byte[] pDataBuf,int offset,int nDataSize )
    {
		short	sh_instruction,
	    sh_name_length;
		int  	subject;  // the user who send this PDU
		short   sh_reserved;
		String 	strUserName;
		          
		CByteStream o = new CByteStream(pDataBuf,offset);

    	// PDUs whose subject is this user are ignored.
    	subject= o.readIntX();
		
		if ( subject == m_userId )
		{
		    return 0;
		}

		sh_instruction = o.readByteX();
		sh_name_length = o.readByteX();
		sh_reserved = o.readShortX();
		
		// String(byte[], hibyte, offset, count) with hibyte 0 turns each name byte into one char.
		strUserName = new String( pDataBuf, 0, o.tell(), sh_name_length);

		// Send reply Attend PDU only if this user is presenter.
		if ( ( sh_instruction & TS_ASCE_JOIN ) != 0
			&& ( sh_instruction & TS_ASCE_REPLY) == 0
			&& ( sh_instruction & TS_PRESENTER ) != 0 )
		{
	    	// Only a presenter's fresh join (JOIN without REPLY) is answered, and the answer
	    	// carries REPLY, so two clients cannot keep answering each other.
	    	Send_NewTSCEJoinPdu((byte)(TS_ASCE_JOIN|TS_ASCE_REPLY));
		}
		return 0;
    }
    
    //! Handle local Info PDU
    int TS_Handle_UPDATELOCALINFO_PDU( byte[] pDataBuf,int offset,int nDataSize )
    {
		// Body: subject, then the remote desktop width and height as shorts, which resize the
		// local desktop image.
		int 	subject;  // the user who send this PDU    
		CByteStream o=new CByteStream(pDataBuf,offset);
		subject = o.readIntX();
		short width = o.readShortX();
		short height = o.readShortX();
    
		return UpdateLocalInfo( width, height  );
    }

    //! Handle input control PDU
    int TS_Handle_INPUTCONTROL_PDU( byte[] pDataBuf,int offset,int nDataSize )
    {
	    int 	subject;  // the user who send this PDU    
	    CByteStream o=new CByteStream(pDataBuf,offset);
	    subject = o.readIntX();
    
	    byte control_state = o.readByteX();

	    // Remove the status window if existing;
	    if ( m_statusWindowExist )
		{
			m_statusWindowExist = false;
			RepaintView(
				m_lastCSShowX,
		    	m_lastCSShowY,
		    	m_csSize.width,
		    	m_csSize.height );
		}

	    // In view-only mode the control state is left untouched.
	    if ( m_as_mode == ASMODE_VIEW )
		{
			return 0;
		}
	
	    switch( control_state )
		{
		case TS_REQUIRE_INPUTCONTROL:
			// Give up input control only when the current
			// control state is having control.
	    	DumpMsg("Received event TS_REQUIRE_INPUTCONTROL");
			if ( m_nMouseControlState == AS_MOUSE_HAS_CONTROL )
			{
				// JUSTLOST stops pointer PDUs at once; the reply tells the requester it may take
				// control.
				m_nMouseControlState  = AS_MOUSE_JUSTLOST_CONTROL;
				Send_NewInputControlPdu( TS_REPLY_INPUTCONTROL ); 
			}
	    	break;
	    	    
		case TS_REPLY_INPUTCONTROL:
			// Controller becomes controlling mode
    		DumpMsg("Received event TS_REPLY_INPUTCONTROL");
			// This user now controls input and confirms with RECEIVE.
			m_nMouseControlState = AS_MOUSE_HAS_CONTROL;
			Send_NewInputControlPdu( TS_RECEIVE_INPUTCONTROL ); 
			// Control that arrives without a pending click sets m_justGiveInputControl, so the
			// next click only dismisses the hint.
			if(m_autoReply)
    			m_justGiveInputControl = true;
    		else
    			m_justGiveInputControl = false;
			m_autoReply = true;
			break;
	    	    
		case TS_RECEIVE_INPUTCONTROL:
    		DumpMsg("Received event TS_RECEIVE_INPUTCONTROL");
			// Another user confirmed taking control, so this user has none.
			m_nMouseControlState = AS_MOUSE_NO_CONTROL;
			break;
		default:
			break;
		}
	    return 0;
	}

    /**
     * True after control was handed over unasked; the mouse handlers show the click hint and
     * OnImageMouseDown swallows one click to clear it.
     */
    boolean m_justGiveInputControl = false;
    
    //! Handle Control Command message
    int TS_Handle_CONTROLCOMMAND_PDU( byte[] pDataBuf,int offset,int nDataSize )
    {
		int 	subject;  // the user who send this PDU    
		CByteStream o=new CByteStream(pDataBuf,offset);
		// Body: subject, command byte, param1 byte and param2 int; for targeted commands param2 is
		// a user id, 0 addressing everyone.
		subject = o.readIntX();

		byte control_command = o.readByteX();
		byte param1 = o.readByteX();
		int param2 = o.readIntX();
		switch( control_command )
		{
		case TS_SET_INPUTCONTROL:
			switch(param1)
			{
			case TS_GIVE_INPUTCONTROL:
				// Commands addressed to another user are ignored.
				if ( param2 != 0 && param2 != m_userId )
					break;
	    	    
				DumpMsg("Received event TS_GIVE_INPUTCONTROL");
				m_as_mode = ASMODE_CTRLVIEW;
				m_nMouseControlState = AS_MOUSE_NO_CONTROL;
	
				m_tv.postEvent(new Event(this, JM_CHANGE_REMOTE_CONTROL, GetString("JAppShare.StopRemoteControlMenuText")));
				break;

			case TS_FIRE_INPUTCONTROL:
				if (param2 != 0 && param2 != m_userId)
					break;
	    	    
				DumpMsg("Received event TS_FIRE_INPUTCONTROL");
				m_statusWindowExist = false;
				// A broadcast fire only drops control locally; one aimed at this user also sends a
				// give-up PDU through OnUIGiveupRemoteCtrl.
				if (param2 == 0)
				{
					m_as_mode = ASMODE_VIEW;
					m_nMouseControlState = AS_MOUSE_NO_CONTROL;
					m_tv.postEvent(new Event(this, JM_CHANGE_REMOTE_CONTROL, GetString("JAppShare.RequestRemoteControlMenuText")));
				}
				else
				{
					OnUIGiveupRemoteCtrl();
				}
				break;
			case  TS_REQUEST_INPUTCONTROL:
				DumpMsg("XXX GOT TS_REQUEST_INPUTCONTROL"  );
				break;
			case TS_GIVEUP_INPUTCONTROL:
				DumpMsg("XXX GOT TS_GIVEUP_INPUTCONTROL"  );
				break;
			default:
				DumpMsg("XXX TS_SET_REMOTE_CONTROL: param1 error");
			}
			break;

		case TS_CONTROL_VIEWWINDOW:
   			if ( param2 != 0 && param2 != m_userId )
				break;

    		switch ( param1)
			{
			case TS_FULLSCREEN_VIEWWINDOW:
				DumpMsg("Received TS_FULLSCREEN_VIEWWINDOW");
    			// Full screen is only requested while the frame is showing.
    			if ( m_tv.isShowing() )
    				SwitchFullScreen(true);
				break;

			case TS_WINDOW_VIEWWINDOW:
				DumpMsg("Received TS_WINDOW_VIEWWINDOW");
    			SwitchFullScreen(false);
    			if ( m_tv.isShowing() )
    				m_tv.postEvent(new Event(this, JM_BACK_TO_SHARE, null));
				break;

			case TS_ZOOMOUT_VIEWWINDOW:
				DumpMsg("Received TS_ZOOMOUT_VIEWWINDOW");
				Maximize();
				break;
			case  TS_ENABLE_AUTOSCROLL:
				DumpMsg("Received TS_ENABLE_AUTOSCROLL");
				m_canAutoScroll = true;
				break;

			case TS_DISABLE_AUTOSCROLL:
				DumpMsg("Received TS_DISABLE_AUTOSCROLL");
				m_canAutoScroll = false;
				break;

			default:
				DumpMsg("TS_CONTROL_VIEWWINDOW: param1 error");
			}
			break;

		case TS_ANNOTATION_COMMAND:
			DumpMsg( "Received TS_ANNOTATION_COMMAND, cmdParam2 = " + param2);
    	    	    
			if ( param2 != 0 && param2 != m_userId  )
				break;

			switch(param1)
			{
			case TS_ENTER_ANNOTATION:
	    		DumpMsg("Received TS_ENTER_ANNOTATION");
	    	    
				// Both flags set at once, so dragging creates annotations immediately.
				m_canAnnotate = true;
				m_presenterInAnnotation = true;
				changeToAnnotationCursor();
				
				m_tv.postEvent(new Event(this, JM_CHANGE_ANNOTATION, GetString("JAppShare.StopAnnotationMenuText")));
	    	    break;
				case TS_LEAVE_ANNOTATION:
					DumpMsg("Received TS_LEAVE_ANNOTATION");
					m_canAnnotate = false;

					removeCursor();
					
    	    		m_tv.postEvent(new Event(this, JM_CHANGE_ANNOTATION, GetString("JAppShare.RequestAnnotationMenuText")));
					break;
			case TS_PRESENTER_ENTER_ANNOTATION:
					DumpMsg("Received TS_PRESENTER_ENTER_ANNOTATION");
					m_presenterInAnnotation = true;
    	    	    if ( m_canAnnotate )
					{
						changeToAnnotationCursor();
    	    			m_tv.postEvent(new Event(this, JM_CHANGE_ANNOTATION, GetString("JAppShare.StopAnnotationMenuText")));
					}
					break;
					
			case TS_PRESENTER_LEAVE_ANNOTATION:
					DumpMsg("Received TS_PRESENTER_LEAVE_ANNOTATION");
    	    	    m_tv.postEvent(new Event(this, JM_CHANGE_ANNOTATION, GetString("JAppShare.RequestAnnotationMenuText")));
					m_presenterInAnnotation = false;
					
					removeCursor();

					// All annotations are discarded when the presenter leaves annotation mode,
					// then the canvas repaints.
					m_annotationList.removeAllElements();

					RepaintView();
					break;
				default:
					DumpMsg("TS_ANNOTATION_COMMAND: param1 error");
				}
				break;

			case TS_ANNOTATIONREPLY_COMMAND:
				DumpMsg("Received TS_ANNOTATIONREPLY_COMMAND");
				// Clearing bNeedRefresh skips the repaint at the end of this block unless a later
				// PDU in it sets the flag again.
				DeleteAnnotationById( param1 );
	    	    bNeedRefresh = false;
				break;

			case  TS_REMOTE_CONTROL_VERSION:
				DumpMsg("Received TS_REMOTE_CONTROL_VERSION, cmdParam1=" + param1);
    			if ( param1 == TS_BRINGUP_SHARINGAPP && m_tv.isShowing() )
    				m_tv.postEvent( new Event(this, JM_BACK_TO_SHARE, null ) );
	    	    	    
				break;

       	case TS_USER_PRIVILEGE_COMMAND:
       		DumpMsg("Received TS_USER_PRIVILEGE_COMMAND, cmdParam1=" + param1);
       			// Send back the feedback of the user's privilege to the controller.
       			if ( param1 == TS_REQUEST_PRIVILEGE  )
       			{
       				// Answers a privilege request with the same encoding
       				// OnSetRemoteControlPrivilege uses.
       				Send_NewRemoteControlCommandPdu( (byte)TS_USER_PRIVILEGE_COMMAND,
       	    			(byte)TS_RESPOND_PRIVILEGE, (m_bRemoteControlEnabled?0x00FFFFFF:0));
       	    	}
       		
       		break;
			default:
	    		DumpMsg("GotControlCommand: type " + control_command+" misunderstand" );
		}
		return 0;
    }

    /**
     * Decodes one bitmap into m_cache_img by one of three encodings and stores it in the bitmap
     * cache slot, flushing the previous image there; memory-blt PDUs later draw from that slot.
     */
    int TS_Handle_UPDATEBITMAP_ORDER_PDU( byte[] pDataBuf,int offset,int nDataSize  )
    {
    	int ret_value = 0;
    			
		long start_tick = System.currentTimeMillis();
		long inter_tick;
		
		int     subject;  //the user who send this PDU    
		short   cacheId          ;
		short   bitmapWidth      ;
		short   bitmapHeight     ;
		byte    bitmapBitsPerPixel;
    	int     bitmapImgSize      ;
    	byte    compressedFlag = 0;
					    
		CByteStream o = new CByteStream(pDataBuf, offset);
    
		// Body layout: subject int, one byte, width and height shorts, bits-per-pixel byte, image
		// size int, cache id byte and encoding byte.
		subject = o.readIntX();
		subject = o.readByteX();
		bitmapWidth = o.readShortX();
		bitmapHeight = o.readShortX();
		bitmapBitsPerPixel = o.readByteX();
    	
    	bitmapImgSize = o.readIntX();
		cacheId = CByteStream.byteToShort(o.readByteX());
		compressedFlag = o.readByteX();

		// Slots 0 to 127 exist; other ids are rejected before anything is decoded.
		if ( cacheId < 0 || cacheId > 127)
		{
			DumpMsg( "cacheIndex " + cacheId + " out of range." );
	    	return 0;
		}
		
		int buflen = bitmapImgSize;

    	if ( compressedFlag == 1 )
	    {
    		// Encoding 1: the bytes are an encoded image that the toolkit decodes, with no row
    		// flip.
    		m_cache_img_flip = false;
    		m_cache_img = Toolkit.getDefaultToolkit().createImage( pDataBuf,o.tell(), buflen);
    		LoadImage(m_cache_img);
    	}
    	else if( compressedFlag == 2 )
    	{
    	    // Encoding 2: the first four data bytes are copied over the last four header bytes
    	    // already read, and the image source reads from there.
    	    System.arraycopy(pDataBuf,o.tell(),pDataBuf,o.tell()-4,4);
    		
    		m_cache_img_flip = true;
    	    m_cache_img  = Toolkit.getDefaultToolkit().createImage(
    			   new GZIPImageSource(bitmapWidth, bitmapHeight,
    							       pDataBuf,
    							       o.tell()-4,
    		   						   bitmapWidth, bitmapBitsPerPixel) );    				    	    
    	    LoadImage(m_cache_img);
    	    // The gzip source yields rows upside down; outside the excluded platform they are
    	    // reversed in a copy one row taller.
    	    if (!MySystem.IsLinuxNS47()) {
	    	    // flip the image vertically into a new image one row taller
	    	    Image img = createImage(bitmapWidth, bitmapHeight+1);
	    	    
	    	    Graphics newGc = img.getGraphics();
	    	    
	    	    newGc.drawImage(m_cache_img,0,0,this);
	    	    int nw = bitmapWidth;
	    	    int nh = bitmapHeight+1;
	    	    
	    	    // Each step moves one row into its mirrored place using the spare row as slack,
	    	    // and the last copyArea shifts the lower half up one. With height 4 the rows end
	    	    // as old 3, 2, 1, 0 and row 4 is spare.
	    	    for(int y=nh-1; y>=nh/2; y--)
	    	    {
	    	    	int dy= nh-1-y;
	    	    	newGc.copyArea(0, dy, nw, 1, 0, y-dy);
	    	    	newGc.copyArea(0, y-1, nw, 1, 0, dy-y+1);
	    	    }
	    	    newGc.copyArea(0, (nh+1)/2, nw, nh/2, 0, -1);
	    	    
	    		m_cache_img.flush();
	    	    m_cache_img=img;
    	    }
	    }
    	else if( compressedFlag == 0 )
			ret_value = LoadBitmap( o.getData(), o.tell(), 
				bitmapBitsPerPixel, bitmapWidth,
			    bitmapHeight );

    	
    	inter_tick = System.currentTimeMillis() - start_tick;
    	if ( inter_tick > 400 )
    		DumpMsg( "TS_Handle_UPDATEBITMAP_ORDER_PDU compressedFlag = "
				+ compressedFlag + ", inter_tick = " + inter_tick);
	
    	// Whatever the encoding, the slot takes the current m_cache_img and its flip flag.
    	if ( m_bitmap_cache_list[cacheId].m_image != null )
    	{
    		m_bitmap_cache_list[cacheId].m_image.flush();
    		m_bitmap_cache_list[cacheId].m_image = null; 
    	}
    	m_bitmap_cache_list[cacheId].m_image = m_cache_img;
    	m_bitmap_cache_list[cacheId].m_flip = m_cache_img_flip;
    	
    	return ret_value;
    }

    /**
     * Color-table PDUs are accepted and ignored.
     */
    int TS_Handle_UPDATECOLOR_ORDER_PDU( byte[] pDataBuf, int offset, int nDataSize  )
    {
		return 0;
    }

    /**
     * Fills a brush slot: origin x and y, style, hatch, an RGB color, then 8 unused bytes.
     */
    int TS_Handle_UPDATEBRUSH_ORDER_PDU( byte[] pDataBuf,int offset,int nDataSize )
    {
		int     subject;  //the user who send this PDU
		short   cacheId              ;
	
		CByteStream o = new CByteStream(pDataBuf, offset); 
	
		subject = o.readIntX();
		cacheId = CByteStream.byteToShort(o.readByteX());
	
		if ( ! ( cacheId >= 0 && cacheId <= 0xff  ) )
		{
	    	DumpMsg( "Brush cache index is invalid : " + cacheId);
	    	return 0;
		}
	
	    JTSBrushCache bcache = GetBrushCatchItem(cacheId);
    
	    if ( bcache == null )
		{
			return 0;
		}
	
		bcache.m_originX = o.readByteX();
		bcache.m_originY = o.readByteX();
		bcache.m_style = o.readByteX();
		bcache.m_hatch = o.readByteX();
	
    	// Unsigned bytes give components 0 to 255 in red, green, blue order.
    	bcache.m_color = new Color( 
    		CByteStream.byteToShort(o.readByteX()),
    		CByteStream.byteToShort(o.readByteX()),
    		CByteStream.byteToShort(o.readByteX()));
	
		// skip the 8 trailing bytes
		o.readByteX();
		o.readByteX();
		o.readByteX();
		o.readByteX();
		o.readByteX();
		o.readByteX();
		o.readByteX();
		o.readByteX();
	
		return 0;
    }
    
    /**
     * Moves the remote cursor to the given desktop position, which may auto-scroll the view.
     */
    int TS_Handle_POINTERMOVE_PDU( byte[] pDataBuf, int offset,int nDataSize )
    {
	int subject; //the user who send this PDU
	short x,y;
		
	CByteStream o = new CByteStream(pDataBuf, offset);

	subject = o.readIntX();
	x = o.readShortX();
	y = o.readShortX();
	
	OnPointerMove( x, y );
	
	return 0;
    }

    /**
     * Loads a 1-bit pointer shape (AND and XOR masks) into one of 16 mono slots after resetting
     * its hot spot and size.
     */
    int TS_Handle_UPDATEMONOPOINTER_ORDER_PDU( byte[] pDataBuf, int offset,int nDataSize )
    {
		int subject; //the user who send this PDU
		short cacheId;
		short xHotSpot, yHotSpot;
		short width, height;

		CByteStream o = new CByteStream(pDataBuf, offset);

		subject = o.readIntX();
		cacheId = CByteStream.byteToShort(o.readByteX());
		xHotSpot = o.readShortX();
		yHotSpot = o.readShortX();
		width = o.readShortX();
		height = o.readShortX();
	
		if (!(cacheId >= 0 && cacheId < 0x10))
		{
	    	DumpMsg( "MonoPointer cache index is invalid : " + cacheId);
	    	return 0;
		}
		
		JTSPointerCache pCatchItem = GetMonoPointerCatchItem(cacheId);
		// Reset comes first because LoadMonoPointerImage sizes its loops from the item's width and
		// height.
		pCatchItem.Reset( xHotSpot, yHotSpot, width, height );
		LoadMonoPointerImage( pCatchItem, pDataBuf, o.tell()  );
	
		return 0;
    }

    /**
     * Loads a 24-bit color pointer with AND mask into one of 16 color slots.
     */
    int TS_Handle_UPDATECOLORPOINTER_ORDER_PDU( byte[] pDataBuf, int offset, int nDataSize )
    {
		int subject; //the user who send this PDU
		short cacheId;
		short xHotSpot, yHotSpot;
		short width, height;
		
		CByteStream o = new CByteStream(pDataBuf, offset);
		subject = o.readIntX();
		cacheId = CByteStream.byteToShort(o.readByteX());
		xHotSpot = o.readShortX();
		yHotSpot = o.readShortX();
		width = o.readShortX();
		height = o.readShortX();
	
		if (!(cacheId >= 0 && cacheId < 0x10))
		{
	    	DumpMsg( "MonoPointer cache index is invalid : "+ cacheId );
	    	return 0;
		}
		
		JTSPointerCache pCatchItem= GetColorPointerCatchItem(cacheId);
		pCatchItem.Reset( xHotSpot, yHotSpot, width, height );
		LoadColorPointerImage( pCatchItem, pDataBuf, o.tell()  );
	
		return 0;
    }

    //! Handler PointerCache PDU. change shape of the mono pointer cursor.
    int TS_Handle_MONOPOINTER_PDU( byte[] pDataBuf, int offset,
                               int nDataSize )
    {
		int subject; //the user who send this PDU
		short cacheId;

		CByteStream  o= new CByteStream(pDataBuf, offset);

		subject = o.readIntX();
		cacheId = CByteStream.byteToShort(o.readByteX());
	
		if (!(cacheId >= 0 && cacheId <= 0x10))
		{
	    	DumpMsg("MONOPOINTER_PDU: MonoPointer cache index is invalid : " + cacheId);
	    	return 0;
		}
		
		// The selected cursor is drawn at the next paint while m_showCursor is set and this user
		// is not in control.
		m_currentCursor =  GetMonoPointerCatchItem(cacheId);
	
		return 0;
    }

    int TS_Handle_COLORPOINTER_PDU( byte[] pDataBuf, int offset, int nDataSize )
    {
	int subject; //the user who send this PDU
	short cacheId;

	CByteStream  o = new CByteStream(pDataBuf, offset);

	subject = o.readIntX();
	cacheId = CByteStream.byteToShort(o.readByteX());
	
	if (!(cacheId >= 0 && cacheId <= 0x10))
	{
	    DumpMsg( "COLORPOINTER_PDU: ColorPointer cache index is invalid : " + cacheId);
		return 0;
	}

    m_currentCursor=GetColorPointerCatchItem(cacheId);
	
	return 0;
    }

    /**
     * Rebuilds a region slot from a count and that many rectangles sent as left, top, right,
     * bottom.
     */
    int TS_Handle_UPDATEREGION_ORDER_PDU( byte[] pDataBuf, int offset, int nDataSize)
    {
        int subject; //the user who send this PDU
        short cacheId;
        
        CByteStream o = new CByteStream(pDataBuf, offset);

        subject = o.readIntX();
        cacheId = CByteStream.byteToShort(o.readByteX());
        
        if (!(cacheId >= 0 && cacheId <= 0xff))
        {
            DumpMsg( "UPDATEREGION_ORDER_PDU: Region cache index is invalid : "+ cacheId);
            return 0;
        }
        
		JTSRegionCache catchItem = GetRegionCatchItem(cacheId);
        
        catchItem.m_numOfRect = o.readShortX();
        catchItem.m_rect_list = null;
        // A negative count leaves the slot empty, so it draws nothing.
        if (catchItem.m_numOfRect < 0)
        {
            DumpMsg( "UPDATEREGION_ORDER_PDU: invalid number of rects : " + catchItem.m_numOfRect);
            catchItem.m_numOfRect = 0;
            return 0;
        }
        catchItem.m_rect_list = new Rectangle[catchItem.m_numOfRect];
        if (catchItem.m_rect_list == null) 
        {
            DumpMsg( "XXX UPDATEREGION_ORDER_PDU: can't allocate memory for rect_list.");
            return 0;
        }
        int i;
        for (i = 0; i < catchItem.m_numOfRect; i++)
        {
            catchItem.m_rect_list[i] = new Rectangle();
            catchItem.m_rect_list[i].x = o.readShortX();
            catchItem.m_rect_list[i].y = o.readShortX();
            // Corners become width and height: (10, 20, 110, 70) gives a 100 by 50 rectangle at
            // (10, 20).
            catchItem.m_rect_list[i].width = o.readShortX() - catchItem.m_rect_list[i].x ;
            catchItem.m_rect_list[i].height = o.readShortX() - catchItem.m_rect_list[i].y;
        }
        
        return 0;
    }
    //! Handle pattern blt order PDU
    int TS_Handle_PATTERNBLT_ORDER_PDU( byte[] pDataBuf, int offset, int nDataSize )
    {
        int subject; //the user who send this PDU
        short x,y,cx,cy;
        short brushCacheIndex;
        short regionCacheIndex;
	
        CByteStream o = new CByteStream(pDataBuf, offset);

        // Layout: subject, two unused shorts, x, y, cx, cy, three unused bytes, brush index, three
        // unused bytes, region index.
        subject = o.readIntX();
        o.readShortX();
        o.readShortX();
        x = o.readShortX();
        y= o.readShortX();
        cx= o.readShortX();
        cy = o.readShortX();

        o.readByteX();
        o.readByteX();
        o.readByteX();

        brushCacheIndex =  CByteStream.byteToShort(o.readByteX());
    
        o.readByteX();
        o.readByteX();
        o.readByteX();

        regionCacheIndex = CByteStream.byteToShort(o.readByteX());
 
		DumpMsg("TS_Handle_PATTERNBLT_ORDER_PDU:("+x+","+y+","+cx+","+cy+")");
        
        // An out-of-range index yields null: no region draws nothing, no brush fills with the
        // background color.
        DrawPattern(x,y,cx,cy,GetRegionCatchItem(regionCacheIndex),GetBrushCatchItem(brushCacheIndex));
        
        return 0;
    }
    
    //! Handle memory blt order PDU
    int TS_Handle_MEMORYBLT_ORDER_PDU( byte[] pDataBuf, int offset, int nDataSize )
    {
        int subject; //the user who send this PDU
        short x,y,cx,cy;
	short cacheId, regionCacheIndex;

	CByteStream o = new CByteStream(pDataBuf, offset);

	// Layout: subject, two shorts and two bytes unused, x, y, cx, cy, three bytes and two shorts
	// unused, then bitmap slot and region index.
	subject = o.readIntX();
	o.readShortX();
	o.readShortX();
	o.readByteX();
	o.readByteX();

	x = o.readShortX();
	y= o.readShortX();
	cx = o.readShortX();
	cy = o.readShortX();
	o.readByteX();
	o.readByteX();
	o.readByteX();
	o.readShortX();
	o.readShortX();
	
	cacheId = CByteStream.byteToShort(o.readByteX());
	regionCacheIndex = CByteStream.byteToShort(o.readByteX());
 
	DumpMsg("TS_Handle_MEMORYBLT_ORDER_PDU:("+x+","+y+","+cx+","+cy+")");
	if ( cacheId < 0 || cacheId > 127)
	{
	    DumpMsg("bitmapCacheIndex " + cacheId + " out of range." );
	    return 0;
	}

	JTSRegionCache catchItem = GetRegionCatchItem(regionCacheIndex);
	
	// The whole cached image is placed at (x, y) and clipped by the region; cx and cy only appear
	// in the log.
	if ( m_bitmap_cache_list[cacheId].m_image != null)
	{
		m_cache_img_flip = m_bitmap_cache_list[cacheId].m_flip;
	    DrawImage( m_bitmap_cache_list[cacheId].m_image, x,y, catchItem );
	    bNeedRefresh = true;
	}
	else
	{
	    DumpMsg( "bitmapCacheIndex " + cacheId + " does not exist." );
	}
	
	return 0;
    }

    //! Update local info to the GUI
    int UpdateLocalInfo( int width, int height )
    {
    	// Resizing keeps the old content: the new desktop is created and the old image drawn at
    	// its top-left before being flushed; an unchanged size returns early.
    	Image oldimg = null;

    	synchronized(this)
    	{
    		if( m_desktopImg != null )
    		{
    			if ( m_desktopWidth == width && m_desktopHeight == height )
    			{
    				return 0;
    			}
    			// keep the old image to copy it into the new desktop
    			oldimg = m_desktopImg;
    			m_desktopImg = null;
    		}

    		if( m_desktopGC != null )
    		{
    			m_desktopGC  = null;
    		}

    		CreateNewDesktop( width, height );
    
    		if ( oldimg != null )
    		{
    			m_desktopGC.drawImage( oldimg, 0, 0, this );
    			oldimg.flush();
    			oldimg = null;
    		}

    	}
    	return 0;
    }
    
    void CreateNewDesktop( int width, int height )
    {
		// Replaces the desktop image, sizes and GC and fills the new image with the background
		// color.
		DumpMsg("CreateNewDesktop:"+width+","+height);
		m_desktopWidth = width;
		m_desktopHeight = height;
		
		// Component.createImage can return null while the panel is not displayable; the GC is then
		// left unset.
		m_desktopImg = createImage( m_desktopWidth, m_desktopHeight );
		LoadImage(m_desktopImg);
		
		if ( m_desktopImg != null )
		{
		    m_desktopGC  = m_desktopImg.getGraphics();
			m_desktopGC.setColor(NICEBKCOLOR);
			m_desktopGC.fillRect( 0, 0, m_desktopWidth, m_desktopHeight );
		}
    }

    //! Repaint the whole document canvas
    void RepaintView()
    {
		m_canvas.repaint();
    }
    void RepaintView(int x,int y,int w,int h)
    {
		m_canvas.repaint(x,y,w,h);
    }

    //! Remove annotation by specifying the annotation id
    void DeleteAnnotationById( int id )
    {
		// Removes only the first annotation with the id.
		for ( int i = 0; i < m_annotationList.size(); i++ )
		{
	    	if (((AnnoObjHilight)m_annotationList.elementAt(i)).m_oid == id)
			{
				m_annotationList.removeElement(m_annotationList.elementAt(i));
				return;
			}
		}
    }
    //! Maximize the image view
    void Maximize(  )
    {
		// Scrolls back to the desktop origin and moves and sizes the frame to the panel size in
		// screen_size.
		m_canvas.SetViewPointX(0);
		m_canvas.SetViewPointY(0);
		m_tv.move(0,0);
		m_tv.resize(screen_size.width,screen_size.height);
    }

    //! Load bitmap into desktop
    int LoadBitmap( byte[] buffer, int offset,
                int bitsPerPixel, int width, int height )
    {
    	// Converts raw bottom-up pixel rows into m_cache_img; returns -1 for an unsupported depth,
    	// a size that exceeds the buffer, or a conversion or image error, else 0.
    	long start_tick = System.currentTimeMillis();
    	long inter_tick=0;

    	if ( bitsPerPixel != 1
    		&& bitsPerPixel != 8
    		&& bitsPerPixel != 16
    		&& bitsPerPixel != 24
    		&& bitsPerPixel != 32)
    	{
    		DumpMsg( "Invalid image : bitmapBitsPerPixel = " + bitsPerPixel );
	    	return -1;
    	}

    	// Rows are padded to 4 bytes, so the buffer must hold stride times height bytes after
    	// offset; the long cast avoids int overflow.
    	if ( width < 0 || height < 0
    		|| (long)FourBytesAlign(width * bitsPerPixel) * height > (long)(buffer.length - offset) )
    	{
    		DumpMsg( "Invalid image : bitmapWidth = " + width + ", bitmapHeight = " + height );
    		return -1;
    	}

    	int[] img_bits;
    	try
    	{
    		// Only 16, 24 and 32 bits per pixel are converted; other depths end in the switch
    		// default with -1.
    		img_bits = new int[ width * height ];

    		// rows are stored bottom-up
    		for ( int h = 0; h < height; h++)
    		{
    			int pixel = (height - h - 1) * width;
    			// Stride example: width 10 at 24 bits is 240 bits, (240 + 31) / 32 * 4 = 32 bytes,
    			// the 30 pixel bytes plus 2 padding.
    			int dptr = offset + FourBytesAlign(width * bitsPerPixel) * h;
    			for ( int w = 0; w < width; w++ )
    			{
    				switch( bitsPerPixel )
					{
					case 16:
			    		{
							byte b1,b2;
							int color1,color2,rgb555;
							b1 = buffer[dptr++];
							b2 = buffer[dptr++];
							color1 = b1>=0?b1:256+b1;
							color2 = b2>=0?b2:256+b2;
							rgb555 = color1 | (color2<<8); 
							// Five bits per channel land in the top of each 8-bit channel: 0x7FFF
							// becomes 0xFFF8F8F8, opaque.
							img_bits[pixel++] =
								0xff000000
								| ((rgb555&0x7c00)<<9)
								| ((rgb555&0x3e0)<<6)
								| ((rgb555&0x1f)<<3);
			    		}
			    		break;
					case 24:
			    		{
			    			byte b1,b2,b3;
			    			int rgb;
			    			b1 = buffer[dptr++];
			    			b2 = buffer[dptr++];
			    			b3 = buffer[dptr++];
			    			// The first byte ends in bits 0 to 7, the blue channel of the default
			    			// ARGB model, so bytes arrive as blue, green, red.
			    			rgb = (b1>=0?b1:256+b1) & 0xff; 
			    			rgb|=((b2>=0?b2:256+b2) & 0xff)<<8; 
			    			rgb|=((b3>=0?b3:256+b3) & 0xff)<<16; 
			    			img_bits[pixel++] =
									0xff000000
									|rgb;					    	
			    		}
			    		break;
					case 32:
			    		{
			    			byte b1,b2,b3;
			    			int rgb;
			    			b1 = buffer[dptr++];
			    			b2 = buffer[dptr++];
			    			b3 = buffer[dptr++];
			    			// The fourth byte of each 32-bit pixel is skipped; every pixel is made
			    			// opaque.
			    			dptr++;
			    			rgb = (b1>=0?b1:256+b1) & 0xff; 
			    			rgb|=((b2>=0?b2:256+b2) & 0xff)<<8; 
			    			rgb|=((b3>=0?b3:256+b3) & 0xff)<<16; 
			    			img_bits[pixel++] = 0xff000000|rgb;
			    		}
			    		break;
					default:
			    		DumpMsg( "Invalid image : bitmapBitsPerPixel = " + bitsPerPixel );
						return -1;
	    			}
				}
	    	}
		}catch( Throwable e)
		{
			DumpMsg("LoadBitmap Converting Exception : "+e);
			return -1;
		}
		inter_tick = System.currentTimeMillis() - start_tick;

		if ( inter_tick > 400 )
			DumpMsg( "LoadBitmap convert too long, "
			    + " bitmapBitsPerPixel = " + bitsPerPixel 
			    + ", bitmapWidth = " + width
			    + ", bitmapHeight = " + height
			    + ", inter_tick = " + inter_tick);
    
		try
		{
			m_cache_img_flip = false;
			// Built with the default RGB color model, scanline width equal to the image width.
			m_cache_img = createImage(new MemoryImageSource(width,height,img_bits,0,width));
		}catch(Exception e)
		{
			DumpMsg("createImage exception : "+e);
			return -1;
		}
		LoadImage(m_cache_img);
    	return 0;
    }

    //! 4 byte align      
    int FourBytesAlign(int v)
    {
		// Bits to bytes rounded up to a multiple of 4: 1-bit width 20 gives (20 + 31) / 32 * 4 = 4
		// bytes.
		return ( ( (v) + 31 ) / 32  * 4 );
    }
    
    
    /**
     * Returns null for indexes outside 0 to 255; the other lookups bound at 256 or 16 the same
     * way.
     */
    JTSBrushCache GetBrushCatchItem(int index)
    {
		if (index >= 0 && index < 0x100)
		{
	    	return m_brush_cache_list[index];
		}
		else return null;
    }

    JTSRegionCache GetRegionCatchItem(int index)
    {
		if (index >= 0 && index < 0x100)
	    	return m_region_cache_list[index];
		else return null;
    }

    JTSPointerCache GetMonoPointerCatchItem(int index)
    {
		if (index >= 0 && index < 0x10)
			return m_mono_pointer_cache_list[index];
		else
			return null;
    }

    JTSPointerCache GetColorPointerCatchItem(int index)
    {
    	if (index >= 0 && index < 0x10)
    		return m_color_pointer_cache_list[index];
    	else
    		return null;
    }
    

    /**
     * Both masks are 1 bit per pixel with rows padded to 4 bytes; the XOR mask follows the AND
     * mask, and rows are stored bottom-up.
     */
    void LoadMonoPointerImage(JTSPointerCache pCatchItem, byte[] pDataBuf, int offset)
    {
		int andLength;
		int rowDelta4 = FourBytesAlign(pCatchItem.m_width);
		andLength = rowDelta4 * pCatchItem.m_height;

		int andOffset = offset, xorOffset = offset + andLength;

		byte xor, and;
		int pixel;
		int mask;
		for (int y = 0; y < pCatchItem.m_height; y++)
		{
			pixel = (pCatchItem.m_height - y - 1) * pCatchItem.m_width;
			int andcpos = andOffset + y * rowDelta4;
			int xorcpos = xorOffset + y * rowDelta4;
			mask = 0x80;
			for (int x = 0; x < pCatchItem.m_width; x++)
			{
				if ((x % 8) == 0)
					mask = 0x80;
				// Bits are read most significant first, so mask restarts at 0x80 every 8 pixels.
				and = pDataBuf[andcpos + (x/8)];
	    
				// AND bit clear: XOR 0 gives opaque black, XOR 1 opaque white; AND bit set gives a
				// fully transparent pixel.
				if ((and & (mask)) == 0)
		   		{
					xor = pDataBuf[xorcpos + (x/8)];
		    		if ((xor & (mask)) == 0)
	           			pCatchItem.bpix[pixel] = 0xFF000000;
		    		else
		    			pCatchItem.bpix[pixel] = 0xFFFFFFFF;
		   		}
				else
				{
		    		pCatchItem.bpix[pixel] = 0; // transparent
				}
		    	pixel++;
		    	mask >>= 1;
			}
		}		
    }
    
    	/**
    	 * Same AND mask as the mono form, followed by 24-bit color rows of three bytes per pixel
    	 * padded to 4 bytes.
    	 */
    	void LoadColorPointerImage(JTSPointerCache pCatchItem, byte[] pDataBuf, int offset)
    	{
    	int andLength;
    	int xorOffset, andOffset;
    	int rowDeltaAnd, rowDeltaXor;
    
    	rowDeltaAnd = FourBytesAlign( pCatchItem.m_width );
    	// Width 10 at 24 bits gives a 32-byte color row.
    	rowDeltaXor = FourBytesAlign( 24 * pCatchItem.m_width );
    
    	andLength = rowDeltaAnd * pCatchItem.m_height;
    
    	andOffset = offset;
    	xorOffset = andOffset + andLength;
    
    	byte and;
    	int p;
    	int mask;
    
    	for (int y = 0; y < pCatchItem.m_height; y++)
    		{
    		p = (pCatchItem.m_height - y - 1) * pCatchItem.m_width;
    		int andpos = andOffset + y * rowDeltaAnd;
    		int xorpos = xorOffset + y * rowDeltaXor;
    		mask = 0x80;
    		for (int x = 0; x < pCatchItem.m_width; x++)
	    		{
	    		if ((x % 8) == 0)
	    			mask = 0x80;
	    		and = pDataBuf[andpos+((x / 8))];
	    		if ((and & (mask)) == 0)
	    		{
	    			// 24-bit color, three bytes a pixel
		    		pCatchItem.bpix[p] ^= 
	 (pDataBuf[xorpos + x * 3]&0xff)
	 | ((pDataBuf[xorpos + x * 3 + 1]& 0xff)<<8)
	 | ((pDataBuf[xorpos + x * 3 + 2]& 0xff)<<16);
	 			pCatchItem.bpix[p] |= 0xFF000000; // alpha
    				}
	    		else
	    			{
		    		pCatchItem.bpix[p] &= 0;
	    			}
	    		p++;
	    		mask >>= 1;
	    		}
    		}
    	}
    
    	//!	Cursor image with x and y coordinate
    	void OnPointerMove( short x, short y )
    	{
    		// An unchanged position returns early and clears bNeedRefresh, so the batch is not
    		// repainted for it alone.
    		if ( m_currentCursorX == x && m_currentCursorY == y )
    		{
    			// Ignore this for preventing flicking.
    			bNeedRefresh = false;
    			return;
    		}
    		synchronized(this)
    		{
    			// Adjust the view position
    			if (m_canAutoScroll)
    			{
    				Point cursorPt = new Point( x, y );
    				Point posT = m_canvas.m_view_point;

    				// Example: view point (-100, 0), view 800 wide, cursor x 950; AdjustPointer
    				// gives 66, and x becomes -166, showing 166 to 966 with the cursor 16 pixels
    				// inside.
    				Point adjPt = AdjustPointer(cursorPt, posT, m_canvas.m_view_size);

    				if ( adjPt.x != 0 || adjPt.y != 0 )
    				{
    					if (posT.x-adjPt.x < 0)
    					{
    						// The new view point is kept at or below zero; any positive result
    						// snaps to 0.
    						m_canvas.SetViewPointX(posT.x-adjPt.x);
    					}else
    					{
    						m_canvas.SetViewPointX(0);
    					}
    					if (posT.y-adjPt.y < 0)
    					{
    						m_canvas.SetViewPointY(posT.y-adjPt.y);
    					}else
    					{
    						m_canvas.SetViewPointY(0);
    					}
    					m_canvas.repaint();
    				}
    			}
    			m_currentCursorX = x;
    			m_currentCursorY = y;
    			m_showCursor = true;
    		}
    	}

    	/**
    	 * Returns how far the view must move to bring the cursor back into view with a 16-pixel
    	 * margin; (0,0) when the cursor is already visible.
    	 */
    	Point
    	AdjustPointer( Point pCursorPt, Point pVPPt, Dimension pVPSize )
	    {
    		Point out = new Point(0,0);
		
    		// The view point is the negated scroll offset, so its absolute value is the desktop
    		// position of the view's top-left corner.
    		Point tl = new Point( 
    				Math.abs(pVPPt.x), Math.abs(pVPPt.y) );
    		Point br = new Point( 
    				Math.abs(pVPPt.x) + pVPSize.width, 
    				Math.abs(pVPPt.y) + pVPSize.height);

    		if ( pCursorPt.x > br.x )
    		{
    			out.x = pCursorPt.x - br.x + 16;
    		} 
    		if ( pCursorPt.x < tl.x )
    		{
    			out.x = pCursorPt.x - tl.x - 16;
    		} 

    		if ( pCursorPt.y > br.y )
    			out.y = pCursorPt.y - br.y + 16;
    		if ( pCursorPt.y < tl.y )
    			out.y = pCursorPt.y - tl.y - 16;

		return out;
    	}

    	// Show control/status window
    	void ShowControlStatus( int x, int y, String hint, Point viewPt )
    	{
    		// The flag and text are set under the lock that paint code shares.
    		synchronized(this)
    		{
    			m_statusWindowExist = true;
    			m_csString = hint;
    		}
    		// Repainting both the old and the new rectangle erases the previous hint and shows the
    		// new one.
    		RepaintView(
    				m_lastCSShowX,
    				m_lastCSShowY,
    				m_csSize.width,
    				m_csSize.height );
    		RepaintView(
    				x,
    				y,
		m_csSize.width,
		m_csSize.height );
	
		// Stored in desktop coordinates so the hint stays put relative to the desktop when the
		// view scrolls.
		m_lastCSShowX = x - viewPt.x;
		m_lastCSShowY = y - viewPt.y;
    	}
    
    	// Draw the status window
    	void DrawStatusWindow( Graphics dc, int x, int y, String info )
    	{
    		// A 180 by 20 box: black outline, yellow fill, black text 10 pixels in from the left
    		// and 14 down.
    		if ( info == null )
			return;
	
    	dc.setColor(Color.black);
    	dc.drawRect( x + 0, y + 0, m_csSize.width - 1, m_csSize.height - 1);
    	dc.setColor(Color.yellow);
    	dc.fillRect( x + 1, y + 1, m_csSize.width - 2, m_csSize.height - 2);

    	dc.setFont(fn);
    	dc.setColor(Color.black);
    	dc.drawString(info, x  + 10, y + 14 );

	m_lastCSShowTime = System.currentTimeMillis();
    	}

    	// Dirty Areas Manager
    	void AddDirtyArea( int x, int y, int width, int height )
		{
			// Stored in desktop coordinates; RefreshDirtyAreas turns them into canvas repaints and
			// empties the list.
			Rectangle newRect = 
		    		new Rectangle(x, y, width, height);
	
			m_dirtyAreas.addElement( newRect );
		}
	
		// Refresh the dirty areas.
		void RefreshDirtyAreas()
		{
			for ( int i = 0; i < m_dirtyAreas.size(); i++ )
			{
		    	Rectangle r = (Rectangle) m_dirtyAreas.elementAt(i);
	        	m_canvas.repaint( 
			    	r.x + m_canvas.m_view_point.x,
			    	r.y + m_canvas.m_view_point.y,
		            r.width,
		            r.height
		            );
    		}
		
			m_dirtyAreas.removeAllElements();
		}
		
		
		void changeToAnnotationCursor()
		{
			if(m_hilight!=null)
				m_canvas.setCursor(m_hilight);
		}
		
		void removeCursor()
		{
			m_canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

    	
	    /**
	     * Scroll bar value v becomes view point -v, keeping the view point at or below zero.
	     */
	    public void adjustmentValueChanged( AdjustmentEvent e)
	    {
	    if ( e.getSource() == m_hsb )
			{
			m_canvas.SetViewPointX(-e.getValue());
			}
	    else if ( e.getSource() == m_vsb )
			{
			m_canvas.SetViewPointY(-e.getValue());
			}
	    
		RepaintView();
	    }

    	public int on_detach_indication(GCC_Session_Key session_key,int reason)
    	{
    		return 0;
    	}
    	
    	/**
    	 * The session id is stored before the result is checked; only on success is the
    	 * enroll-confirm message posted, which sends the join and privilege PDUs.
    	 */
    	public int on_session_enroll_confirm(GCC_Session_Key session_key,
    			short enroll_result)
    	{
    		DumpMsg("on_session_enroll_confirm, result=" + enroll_result 
    				+ ", session_id=" + session_key.session_id);
    		m_appViewSessionId = session_key.session_id;

    		if ( enroll_result != 0 )
			{
				DumpMsg("ERROR, Failed to enroll this session");
				return enroll_result;
			}
			JPostMessage( JM_APE_ENROLL_CONFIRM_MSG );
    		return 0;
    	}
    	public int on_session_parameter_change_indication (
    			short	parameter_type,
    			int session_id,
    			short	elems,
    			GCC_Resource_Update_Record[] parameter_elems)
    	{
    		return 0;
    	}
    	
    	/**
    	 * Synchronized on this, like the drawing and desktop code, so incoming PDUs and painting
    	 * setup do not interleave.
    	 */
    	public synchronized int on_data_indication(GCC_Session_Key session_key,int sender_id,
    			int stream_id, boolean stream_flag, short priority,
    			byte[] user_data,int offset,int count
    	)
    
    	{
    		DumpMsg("on_data_indication, sender_id=" + sender_id);
    		if ( user_data == null || count == 0 )
			{
				return 0;
			}
			
			bNeedRefresh = true;
			
			CByteStream cs = new CByteStream( user_data, offset );
			// The first short is skipped; the second must be the app-sharing data type.
			cs.readShort();
			int data_type = cs.readShort();
			if ( data_type != DV_PDU_APPSHARING )
			{
					return 0;
			}
	
			int dw_data_size = cs.readIntX();
	
			// A size of -1 introduces a run of chunks, each with its own size word and passed to
			// HandleASPduData, ending at a size of 0 or less.
			if(dw_data_size==-1)
			{
				DumpMsg("Server package received...");

				dw_data_size = cs.readIntX();

				while(dw_data_size>0)
				{
				
					// A chunk under 8 bytes or running past count ends processing of the block.
					if(dw_data_size < 8 || (dw_data_size+cs.tell()>count))
					{
						DumpMsg("AS Data is damaged !!!!!!!!!!.");
						break;
					}

					// The chunk starts right after its size word, which HandleASPduData reads
					// again as the length word.
					HandleASPduData( user_data, cs.tell(), dw_data_size );
					cs.skip(dw_data_size);
					dw_data_size = cs.readIntX();
				}
			}
			else
			{
				// Otherwise the block is handled as a whole from byte 4 of user_data, so the int
				// just read also serves as HandleASPduData's length word.
				HandleASPduData( user_data, 4, count - 4 );
			}

			if ( bNeedRefresh )
			{
				RepaintView();
			}
			return 0;
    	}
    	
    	/**
    	 * Only the first add_count records are examined; each is decoded as a user and logged,
    	 * with no state kept.
    	 */
    	public int on_applicaiton_roster_report_indication (
    			GCC_Session_Key session_key,
    			short total_entities,
    			short entity_count	,
    			short add_count	,
    			short remove_count	,
    		
    			GCC_APE_Record[] ape_records)
    	{
    		DumpMsg("on_applicaiton_roster_report_indication");
    		DumpMsg("total entities:"+total_entities);
    		DumpMsg("Entities number:"+entity_count);
    		DumpMsg("add entities:"+add_count);
    		DumpMsg("remove entities:"+remove_count);


			JASUser new_user=null;
    		int entity_index = 0;
    		for(entity_index=0; entity_index<add_count; entity_index++)
    		{
    			new_user = new JASUser();
				if(ape_records[entity_index].ape_info==null || ape_records[entity_index].ape_info.length<=0)
				{
					DumpMsg("ERROR, there is somethig wrong with this entity:"+entity_index);
					continue;
				}
    			if ( new_user.SerializeFrom( new CByteStream(
    				ape_records[entity_index].ape_info,0) ) )
    			{
    				DumpMsg("watching, user nodeId:"+new_user.GetNodeID()+", userId:"+new_user.GetUserID()+", user type: "+new_user.GetUserType()+", user OS type:"+new_user.GetOsType());
					if ( (new_user.GetUserType()&JASUser.DV_UT_PRESENTER) != 0 )
						DumpMsg("Presenter comes...");
    			}
				else
				{
					DumpMsg("ERROR, happened during decoding");
				}
						
    		}
			return 0;
    	}
    	
    	/**
    	 * Token, handle, cache and flow-control callbacks are accepted and ignored.
    	 */
    	public int on_token_grab_confirm(short result,short id){return 0;}
    	public int on_token_inhibit_confirm(short result,short id){return 0;}
		public int on_token_test_confirm(short result, short id){return 0;}
		public int on_token_please_indication(short token_id, int priority){return 0;}
		public int on_token_give_indication(short token_id, int recipient_id){return 0;}
		public int on_token_give_confirm(short result, short id){return 0;}
		public int on_handle_allocate_confirm(short number_handles, int allocated_handle_list, short  result){return 0;}
		public int on_cache_set_confirm(int  cache_id, short  result){return 0;}
		public int on_cache_retrive_confirm(int cache_id, short result,byte[] data, int offset, int count){return 0;}
		public int on_flow_control_send_ready(){return 0;}
    	

		/**
		 * Component.postEvent calls handleEvent synchronously, so the message is handled before
		 * this returns.
		 */
		public void JPostMessage( int msg_id )
		{
			postEvent(new Event(this,msg_id,null));
		}
		

	public boolean handleEvent(Event e)
	{
		switch( e.id )
		{
		case JM_APE_ATTACH_CONFIRM_MSG:
			OnApeAttachConfirmMsg();
			break;

		case JM_APE_ENROLL_CONFIRM_MSG:
			OnApeEnrollConfirmMsg();
			break;

		default:
			return super.handleEvent(e);
		}
		// Returns false even for the two handled ids, so Component.postEvent goes on to offer them
		// to the parent container.
		return false;
	}
	
	   /**
	    * Builds a user record (node, user id, screen resolution, panel size) into a 50-byte buffer
	    * and sends it with the enroll request as the session parameter.
	    */
	   public void OnApeAttachConfirmMsg()
	   {
			DumpMsg("OnApeAttachConfirm");
			JASUser up = new JASUser();
			up.SetNodeID(m_nodeId);
			up.SetUserID(m_userId);
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension scd = tk.getScreenSize();
			up.SetDesktopResolution(scd.width,scd.height);
			up.SetDesktopSize(screen_size.width,screen_size.height);
	
			int bufferlen = 50;
			byte[] buffer = new byte[bufferlen];
			CByteStream pStream = new CByteStream(buffer,0);
			up.SerializeTo(pStream);
	
			GCC_Session_Key sess_key = new GCC_Session_Key();
			if ( sess_key == null )
			{
				DumpMsg("ERROR, failed to alloc memory for sess_key");
			}
	
			int result = 0,
		    flag = 0;
	
			GCC_Resource_Update_Record[] res_list = new GCC_Resource_Update_Record[1];
			if ( res_list == null ) 
			{
				DumpMsg("ERROR Failed to alloc memory");
			} 
			
			res_list[0] = new GCC_Resource_Update_Record();
			if ( res_list[0] == null ) 
			{
				DumpMsg("ERROR Failed to alloc memory for res_list[0]");
				return;
			}
			
		
			sess_key.application_protocol_type = JAPPSVR_PROTOCOLTYPE_APPLICATION_SHARING;
			sess_key.session_id = m_appViewSessionHandle;
	
			res_list[0].action = 0;
			res_list[0].rsc.rsc_key.rsc_id = "c_session_id";
			res_list[0].rsc.rsc_key.rsc_type = 1;
			res_list[0].rsc.parameter = new MCS_User_Data();
			res_list[0].rsc.parameter.data = buffer;
			res_list[0].rsc.parameter.length = buffer.length;
	
			// Roster option bit 2 adds 0xC, otherwise 4; bit 1 adds 2, so option 3 gives flag 0xE.
			int roster_opt =  JAppShare.getRosterOption();
			if ( (roster_opt & 2) == 2 )
			{
				flag |= 0xc;
			}
			else
			{
				flag |= 4;
			}
	
			if ( (roster_opt & 1) == 1 )
			{
				flag |= 2;
			}
			DumpMsg("AppView, enroll_flag:"+flag);
			if (m_armApe == null)
			{
				DumpMsg("ERROR Invalid value of m_armApe");
				return;
			}
			result = m_armApe.session_enroll_request(
				sess_key, (short)1, res_list, flag, buffer, 0, bufferlen );
			if (result != 0)
			{
				DumpMsg("Enroll errors result= "+result);
			}
	    }

	    /**
	     * Runs after successful enrollment: announces this user with a join PDU and publishes the
	     * remote-control privilege.
	     */
	    public void OnApeEnrollConfirmMsg()
	    {
			DumpMsg("OnApeEnrollConfirm");
			Send_NewTSCEJoinPdu((byte)TS_ASCE_JOIN);
			Send_NewRemoteControlCommandPdu( 
				(byte)TS_USER_PRIVILEGE_COMMAND,
				(byte)TS_RESPOND_PRIVILEGE,  (m_bRemoteControlEnabled?0x00FFFFFF:0));
	    }
	    
	    
	    private ResourceBundle m_res=null; 
	    /**
	     * Loads the bundle once, for the locale MySystem reports, and reuses it.
	     */
	    private String GetString(String str){
	    	if (m_res==null) m_res=ResourceBundle.getBundle("atas", MySystem.getLocale());
			return m_res.getString(str);
		}
	    /**
	     * Prefixes every message with the class name before tracing it.
	     */
	    private void DumpMsg(String msg) {
			log.trace("[" + this.getClass().getName()+"] "+msg);
		}
	} //class jAppViewX
