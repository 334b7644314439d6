package Telvezo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;

/**
 * Panel that shows a zoomable, scrollable image with measurement points and a wind rose. Stored
 * points keep the pixel coordinates they had at the zoom they were added with.
 */
public class Visor extends JPanel {
	int width, height;
	int limite_ptos;
	ImageIcon [] imgs;
	ImageIcon img_rosa_vientos = null;
	double correccion_rumbo = 0.0;
	double [] escalas;
	double escala_img = -1;
	ImageIcon img;
	Point [] tam_originales;
	Point2D.Double pto_rosa = new Point2D.Double();
	int rosa_vientos_tamX, rosa_vientos_tamY;
	boolean dibujar_rosa;
	/**
	 * ptos and zoom_ptos are parallel lists: index i of zoom_ptos holds the zoom that point i was
	 * taken at. add_pto, borrar_pto and borrar_todos_ptos keep their sizes equal.
	 */
	ArrayList<Point2D.Double> ptos = new ArrayList<Point2D.Double>();
	ArrayList<Integer> zoom_ptos = new ArrayList<Integer>();
	int zoom = 1;
	
	Rule columnView;
	Rule rowView;
    JToggleButton isMetric;
	ScrollablePicture picture;
    JScrollPane pictureScrollPane;
    
    private EventListenerList listenerList = new EventListenerList();
    
    boolean pintar_linea = false;
	Point2D.Double p1; // puntero donde esta el raton
	ArrayList<Point2D.Double> p0s = new ArrayList<Point2D.Double>();
	boolean dibujar_ptos = true;

	
	Color COLOR_LINEA, COLOR_PTOS;
	
