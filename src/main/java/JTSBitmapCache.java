/*
 * Holds one cached image and a flip flag; no behaviour.
 */
import java.awt.Image;

class JTSBitmapCache
{
	Image m_image = null;
	boolean m_flip = false;
}
