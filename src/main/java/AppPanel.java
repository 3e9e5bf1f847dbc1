/*
 * Desktop pane that hosts the shared-screen viewer and a draggable overlay button opening the
 * sharing popup menu. A plain left press on the button pops up the menu; a press with another
 * button or with Ctrl held records a grab point for dragging the button instead. Menu actions are
 * matched in actionPerformed by each item's localized label text, so the change*Label methods that
 * swap an item's text also switch which action a click on it runs. BuildMenu rebuilds the menu
 * from session state and is called from the constructor and from EnableRemoteControl. Viewer
 * actions go through m_asPanel, which SetPanel supplies.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputAdapter;

class AppPanel extends JDesktopPane implements ActionListener{
	JAppShare m_parent=null;
	jAppViewX m_asPanel=null;

	Image m_buttonFace;
	JPanel m_buttonPanel;

	JPopupMenu m_shareMenu = new JPopupMenu();
	/**
	 * Each item's label text is also its action command, which is what actionPerformed compares
	 * against.
	 */
	JMenuItem m_reqRemotePopupMenuItem = new JMenuItem(GetString("JAppShare.RequestRemoteControlMenuText")),
			  m_reqAnnoPopupMenuItem = new JMenuItem(GetString("JAppShare.RequestAnnotationMenuText")),
			  m_fullscreenMenuItem = new JMenuItem(GetString("JAppShare.ShowFullScreenViewMenuText")),
			  m_bringToFront = new JMenuItem(GetString("JAppShare.BringSharedApplicationToFrontMenuText")),
			  m_stopSharing;
	JMenu m_colorMenu = new JMenu(GetString("JAppShare.AnnotationColorMenuText"));
	boolean m_bRemoteControlEnabled;

	public AppPanel(JAppShare share) {
		m_parent=share;
		setLayout(null);
		if(m_parent.m_bRAInSession)
			m_buttonFace = MySystem.loadImage("remotecomputer");
		else
			m_buttonFace = MySystem.loadImage("sharing");

		m_buttonPanel = new JPanel(){
			public void paintComponent(Graphics g){
				if(m_buttonFace != null)
					g.drawImage(m_buttonFace, 0,0, this);
			}
		};
		add(m_buttonPanel, JLayeredPane.PALETTE_LAYER);
		// The button starts far to the right; arrangeButton pulls it back inside the pane whenever
		// the pane is reshaped.
		m_buttonPanel.setBounds(2000, 5, 100, 20);

		MouseInputAdapter mouseHandler = new MouseInputAdapter(){
			int x, y;
			public void mouseDragged(MouseEvent e){
				// Dragging moves the button only for a non-left-button drag or a Ctrl drag,
				// keeping the grab offset recorded in mousePressed.
				if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0 || (e.getModifiers() & InputEvent.CTRL_MASK) != 0){
					e.getComponent().setLocation(e.getComponent().getX()+e.getX()-x,
											 e.getComponent().getY()+e.getY()-y);
				}
			}
			public void mousePressed(MouseEvent e){
				// True only when button 1 is down and Ctrl is not, which opens the menu instead of
				// starting a drag.
				if((e.getModifiers() & (InputEvent.BUTTON1_MASK+InputEvent.CTRL_MASK))
				   == InputEvent.BUTTON1_MASK){
					PopupSharingMenu(e);
				}else{
					x = e.getX();
					y = e.getY();
				}
			}
		};
		m_buttonPanel.addMouseMotionListener(mouseHandler);
		m_buttonPanel.addMouseListener(mouseHandler);

		// The items kept across rebuilds get their listener once.
		m_reqRemotePopupMenuItem.addActionListener(this);
		m_reqAnnoPopupMenuItem.addActionListener(this);
		m_fullscreenMenuItem.addActionListener(this);
		m_bringToFront.addActionListener(this);
		BuildMenu();
	}
	public void PopupSharingMenu(MouseEvent e){
		// Converts the press from button coordinates to pane coordinates by adding the button's
		// position.
		int _x = e.getX()+e.getComponent().getX(), _y = e.getY()+e.getComponent().getY();
		m_shareMenu.show(this, _x, _y);
		if(MySystem.IsMacOSX()){
			// keep the menu inside the screen
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			boolean bAdjusted = false;
			// Only on macOS: if the shown menu would cross the right or bottom screen edge, the
			// position is pulled back and the menu shown again; the vertical case subtracts a
			// further 22 pixels.
			if(_x + getParent().getX()+getX() + m_shareMenu.getWidth()> d.width){
				_x = d.width - (getParent().getX()+getX()+m_shareMenu.getWidth());
				bAdjusted = true;
			}
			if(_y + getParent().getY()+getY()+ m_shareMenu.getHeight() > d.height){
				_y = d.height - (getParent().getY() + 22 + getY() + m_shareMenu.getHeight());
				bAdjusted = true;
			}
			if(bAdjusted)
				m_shareMenu.show(this, _x, _y);
		}
	}
	public void reshape(int x, int y, int width, int height){
		super.reshape(x, y, width, height);
		if(m_asPanel != null){
			// The viewer always fills the whole pane.
			m_asPanel.reshape(0,0, width, height);
		}
		arrangeButton();
	}
	void arrangeButton(){
		// keep the button show-up within the window
		Dimension size = size();
		Point pos = m_buttonPanel.location();
		Dimension bs = new Dimension(100, 20);
		if(m_buttonFace != null)
			{ bs.width = m_buttonFace.getWidth(null); bs.height = m_buttonFace.getHeight(null); }
		// Example: pane 800 wide, button at x 2000 with a face 100 wide gives x = 800 - 100 - 40 =
		// 660.
		if(pos.x > size.width) pos.x = size.width - bs.width - 40;
		if(pos.y > size.height) pos.y = size.height - bs.height - 40;
		if(pos.x < 0) pos.x = 0;
		if(pos.y < 0) pos.y = 0;
		m_buttonPanel.setBounds(pos.x, pos.y, bs.width, bs.height);
	}
	void SetPanel(jAppViewX panel){
		m_asPanel = panel;
		add(m_asPanel);
	}


	public void EnableRemoteControl(boolean bEnable){
		m_bRemoteControlEnabled = bEnable;
		BuildMenu();
	}

	/**
	 * Rebuilt whenever remote control is toggled.
	 */
	void BuildMenu(){
		JMenuItem tempMenuItem = null;
		m_shareMenu.setVisible(false);
		// Items kept across rebuilds got their listener in the constructor; the swatches, the
		// return item and the stop item are created anew below and get it here.
		m_shareMenu.removeAll();

		m_colorMenu.removeAll();
		if(!m_parent.m_bRAInSession){
			if(m_bRemoteControlEnabled){
				m_shareMenu.add(m_reqRemotePopupMenuItem);
				m_shareMenu.addSeparator();
			}

			m_shareMenu.add(m_reqAnnoPopupMenuItem);

			m_shareMenu.add(m_colorMenu);
			Icon image=null;
			// Twelve swatches, one per colour index 0..11, in that order from top to bottom.
			for(int i=0; i<12; i++){
				image = getIconNo(i);
				tempMenuItem = new JMenuItem(image);
				tempMenuItem.addActionListener(this);
				m_colorMenu.add(tempMenuItem);
			}

			// Colors are enabled only while the annotation label shows annotation as granted.
			changeAnnotationLabel(m_reqAnnoPopupMenuItem.getText());
			m_shareMenu.addSeparator();
		}
		m_shareMenu.add(m_fullscreenMenuItem);
		m_shareMenu.addSeparator();
		if(!m_parent.m_bRAInSession){
			m_shareMenu.add(m_bringToFront);
			changeRemoteControlLabel(m_reqRemotePopupMenuItem.getText());
			m_shareMenu.addSeparator();
		}
		tempMenuItem = new JMenuItem(GetString("JAppShare.ReturnToMeetingWindowMenuText"));
		tempMenuItem.addActionListener(this);
		m_shareMenu.add(tempMenuItem);	
		// session_data: 2 = desktop, 3 = web browser
		String name = m_parent.m_bRAInSession?GetString("JAppShare.StopRemoteComputerSharingMenuText"):
			(m_parent.session_data==2)?GetString("JAppShare.StopDesktopSharingMenuText"):
				(m_parent.session_data==3)?GetString("JAppShare.StopWebBrowserSharingMenuText"):
					GetString("JAppShare.StopApplicationSharingMenuText");
		m_stopSharing = new JMenuItem(name);
		m_stopSharing.addActionListener(this);
		m_shareMenu.add(m_stopSharing);
	}
	public Icon getIconNo(int i_color_type){
		// Each swatch is an 88x16 image filled with one colour.
		BufferedImage img = new BufferedImage(88, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		g.setColor(MySystem.ParseColor(i_color_type));
		g.fillRect(0, 0, 88, 16);
		return new ImageIcon(img);
	}
	void changeRemoteControlLabel(String str){
		m_reqRemotePopupMenuItem.setText(str);
		// Bring-to-front is enabled only while the remote control item shows something other than
		// its request text.
		if(str.equals(GetString("JAppShare.RequestRemoteControlMenuText")))
			m_bringToFront.setEnabled(false);
		else
			m_bringToFront.setEnabled(true);
	}
	void changeAnnotationLabel(String str){
		m_reqAnnoPopupMenuItem.setText(str);
		// The colour menu is enabled only while the annotation item shows something other than its
		// request text.
		if(str.equals(GetString("JAppShare.RequestAnnotationMenuText")))
			m_colorMenu.setEnabled(false);
		else
			m_colorMenu.setEnabled(true);
	} 
	void changeFullscreenLabel(String str){
		m_fullscreenMenuItem.setText(str);
	}
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Because no explicit action command is set, getActionCommand returns the item's text
		// here.
		if(cmd.equals(GetString("JAppShare.RequestRemoteControlMenuText")))
			m_asPanel.OnUIRequestRemoteCtrl();
		else if(cmd.equals(GetString("JAppShare.StopRemoteControlMenuText")))
			m_asPanel.OnUIGiveupRemoteCtrl();
		else if(cmd.equals(GetString("JAppShare.RequestAnnotationMenuText")))
			m_asPanel.OnUIRequestAnnotationPriv();
		else if(cmd.equals(GetString("JAppShare.StopAnnotationMenuText")))
			m_asPanel.OnUIGiveupAnnotationPriv();
		else if(cmd.equals(GetString("JAppShare.ShowFullScreenViewMenuText")))
			m_parent.SwitchFullScreen(true);
		else if(cmd.equals(GetString("JAppShare.RestoreViewMenuText")))
			m_parent.SwitchFullScreen(false);
		else if(cmd.equals(GetString("JAppShare.BringSharedApplicationToFrontMenuText")))
			m_asPanel.OnUIBringupSharingApps();
		else if(cmd.equals(GetString("JAppShare.ReturnToMeetingWindowMenuText")))
			m_parent.m_confui.OnASCallback(1, null);
		else if(cmd.equals(GetString("JAppShare.StopRemoteComputerSharingMenuText"))
				|| cmd.equals(GetString("JAppShare.StopDesktopSharingMenuText"))
				|| cmd.equals(GetString("JAppShare.StopWebBrowserSharingMenuText")) 
				|| cmd.equals(GetString("JAppShare.StopApplicationSharingMenuText")))
			m_parent.ATDeleteInstance();
		else{
			// color items: the row position within the color menu selects the color
			JMenuItem m = (JMenuItem)e.getSource();
			// Any item whose text matches none of the labels lands here, including the icon-only
			// swatches. The row index comes from the item's y over its height, plus 300; for
			// example a third swatch at y 32 with height 16 gives 2 + 300 = 302.
			m_asPanel.m_color_type = m.getY()/m.getHeight()+300;
		}
	}
	private ResourceBundle m_res=null;
	private String GetString(String key){
		// The "atas" bundle is loaded once, for the locale from MySystem, on the first lookup.
		if(m_res==null){
			Locale l = MySystem.getLocale();
			m_res = ResourceBundle.getBundle("atas", l);
		}
		return m_res.getString(key);
	}
	private void DumpMsg(String msg){
		log.trace("["+getClass().getName()+"] " + msg);
	}
}