	public Visor (int w, int h, ImageIcon rosa, ImageIcon [] imagenes, double [] escalas, Color color_ptos, Color color_linea){
		
		width = w;
		height = h;
		this.escalas = escalas;
		COLOR_PTOS = color_ptos;
		COLOR_LINEA = color_linea;
		
		dibujar_rosa = false;

		// At most two points until establecerLimitePtos or borrarLimitePtos changes the limit.
		limite_ptos = 2;
		imgs = imagenes;
		img_rosa_vientos = rosa;
		if (img_rosa_vientos!=null){
			rosa_vientos_tamX = img_rosa_vientos.getIconWidth();
			rosa_vientos_tamY = img_rosa_vientos.getIconHeight();  
		} else {
			rosa_vientos_tamX = -1;
			rosa_vientos_tamY = -1;		
		}
		pto_rosa.x = -1; pto_rosa.y = -1;
		
		// reglas horizontal (0) y vertical (1)
		columnView = new Rule(Rule.HORIZONTAL, false);
		columnView.setPreferredWidth(w);
		rowView = new Rule(1, false);
		rowView.setPreferredHeight(h);
		
		//...Create the corner button and its border.
		JPanel buttonCorner = new JPanel(); //use FlowLayout
		isMetric = new JToggleButton("in", false);
		isMetric.setFont(new Font("SansSerif", Font.PLAIN, 11));
		isMetric.setMargin(new Insets(2,2, 2, 2));
		isMetric.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					rowView.setIsMetric(true);
					columnView.setIsMetric(true);
				} else {
					rowView.setIsMetric(false);
					columnView.setIsMetric(false);
				}
				// After a unit switch, the picture's scroll step follows the increment of the row
				// rule.
				picture.setMaxUnitIncrement(rowView.getIncrement());
			}
		});
		buttonCorner.add(isMetric);
		
		// imgs must hold at least one image. imgs[0] is the zoom-1 base that every zoom level is
		// rebuilt from. A null escalas leaves escala_img at -1, so hay_escala() is false.
		img = imgs[0];
		if (escalas!=null) escala_img = escalas[0];
		else escala_img = -1;
		picture = new ScrollablePicture(img, columnView.getIncrement(), this);
    	pictureScrollPane = new JScrollPane(picture);
    	pictureScrollPane.setPreferredSize(new Dimension(width, height));
    	pictureScrollPane.setColumnHeaderView(columnView);
    	pictureScrollPane.setRowHeaderView(rowView);
    	pictureScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, buttonCorner);
    	pictureScrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.black));
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.add(pictureScrollPane);
		
		this.addVisorListener(new VisorAdapter(){
			public void mouseMoved(VisorEvent e){
			}
			
			// Centres the view on the event point. For zoom events this is the old centre rescaled
			// to the new zoom.
			public void imageZoomed(VisorEvent e){
				Rectangle veo = picture.getVisibleRect();
				Rectangle r = new Rectangle(e.getX()-(veo.width/2), e.getY()-(veo.height/2), veo.width, veo.height);
				picture.scrollRectToVisible(r);
				picture.scrollRectToVisible(r); // no se porque hay que hacerlo 2 veces para que sea efectivo
			}
		});
		
	}
	
	
	/**
	 * Calcula la lista de puntos que hay que pintar en el visor en funcion del punto actual marcado en raton
	 * @param pto_raton
	 */
	public void elegir_puntos(Point2D.Double pto_raton){
		// comprobaciones iniciales
		int total = ptos.size();
		// si solo se ha elegido un punto ya se puede dibujar la linea
		p0s.clear(); // *****************  
		// comprobamos que los puntos están en el zoom actual para pintarlos
		if (total>0){
			// Each point is rescaled from its own zoom to the current one. For example, (100,40)
			// taken at zoom 2 becomes (150,60) at zoom 3.
			for (int i=0; i<total; i++){
				p0s.add(normalizar_pto(ptos.get(i), zoom_ptos.get(i).intValue(), zoom));
			}
			// When the list is full, the last point acts as the line end (p1) instead of a vertex.
			if (total==limite_ptos){
				// el ultimo punto es el pto en el que se pulso el boton derecho y solamente se muestra
				// y no se añade a la lista de puntos que se pinta
				p0s.remove(total-1);
			}
		}
		
		// p1 is the last stored point when full, follows the mouse (or null) when below the limit,
		// and is cleared when above it.
		if (total==limite_ptos){
			p1 = normalizar_pto(ptos.get(total-1), zoom_ptos.get(total-1).intValue(), zoom);
		} else if (total<limite_ptos){
			if (pto_raton!=null){
				p1 = pto_raton;
			} else {
				p1 = null;
			}
		} else {
			p0s.clear(); // ***************** 
			p1 = null;
		}
	}
	
	/** 
	 * Funcion que calcula la distancia recorrida por todos los puntos hasta el punto actual
	 * @return la distancia, o -1 si no hay puntos suficientes
	 */
	public double distancia_puntos(){
		// Returns the length of the polyline through p0s and then to p1, in pixels at the current
		// zoom, or -1 without both.
		double distancia = -1;
		Point2D.Double p_0 = null;
		Point2D.Double p_1 = null;
		
		if (p0s.size()>0 && p1!=null){
			distancia = 0;
			for (Iterator<Point2D.Double> it = p0s.iterator(); it.hasNext(); ){
				p_0 = p_1;
				p_1 = it.next();
				if (p_0!=null && p_1!=null){
					distancia+=distancia_puntos(p_0, p_1);
				}
			}
			// Here p_1 is the last element of p0s, so this adds the final segment to p1.
			distancia+=distancia_puntos(p_1, p1);
		}
		return distancia;
	}
	
	/** 
	 * Funcion que calcula la distancia desde el final del ultimo punto
	 * @return la distancia, o -1 si no hay puntos suficientes
	 */
	
	public double distancia_ultima_linea(){
		// Returns the length of only the segment from the last vertex to p1, or -1 without both.
		double distancia = -1;
		Point2D.Double p_0 = null;
		Point2D.Double p_1 = null;
		
		if (p0s.size()>0 && p1!=null){
			distancia=0;
			p_0 = p0s.get(p0s.size()-1); // tomamos el ultimo pto que es el orientativo del ractor
			p_1 = p1;
			distancia+=distancia_puntos(p_0, p_1);
		}
		return distancia;
	}
	
	public double distancia_puntos(Point2D.Double p0, Point2D.Double p1){
		double distancia = -1;
		
		if (p0!=null && p1!=null){
			double xp = (p1.getX()-p0.getX())*(p1.getX()-p0.getX());
			double yp = (p1.getY()-p0.getY())*(p1.getY()-p0.getY());
			distancia = Math.sqrt(xp+yp);
		}
		return distancia;
	}
	
	/**
	 * The stroke is restored at the end because this Graphics is shared with the label's painting.
	 */
	public void pintar_puntos(Graphics g){
		ArrayList<Point2D.Double> ptos_normalizados = null;
		Point2D.Double p_0 = null;
		Point2D.Double p_1 = null;
		Graphics2D g2 = (Graphics2D) g;
		Stroke pincel = g2.getStroke();
		g2.setStroke(new BasicStroke(3)); // hacemos este pincel para hacer las lineas mas gordas
		
		// Pintar el movimiento del puntero solo si esta se está dibujando los puntos orientativos
		if (p0s.size()>0 && p1!=null && pintar_linea){
			g2.setColor(COLOR_LINEA);
			// Pintamos los segmentos normales si los hay
			for (Iterator<Point2D.Double> it = p0s.iterator(); it.hasNext(); ){
				p_0 = p_1;
				p_1 = it.next();
				// comprobamos si hay que pintar linea
				if (p_0!=null && p_1!=null){
					g2.drawLine((int)p_0.getX(), (int)p_0.getY(), (int)p_1.getX(), (int)p_1.getY());
				}
			}
			
			// Pintamos el tramo final desde el ultimo punto hasta donde esta el raton
			g2.drawLine((int)p_1.getX(), (int)p_1.getY(), (int)p1.getX(), (int)p1.getY());
		}
		
		if (ptos.size()>0 && dibujar_ptos){ // solo si esta activado el dibujado
			ptos_normalizados = normalizar_ptos(this.ptos, this.zoom_ptos, this.zoom);
			g.setColor(COLOR_PTOS);
			for (int i=0; i<ptos.size();  i++){
				Point2D.Double p_temp = ptos_normalizados.get(i);
				// The offset of 4 and size of 9 centre the 9-pixel dot on the point.
				g.fillOval((int)p_temp.getX()-4, (int)p_temp.getY()-4, 9, 9); // marcamos el origen
			}
		}
		g2.setStroke(pincel); // restauramos el pincel
	}

	/**
	 * Pinta la rosa de vientos en el panel
	 * @param g
	 */
	public void pintar_rosa_vientos(Graphics g){
		if (dibujar_rosa){ // solo si esta activado el dibujado
			if (img_rosa_vientos!=null ){
				// A coordinate of -1 means the rose has not been placed yet.
				if (pto_rosa.x>-1 && pto_rosa.y>-1){
					Graphics2D g2 = (Graphics2D)g;
					// The image is translated so its centre sits on pto_rosa, then rotated about
					// that centre by correccion_rumbo degrees. A 64x64 rose at (200,100) is drawn
					// from (168,68).
					AffineTransform at2 = java.awt.geom.AffineTransform.getTranslateInstance((int)(pto_rosa.x-(rosa_vientos_tamX/2.0f)),(int)(pto_rosa.y-(rosa_vientos_tamY/2.0f)));
					at2.concatenate(AffineTransform.getRotateInstance(Math.toRadians(correccion_rumbo), rosa_vientos_tamX/2.0f, rosa_vientos_tamY/2.0f));
					g2.drawImage(img_rosa_vientos.getImage(), at2, null);
					g.fillOval((int)(pto_rosa.x-1), (int)(pto_rosa.y-1), 3, 3); // marcamos el origen
				}
			}
		}
	}
	
	/** Ajusta los puntos para ajustarlos a la imagen tras el zoom */
	private ArrayList<Point2D.Double> normalizar_ptos(ArrayList<Point2D.Double> ptos, ArrayList<Integer> zoom_ptos, int zoom){
		ArrayList<Point2D.Double> r = new ArrayList<Point2D.Double>();
		for (int i=0; i<ptos.size(); i++){
			// The ratio is current zoom over recorded zoom. The float cast avoids integer
			// division, where 1/2 would give 0.
			double correccion_zoom = (float)zoom/zoom_ptos.get(i);
			Point2D.Double p = new Point2D.Double();
			p.x = ptos.get(i).x*correccion_zoom;
			p.y = ptos.get(i).y*correccion_zoom;
			r.add(p);
		}
		return r;
	}
	
	/** Ajusta el punto para ajustarlo a la imagen tras el zoom */
	private Point2D.Double normalizar_pto(Point2D.Double pto, Integer zoom_pto, int zoom){
		ArrayList<Point2D.Double> p = new ArrayList<Point2D.Double>();
		ArrayList<Integer> z = new ArrayList<Integer>();
		p.add(pto);
		z.add(zoom_pto);
		ArrayList<Point2D.Double> r = normalizar_ptos(p, z, zoom);
		return r.get(0);
	}
	
	/**
	 * Eventos
	 */
	
	public final void addVisorListener(VisorListener l) {
        if (l != null) {
            listenerList.add(VisorListener.class, l);
        }
    }

    public void removeVisorListener(VisorListener l) {
        if (l != null) {
            listenerList.remove(VisorListener.class, l);
        }
    }
    
    protected void fireEvent(int tipo_evento, VisorEvent e){
    	// Every listener gets the event. The zoom types call the specific method first and then
    	// imageZoomed; unknown types are ignored.
    	VisorListener[] ls = listenerList.getListeners(VisorListener.class);
    	for (VisorListener l : ls){
	    	switch(tipo_evento){
				case VisorEvent.VISOR_MOUSERELEASED: {l.mouseReleased(e); break;}
				case VisorEvent.VISOR_MOUSECLICKED: {l.mouseClicked(e); break;}
				case VisorEvent.VISOR_MOUSEENTERED: {l.mouseEntered(e); break;}
				case VisorEvent.VISOR_MOUSEEXITED: {l.mouseExited(e); break;}
				case VisorEvent.VISOR_MOUSEPRESSED: {l.mousePressed(e); break;}
				case VisorEvent.VISOR_MOUSEMOVED: {l.mouseMoved(e); break;}
				case VisorEvent.VISOR_MOUSEDRAGGED: {l.mouseDragged(e); break;}
				case VisorEvent.VISOR_IMAGEZOOMIN: {l.imageZoomedIn(e); l.imageZoomed(e); break;}
				case VisorEvent.VISOR_IMAGEZOOMOUT: {l.imageZoomedOut(e); l.imageZoomed(e); break;}
			}
    	}
    }
    
    /**
     * An RGB target drops any alpha in the source.
     */
    private ImageIcon escalar_imagen(Image img, int ancho, int alto){
    	BufferedImage resizedImg = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
    	Graphics2D g2 = resizedImg.createGraphics();
    	g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, 	RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Utilizar la interpolación bilineal en vez del vecino
		// más próximo (optimiza el escalado de la imagen)
    	g2.drawImage(img, 0, 0, ancho, alto, null);
    	g2.dispose();
    	return new ImageIcon(resizedImg);
    }
    
	 /**
	  * An ARGB target keeps transparency.
	  */
	 public static ImageIcon escalar_imagen_transparente(Image img, int ancho, int alto){
    	BufferedImage resizedImg = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g2 = resizedImg.createGraphics();
    	g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, 	RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Utilizar la interpolación bicúbica en vez del vecino
		// más próximo (optimiza el escalado de la imagen)
    	g2.drawImage(img, 0, 0, ancho, alto, null);
    	g2.dispose();
    	return new ImageIcon(resizedImg);
    }
	
	/**
	 * A positive valor zooms in; zero or negative zooms out. Returns false if already at zoom 1 or
	 * if the image could not be rebuilt. The wait cursor is shown during the rebuild and the
	 * previous cursor restored.
	 */
	public boolean zoom(int valor){
		int zoom_anterior = zoom;
		boolean resultado = false;
		int tipo_evento_a_lanzar;
		Cursor cursor = picture.getCursor();
        picture.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if (valor>0) {
			resultado = inc_zoom();
			tipo_evento_a_lanzar = VisorEvent.VISOR_IMAGEZOOMIN;
		} else {
			resultado = dec_zoom();
			tipo_evento_a_lanzar = VisorEvent.VISOR_IMAGEZOOMOUT;
		}
		if (resultado){
			// The visible centre is taken at the old zoom and rescaled. For example, (300,200) at
			// zoom 2 becomes (450,300) at zoom 3.
			Rectangle rect = picture.getVisibleRect();
			// obtenemos el punto medio del area visible
			Point2D.Double p = normalizar_pto(
					new Point2D.Double(rect.x+(rect.width/2), rect.y+(rect.height/2)), 
					zoom_anterior, zoom); // los dos ultimos parametros son para poder
													   // normalizar el punto
			
			resultado = aplicar_zoom();
			// si ha ido bien aplicando el zoom, reajustamos los puntos y lanzamos el evento
			if (resultado){
				// arreglamos todos los puntos con el zoom anterior y el actual
				elegir_puntos(null);
				// lanzar evento de zoom
				VisorEvent event = new VisorEvent(this, (int)p.getX(), (int)p.getY());
				// Listeners read "zoom", "width" and "height" from the event info.
				event.addInfo("zoom", zoom);
				event.addInfo("width", img.getIconWidth());
				event.addInfo("height", img.getIconHeight());
				fireEvent(tipo_evento_a_lanzar, event);
			} else { // si no se pudo aplicar dejamos todo como estaba
				// The image is unchanged here, because setImage runs only after a successful draw.
				zoom = zoom_anterior;
			}
		}
		picture.setCursor(cursor);
		return resultado;
	}
	
	
	/** ZOOM interno */
	public boolean inc_zoom(){
			zoom++;
			return true;
	}
	public boolean dec_zoom(){
		// hay que evitar que el zoom sea 0 o negativo (no se pueden volver a añadir puntos)
		if (zoom >1){
			zoom--;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * usando el zoom actual genera una imagen con ella, con este tamaño
	 */
	private boolean aplicar_zoom(){
		boolean no_error = false;
		
		// primero se calculan en una imagen a parte por si diera error no afectar a los
				// puntos ya elegidos
				
				// Si diera error por insuficiencia de memoria, no se aplica el cambio a ningun la lista de puntos
		try {
			// Hay que trabajar sobre el origen para que no se acumulen los factores de zoom
			BufferedImage img_temp = new BufferedImage(imgs[0].getIconWidth()*zoom, imgs[0].getIconHeight()*zoom, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = (Graphics2D) img_temp.getGraphics();
			g2d.scale(zoom, zoom);
			// Hay que trabajar sobre el origen para que no se acumulen los factores de zoom
			g2d.drawImage(imgs[0].getImage(), 0, 0, this);
			
			// Reached only after drawing succeeded, so a failure leaves the shown image as it was.
			setImage(new ImageIcon(img_temp) ); // fijamos la imagen temporal al visor
				
			no_error = true;
		} catch (java.lang.OutOfMemoryError exc_mem){
			no_error = false;
		} catch (Exception exc){
			no_error = false;
		}
					
		return no_error;
	}
	
	private void setImage(ImageIcon img){
		this.img = img;
		picture.setIcon(img);
		// las reglas miden lo mismo que la imagen, asi siguen alineadas con ella al desplazarla
		columnView.setPreferredWidth(img.getIconWidth());
		rowView.setPreferredHeight(img.getIconHeight());
	}	  
	
	public void add_pto(VisorEvent e){
		// añadimos el punto donde se ha hecho click
		double x = e.getPoint().getX();
		double y = e.getPoint().getY();
		// Once the limit is reached, clicks are ignored. Each point records the zoom it was taken
		// at.
		if (ptos.size()<limite_ptos){
			ptos.add(new Point2D.Double(x, y));
			zoom_ptos.add(zoom);
			repaint();
		}
	}
	
	
	public void borrar_pto(){
		int cuantos = ptos.size();
		if (cuantos>0){
			ptos.remove(ptos.size()-1); // el ultimo pto
			zoom_ptos.remove(zoom_ptos.size()-1); 
			if (cuantos==2) p1 = null; // no se pintan puntos
		}
	}
	
	/**
	 * Clears both parallel lists and the derived p0s and p1 together.
	 */
	public void borrar_todos_ptos(){
		ptos.clear();
		zoom_ptos.clear();
		p1 = null;
		p0s.clear();
	}
	
	public double pix2inch(double d){
		// Dividing by zoom gives the value for the zoom-1 image.
		if (rowView!=null) return rowView.pix2inch(d)/zoom;
		else return -1;
	}
	public double pix2cm(double d){
		if (rowView!=null) return rowView.pix2cm(d)/zoom;
		else return -1;
	}
	public double pix2NM(double d){
		// escala_img applies per base-image pixel. For example, 300 pixels at zoom 3 with scale
		// 0.01 gives 1.0.
		if (hay_escala()) return(d*escala_img)/zoom;
		else return -1;
	}
	
	public boolean hay_escala(){
		// -1 marks "no scale".
		return (escala_img!=-1);
	}
	
	public void fijar_rosa(int x, int y){
		pto_rosa.x = x;
		pto_rosa.y = y;
	}
	
	public void girar_diana(int variacion){
		correccion_rumbo+= variacion;
	}
	
	/**
	 * Returns to zoom 1 with no points and no rose, and optionally scrolls to the top-left corner.
	 */
	public boolean reset(boolean colocar_scrollView){
		borrar_todos_ptos();
		zoom = 1;
		aplicar_zoom();
		dibujar_rosa = false;
		pto_rosa.x = -1;
		pto_rosa.y = -1;
		correccion_rumbo = 0.0;
		if (colocar_scrollView){
			Rectangle veo = picture.getVisibleRect();
			Rectangle r = new Rectangle(0, 0, veo.width, veo.height);
			picture.scrollRectToVisible(r);
			picture.scrollRectToVisible(r); // no se porque hay que hacerlo 2 veces para que sea efectivo
		}
		return true;
	}
	
	public BufferedImage get_image(){
		BufferedImage img_temp = null;
		try {
			// Hay que tomar la imagen pura para que no se acumulen los factores de zoom
			img_temp = new BufferedImage(imgs[0].getIconWidth(), imgs[0].getIconHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = (Graphics2D) img_temp.getGraphics();
			g2d.drawImage(imgs[0].getImage(), 0, 0, this);
		} catch (java.lang.OutOfMemoryError exc_mem){
			img_temp = null;
		} catch (Exception exc){
			img_temp = null;
		}
		return img_temp;
	}
	
	/**
	 * Freezes the limit at the current point count; borrarLimitePtos removes the limit.
	 */
	public void establecerLimitePtos(){
		limite_ptos = ptos.size();
	}
	
	public void borrarLimitePtos(){
		limite_ptos = Integer.MAX_VALUE;
	}
	

}
