/*
 * Panel that shows the shared image shifted by a view point and keeps its scroll bars in step with
 * that point. Each paint pulls a fresh image from the owning viewer through OnRefreshImage, which
 * is also handed m_img_size to fill. AdjustViewPoint then clamps the view point and updates the
 * bars. The image is drawn at the view point, and the viewer gets OnImgViewerPaint to draw over
 * it. The view point is zero or negative: it is the image's offset inside the panel, and each
 * scroll bar value is its negation.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class AppImgCanvas extends JPanel{
	JScrollBar m_hsb=null, m_vsb=null;
	Image m_img=null;
	Point m_view_point = null;
	Dimension m_view_size=null, m_img_size=null, m_zoom_size=null;
	/**
	 * Set whenever panel size, view point or image changes; only AdjustViewPoint clears it.
	 */
	boolean m_bNeedAdjuestVP = true;
	jAppViewX m_appviewer = null;
	
	AppImgCanvas(jAppViewX av){
		m_appviewer = av;
		m_view_point = new Point(0,0);
		m_img_size = new Dimension(0,0);
		m_zoom_size = new Dimension(0,0);
		m_view_size = new Dimension(0,0);
	}

	public void reshape(int x, int y, int width, int height){
		super.reshape(x, y, width, height);
		m_view_size.width=width; m_view_size.height=height;
		m_bNeedAdjuestVP = true;
	}
	void SetViewPointX(int x){
		m_view_point.x = x;
		m_bNeedAdjuestVP = true;
	}
	void SetViewPointY(int y){
		m_view_point.y = y;
		m_bNeedAdjuestVP = true;
	}
	
	void SetHScrollBar(JScrollBar hsb){
		m_hsb = hsb;
	}
	void SetVScrollBar(JScrollBar vsb){
		m_vsb = vsb;
	}
	void AdjustViewPoint(){
		// The zoom size is simply the image size; the image is drawn at its own size.
		m_zoom_size.width = m_img_size.width;
		m_zoom_size.height = m_img_size.height;
		int dis;
		if(m_zoom_size.width>m_view_size.width){
			dis = m_view_size.width;
			// Clamps so the image's right edge never leaves the panel's right edge. Example: image
			// 1000 wide, view 400: the offset may go down to -600, so x = -700 becomes -600.
			if(Math.abs(m_view_point.x) > m_zoom_size.width - dis){
				m_view_point.x = dis - m_zoom_size.width;
			}
			if(m_hsb != null){
				// Because dis equals the view width, max is the image width; with a visible amount
				// equal to the view width the bar value runs from 0 to image width minus view
				// width.
				int max = m_zoom_size.width + m_view_size.width - dis;
				// The viewer is removed as listener while setValues runs, so the bar update is not
				// reported back to it as a user scroll.
				m_hsb.removeAdjustmentListener(m_appviewer);
				m_hsb.setValues(-m_view_point.x, m_view_size.width, 0, max);
				m_hsb.addAdjustmentListener(m_appviewer);
				m_hsb.enable();
			}
		}else{
			// When the image fits, the offset is reset to 0 and the bar is disabled.
			m_view_point.x = 0;
			if(m_hsb != null)
				m_hsb.disable();
		}
		
		if(m_zoom_size.height>m_view_size.height){
			dis = m_view_size.height;
			if(Math.abs(m_view_point.y) > m_zoom_size.height - dis){
				m_view_point.y = dis - m_zoom_size.height;
			}
			if(m_vsb != null){		
				int max = m_zoom_size.height + m_view_size.height - dis;
				m_vsb.removeAdjustmentListener(m_appviewer);
				m_vsb.setValues(-m_view_point.y, m_view_size.height, 0, max);
				m_vsb.addAdjustmentListener(m_appviewer);
				m_vsb.enable();
			}
		}else{
			m_view_point.y = 0;
			if(m_vsb != null)
				m_vsb.disable();
		}
		
		m_bNeedAdjuestVP = false;
	}
	void ClearBackGround(){
		m_img = null;
	}
	public void RefreshImg(){
		m_img = m_appviewer.OnRefreshImage(m_img_size);
		m_bNeedAdjuestVP = true;
	}
	public void paintComponent(Graphics g){
		// RefreshImg always sets the flag, so every paint also runs AdjustViewPoint.
		RefreshImg();
		if(m_bNeedAdjuestVP){
			AdjustViewPoint();
		}
		if(m_img != null)
			g.drawImage(m_img, m_view_point.x, m_view_point.y, m_zoom_size.width, m_zoom_size.height, this);
		m_appviewer.OnImgViewerPaint(g, m_view_point, m_zoom_size, m_img);
	}

	private void DumpMsg(String msg){
		log.trace("["+getClass().getName()+"] " + msg);
	}
}
