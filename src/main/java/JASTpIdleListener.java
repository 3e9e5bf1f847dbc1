/**
 * Passes OnTpIdle from the TpIdleListener base on to the viewer given at construction, and does
 * nothing if that viewer is null.
 */
class JASTpIdleListener extends TpIdleListener{
	jAppViewX m_jav = null;
	JASTpIdleListener(jAppViewX jav){
		m_jav = jav;
	}
	void OnTpIdle(){
		if(m_jav != null)
			m_jav.OnTpIdle();
	}
}
