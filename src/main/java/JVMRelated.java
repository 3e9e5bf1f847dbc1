import java.awt.Container;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

/**
 * The full-screen window of the viewer.
 */
class JVMRelated
{
	/**
	 * An undecorated frame, so it can take the keyboard focus on its own.
	 */
	static Window GetFullScreenWindow(JFrame owner)
	{
		// Only the owner's title is copied; bounds and content are set by the caller.
		JFrame w = new JFrame(owner.getTitle());
		w.setUndecorated(true);
		return w;
	}
	/**
	 * w must be a RootPaneContainer, such as the frame from GetFullScreenWindow; any other Window
	 * throws ClassCastException.
	 */
	static void FullScreenWindowSetContentPane(Window w, Container pane)
	{
		((RootPaneContainer)w).setContentPane(pane);
	}
}
