package Telvezo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JComponent;

/**
 * Regla que acompaña a la imagen: horizontal (0) o vertical (1), en pulgadas o en centimetros.
 * Los pixeles por pulgada son los de la pantalla, asi una pulgada de la regla mide una pulgada.
 */
public class Rule extends JComponent {
	static final int HORIZONTAL = 0;
	static final int GROSOR = 35;
	static final double PIXELES_PULGADA = Toolkit.getDefaultToolkit().getScreenResolution();

	int orientacion;
	boolean metrico;
	double unidad;          // pixeles de una pulgada o de un centimetro
	int marcas_unidad;      // marcas en cada unidad

	public Rule(int orientacion, boolean metrico) {
		this.orientacion = orientacion;
		setIsMetric(metrico);
	}

	public static double cm2pix(double cm) {
		return cm * PIXELES_PULGADA / 2.54;
	}

	public double pix2cm(double pix) {
		return pix * 2.54 / PIXELES_PULGADA;
	}

	public double pix2inch(double pix) {
		return pix / PIXELES_PULGADA;
	}

	public void setIsMetric(boolean metrico) {
		this.metrico = metrico;
		// una marca cada medio centimetro o cada cuarto de pulgada
		unidad = metrico ? cm2pix(1) : PIXELES_PULGADA;
		marcas_unidad = metrico ? 2 : 4;
		repaint();
	}

	/** pixeles entre dos marcas, nunca 0 */
	public int getIncrement() {
		return Math.max(1, (int) (unidad / marcas_unidad));
	}

	public void setPreferredHeight(int alto) {
		setPreferredSize(new Dimension(GROSOR, alto));
		revalidate();
	}

	public void setPreferredWidth(int ancho) {
		setPreferredSize(new Dimension(ancho, GROSOR));
		revalidate();
	}

	protected void paintComponent(Graphics g) {
		Rectangle zona = g.getClipBounds();
		boolean horizontal = (orientacion == HORIZONTAL);
		g.setColor(new Color(230, 163, 4));
		g.fillRect(zona.x, zona.y, zona.width, zona.height);
		g.setFont(new Font("SansSerif", Font.PLAIN, 10));
		g.setColor(Color.black);

		// solo las marcas que caen en la zona a pintar; un numero en cada unidad
		double paso = unidad / marcas_unidad;
		int desde = horizontal ? zona.x : zona.y;
		int hasta = desde + (horizontal ? zona.width : zona.height);
		for (int k = (int) (desde / paso); k * paso <= hasta; k++) {
			int pos = (int) Math.round(k * paso);
			boolean en_unidad = (k % marcas_unidad == 0);
			int largo = en_unidad ? 10 : 5;
			String texto = (k == 0) ? (metrico ? "cm" : "in") : Integer.toString(k / marcas_unidad);
			if (horizontal) {
				g.drawLine(pos, GROSOR - 1, pos, GROSOR - 1 - largo);
				if (en_unidad) g.drawString(texto, pos + 2, 15);
			} else {
				g.drawLine(GROSOR - 1, pos, GROSOR - 1 - largo, pos);
				if (en_unidad) g.drawString(texto, 7, pos + 12);
			}
		}
	}
}
