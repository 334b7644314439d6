/*
 * Declares the callbacks Visor.fireEvent invokes; a zoom in or out event calls its own method
 * first and then imageZoomed.
 */
package Telvezo;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface VisorListener extends MouseListener, MouseMotionListener {
	void mouseReleased (VisorEvent event );
	void mouseClicked (VisorEvent event );
	
	void mouseEntered (VisorEvent event );
	void mouseExited (VisorEvent event );
	void mousePressed (VisorEvent event );
	void mouseMoved (VisorEvent e );
	void mouseDragged (VisorEvent e );
	
	void imageZoomedIn(VisorEvent e );
	void imageZoomedOut(VisorEvent e );
	void imageZoomed(VisorEvent e );
	
}
