/*
 * Holds one cached brush: origin, style and hatch bytes plus color.
 */
import java.awt.Color;

class JTSBrushCache
{
	byte m_originX = 0;
	byte m_originY = 0;
	byte m_style = 0;
	byte m_hatch = 0;
	Color m_color = null;
}
