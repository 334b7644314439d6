/*
 * Starts VisualizadorMapa the way a host page would: an AppletStub serves the name/value
 * parameters, then init runs. The tests then drive the applet on the Swing event thread with
 * made-up mouse events and button clicks. Helpers poll the event thread until some state appears,
 * search the component tree for buttons and dialogs, and build PNG data. The tests check image
 * sources, scale forms, debug output, each measuring tool, zoom, saving and the rulers.
 */
package Telvezo;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The applet as its host starts it: parameters through an AppletStub, then init(). */
class VisualizadorMapaTest {
	/**
	 * A fresh folder for each test, used as the codebase and document base for most starts.
	 */
	@TempDir File tmp;

	/**
	 * Parameters come in pairs, name then value. Lookup is exact, so names must match in case.
	 * After init the helper waits until visor is set before it returns.
	 */
	static VisualizadorMapa arrancar(File codebase, String... parametros) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < parametros.length; i += 2) p.put(parametros[i], parametros[i + 1]);
		VisualizadorMapa applet = new VisualizadorMapa();
		URL base = codebase.toURI().toURL();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public String getParameter(String name) { return p.get(name); }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		applet.init();
		esperar(() -> applet.visor != null);
		return applet;
	}

	VisualizadorMapa arrancar(String... parametros) throws Exception {
		return arrancar(tmp, parametros);
	}

	static void enEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs the condition on the event thread up to 500 times, 20 ms apart, about ten seconds in
	 * all, then fails with "timed out". The one-element array carries the result out of the
	 * lambda.
	 */
	static void esperar(BooleanSupplier condicion) throws Exception {
		boolean[] ok = new boolean[1];
		for (int i = 0; i < 500 && !ok[0]; i++) {
			enEdt(() -> ok[0] = condicion.getAsBoolean());
			if (!ok[0]) Thread.sleep(20);
		}
		assertTrue(ok[0], "timed out");
	}

	static void raton(VisualizadorMapa a, int id, int x, int y, int boton) throws Exception {
		// Sends the event straight to the picture on the event thread, with a click count of 1.
		enEdt(() -> a.visor.picture.dispatchEvent(new MouseEvent(a.visor.picture, id, 0, 0, x, y, 1, false, boton)));
	}

	static void click(VisualizadorMapa a, int x, int y) throws Exception {
		raton(a, MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON1);
	}

	static void mover(VisualizadorMapa a, int x, int y) throws Exception {
		raton(a, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON);
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T buscar(Container c, Class<T> tipo, Predicate<T> cumple) {
		for (Component h : c.getComponents()) {
			if (tipo.isInstance(h) && cumple.test((T) h)) return (T) h;
			if (h instanceof Container) {
				T r = buscar((Container) h, tipo, cumple);
				if (r != null) return r;
			}
		}
		return null;
	}

	static void pulsar(VisualizadorMapa a, String tooltip) throws Exception {
		// Finds the button in the bottom panel by its tooltip. If there is no such button, this
		// ends in a NullPointerException.
		enEdt(() -> buscar(a.panel_bottom_definitivo, AbstractButton.class, b -> tooltip.equals(b.getToolTipText())).doClick());
	}

	static String distancia(double nm) {
		return "Distancia: " + String.format("%.2f NM", nm);
	}

	String png(int ancho, int alto, int rgb) throws Exception {
		// Builds a solid-colour image of the given size and encodes it as PNG and then Base64, the
		// form the data parameter takes.
		BufferedImage bi = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < ancho; x++) for (int y = 0; y < alto; y++) bi.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@Test
	void startWithoutImageShowsDefaultImageWithDistanceTool() throws Exception {
		// With no image parameter, the default 400x300 image loads at 1 NM per pixel and the
		// distance tool is on. The loading label is left at its last step and removed, and the
		// visor sits in the content pane.
		VisualizadorMapa a = arrancar();
		assertEquals(400, a.visor.img.getIconWidth());
		assertEquals(300, a.visor.img.getIconHeight());
		assertEquals(1.0, a.visor.pix2NM(1));
		assertTrue(a.bt_distancia.isSelected() && a.bt_distancia.isEnabled());
		assertEquals(a.MODO_MEDIR_DISTANCIAS, a.modo_actual);
		assertEquals(String.format(a.txt_cargando, 2, 2), a.cargando.getText());
		assertEquals(100, a.bar.getValue());
		assertSame(a.getContentPane(), a.visor.getParent());
		assertNull(a.cargando.getParent());
	}

	@Test
	void imageSources() throws Exception {
		// The data parameter holds the image itself; a url parameter keeps working with a query
		// string after the file name.
		VisualizadorMapa a = arrancar("data", png(123, 45, 0x00ff00));
		assertEquals(123, a.visor.img.getIconWidth());
		assertEquals(45, a.visor.img.getIconHeight());

		File f = new File(tmp, "mapa.png");
		Files.write(f.toPath(), Base64.getDecoder().decode(png(210, 70, 0xff0000)));
		a = arrancar("url", f.toURI() + "?idfile=3068&x=1");
		assertEquals(210, a.visor.img.getIconWidth());
		assertEquals(1.2666666666666666, a.visor.escala_img);

		// imagen names a file under anexos/ in the working directory, so the test makes it there
		// and deletes it afterwards.
		File anexo = new File("anexos/16.png");
		anexo.getParentFile().mkdirs();
		Files.copy(f.toPath(), anexo.toPath());
		try {
			a = arrancar("imagen", "16.png");
			assertEquals(70, a.visor.img.getIconHeight());
			assertEquals(0.23148120584580717, a.visor.escala_img);
		} finally {
			anexo.delete();
			anexo.getParentFile().delete();
		}

		a = arrancar("id_imagen", "215");
		// id_imagen becomes a printfile.aspx address that carries the id as idfile.
		assertEquals("http://impresion.example/examenespl/impresion/printfile.aspx?idfile=215", a.a_cargar[0]);
		assertEquals(0.2074500172967468, a.visor.escala_img);
		// the print server can't be reached here: the load fails over to the default image
		assertEquals(400, a.visor.img.getIconWidth());

		// A missing file, and data that gives no image, both leave the default 400x300 image.
		a = arrancar("url", new File(tmp, "falta.png").toURI().toString());
		assertEquals(300, a.visor.img.getIconHeight());
		assertEquals(400, arrancar("data", "AAAAAAAA").visor.img.getIconWidth());
	}

	@Test
	void escalaForms() throws Exception {
		String data = png(20, 20, 0);
		// "1:500000" gives 1/500000, "0,5" reads the comma as a decimal point, and "1/2cm" is one
		// unit per two screen centimetres, which is 1/cm2pix(2).
		assertEquals(0.000002, arrancar("data", data, "escala", "1:500000").visor.escala_img, 1e-12);
		assertEquals(0.5, arrancar("data", data, "escala", "0,5").visor.escala_img);
		assertEquals(1 / Rule.cm2pix(2), arrancar("data", data, "escala", "1/2cm").visor.escala_img);
		for (String sin_escala : new String[] {"none", "abc"}) {
			// Without a usable scale, the angle tool is chosen and the distance tool is disabled.
			VisualizadorMapa a = arrancar("data", data, "escala", sin_escala);
			assertFalse(a.visor.hay_escala());
			assertTrue(a.bt_angulo.isSelected());
			assertFalse(a.bt_distancia.isEnabled());
		}
	}

	@Test
	void debugLevels() throws Exception {
		// System.err is swapped to catch the output and is always put back. With debug 0 nothing
		// is printed, even when the url fails. With debug 3 the debug-level line and the codebase
		// line of the image load are printed.
		PrintStream err = System.err;
		ByteArrayOutputStream silencio = new ByteArrayOutputStream(), info = new ByteArrayOutputStream();
		try {
			System.setErr(new PrintStream(silencio, true));
			arrancar("debug", "0", "url", "file:/no/hay/mapa.png");
			System.setErr(new PrintStream(info, true));
			arrancar("debug", "3");
		} finally {
			System.setErr(err);
		}
		assertEquals("", silencio.toString());
		assertTrue(info.toString().contains("Nivel de debug:1"));
		assertTrue(info.toString().contains("Cargando imagen: codebase:"));
	}

	@Test
	void roseIsLookedForUnderDirFirst() throws Exception {
		// A rose under dir + images/ is used before the built-in one. It is drawn 255 pixels wide,
		// so its centre at (127,127) shows the file's red; the built-in rose has a different
		// centre colour.
		File rosa = new File(tmp, "mapas/images/rosa_vientos.gif");
		rosa.getParentFile().mkdirs();
		Files.write(rosa.toPath(), Base64.getDecoder().decode(png(16, 16, 0xff0000)));
		VisualizadorMapa a = arrancar("dir", "mapas/");
		BufferedImage dibujada = (BufferedImage) a.visor.img_rosa_vientos.getImage();
		assertEquals(0xffff0000, dibujada.getRGB(127, 127));
		assertEquals(255, a.visor.rosa_vientos_tamX);

		BufferedImage incluida = (BufferedImage) arrancar().visor.img_rosa_vientos.getImage();
		assertEquals(0xff3060c0, incluida.getRGB(127, 127));
	}

	@Test
	void distanceTool() throws Exception {
		// "48:320" makes 500 pixels read 75 NM, which is 0.15 NM per pixel. Once two points are
		// set, moving the pointer, a third left click and a right click leave the distance and the
		// two points as they were.
		VisualizadorMapa a = arrancar("escala", "48:320");
		click(a, 10, 10);
		click(a, 510, 10);
		mover(a, 300, 300);
		assertEquals(distancia(75), a.etiqueta_distancia.getText());
		click(a, 100, 100);
		raton(a, MouseEvent.MOUSE_CLICKED, 100, 100, MouseEvent.BUTTON3);
		assertEquals(2, a.visor.ptos.size());
		// Deleting a point turns the distance into its no-unit placeholder and leaves one point.
		pulsar(a, "Borrar punto");
		assertEquals(a.txt_distancia + String.format(a.txt_distancia_nounit, " - "), a.etiqueta_distancia.getText());
		assertEquals(" Num. ptos: 1 ", a.etiqueta_num_ptos.getText());
	}

	@Test
	void angleTool() throws Exception {
		VisualizadorMapa a = arrancar();
		// Choosing the angle tool draws the rose, which follows the pointer. The measurer button
		// stays disabled until the first click.
		enEdt(() -> a.bt_angulo.doClick());
		assertTrue(a.visor.dibujar_rosa);
		mover(a, 100, 80);
		assertEquals(100, a.visor.pto_rosa.x);
		assertEquals(80, a.visor.pto_rosa.y);
		assertFalse(a.bt_medidor.isEnabled());
		// The first click fixes the rose, moves to step 2 and enables the measurer button. From
		// then on the pointer moves p1 and not the rose.
		click(a, 100, 80);
		assertEquals(2, a.diana_paso);
		assertTrue(a.bt_medidor.isEnabled());
		mover(a, 150, 90);
		assertEquals(100, a.visor.pto_rosa.x);
		assertEquals(150, a.visor.p1.x);
		// The second click moves to step 3. Each turn button changes correccion_rumbo by 2, so one
		// left and two rights give +2.
		click(a, 200, 80);
		assertEquals(3, a.diana_paso);
		assertTrue(a.bt_borrar.isVisible());
		pulsar(a, "Girar medidor a la izquierda");
		assertEquals(-2, a.visor.correccion_rumbo);
		pulsar(a, "Girar medidor a la derecha");
		pulsar(a, "Girar medidor a la derecha");
		assertEquals(2, a.visor.correccion_rumbo);
		// Delete goes back one step, leaving a single point. The measurer button starts over at
		// step 1 with no points.
		enEdt(() -> a.bt_borrar.doClick());
		assertEquals(2, a.diana_paso);
		assertEquals(1, a.visor.ptos.size());
		enEdt(() -> a.bt_medidor.doClick());
		assertEquals(1, a.diana_paso);
		assertTrue(a.visor.ptos.isEmpty());
	}

	@Test
	void multilineToolShowsTotalAndLastSegment() throws Exception {
		VisualizadorMapa a = arrancar("escala", "48:320");
		enEdt(() -> a.bt_lineas.doClick());
		// The multiline tool shows its total and last-segment labels in the same panel as its
		// point count.
		assertTrue(SwingUtilities.isDescendingFrom(a.etiqueta_distancia_multilinea, a.etiqueta_num_ptos_multilinea.getParent()));
		assertTrue(SwingUtilities.isDescendingFrom(a.etiqueta_distancia_ult, a.etiqueta_num_ptos_multilinea.getParent()));
		// At 0.15 NM per pixel, the right click at (0,400) adds a last point and ends the line.
		// That gives 300+400+300 px = 150 NM, with a last segment of 300 px = 45 NM; moving the
		// pointer or clicking again changes nothing.
		click(a, 0, 0);
		click(a, 300, 0);
		click(a, 300, 400);
		raton(a, MouseEvent.MOUSE_CLICKED, 0, 400, MouseEvent.BUTTON3);
		mover(a, 50, 50);
		assertEquals(distancia(150), a.etiqueta_distancia_multilinea.getText());
		assertEquals("Ult. pto: " + String.format("%.2f NM", 45.0), a.etiqueta_distancia_ult.getText());
		click(a, 60, 60);
		assertEquals(4, a.visor.ptos.size());
		// Deleting the last point reopens the line. The fixed 700 px plus 200 px from (300,400) to
		// the pointer at (300,600) give 135 NM, with 30 NM for the last segment, and a click adds
		// a fourth point again.
		pulsar(a, "Borrar punto");
		mover(a, 300, 600);
		assertEquals(distancia(135), a.etiqueta_distancia_multilinea.getText());
		assertEquals("Ult. pto: " + String.format("%.2f NM", 30.0), a.etiqueta_distancia_ult.getText());
		click(a, 60, 60);
		assertEquals(4, a.visor.ptos.size());
	}

	@Test
	void zoomKeepsPointsAndDistance() throws Exception {
		VisualizadorMapa a = arrancar("escala", "48:320");
		// The two points are 100 px apart, which is 15 NM. Two zoom steps take the image from
		// 400x300 to 1200x900 and the point from x 200 to 600, while the distance stays 15 NM. One
		// step back gives 800 and 400.
		click(a, 100, 50);
		click(a, 200, 50);
		pulsar(a, "Más zoom");
		pulsar(a, "Más zoom");
		assertEquals(1200, a.visor.img.getIconWidth());
		assertEquals(900, a.visor.img.getIconHeight());
		assertEquals(600, a.visor.p1.x);
		mover(a, 10, 10);
		assertEquals(distancia(15), a.etiqueta_distancia.getText());
		pulsar(a, "Menos zoom");
		assertEquals(800, a.visor.img.getIconWidth());
		assertEquals(400, a.visor.p1.x);
	}

	static <T extends Component> T dialogo(Class<T> tipo) throws Exception {
		Object[] hallado = new Object[1];
		// Polls the dialogs that are showing until one holds a component of the given type.
		esperar(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) hallado[0] = buscar(w, tipo, c -> true);
			return hallado[0] != null;
		});
		return tipo.cast(hallado[0]);
	}

	static JOptionPane guardar(VisualizadorMapa a, File destino) throws Exception {
		// The click opens a modal file chooser that would block an invokeAndWait call, so the
		// click is queued with invokeLater and the chooser is found and approved from here. The
		// message that follows is then found and its window closed.
		SwingUtilities.invokeLater(() -> a.bt_descargar.doClick());
		JFileChooser fc = dialogo(JFileChooser.class);
		enEdt(() -> {
			fc.setSelectedFile(destino);
			fc.approveSelection();
		});
		JOptionPane mensaje = dialogo(JOptionPane.class);
		enEdt(() -> SwingUtilities.getWindowAncestor(mensaje).dispose());
		return mensaje;
	}

	@Test
	void saveImageWritesTheBaseImageAsJpeg() throws Exception {
		VisualizadorMapa a = arrancar("descargar", "si");
		File guardado = new File(tmp, "mapa.jpg");
		// The chooser names mapa.png, but the file written is mapa.jpg, at the base size of
		// 400x300. The corner pixels check that the blue channel stays above 200.
		assertEquals("Imagen guardada:" + guardado.getAbsolutePath(), guardar(a, new File(tmp, "mapa.png")).getMessage());
		BufferedImage bi = ImageIO.read(guardado);
		assertEquals(400, bi.getWidth());
		assertEquals(300, bi.getHeight());
		assertTrue((bi.getRGB(0, 0) & 0xff) > 200);
		assertTrue((bi.getRGB(399, 299) & 0xff) > 200);

		// a folder that can't be written: the user is told of the error, not of a saved image
		JOptionPane error = guardar(a, new File(tmp, "falta/mapa.jpg"));
		// The error comes as an error-type message, and no file is left behind.
		assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
		assertFalse(new File(tmp, "falta/mapa.jpg").exists());
	}

	@Test
	void rulersSwitchUnitsAndScrollStep() throws Exception {
		// The rulers are the scroll pane's column and row headers. The metric toggle switches
		// both, and in either unit the picture's vertical unit scroll equals the ruler's
		// increment. Conversions keep the real length: after one zoom the rulers grow to 800x600,
		// and 200 zoomed pixels give what 100 gave before.
		Visor v = arrancar().visor;
		assertSame(v.columnView, v.pictureScrollPane.getColumnHeader().getView());
		assertSame(v.rowView, v.pictureScrollPane.getRowHeader().getView());
		Rectangle origen = new Rectangle(0, 0, 100, 100);
		enEdt(() -> v.isMetric.doClick());
		assertTrue(v.rowView.metrico && v.columnView.metrico);
		assertEquals(v.rowView.getIncrement(), v.picture.getScrollableUnitIncrement(origen, SwingConstants.VERTICAL, 1));
		int paso_cm = v.rowView.getIncrement();
		enEdt(() -> v.isMetric.doClick());
		assertFalse(v.rowView.metrico || v.columnView.metrico);
		assertNotEquals(paso_cm, v.rowView.getIncrement());
		assertEquals(v.rowView.getIncrement(), v.picture.getScrollableUnitIncrement(origen, SwingConstants.VERTICAL, 1));
		assertEquals(1, v.rowView.pix2inch(Rule.cm2pix(2.54)), 1e-9);
		double cm = v.pix2cm(100), pulgadas = v.pix2inch(100);
		v.zoom(+1);
		assertEquals(800, v.columnView.getPreferredSize().width);
		assertEquals(600, v.rowView.getPreferredSize().height);
		assertEquals(cm, v.pix2cm(200), 1e-9);
		assertEquals(pulgadas, v.pix2inch(200), 1e-9);
	}
}
