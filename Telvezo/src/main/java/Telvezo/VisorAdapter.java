/*
 * Gives every VisorListener method an empty default, so a listener overrides only the events it
 * needs. The mouse methods pass the event to MouseAdapter's matching no-op handler, and the zoom
 * methods do nothing.
 */
package Telvezo;

import java.awt.event.MouseAdapter;

public class VisorAdapter extends MouseAdapter implements VisorListener {
	VisorAdapter(){}
	
	public void mouseReleased(VisorEvent event ){
		super.mouseReleased ( event );
	}
	public void mouseClicked(VisorEvent event ){
		super.mouseClicked ( event );
	}
	public void mouseEntered(VisorEvent event ){
		super.mouseEntered ( event );
	}
	public void mouseExited(VisorEvent event ){
		super.mouseExited ( event );
	}
	public void mousePressed(VisorEvent event ){
		super.mousePressed ( event );
	}
	public void mouseMoved(VisorEvent e ){
		super.mouseMoved ( e );
	}
	public void mouseDragged (VisorEvent e ) {
		super.mouseDragged ( e );
	}
	
	public void imageZoomedIn(VisorEvent e ) {}
	public void imageZoomedOut(VisorEvent e ) {}
	public void imageZoomed (VisorEvent e ) {}
}
