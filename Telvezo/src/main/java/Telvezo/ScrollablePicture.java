/*
 * Shows an image icon inside a scroll pane and acts as the mouse source for its Visor: each mouse
 * event it handles is wrapped in a VisorEvent and passed to the Visor's fireEvent. Painting calls
 * back into the same Visor for the point and compass-rose overlays. Unit scrolling snaps the view
 * to multiples of maxUnitIncrement, which the Visor resets when the rulers change units.
 */
package Telvezo;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

//A class that implements a scrollable picture
public class ScrollablePicture extends JLabel implements Scrollable, MouseListener, MouseMotionListener {
	
	Visor visor = null;
    /**
     * Scroll step in pixels; it must be nonzero because unit scrolling divides by it.
     */
    private int maxUnitIncrement = 1;

    public ScrollablePicture(ImageIcon i, int m, Visor vis) {
        super(i);
        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        maxUnitIncrement = m;
        visor = vis;
        addMouseListener(this); // Para detectar clicks del raton
        addMouseMotionListener(this);
    } 
    
    public void mouseEntered(MouseEvent e ){}
	/**
	 * Exits are forwarded for any button, while enters are not forwarded at all.
	 */
	public void mouseExited(MouseEvent e ){
		if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSEEXITED, new VisorEvent(e) );
	}
	public void mousePressed(MouseEvent e ){
		// esto para sacar las coordenadas de los puntos de la imagen de verdad
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSEPRESSED, new VisorEvent(e) );
		}
	}
	public void mouseReleased(MouseEvent e ){
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSERELEASED, new VisorEvent(e) );
		}
	}
	public void mouseClicked(MouseEvent e ){
		// esto para saber si hay que detectar un ptp de vuelo un centro de la rosa
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSECLICKED, new VisorEvent(e) );
		} else if (e.getButton() == MouseEvent.BUTTON2) {
			// el boton central no lanza ningun evento
		} else if (e.getButton() == MouseEvent.BUTTON3) {
			if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSECLICKED, new VisorEvent(e) );
		}
	}
	
	public void mouseDragged (MouseEvent e ) {
		if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSEDRAGGED, new VisorEvent(e) );
	}
	
	public void mouseMoved (MouseEvent e ) {
		if (visor!=null) visor.fireEvent(VisorEvent.VISOR_MOUSEMOVED, new VisorEvent(e) );
	}

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {

        int currentPosition = 0;
        if (orientation == SwingConstants.HORIZONTAL)
            currentPosition = visibleRect.x;
        else 
            currentPosition = visibleRect.y;

        if (direction < 0) {
            // Scrolling back lands on the previous multiple: with step 10 at position 23 this
            // returns 3, reaching 20; at 20 the remainder is 0, so a full 10 is returned.
            int newPosition = currentPosition - (currentPosition / maxUnitIncrement) * maxUnitIncrement;
            return (newPosition == 0) ? maxUnitIncrement : newPosition;
        } else {
            // Scrolling forward lands on the next multiple: at position 23 with step 10 this
            // returns 7, reaching 30.
            return ((currentPosition / maxUnitIncrement) + 1) * maxUnitIncrement - currentPosition;
        } 

    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {

        // A page keeps one unit of the old view visible, so a 300-pixel view with step 10 pages by
        // 290.
        if (orientation == SwingConstants.HORIZONTAL)
            return visibleRect.width - maxUnitIncrement;
        else
            return visibleRect.height - maxUnitIncrement;
    }

    /**
     * False keeps the label at its image size, so the scroll pane shows scroll bars instead of
     * stretching it.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    } 

    public void setMaxUnitIncrement(int pixels) {
        maxUnitIncrement = pixels;
    }
    
    
    
	protected void paintComponent(Graphics g) {
	    // The icon is drawn first so that the points, and then the rose, paint over it.
	    super.paintComponent(g);
        if (visor!=null){
        	visor.pintar_puntos(g);
        	visor.pintar_rosa_vientos(g);
        }
	}
	
	

}
