// Ejemplo de anfitrion del applet: hace la parte del navegador y nada mas. Se ejecuta con el
// lanzador de un solo fichero de java contra las clases construidas (ver README.md).
// Uso: java -cp <clases> Telvezo/example/AppletHost.java [nombre=valor ...]

import Telvezo.VisualizadorMapa;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		// cada argumento nombre=valor es un parametro del applet
		Map<String, String> parametros = new HashMap<String, String>();
		for (String arg : args) {
			int igual = arg.indexOf('=');
			if (igual > 0) parametros.put(arg.substring(0, igual).toLowerCase(), arg.substring(igual + 1));
		}
		VisualizadorMapa applet = new VisualizadorMapa();
		applet.setStub(new AppletStub() {
			public boolean isActive() {							return true;					}
			public String getParameter(String name) {			return parametros.get(name.toLowerCase());	}
			public URL getDocumentBase() {						return getCodeBase();			}
			public URL getCodeBase() {
				try {
					return new File(".").toURI().toURL();
				} catch (MalformedURLException e) {
					return null;
				}
			}
			public AppletContext getAppletContext() {				return null;					}
			public void appletResize(int width, int height) {										}
		});
		applet.init();
		applet.start();
		// como en una pagina, el applet ocupa el area fija que init le da
		applet.setPreferredSize(applet.getSize());

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("VisualizadorMapa");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(applet);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
