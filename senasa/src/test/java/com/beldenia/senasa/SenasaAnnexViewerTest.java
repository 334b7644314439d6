/*
 * Starts the whole program through SenasaAnnexViewer.main, finds its window by title and the Visor
 * inside it, then checks the first annex, its scale and its buttons. It also checks that the
 * numbered buttons switch annexes and clear the points. The frame and visor are static and shared
 * by both tests.
 */
package com.beldenia.senasa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Telvezo.ScrollablePicture;
import Telvezo.Visor;

/** The program as its main starts it. */
class SenasaAnnexViewerTest {
	static JFrame frame;
	static Visor visor;

	/**
	 * Collects every match in the tree, depth-first, into the list it is given.
	 */
	static <T extends Component> List<T> buscar(Container c, Class<T> tipo, List<T> hallados) {
		for (Component h : c.getComponents()) {
			if (tipo.isInstance(h)) hallados.add(tipo.cast(h));
			if (h instanceof Container) buscar((Container) h, tipo, hallados);
		}
		return hallados;
	}

	static void enEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@BeforeAll
	static void arrancar() throws Exception {
		SenasaAnnexViewer.main(new String[0]);
		// Polls every 20 ms, up to 500 times, for the showing frame titled "SENASA Annex Viewer",
		// then takes the last Visor found in its content pane.
		for (int i = 0; i < 500 && visor == null; i++) {
			Thread.sleep(20);
			enEdt(() -> {
				for (Frame f : Frame.getFrames())
					if (f.isShowing() && "SENASA Annex Viewer".equals(f.getTitle())) frame = (JFrame) f;
				if (frame != null) buscar(frame.getContentPane(), Visor.class, new ArrayList<Visor>()).forEach(v -> visor = v);
			});
		}
		// Running an empty task on the event thread waits until the events already queued have
		// run.
		enEdt(() -> {});
		assertNotNull(visor);
	}

	static JToggleButton boton(String texto) {
		// Returns the first toggle button with the given text; get() throws if there is none.
		return buscar(frame.getContentPane(), JToggleButton.class, new ArrayList<JToggleButton>()).stream()
				.filter(b -> texto.equals(b.getText())).findFirst().get();
	}

	@Test
	void startsOnAnnexOneWithScaleAndButtons() {
		// Annex one is 1200x900 at 0.15 NM per pixel. All three buttons show, "1" is selected, and
		// it sits lower on screen than the first toggle button in the tree.
		assertTrue(frame.getContentPane().getComponent(0) instanceof SenasaAnnexViewer);
		assertEquals(1200, visor.get_image().getWidth());
		assertEquals(900, visor.get_image().getHeight());
		assertEquals(0.15, visor.pix2NM(1), 1e-12);
		for (String n : new String[] {"1", "2", "3"}) assertTrue(boton(n).isShowing());
		assertTrue(boton("1").isSelected());
		assertTrue(boton("1").getLocationOnScreen().y > buscar(frame.getContentPane(), JToggleButton.class, new ArrayList<JToggleButton>()).get(0).getLocationOnScreen().y);
	}

	@Test
	void buttonsSwitchAnnexesAndResetTheViewer() throws Exception {
		ScrollablePicture picture = buscar(visor, ScrollablePicture.class, new ArrayList<ScrollablePicture>()).get(0);
		// A click at (5,5) and the pointer at (5,25) give 20. After switching to annex two the
		// points are gone, so the same pointer gives -1.
		enEdt(() -> picture.dispatchEvent(new MouseEvent(picture, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		visor.elegir_puntos(new Point2D.Double(5, 25));
		assertEquals(20, visor.distancia_puntos());

		enEdt(() -> boton("2").doClick());
		assertEquals(1000, visor.get_image().getWidth());
		assertEquals(800, visor.get_image().getHeight());
		visor.elegir_puntos(new Point2D.Double(5, 25));
		assertEquals(-1, visor.distancia_puntos());

		// The test ends back on annex one, 1200x900, in the shared frame.
		enEdt(() -> boton("3").doClick());
		assertEquals(800, visor.get_image().getWidth());
		enEdt(() -> boton("1").doClick());
		assertEquals(1200, visor.get_image().getWidth());
		assertEquals(900, visor.get_image().getHeight());
	}
}
