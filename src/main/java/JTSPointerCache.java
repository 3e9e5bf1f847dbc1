import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

class JTSPointerCache
{
	Point m_hotSpot = new Point(0, 0);
	short   m_width;
	short   m_height;
	int[]      bpix;

	/**
	 * Negative sizes clamp to 0, so the pixel array is at least empty and never null afterward.
	 */
	void Reset(short nXHotSpot, short nYHotSpot, short nWidth, short nHeight)
	{
		m_hotSpot.x = nXHotSpot;
		m_hotSpot.y = nYHotSpot;
		m_width = (short)Math.max(0, nWidth);
		m_height = (short)Math.max(0, nHeight);

		bpix = new int[m_width * m_height];
	}
	/**
	 * Draws each row as runs of equal color; only runs whose top byte is nonzero are drawn. The
	 * end of the row flushes its last run.
	 */
	void DrawCursor(Graphics g, int locx, int locy)
	{
		if (bpix == null || m_width <= 0 || m_height <= 0 || bpix.length < m_width * m_height)
			return;
		for (int y = 0; y < m_height; y++)
		{
			int x0 = 0;
			int c0 = bpix[y * m_width];
			for (int x = 0; x <= m_width; x++) {
				int c = x < m_width ? bpix[y * m_width + x] : ~c0;
				if (c != c0) {
					if ((c0 & ~0xffffff) != 0) {
						g.setColor(new Color(c0));
						g.drawLine(locx + x0, locy + y, locx + x - 1, locy + y);
					}
					x0 = x;
					c0 = c;
				}	
			}//x
		}//y
	}
}
