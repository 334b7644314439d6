/*
 * Extends a map-viewer applet so the user can switch its displayed image among three annex images
 * with toggle buttons. init registers a container listener before calling super.init; when a Visor
 * child appears, the listener keeps it and, the first time only, adds a row of buttons to the
 * first JPanel in the content pane. A button press swaps element 0 of the viewer's private image
 * array for a cached icon, loading that icon on demand through the base class's private loader,
 * then resets the viewer. main supplies a stub with fixed parameters and shows the applet in a
 * JFrame.
 */
package com.beldenia.senasa;

import Telvezo.Visor;
import Telvezo.VisualizadorMapa;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class SenasaAnnexViewer extends VisualizadorMapa {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Indexed by button number: slot 0 keeps the viewer's original image, captured on the first
	 * press, while slots 1 and 2 are loaded lazily from annex2.jpg and annex3.jpg.
	 */
	private final ImageIcon[] imgs = new ImageIcon[3];
	
	private final AtomicBoolean wasAdded = new AtomicBoolean();
	
	private final Field debugField;
	private final Field aCargarField;
	private final Field visorImgsField;
	private final Method loadImageFromFileMethod;
	/**
	 * Set by the container listener; stays null until a Visor is added.
	 */
	private Visor visor;
	
	
	public SenasaAnnexViewer() throws Exception {
		// Private members of the base applet and its viewer, reached by reflection
		this.loadImageFromFileMethod = VisualizadorMapa.class.getDeclaredMethod("cargar_imagen", String.class);
		this.loadImageFromFileMethod.setAccessible(true);
		this.debugField = VisualizadorMapa.class.getDeclaredField("nivel_debug");
		this.debugField.setAccessible(true);
		this.aCargarField = VisualizadorMapa.class.getDeclaredField("a_cargar");
		this.aCargarField.setAccessible(true);
		this.visorImgsField = Visor.class.getDeclaredField("imgs");
		this.visorImgsField.setAccessible(true);
	}
	
	public void init() {
		// Registered before super.init so that any Visor added during it is seen.
		getContentPane().addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				if (e.getChild() instanceof Visor) {
					visor = (Visor)e.getChild();
				}
				
				// getAndSet returns the previous value, so only the first Visor adds buttons.
				if (e.getChild() instanceof Visor && !wasAdded.getAndSet(true)) {
					addImageSelectionButtons();
				}
			}
		});
		
		super.init();
	}
	
	public boolean inicializar() {
		return super.inicializar();
	}

	private void addImageSelectionButtons() {
		JPanel bottomPanel = null;
		// Takes the first JPanel in content-pane order; its layout is cast to GridBagLayout below.
		for (Component c : getContentPane().getComponents()) {
			if (c instanceof JPanel) {
				bottomPanel = (JPanel)c;
				break;
			}
		}
		GridBagLayout layout = (GridBagLayout)bottomPanel.getLayout();
		
		for (Component c : bottomPanel.getComponents()) {
			if (c instanceof JPanel) {
				JPanel p = (JPanel)c;
				if (p.getLayout() instanceof FlowLayout) {
					// getConstraints returns a copy, so the changed anchor takes effect only once
					// it is set back.
					GridBagConstraints gbc = layout.getConstraints(p);
					gbc.anchor = GridBagConstraints.LINE_START;
					layout.setConstraints(p, gbc);
					break;
				}
			}
		}
		
		ButtonGroup buttonGroup = new ButtonGroup();
		JPanel buttonPanel = new JPanel();
		
		for (int i = 0; i < 3; ++i) {
			// Button i is labelled i+1 but carries action command i, so "1" selects slot 0; only
			// the first starts selected, and the ButtonGroup keeps the choice exclusive.
			JToggleButton b = new JToggleButton(Integer.toString(i + 1), i == 0);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onToggleButtonAction(e);
				}
			});
			b.setActionCommand(Integer.toString(i));
			buttonGroup.add(b);
			
			buttonPanel.add(b );
		}
		
		GridBagConstraints c = new GridBagConstraints();
		c.ipadx = 0;
		// Row 1 places the buttons beneath the row-0 components.
		c.gridy = 1;
		c.anchor = GridBagConstraints.LINE_START;
		bottomPanel.add(buttonPanel, c);
	}
	
	private void onToggleButtonAction(ActionEvent e) {
		try {
			int idx = Integer.parseInt(e.getActionCommand());
			// Saving the viewer's current image before any swap lets button 1 restore it later.
			if (this.imgs[0] == null) {
				this.imgs[0] = (ImageIcon)Array.get(this.visorImgsField.get(this.visor), 0);
			}
			if (this.imgs[idx] == null) {
				String imageFile = getAnnexImageFileUrl(idx + 1).toString();
				this.imgs[idx] = (ImageIcon)this.loadImageFromFileMethod.invoke(this, imageFile);
			}
			Array.set(this.visorImgsField.get(this.visor), 0, this.imgs[idx]);
			this.visor.reset(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	private URL getAnnexImageFileUrl(int n) {
		// Resolved through the class loader, so n = 2 gives annexes/annex2.jpg; getResource
		// returns null when no such resource exists.
		return getClass().getClassLoader().getResource("annexes/annex" + n + ".jpg");
	}
	
	public static void main(String[] args) throws Exception {
		SenasaAnnexViewer m = new SenasaAnnexViewer();
		// The stub answers only debug, escala and url, with url pointing at annex1.jpg; every
		// other parameter is null, and both bases are the working directory.
		m.setStub(new AppletStub() {
			public boolean isActive() {							return true;					}
			public String getParameter(String name) {
				String result = null;
				if ("debug".equalsIgnoreCase(name)) {			result = "1";
				} else if ("escala".equalsIgnoreCase(name)) {	result = "48:320";
				} else if ("url".equalsIgnoreCase(name)) {
					result = m.getAnnexImageFileUrl(1).toString();
				}
				return result;
			}
			public URL getDocumentBase() {
				try {
					return new File(".").toURI().toURL();
				} catch (MalformedURLException e) {
					return null;
				}
			}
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
		m.init();
		// Set before the frame is packed so that pack sizes the window from it.
		m.setPreferredSize(new Dimension(700, 520));
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// The look and feel is set before any frame component is created, so they all
					// use it.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch(Exception ex) {
					ex.printStackTrace();
				}
								
				final JFrame frame = new JFrame("SENASA Annex Viewer");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(m);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

}
