/*
 * Holds a cached rectangle list and its count; Reset empties both.
 */
import java.awt.Rectangle;

class JTSRegionCache {
	short m_numOfRect = 0;
	Rectangle[] m_rect_list = null;
	
	void Reset(){
		m_numOfRect = 0;
		m_rect_list = null;
	}
}
