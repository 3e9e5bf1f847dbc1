/*
 * Records a freehand highlight stroke as points relative to an origin, draws it as a thick
 * half-transparent line, and packs it into a byte array tagged with the highlight annotation type.
 * mouseDragTo appends one point per drag event. ShowMe adds the current origin back before
 * drawing, so the stroke follows the view when it scrolls. NewAnnotationPdu writes the same stored
 * points out. Destruction sets the point list to null, so no other method can be called on the
 * object after it.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.Vector;

public class AnnoObjHilight {
	/**
	 * Holds Point objects in drag order, each relative to the origin passed to mouseDragTo.
	 */
	Vector m_trackList = new Vector();
	int	m_oid;
	Color m_drawingColor;
	jAppViewX m_jav = null;
	
	AnnoObjHilight(jAppViewX av, Color clr, int oid){
		m_jav = av;
		m_oid = oid;
		m_drawingColor = clr;
	}
	byte [] NewAnnotationPdu(){
		int PduLen = 0, WhiteboardMode, UserId;
		int i, len = m_trackList.size();

		// The fixed part is 20 bytes: type byte, three ints (length, user id, object id), mode
		// byte, a byte holding 8, three colour bytes and a point-count short; each point adds two
		// shorts. For example, 5 points give 20 + 5*4 = 40 bytes.
		PduLen = 1+4+4+4+1+1+2+3+ len*4;
		byte ret[] = new byte[PduLen];
		CByteStream cb = new CByteStream(ret, 0);
		UserId = m_jav.m_userId;

		cb.writeByteX((byte)jAppViewX.TS_HILIGHT_ANNOTATION_PDU);
		cb.writeIntX(PduLen);
		cb.writeIntX(UserId);
		cb.writeIntX(m_oid);
		WhiteboardMode = 0;

		cb.writeByteX((byte)WhiteboardMode);

		cb.writeByteX((byte)8);

		cb.writeByteX((byte)m_drawingColor.getRed());
		cb.writeByteX((byte)m_drawingColor.getGreen());
		cb.writeByteX((byte)m_drawingColor.getBlue());

		// Point count and coordinates are cast to short, so values outside -32768..32767 wrap.
		cb.writeShortX((short)len);
		for(i=0;i<len;i++){
			Point p = (Point) m_trackList.elementAt(i);
			cb.writeShortX((short)p.x);
			cb.writeShortX((short)p.y);
		}

		return ret;
	}
	void mouseDragTo(int x, int y, Point org){
		// Subtracting the origin stores the point in image coordinates, independent of the current
		// scroll position.
		m_trackList.addElement(new Point(x-org.x, y-org.y));
	}
	public int getDragTimes()
	{
		return m_trackList.size();
	}
	void Destruction(){
		if(m_trackList != null){
			m_trackList.removeAllElements();
			m_trackList = null;
		}
	}
	void ShowMe(Graphics gc, Point org) {
		Graphics2D g = (Graphics2D)gc;
		Point p = null;
		GeneralPath path = new GeneralPath();
		int i, width=3;
		// The first point starts the path and each later point extends it; an empty list gives an
		// empty path.
		for(i=0; i<m_trackList.size(); i++){
			p = (Point) m_trackList.elementAt(i);
			if(i==0){
				path.moveTo(p.x+org.x, p.y+org.y);
			}else{
				path.lineTo(p.x+org.x, p.y+org.y);
			}
		}
		Composite oldComposite = g.getComposite();
		Stroke old_stroke = g.getStroke();
		
		g.setPaint(m_drawingColor);
		// The stroke is twice width, 6 pixels, with round caps and joins; drawn at 0.5 alpha over
		// what is already painted.
		g.setStroke(new BasicStroke(width*2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.draw(path);
		
		// The previous composite and stroke are put back so later drawing on the same Graphics is
		// not half-transparent or thick.
		g.setComposite(oldComposite);
		g.setStroke(old_stroke);
	}
}
