/*
 * Tests Visor directly, without the applet: its point list and point limit, distances, zoom events
 * and their info, ScrollablePicture scroll steps, mouse forwarding and transparent scaling. Each
 * test adds points or listeners to the visor field, then checks the outcome through
 * package-visible state such as ptos, p0s and p1.
 */
package Telvezo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

/** Visor and its events, as callers in package Telvezo use them. */
class VisorTest {
	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh 300x200 visor over
	 * one 100x50 image, with 0.5 given for that image.
	 */
	Visor visor = new Visor(300, 200, null, new ImageIcon[] {new ImageIcon(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB))},
			new double[] {0.5}, Color.BLUE, Color.RED);

	void punto(int x, int y) {
		// Adds a point the way a click at (x, y) on the visor would.
		visor.add_pto(new VisorEvent(visor, x, y));
	}

	@Test
	void pointLimitsAndChosenPoints() {
		// The line from (0,0) to the pointer at (30,40) is a 3-4-5 triangle, so the distance is
		// 50.
		punto(0, 0);
		visor.elegir_puntos(new Point2D.Double(30, 40));
		assertEquals(50, visor.distancia_puntos());
		punto(60, 80);
		punto(90, 90);
		// The third point is refused, so the limit here is two points.
		assertEquals(2, visor.ptos.size());
		// at the limit the last point ends the line and the pointer is ignored
		visor.elegir_puntos(new Point2D.Double(500, 500));
		// Only the fixed segment (0,0)-(60,80) is left, which is 100, because the pointer no
		// longer counts.
		assertEquals(100, visor.distancia_puntos());
		assertEquals(1, visor.p0s.size());

		// With no limit a third point is taken: the segments of 100 and 80, plus 30 from (60,0) to
		// the pointer, give 210.
		visor.borrarLimitePtos();
		punto(60, 0);
		visor.elegir_puntos(new Point2D.Double(60, 30));
		assertEquals(100 + 80 + 30, visor.distancia_puntos());
		assertEquals(30, visor.distancia_ultima_linea());
		// Setting the limit again holds the list at its three points, so (1,1) is refused.
		visor.establecerLimitePtos();
		punto(1, 1);
		assertEquals(3, visor.ptos.size());

		// above the limit nothing is drawn
		visor.limite_ptos = 1;
		// With three points and a limit of one, no segment and no pointer line is kept, and the
		// distance reads -1.
		visor.elegir_puntos(new Point2D.Double(1, 1));
		assertTrue(visor.p0s.isEmpty());
		assertNull(visor.p1);
		assertEquals(-1, visor.distancia_puntos());
	}

	@Test
	void zoomFiresInThenZoomedWithInfoAndRemovedListenersHearNothing() {
		List<String> oidos = new ArrayList<String>();
		VisorAdapter oyente = new VisorAdapter() {
			public void imageZoomedIn(VisorEvent e) { oidos.add("in"); }
			public void imageZoomedOut(VisorEvent e) { oidos.add("out"); }
			public void imageZoomed(VisorEvent e) { oidos.add(e.getInfo("zoom") + " " + e.getInfo("width") + "x" + e.getInfo("height")); }
		};
		visor.addVisorListener(oyente);
		// From the starting level zoom(-1) returns false and fires nothing. zoom(+1) fires
		// imageZoomedIn, then imageZoomed with zoom 2 and the doubled size 200x100.
		assertFalse(visor.zoom(-1));
		assertTrue(oidos.isEmpty());
		assertTrue(visor.zoom(+1));
		assertEquals(List.of("in", "2 200x100"), oidos);
		// The 0.5 given per pixel is halved at zoom 2: 0.25.
		assertEquals(0.25, visor.pix2NM(1));
		assertTrue(visor.zoom(-1));
		assertEquals(List.of("in", "2 200x100", "out", "1 100x50"), oidos);

		visor.removeVisorListener(oyente);
		visor.zoom(+1);
		// The removed listener hears the last zoom nothing, so the list stays at four entries.
		assertEquals(4, oidos.size());
	}

	@Test
	void eventInfoKeepsFirstValue() {
		VisorEvent e = new VisorEvent(visor, "zoom", 2);
		// addInfo refuses a key that is already there and keeps 2. A missing key reads as the
		// empty string.
		assertFalse(e.addInfo("zoom", 3));
		assertEquals(2, e.getInfo("zoom"));
		assertEquals("", e.getInfo("falta"));
	}

	@Test
	void pictureScrollsBySteps() {
		// With a step of 10, a unit scroll goes to the next multiple of 10 in its direction, or a
		// whole step if it is already on one: x 25 back is 5, y 20 back is 10, y 25 forward is 5,
		// x 20 forward is 10. A block scroll is the visible length minus one step: 100-10 = 90 and
		// 80-10 = 70.
		ScrollablePicture p = new ScrollablePicture(null, 10, null);
		assertEquals(5, p.getScrollableUnitIncrement(new Rectangle(25, 0, 100, 80), SwingConstants.HORIZONTAL, -1));
		assertEquals(10, p.getScrollableUnitIncrement(new Rectangle(0, 20, 100, 80), SwingConstants.VERTICAL, -1));
		assertEquals(5, p.getScrollableUnitIncrement(new Rectangle(0, 25, 100, 80), SwingConstants.VERTICAL, 1));
		assertEquals(10, p.getScrollableUnitIncrement(new Rectangle(20, 0, 100, 80), SwingConstants.HORIZONTAL, 1));
		assertEquals(90, p.getScrollableBlockIncrement(new Rectangle(0, 0, 100, 80), SwingConstants.HORIZONTAL, 1));
		assertEquals(70, p.getScrollableBlockIncrement(new Rectangle(0, 0, 100, 80), SwingConstants.VERTICAL, 1));
	}

	@Test
	void mouseEventsReachVisorListeners() {
		List<String> oidos = new ArrayList<String>();
		visor.addVisorListener(new VisorAdapter() {
			public void mouseClicked(VisorEvent e) { oidos.add("click " + e.getButton() + " " + e.getX()); }
			public void mouseMoved(VisorEvent e) { oidos.add("move " + e.getY()); }
			public void mousePressed(VisorEvent e) { oidos.add("press"); }
		});
		ScrollablePicture p = visor.picture;
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 7, 8, 1, false, MouseEvent.BUTTON3));
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 7, 8, 1, false, MouseEvent.BUTTON2));
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 7, 8, 1, false, MouseEvent.BUTTON3));
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, 7, 8, 0, false, MouseEvent.NOBUTTON));
		// Only the button-3 click and the move reach the listener. The button-2 click and the
		// press add nothing.
		assertEquals(List.of("click 3 7", "move 8"), oidos);
	}

	@Test
	void transparentScalingKeepsAlpha() {
		// A fully transparent 4x4 image scaled to 8x6 comes back 8 wide and still has alpha 0.
		BufferedImage bi = (BufferedImage) Visor.escalar_imagen_transparente(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), 8, 6).getImage();
		assertEquals(8, bi.getWidth());
		assertEquals(0, bi.getRGB(3, 3) >>> 24);
	}
}
