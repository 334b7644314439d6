/*
 * Swing applet that reads its parameters to pick one map image source and an optional scale, then
 * loads that image in the background and swaps a loading screen for an interactive viewer with
 * three measuring tools. init runs getParameters first, then createGUI on the event thread, then
 * inicializar. The fields set by getParameters (nimgs, tipo_imagen, a_cargar, data_image, escalas)
 * must be ready before the worker reads them. The worker fills an array with the map image
 * followed by the compass-rose image and publishes one path per image, so process can advance the
 * progress bar. done then calls carga_terminada, which builds the Visor and clicks a tool button;
 * from then on cambiar_modo sets modo_actual, and the visor listener uses it to route every mouse
 * event.
 */
package Telvezo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Holds two groups of state. The configuration fields are filled from applet parameters and read
 * by the loading worker. The GUI components are created in createGUI and later updated by the
 * listeners; most listener bodies check visor for null, and visor stays null until loading ends.
 */
public class VisualizadorMapa extends JApplet {
//**********************************
//  CONFIGURACION DEL APPLET 
//**********************************

   final String __version__ = "2.0b";
   final String __build__   = "20120309";
   
   //estos valores se corresponden con los valores del campo nivel_debug. 
   //   nivel_debug > FLAG ----> no se notifica
   //   nivel_debug < FLAG -----> se notifica
   
   final int DEBUG_TODO            = 0;
   /**
    * debug prints a message only when its level is greater than or equal to nivel_debug. With the
    * default of 9, only DEBUG_IMPORTANTE messages print; with 10, no message at any of these
    * levels prints; with 0, all of them print.
    */
   final int DEBUG_INFORMACION     = 1;
   final int DEBUG_ERROR           = 5;
   final int DEBUG_IMPORTANTE      = 9;
   final int DEBUG_DESHABILITADO   = 10;

   //aqui el debug que se considera valido (todo lo que tenga valor mayor o igual que nivel_debug)
   int nivel_debug = DEBUG_IMPORTANTE;
   
   /**
    * Chooses which cargar_imagen overload the worker calls: IMG_URL parses the a_cargar string as
    * a URL, IMG_LOCAL opens it as a File, and IMG_DATA reads the decoded bytes in data_image.
    */
   enum TIPO_IMAGEN {IMG_URL, IMG_LOCAL, IMG_DATA};
   
   final boolean   CLICK_AND_MOVED  = true;
   final boolean   DRAG_AND_DROP    = false;

   /**
    * These mode numbers are case labels in cambiar_modo and in the visor listener's switches.
    * Being final ints with literal initializers makes them constants that Java accepts as case
    * labels.
    */
   final int    MODO_MEDIR_DISTANCIAS= 1;
   final int    MODO_MEDIR_ANGULOS   = 2;
   final int    MODO_MULTILINEA      = 3;
   /**
    * Size in pixels to which done() scales the compass-rose image, keeping its transparency,
    * before handing it to the Visor.
    */
   final int    ANCHO_ROSA_VIENTOS   = 255;
   final int    ALTO_ROSA_VIENTOS    = 255;
   /**
    * Step passed to visor.girar_diana on each press of a rotate button: negative for the left
    * button, positive for the right one.
    */
   final int    GRADOS_GIRO          = 2;
   /**
    * Point and line colours passed unchanged to the Visor constructor in carga_terminada.
    */
   final Color  COLOR_PTOS           = Color.BLUE;
   final Color  COLOR_LINEA          = Color.RED.darker();

//*****************************************
//VARIABLES PARA ESPECIFICAR LAS IMAGENES
//*****************************************
   
   boolean permitir_descargas    = false;
   
   //en explorer el codebase es una URL a la maquina de referencia
   String codebase = "";
   /**
    * Prefix put in front of "images/" when building the compass-rose path. It also holds the
    * explicit "dir" parameter when that parameter is given.
    */
   String dir = "";
 
   /**
    * Created and started by inicializar; its result is an array of nimgs + 1 icons.
    */
   SwingWorker <ImageIcon[], String> worker = null;

   /**
    * Null until carga_terminada runs, so clicks on tool buttons during loading do nothing in the
    * handlers that test it.
    */
   Visor visor;
   /**
    * Result of the worker. Indexes 0 to nimgs-1 hold the map images and the last index holds the
    * unscaled compass rose.
    */
   ImageIcon[] imgs;
   ImageIcon img_rosa_vientos = null;
   /**
    * Every branch of getParameters sets this to 1. The progress totals use nimgs + 1 to count the
    * compass rose as well.
    */
   int nimgs            = 0;
   int width            = 0;        // width  of visible part of image
   int height           = 0;        // height of visible part of image
   /**
    * Bytes decoded from the base64 "data" parameter. It stays null when that parameter is absent
    * or fails to decode.
    */
   byte[] data_image    = null;
   /**
    * Stays -1 when "checksum" is absent or not a valid long; the worker only logs it.
    */
   long checksum_image  = -1;
   
   final String IMG_DEFECTO      = "no_disponible.jpg";
   final String IMG_ROSA_VIENTOS = "rosa_vientos.gif";

   /**
    * Progress runs from 0 to 100 as a percentage of loaded images, and process sets it.
    */
   JProgressBar   bar         = null;
   /**
    * Count of paths published so far. doInBackground resets it to 0 and process increments it once
    * per path.
    */
   int            imagen_cargada = 0;

//*****************************************
// VARIABLES GUI

   JPanel panel_bottom_cargando;
   /**
    * Built in createGUI, but added to the content pane only by carga_terminada, where it replaces
    * panel_bottom_cargando.
    */
   JPanel panel_bottom_definitivo;
   
   /**
    * CardLayout container whose cards are keyed by the TXT_HERRAMIENTA_* strings. Each tool button
    * shows its own card.
    */
   JPanel panel_card;
   JPanel p_distancia;
   JPanel p_angulo;
   JPanel p_lineas;
 
   /**
    * The three toggle buttons behave as one radio group through their listeners, so exactly one
    * tool stays selected after any click.
    */
   JToggleButton bt_distancia     = null;
   JToggleButton bt_angulo        = null;
   JToggleButton bt_lineas        = null;
   JButton       bt_descargar     = null;
   
   /**
    * Labels come in pairs, one in the distance panel and one in the multiline panel. Helper
    * methods update both labels of a pair together, so either card shows current values.
    */
   JLabel etiqueta_posicion;
   JLabel etiqueta_posicion_multilinea;
   
   JLabel etiqueta_distancia; 
   JLabel etiqueta_distancia_multilinea;
   JLabel etiqueta_distancia_ult;

   JLabel etiqueta_size_img;
   JLabel etiqueta_size_img_multilinea;
   
   JLabel etiqueta_num_ptos; 
   JLabel etiqueta_num_ptos_multilinea; 
   
   JButton  bt_borrar;
   JButton  bt_medidor;
   
   /**
    * Shows the hint text for the current angle-tool step, diana_paso_1 to diana_paso_3.
    */
   JLabel etiqueta_info_diana;  
   JLabel etiqueta_info_multilinea;   
   
   /**
    * Angle-tool step from 1 to 3. Only pasamos_paso changes it, and it clamps every value into
    * that range.
    */
   int diana_paso = 1;
   String diana_paso_1 = "Al pulsar en cualquier punto de la imagen se ancla el medidor";
   String diana_paso_2 = "Pulse el boton del medidor a la derecha para cambiar su posicion";
   String diana_paso_3 = "Pulse el boton de borrar punto para eliminar la marca en el mapa";
      
   /**
    * Two decimals followed by the unit, in the default locale; a converted distance of 12.3456
    * prints as "12.35 NM".
    */
   String txt_distancia_unit    = "%.2f NM";
   /**
    * Pads the placeholder text; used with " - " when no distance is available.
    */
   String txt_distancia_nounit  = "      %s";
   /**
    * With 3 points the label reads " Num. ptos: 3 ".
    */
   String txt_num_ptos          = " Num. ptos: %d ";
   
   String txt_distancia         = "Distancia: ";
   String txt_distancia_ult     = "Ult. pto: ";
   /**
    * These three formats contain only spaces and no format specifiers, so String.format returns
    * them unchanged and ignores the numbers passed to it; the labels act as blank spacers.
    */
   String txt_size              = "                                  ";
   String txt_size_multilinea   = "     ";
   /**
    * With nimgs = 1, the first update reads "Cargando imagen 1 de 2", because the total includes
    * the compass rose.
    */
   String txt_cargando          = "         Cargando imagen %d de %d";
   String txt_posicion          = "                   ";
   String info_multilinea       = "Último pto: hacer click con botón derecho";
 
   /**
    * Parallel to a_cargar: entry i gives the load method for image i. In the "data" branch
    * a_cargar stays null, which works because the IMG_DATA case never reads it.
    */
   TIPO_IMAGEN[] tipo_imagen = null;
   String[] a_cargar = null;
   
//*****************************************
// VARIABLES DE IMAGENES

   JLabel cargando;

   /**
    * Card names shared by panel_card.add and CardLayout.show. A name must match exactly, or show
    * displays nothing new.
    */
   String TXT_HERRAMIENTA_DISTANCIA = "tool_distancia";
   String TXT_HERRAMIENTA_ANGULO    = "tool_angulo";
   String TXT_HERRAMIENTA_LINEAS    = "tool_lineas";

   String ARRIBA_RAPIDO    = "ARRIBA RAPIDO";
   String ARRIBA_NORMAL    = "ARRIBA NORMAL";
   String ABAJO_RAPIDO     = "ABAJO RAPIDO";
   String ABAJO_NORMAL     = "ABAJO NORMAL";
   String DERECHA_RAPIDO   = "DERECHA RAPIDO";
   String DERECHA_NORMAL   = "DERECHA NORMAL";
   String IZQUIERDA_RAPIDO = "IZQUIERDA RAPIDO";
   String IZQUIERDA_NORMAL = "IZQUIERDA NORMAL";

   /**
    * Stays 0 until the first tool button runs cambiar_modo, so any visor event before that falls
    * to the default branch of the listener switches.
    */
   int modo_actual;

///////////////////////////////////////////////
// DEFINICIÓN DE FUNCIONES INICIALES DEL APPLET
///////////////////////////////////////////////
    
    @Override
    public void init() {
        // Must be set before getParameters, which uses it to pick the default value of dir.
        codebase = getCodeBase().toString();

      //leer parametros!
        getParameters();
     
        // getAppletInfo's text is logged at the highest level, so it prints unless nivel_debug is
        // 10.
        debug(getAppletInfo(), DEBUG_IMPORTANTE);
        debug("Nivel de debug:" + nivel_debug, DEBUG_INFORMACION);
        // Matches the 900 x 500 size with which carga_terminada builds the Visor.
        setSize(900, 500);
            
        try {
            // invokeAndWait builds the GUI on the event thread and blocks init until it is done.
            // The worker started next can therefore rely on bar and cargando existing when process
            // and done touch them. If createGUI throws, the failure is only logged and loading
            // still starts.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    createGUI();
                }
            });
        } catch (Exception e) {
            debug("createGUI didn't successfully complete", DEBUG_ERROR);
        }    
        // The load starts once the loading screen exists, which its progress and its end update.
        inicializar();
    }
    
    /** Procesa parámetros pasados en la llamada al Applet. 
      * Se procesan los siguientes parámetros:
      * - url:   indica la url donde está la imagen que se quiere procesar
      * - imagen: indica el nombre de la imagen a usar (un fichero dentro del directorio de imagnes de la librería)
      * - dir: directorio donde se encuentra la librería
    */ 

    private boolean getParameters() {
       
        // Priority of image sources: "imagen" wins, then "url" or "id_imagen", then "data". With
        // none of them, the default image loads with a scale of 1. The "escala" parameter, when
        // present and not "none", then replaces any scale chosen here.
        String valor, url="";
        String id_escala = null;
        double dividendo = 0, divisor = 0;
        
        // Parameter values map to levels as "1" to 9, "2" to 5, "3" to 1 and "0" to 10. A higher
        // parameter value therefore prints more, except "0", which prints nothing. Any other value
        // keeps the default of 9.
        valor = getParameter("debug");
        if (valor != null && !valor.isEmpty() ) {
           if (valor.equalsIgnoreCase("1")) 
              nivel_debug = DEBUG_IMPORTANTE;
           else
           if (valor.equalsIgnoreCase("2")) 
              nivel_debug = DEBUG_ERROR; 
           else
           if (valor.equalsIgnoreCase("3")) 
              nivel_debug = DEBUG_INFORMACION;
           else
           if (valor.equalsIgnoreCase("0")) 
              nivel_debug = DEBUG_DESHABILITADO;
       }

        // An explicit "dir" is used as given. Without one, dir becomes "Telvezo/" only when the
        // codebase string begins with neither "http" nor "file"; a codebase beginning "http" gives
        // "".
        valor = getParameter("dir");
        if (valor != null) 
            dir = valor;
        else {
        //sin parametro dir, se usa el paquete cuando el codebase no es http ni file
          dir = ((!codebase.startsWith("http")) && (!codebase.startsWith("file"))) ? "Telvezo/": "";            
        }
      
        // The image is read with new File("anexos/" + value), a relative path resolved against the
        // process working directory. id_escala keeps the full value with its extension, which is
        // stripped before the scale table lookup.
        valor = getParameter("imagen");
        if (valor != null) {
           id_escala = valor;
           a_cargar = new String[1];
           a_cargar[0] = "anexos/" + valor;     
           nimgs = 1;
           
           tipo_imagen = new TIPO_IMAGEN[1];
           tipo_imagen[0] = TIPO_IMAGEN.IMG_LOCAL;
        }
        else {
          if (getParameter("url") == null && getParameter("id_imagen") == null) {
             if (getParameter("data") != null) {
                try {
                   // A non-numeric checksum throws NumberFormatException, and the catch turns it
                   // into -1.
                   if (getParameter("checksum") != null) 
                       checksum_image = Long.parseLong(getParameter("checksum"));
                } catch (Exception ex) {checksum_image = -1;}
                
                nimgs = 1;
                
                tipo_imagen = new TIPO_IMAGEN[1];
                tipo_imagen[0] = TIPO_IMAGEN.IMG_DATA;
                
                try {
                     // A decoding failure leaves data_image null, and the worker then stores the
                     // default image for this image.
                     data_image = Base64Coder.decode(getParameter("data"));
                } catch (Exception e) {
                     debug("Error DECODER BASE 64", e, DEBUG_ERROR);
                     data_image = null;
                }                
             }
             else {
                 // The default image gets a scale of 1 here. The table lookup below runs only
                 // while escalas is null, so it is skipped for this branch.
                 nimgs = 1;            
                 a_cargar = new String[1];
                 a_cargar[0] = "images/" + IMG_DEFECTO;
                 escalas = new double[1];
                 escalas[0] = 1;
                 
                 tipo_imagen = new TIPO_IMAGEN[1];
                 tipo_imagen[0] = TIPO_IMAGEN.IMG_LOCAL;
             }
          }
          else {
              // The scale id is the text after "idfile=" up to the next "&". For a URL ending
              // "idfile=42.png&v=2", skipping the 7 characters of "idfile=" gives "42.png&v=2",
              // cutting at "&" gives "42.png", and the later extension strip gives "42".
              if (getParameter("url") != null) {
                 url = getParameter("url");

                //alternativa para obtener el id_imagen (sacado del nombre de fichero)
                  int tmp = url.indexOf("idfile=");
                  if (tmp > -1) {
                     id_escala = url.substring(tmp + 7);
                     tmp = id_escala.indexOf("&");
                     if (tmp > -1) id_escala = id_escala.substring(0, tmp);
                  }
              }
              
              // When given, "id_imagen" replaces both the URL taken from "url" and the id taken
              // from it, by appending the id to a fixed print-service address.
              if (getParameter("id_imagen") != null) {
                 url = "http://impresion.example/examenespl/impresion/printfile.aspx?idfile=" + getParameter("id_imagen");
                 id_escala = getParameter("id_imagen");
              }
              nimgs = 1;
              
              a_cargar = new String[1];
              a_cargar[0] = url;    

              tipo_imagen = new TIPO_IMAGEN[1];
              tipo_imagen[0] = TIPO_IMAGEN.IMG_URL;
          }
        }

      //escala de la imagen: dividendo / divisor (el divisor puede venir en cm)
        valor = getParameter("escala");
        if (valor != null && !valor.equalsIgnoreCase("none") ) {
           escalas    = new double[1];
           
           // separa returns at least one element for non-null separators, so factores.get(0)
           // exists whenever the size check passes.
           ArrayList<String> factores = separa(valor, new String[]{"/", ":"});
           
           try {
              if (factores.size() > 0) dividendo = Double.parseDouble(factores.get(0));
              if (factores.size() > 1) {
                 String escala_cm = factores.get(1);
                 // A "cm" suffix is removed before parsing, and the number is then passed through
                 // Rule.cm2pix, so "2cm" becomes Rule.cm2pix(2.0).
                 if (escala_cm.endsWith("cm")) {
                     escala_cm = escala_cm.substring(0, escala_cm.length() - 2);
                     divisor = Double.parseDouble(escala_cm);
                     divisor = Rule.cm2pix(divisor);
                 }
                 else
                    divisor = Double.parseDouble(escala_cm);
              }
              else divisor = 1;
              
              escalas[0] = (dividendo / divisor);
           } catch (Exception e) {
              debug("Error obteniendo escala", e, DEBUG_ERROR);
              escalas = null;
           }
        }
        else {
          // Used only when "escala" is absent or "none" and no earlier branch set a scale. The id
          // is cut at its first "." ("42.png" gives "42") and then looked up in escalas_img; an
          // unknown id leaves no scale, and carga_terminada then opens the angle tool.
          if (escalas == null && id_escala != null) {
              int tmp = id_escala.indexOf(".");
              if (tmp > -1) id_escala = id_escala.substring(0, tmp);              

            //busco la escala asociada al id_escala
             if (escalas_img.containsKey(id_escala)) {
                escalas = new double[1];
                escalas[0] = escalas_img.get(id_escala);
             }
             else
                escalas = null;
          }
        }
      
        debug("id_escala:" +id_escala , DEBUG_INFORMACION);
        debug(escalas != null ? "escala:" +escalas[0] : "no hay escala definida", DEBUG_INFORMACION);
        
      //permite descargas si el parametro descargar vale "si"
           valor = getParameter("descargar");
           if (valor != null)
              permitir_descargas = valor.equalsIgnoreCase("si"); 
       
        // The result is the same on every path, and init ignores it.
        return true;
    }

    /** Crea los diferentes elementos gráficos: 
      * panel de carga, botones de herramientas y paneles de cada herramienta.
    */ 
    private void createGUI() {
        // Loading view: a status label and progress bar in SOUTH, plus the cargando label in
        // CENTER further down. carga_terminada removes both.
        panel_bottom_cargando = new JPanel(new FlowLayout());
        getContentPane().add(panel_bottom_cargando, BorderLayout.SOUTH);

        JLabel status = new JLabel("Cargando...");
        panel_bottom_cargando.add(status);
        
        bar  = new JProgressBar(0, 100); 
        bar.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 20));
        panel_bottom_cargando.add(bar);

        // Final toolbar, built now so the tool buttons exist before any mode change. It is
        // attached only when loading ends.
        panel_bottom_definitivo = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        JPanel panel_botones = new JPanel();
        
        bt_distancia = new JToggleButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/medidor_distancia.png")));
        // Clicking a JToggleButton flips its state, so clicking the selected tool would deselect
        // it. The else branch reselects it instead. Selecting a tool clears the other two, shows
        // its card and resets the viewer to the new mode. doClick in carga_terminada runs this
        // same listener.
        bt_distancia.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (bt_distancia.isSelected()) {
                   bt_angulo.setSelected(false);
                   bt_lineas.setSelected(false);
                   
                   CardLayout cl = (CardLayout)(panel_card.getLayout());
                   cl.show(panel_card, TXT_HERRAMIENTA_DISTANCIA);
                   
                   cambiar_modo(MODO_MEDIR_DISTANCIAS);
                } 
                else
                   bt_distancia.setSelected(true);
            }
        });
        bt_distancia.setPreferredSize(new Dimension(32, 32));
        bt_distancia.setToolTipText("Medidor de distancia");
        panel_botones.add(bt_distancia);
     
        bt_angulo = new JToggleButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/medidor_angulos.png")));
        bt_angulo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (bt_angulo.isSelected()) {
                   bt_lineas.setSelected(false);
                   bt_distancia.setSelected(false);

                   CardLayout cl = (CardLayout)(panel_card.getLayout());
                   cl.show(panel_card, TXT_HERRAMIENTA_ANGULO);
                   
                   cambiar_modo(MODO_MEDIR_ANGULOS);
                } 
                else
                   bt_angulo.setSelected(true);
            }
        });
        bt_angulo.setPreferredSize(new Dimension(32, 32));
        bt_angulo.setToolTipText("Medidor ángulos");
        panel_botones.add(bt_angulo);

        bt_lineas = new JToggleButton(new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/multilinea.png")));
        bt_lineas.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (bt_lineas.isSelected()) {
                   bt_angulo.setSelected(false);
                   bt_distancia.setSelected(false);
                   
                   CardLayout cl = (CardLayout)(panel_card.getLayout());
                   cl.show(panel_card, TXT_HERRAMIENTA_LINEAS);
                   
                   cambiar_modo(MODO_MULTILINEA);
                } 
                else
                   bt_lineas.setSelected(true);
            }
        });
  
        bt_lineas.setPreferredSize(new Dimension(32, 32));
        bt_lineas.setToolTipText("Herramienta multilínea");
        panel_botones.add(bt_lineas);

        bt_descargar = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/guardar.jpg")));
        // guardar_imagen returns an empty string when nothing was saved, so the confirmation
        // dialog appears only after a successful write.
        bt_descargar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String texto = "";
                String file = "";
                if (visor != null) { 
                    file = guardar_imagen();  
                    if (file != null && !file.isEmpty()) {
                      texto = "Imagen guardada:" + file;
                      JOptionPane.showMessageDialog(null, texto, 
                                             "Guardando imagen", 
                                              JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });
  
        bt_descargar.setPreferredSize(new Dimension(32, 32));
        bt_descargar.setToolTipText("Guardar imagen");
        // The button and its listener are created in every case, but only an enabled download
        // setting puts the button on screen.
        if (permitir_descargas) 
           panel_botones.add(bt_descargar);

      // Add component first column
      //----------------------------
        c.fill = GridBagConstraints.NONE;
        // Column 0 holds the tool buttons at their natural size. Column 1 holds the card panel
        // with weightx 1.0 and horizontal fill, so it takes all extra width.
        c.anchor = GridBagConstraints.CENTER;

        c.weightx = 0.0;
        c.gridx = 0;
        c.gridy = 0;
        panel_bottom_definitivo.add(panel_botones, c);

        panel_card = new JPanel(new CardLayout());

        // CardLayout shows the first card added until show is called, so the distance panel is
        // visible before any tool is chosen.
        p_distancia = panel_medir_distancias();
        panel_card.add(p_distancia, TXT_HERRAMIENTA_DISTANCIA);

        panel_card.add(panel_medir_angulos(), TXT_HERRAMIENTA_ANGULO);
        
         panel_card.add(panel_multilinea(), TXT_HERRAMIENTA_LINEAS);
         
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = 0;
        panel_bottom_definitivo.add(panel_card, c);

      //etiqueta de progreso mientras se cargan las imagenes
        cargando = new JLabel(String.format(txt_cargando, 0, nimgs + 1));
        cargando.setHorizontalAlignment(JLabel.LEFT);
        cargando.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));
        getContentPane().add(cargando, BorderLayout.CENTER);
        
        width = getSize().width;
        height = getSize().height - panel_card.getSize().height;
     }
    
    //METODO DEL PANEL DISTANCIAS!!
     
    private JPanel panel_medir_distancias() {
        // Creates the distance-tool labels that pintar_linea_distancia, add_pto_visor and
        // borrar_pto_visor update. The zoom buttons pass +1 or -1 to visor.zoom.
        JPanel p = new JPanel();
        
        etiqueta_size_img   = new JLabel(String.format(txt_size, -1, -1, 0));
        p.add(etiqueta_size_img);
   
        etiqueta_posicion = new JLabel(String.format(txt_posicion, -1, -1));
        p.add(etiqueta_posicion);
        
        // Starts as "Distancia: " followed by the padded " - " placeholder, the same text shown
        // whenever no distance is positive.
        etiqueta_distancia = new JLabel(txt_distancia + String.format(txt_distancia_nounit, " - "));
        p.add(etiqueta_distancia);
       
        // Blank label used as a horizontal gap between the text labels and the buttons in the
        // FlowLayout.
        p.add(new JLabel("            "));
        
        JButton bt_zoom_in = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/zoom_in.png")));
    
        bt_zoom_in.setPreferredSize(new Dimension(32, 32));
        bt_zoom_in.setToolTipText("Más zoom");
        bt_zoom_in.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) visor.zoom(+1);
            }
        });
  
        p.add(bt_zoom_in);
      
        JButton bt_zoom_out = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/zoom_out.jpg")));
        bt_zoom_out.setPreferredSize(new Dimension(32, 32));
        bt_zoom_out.setToolTipText("Menos zoom");
        bt_zoom_out.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) visor.zoom(-1);
            }
        });
  
        p.add(bt_zoom_out);
        
        JButton bt_borrar2 = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/borrar.gif")));
        bt_borrar2.setPreferredSize(new Dimension(32, 32));
        bt_borrar2.setToolTipText("Borrar punto");
        // Removes the last point through borrar_pto_visor, which also refreshes the counters and
        // distance labels, then repaints.
        bt_borrar2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) {
                   borrar_pto_visor();
                   visor.repaint();
                 }
            }
        });
  
        p.add(bt_borrar2);
      
        etiqueta_num_ptos   = new JLabel(String.format(txt_num_ptos, 0));
        p.add(etiqueta_num_ptos);
        
        return p;
    }

    /**
     * Same layout as the distance panel, plus a label for the last segment's length and a hint
     * about the right click. Its delete button also clears the point limit.
     */
    private JPanel panel_multilinea() {
        JPanel p = new JPanel();
        
        etiqueta_size_img_multilinea  = new JLabel(String.format(txt_size_multilinea, -1, -1, 0));
        p.add(etiqueta_size_img_multilinea);
   
        etiqueta_posicion_multilinea  = new JLabel(String.format(txt_posicion, -1, -1));
        etiqueta_distancia_multilinea = new JLabel(txt_distancia + String.format(txt_distancia_nounit, " - "));  
        etiqueta_distancia_ult        = new JLabel(txt_distancia_ult + String.format(txt_distancia_nounit, " - "));  
        // las distancias van debajo del aviso, asi la fila cabe en el ancho del applet
        JPanel p_textos = new JPanel(new BorderLayout());
        // Left-aligned with a 5-pixel horizontal gap and no vertical gap, so the two distance
        // labels sit on one line under the hint.
        JPanel p_distancias = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        p_distancias.add(etiqueta_distancia_multilinea);
        p_distancias.add(etiqueta_distancia_ult);
        p_textos.add(p_distancias, BorderLayout.SOUTH);
        
        etiqueta_info_multilinea      = new JLabel(info_multilinea);
        p_textos.add(etiqueta_info_multilinea, BorderLayout.NORTH);
        p.add(p_textos);
       
        p.add(new JLabel("            "));
        
        JButton bt_zoom_in = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/zoom_in.png")));
    
        bt_zoom_in.setPreferredSize(new Dimension(32, 32));
        bt_zoom_in.setToolTipText("Más zoom");
        bt_zoom_in.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) visor.zoom(+1);
            }
        });
  
        p.add(bt_zoom_in);
      
        JButton bt_zoom_out = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/zoom_out.jpg")));
        bt_zoom_out.setPreferredSize(new Dimension(32, 32));
        bt_zoom_out.setToolTipText("Menos zoom");
        bt_zoom_out.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) visor.zoom(-1);
            }
        });
  
        p.add(bt_zoom_out);
        
        JButton bt_borrar3 = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/borrar.gif")));
        bt_borrar3.setPreferredSize(new Dimension(32, 32));
        bt_borrar3.setToolTipText("Borrar punto");
        // After removing a point it calls borrarLimitePtos, which undoes what establecerLimitePtos
        // set when the right click in multiline mode ended the line.
        bt_borrar3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) {
                   borrar_pto_visor();
                   visor.borrarLimitePtos();
                   visor.repaint();
                 }
            }
        });
  
        p.add(bt_borrar3);
      
        etiqueta_num_ptos_multilinea = new JLabel(String.format(txt_num_ptos, 0));
        p.add(etiqueta_num_ptos_multilinea);
        
        return p;
    }
 
    //METODO DEL PANEL  MEDIR ANGULOS
    //-----------------------------------
    
    private JPanel panel_medir_angulos() {
        // Angle-tool panel. The hint label and the two step buttons are switched by pasamos_paso
        // as the user anchors the compass rose and marks a point.
        JPanel p = new JPanel();
             
        etiqueta_info_diana = new JLabel(diana_paso_1);
        p.add(etiqueta_info_diana);
   
        p.add(new JLabel("            "));
        
        bt_medidor = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/medidor.gif")));
    
        bt_medidor.setPreferredSize(new Dimension(32, 32));
        bt_medidor.setToolTipText("Mover medidor");
        // Re-enters angle mode without resetting the scroll view, so the step goes back to 1 and
        // the compass rose can be placed again in the same visible area.
        bt_medidor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) {
                    cambiar_modo(MODO_MEDIR_ANGULOS, false);
                    visor.repaint();
                }
            }
        });
  
        p.add(bt_medidor);
       
        bt_borrar = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/borrar.gif")));
        bt_borrar.setPreferredSize(new Dimension(32, 32));
        bt_borrar.setToolTipText("Borrar marca");
        // Removes the marked point and goes back one step; from step 3 this gives step 2, where
        // the move button shows again.
        bt_borrar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) {
                     borrar_pto_visor();
                     pasamos_paso(diana_paso - 1);
                    
                     visor.repaint();
                }
            }
        });
  
        // Hidden at first; pasamos_paso shows it only in step 3.
        bt_borrar.setVisible(false);
        p.add(bt_borrar);
        
        JButton bt_giro_izq = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/rotacion_izq.png")));
    
        bt_giro_izq.setPreferredSize(new Dimension(32, 32));
        bt_giro_izq.setToolTipText("Girar medidor a la izquierda");
        // Rotates the measurer by -GRADOS_GIRO (-2); the right button below passes +2.
        bt_giro_izq.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) {
                     visor.girar_diana(-GRADOS_GIRO);
                     visor.repaint();
                }
            }
        });
  
        p.add(bt_giro_izq);
      
        JButton bt_giro_der = new JButton (new ImageIcon(
                VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/rotacion_der.png")));
        bt_giro_der.setPreferredSize(new Dimension(32, 32));
        bt_giro_der.setToolTipText("Girar medidor a la derecha");
        bt_giro_der.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (visor != null) {
                     visor.girar_diana(GRADOS_GIRO);
                     visor.repaint();
                 }
             }
        });
  
        p.add(bt_giro_der);
        
        return p;
    }

    /** Función que describe cuando las imágenes se han cargado. 
      * Se crea en este punto el Visor al que se le pasan todas la imágenes a visualizar
    */ 

    private void carga_terminada() {
      // Runs on the event thread from done(). It swaps the loading components for the final
      // toolbar and the viewer, using the loaded images and the scale, which can be null.
      getContentPane().remove(cargando);
      getContentPane().remove(panel_bottom_cargando);
      getContentPane().add(panel_bottom_definitivo, BorderLayout.SOUTH);

      // Built with the fixed applet size, the scaled compass rose, every loaded image with the
      // rose still in the last slot, and the scale array.
      visor = new Visor(900, 500, img_rosa_vientos, imgs, escalas, COLOR_PTOS, COLOR_LINEA);
      visor.setOpaque(true); //content panes must be opaque
       
      visor.addVisorListener(
          new VisorAdapter() {
            // Leaving the viewer keeps the line only when it joins at least two fixed points.
            // Otherwise the line is hidden and the distance and last-segment labels go back to " -
            // ".
            @Override public void mouseExited(VisorEvent e) {
            // fuera del visor solo se mantiene la linea si hay al menos dos puntos
               if (visor != null) {
                  visor.pintar_linea = (visor.ptos.size() >= 2);
                  if (!visor.pintar_linea) {
                     etiqueta_distancia.setText (txt_distancia + String.format(txt_distancia_nounit, " - "));
                     etiqueta_distancia_ult.setText (txt_distancia_ult + String.format(txt_distancia_nounit, " - "));
                  }
                  visor.repaint();
               }
            }

            @Override public void mouseReleased(VisorEvent e) {}
            @Override public void mousePressed(VisorEvent e) {}
            
            // In angle mode step 1 the compass rose follows the cursor; in later steps a line is
            // drawn from the anchor to the cursor. Both line tools draw a rubber line and update
            // the distance labels.
            @Override public void mouseMoved(VisorEvent e) {
              switch (modo_actual) {
                  case MODO_MEDIR_ANGULOS:
                        if (diana_paso == 1)
                          poner_diana(e);
                        else
                           pintar_linea_diana(e);
                        break;
                  case MODO_MEDIR_DISTANCIAS:
                      pintar_linea_distancia(e);
                      break;     
                  case MODO_MULTILINEA:
                       pintar_linea_distancia(e);
                       break;   
               default:
                  break;
              }
            }
            
            @Override public void mouseDragged(VisorEvent e) {
                switch (modo_actual) {
                   default:
                      break;
                }
            }

            // Shows the zoom event's width, height and zoom in the size label. With the blank
            // txt_size format the visible text does not change.
            @Override public void imageZoomed(VisorEvent e) {
               etiqueta_size_img.setText (String.format(txt_size, 
                                                        e.getInfo("width"), 
                                                        e.getInfo("height"), 
                                                        e.getInfo("zoom")));
            }
            
            // In angle mode any button adds a point and moves one step forward; past step 3 the
            // step stays at 3. In distance mode only the left button adds points. In multiline
            // mode each click adds a point, and a right click also fixes the point limit, ending
            // the line.
            @Override public void mouseClicked(VisorEvent e) {
               switch (modo_actual) {
                  case MODO_MEDIR_ANGULOS:
                        add_pto_visor(e);
                        pasamos_paso(diana_paso + 1);
                        break;
                  case MODO_MEDIR_DISTANCIAS:
                        if (e.getButton() == MouseEvent.BUTTON1) add_pto_visor(e);
                        break;
                  case MODO_MULTILINEA:
                        add_pto_visor(e);
                        if (e.getButton() == MouseEvent.BUTTON3) 
                           visor.establecerLimitePtos();
                        break;
                  default:
                        break;
               }
            }
      });

      // Fills the size label once with the loaded image's icon size and the viewer's starting
      // zoom.
      etiqueta_size_img.setText (String.format(txt_size, 
                                               visor.img.getIconWidth(), 
                                               visor.img.getIconHeight(), 
                                               visor.zoom));

      getContentPane().add(visor, BorderLayout.CENTER);
      // validate lays out the components just added and removed, so the viewer appears without
      // waiting for a resize.
      getContentPane().validate();
      
      // The starting tool is distance when the viewer reports a scale, and angle otherwise.
      // doClick fires the button's listener, so the mode, card and selection state are all set.
      if (visor != null && visor.hay_escala() )
          bt_distancia.doClick(); //por defecto, herramienta para medir distancias
      else
          bt_angulo.doClick(); //sin escala, herramienta para medir angulos
    }
 
    /** Carga las imágenes en segundo plano con un SwingWorker, 
      * mientras se actualiza la barra de progreso.
    */
    public boolean inicializar() {
   
       // Loads images off the event thread. doInBackground returns the icons and publishes each
       // path; process and done run on the event thread and are the only parts that touch Swing
       // components.
       worker = new SwingWorker<ImageIcon[], String>() {
   
         // Initialize array of images.
         //----------------------------
           @Override  public ImageIcon[] doInBackground() {
              int i = 0;
              ImageIcon tmp=null;
              
              String path_imagen;
              File file_imagen=null;
              
              // One slot more than nimgs, so the compass rose goes into the last slot.
              ImageIcon[] innerImgs = new ImageIcon[nimgs + 1];
              
              // Reset here so the progress count starts from zero on every run of the worker.
              imagen_cargada = 0;
              for(i=0;i<nimgs; i++) {
                 tmp = null;
                 switch (tipo_imagen[i]) {
                     case IMG_DATA:  //imagen en datos (base 64)
                         path_imagen = "data";
                         // The byte-array overload substitutes the default image itself, so this
                         // case stores an icon even when data_image is null.
                         tmp = cargar_imagen(data_image, checksum_image);
                         
                         debug("data checksum:" +checksum_image+ "...Ok", DEBUG_INFORMACION);
                         break;
                     case IMG_LOCAL:  //fichero local
                         // A relative path such as "anexos/name" is resolved against the working
                         // directory, which getAbsolutePath shows in the log.
                         file_imagen  = new File(a_cargar[i]);   
                         debug("con file:" +file_imagen.getAbsolutePath(), DEBUG_INFORMACION);
                         path_imagen = file_imagen.getAbsolutePath();
                         tmp = cargar_imagen(file_imagen);
                         break;
                     case IMG_URL:  //URL
                         path_imagen  = a_cargar[i];
                         debug("URL:cargar_imagen:" +path_imagen, DEBUG_INFORMACION);
                         tmp = cargar_imagen(a_cargar[i]); 
                         break;
                     default:
                         path_imagen = "error";
                         break;
                 }

                 // A failed load stores the default image here.
                 // publish still runs, so the progress count still reaches its total.
                 innerImgs[i] = tmp;    
                 // Each publish carries one path. process adds 1 per string, so after the loop
                 // plus the rose publish the count equals nimgs + 1.
                 publish( new String[] {path_imagen} );
              }
              
            //la ultima posicion es la rosa de vientos
              tmp = cargar_imagen(codebase, dir + "images/" + IMG_ROSA_VIENTOS);
              innerImgs[i] = tmp;
          
              publish( new String[] {codebase + dir + "images/" + IMG_ROSA_VIENTOS} );
              
              return innerImgs;
          }
      
           //guarda la rosa de vientos, es una imagen transparente!!
         
           @Override public void done() {
              try {
                  // get() returns the array from doInBackground, or throws ExecutionException
                  // wrapping any exception thrown there.
                  imgs = get();
                  // Scales the last slot, the compass rose, to 255 x 255 and keeps its
                  // transparency. imgs itself still holds the unscaled rose.
                  img_rosa_vientos = Visor.escalar_imagen_transparente(imgs[imgs.length-1].getImage(), ANCHO_ROSA_VIENTOS, ALTO_ROSA_VIENTOS);
              } catch (InterruptedException ignore) {
              } catch (ExecutionException e) {
                  String why = null;
                  Throwable cause = e.getCause();
                  if (cause != null) {
                      why = cause.getMessage();
                  } else {
                      why = e.getMessage();
                  }
                  debug("Error retrieving file: " + why, DEBUG_ERROR);
              }
              // Called after the try/catch, so the loading screen is replaced whether the load
              // succeeded or failed.
              carga_terminada();
          }
           
          // Swing may batch several published strings into one call, so the loop counts each
          // string. With nimgs = 1, the first path sets the bar to 100*1/2 = 50 and the second to
          // 100.
          @Override protected void process( List<String> strings ) {
              for ( String cadena : strings ) {
                imagen_cargada++;
                cargando.setText (String.format(txt_cargando, imagen_cargada, nimgs + 1));
                bar.setValue(100 * imagen_cargada / (nimgs + 1));
              }
          }
      };

      // execute returns at once; init finishes while the images load.
      worker.execute();
      return (true);
    }
      
    @Override
    public void start() {
        if (worker.isDone()) {
          if (nimgs > 0) {
          }
        }
    }
  
    @Override public void stop() {
    }
     
      /**
       * Returns the default image when data is null or when reading it as an image throws.
       */
      private ImageIcon cargar_imagen(byte[] data, long checksum) {
        // The checksum argument is only passed in; the result depends on the bytes alone.
        ImageIcon img = null;
        long crc = 0;
      
        try {
            if (data != null) {
                InputStream in = new ByteArrayInputStream(data);
            
                Image img_tmp = ImageIO.read(in);
                img = new ImageIcon(img_tmp);
            }
        }
        catch (Exception exc) {
               img = null;
               debug("Cargar imagen (data)", exc, DEBUG_ERROR);
        }
          
        // The default image is loaded from the class path at "Telvezo/images/no_disponible.jpg".
        if (img == null)
            img = new ImageIcon(VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/" + IMG_DEFECTO));
        return img;
    }
     
      /**
       * Joins codebase and file name into a URL. A malformed result returns null with no default
       * image; otherwise the name is passed on so the class-path retry can use it.
       */
      private ImageIcon cargar_imagen(String codebase, String nombre_fichero) {
       //*****************************************************************************
       // Creamos un objeto Image a partir del codebase y el nombre del fichero
       //****************************************************************************
          URL url = null;
          debug("Cargando imagen: codebase:" +codebase+ " |nombre_fichero:" +nombre_fichero+ "|", DEBUG_INFORMACION);
        
          try {
              //evita la doble barra al unir codebase y nombre_fichero
                if (codebase.endsWith("/") && nombre_fichero.startsWith("/")) 
                   nombre_fichero = nombre_fichero.substring(1);
                
                url = new URL(codebase + nombre_fichero);
          }
          catch (Exception e) {
                return null;
          }
         
          return cargar_imagen(url, nombre_fichero);
      }
     
      /**
       * Turns the file into a file: URL through toURI. Any exception is logged and gives null.
       */
      private ImageIcon cargar_imagen(File file) {
          try {
                return cargar_imagen(file.toURI().toURL(), "");
          } catch (Exception e) {
            debug("Cargar imagen", e, DEBUG_ERROR);
            return null;
          }
      }
       
      /**
       * A string that is not a valid URL throws MalformedURLException, which is logged and gives
       * null.
       */
      private ImageIcon cargar_imagen(String uri) {
       //*****************************************************************************
       // Creamos un objeto Image con la especificacion del nombre del fich o URL
       //****************************************************************************
        
          URL url = null;
          try {
              url = new URL(uri);
          } catch (Exception e) {
            debug("Cargar imagen", e, DEBUG_ERROR);
            return null;
          }
          
          return cargar_imagen(url, "");
     }
     
      /**
       * Tries three sources in order: the given URL, then the class path under "Telvezo/" plus the
       * name (only when a name was passed), then the default image. error records whether the
       * latest attempt failed.
       */
      private ImageIcon cargar_imagen(URL url, String nombre_fichero) {
          boolean error = false;
          ImageIcon img = null;

          try { 
              Image img_tmp = ImageIO.read(url);
              img = new ImageIcon(img_tmp);
          }
          catch (Exception e) {
                debug("Imagen no disponible via web: " + url + "", DEBUG_ERROR);
                debug("Excepción:", e, DEBUG_ERROR);
                error = true;
          }

          // Only the codebase overload passes a non-empty name, so only that path retries from the
          // class path under "Telvezo/". File loads and String-URL loads go straight to the
          // default image.
          if (error && !nombre_fichero.isEmpty()) {
            try {
               //intentamos cargarla localmente
                error = false;
                // getResource returns null when the resource is missing. The read that follows
                // then throws, and the catch leaves error true so the default image is tried.
                url = VisualizadorMapa.class.getClassLoader().getResource("Telvezo/" + nombre_fichero);

                Image img_tmp = ImageIO.read(url);
                img = new ImageIcon(img_tmp);
            }
            catch (Exception exc) {
                error = true;
            }
        }
        
        if (error) {
          //imagen por defecto
            try {
                // If the default resource is also missing, url is null and img stays null.
                url  = VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/" + IMG_DEFECTO);
            } catch (Exception e) {
                url = null;
            }

            if (url != null)
               img = new ImageIcon(url);
         }
        
          return img;
      }
    
    
    
    ////////////////////////////////////////////
    //  ALGUNAS FUNCIONES DE PINTADO DE LINEAS
    ////////////////////////////////////////////
  
      private void pintar_linea_distancia(VisorEvent e) {
          // Sets a line from the last fixed point to the cursor once at least one point exists. It
          // then shows the total distance and the last segment's length in NM through pix2NM, with
          // " - " for zero.
          etiqueta_posicion.setText(String.format(txt_posicion, e.getX(), e.getY()));
          etiqueta_posicion_multilinea.setText(String.format(txt_posicion, e.getX(), e.getY()));
          
          if (visor != null) {
              visor.pintar_linea = (visor.ptos.size() >= 1);
              visor.elegir_puntos(new Point2D.Double(e.getX(), e.getY()));
          }
        
          double dist     = visor.distancia_puntos();
          double dist_ult = visor.distancia_ultima_linea();

          // Both distance labels get the same total, so the distance and multiline cards agree
          // whichever is visible.
          etiqueta_distancia.setText (txt_distancia + (dist > 0 ? String.format(txt_distancia_unit, visor.pix2NM(dist)) : String.format(txt_distancia_nounit, " - ")));
          etiqueta_distancia_multilinea.setText (txt_distancia + (dist > 0 ? String.format(txt_distancia_unit, visor.pix2NM(dist)) : String.format(txt_distancia_nounit, " - ")));
          etiqueta_distancia_ult.setText (txt_distancia_ult + (dist_ult > 0 ? String.format(txt_distancia_unit, visor.pix2NM(dist_ult)) : String.format(txt_distancia_nounit, " - ")));
          
          visor.repaint();
      }
    
      /**
       * Adds the clicked point to the viewer and copies the new point count into both counter
       * labels.
       */
      private void add_pto_visor(VisorEvent e) {
          if (visor != null) {
              visor.add_pto(e);
              etiqueta_num_ptos.setText(String.format(txt_num_ptos, visor.ptos.size()));
              etiqueta_num_ptos_multilinea.setText(String.format(txt_num_ptos, visor.ptos.size()));
          }
      }
           
      /**
       * Removes the last point, then recomputes the counters and the two distances from what
       * remains; a zero distance shows " - ".
       */
      private void borrar_pto_visor() {
          if (visor != null) {
              visor.borrar_pto();
              
            //ACTUALIZAR EL NUMERO ----------------------------------
              etiqueta_num_ptos.setText(String.format(txt_num_ptos, visor.ptos.size()));
              etiqueta_num_ptos_multilinea.setText(String.format(txt_num_ptos, visor.ptos.size()));
            
              double dist     = visor.distancia_puntos();
              double dist_ult = visor.distancia_ultima_linea();
            
              etiqueta_distancia.setText (txt_distancia + (dist > 0 ? String.format(txt_distancia_unit, visor.pix2NM(dist)) : String.format(txt_distancia_nounit, " - ")));
              etiqueta_distancia_multilinea.setText (txt_distancia + (dist > 0 ? String.format(txt_distancia_unit, visor.pix2NM(dist)) : String.format(txt_distancia_nounit, " - ")));
              etiqueta_distancia_ult.setText (txt_distancia_ult + (dist_ult > 0 ? String.format(txt_distancia_unit, visor.pix2NM(dist_ult)) : String.format(txt_distancia_nounit, " - ")));
          }
      }
    
      /**
       * Anchors the compass rose at the cursor; mouseMoved calls this in step 1, so the rose
       * tracks the mouse until a click advances the step.
       */
      private void poner_diana(VisorEvent e) {
          if (visor != null) {
              visor.fijar_rosa(e.getX(), e.getY());
              visor.repaint();
          }
      }
      
       /**
        * From step 2 on, draws a line from the anchor toward the cursor whatever the number of
        * points.
        */
       private void pintar_linea_diana(VisorEvent e) {
         if (visor != null) {
             visor.pintar_linea = true;
             visor.elegir_puntos(new Point2D.Double(e.getX(), e.getY()));
         }
         visor.repaint();
      }
      
      private void movimiento_diana(ActionEvent e) {
         String boton = e.getActionCommand();
         
         int dx = 0; 
         int dy = 0;
       
         boolean rapido     = boton.toLowerCase().indexOf("rapido") > -1;
         boolean arriba     = boton.toLowerCase().indexOf("arriba") > -1;
         boolean abajo      = boton.toLowerCase().indexOf("abajo") > -1;
         boolean derecha    = boton.toLowerCase().indexOf("derecha") > -1;
         boolean izquierda  = boton.toLowerCase().indexOf("izquierda") > -1;
         
         if (visor != null) {
             if (arriba) {
                 dx = -1;
                 dy = 0;
             }
             if (abajo) {
                 dx = 1;
                 dy = 0;
             }
             if (derecha) {
                 dx = 0;
                 dy = 1;
             }
             if (izquierda) {
                  dx = 0;
                  dy = -1;
             }
             
             dx *= 2;
             dy *= 2;
             
             if (rapido) {
                dx *= 5;
                dy *= 5;
             }
         }
      }
      
    private JButton boton_direccion(String icono, String tooltip, String id_boton) {
         URL        url = null;
         ImageIcon   icon = null;

         try {
             url = VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/" + icono);
             icon = new ImageIcon(url);
         }
         catch (Exception e) {
            icon = new ImageIcon(VisualizadorMapa.class.getClassLoader().getResource("Telvezo/images/" + "icono_defecto.jpg"));
         }
         
         JButton bt = new JButton(icon);
         bt.setPreferredSize(new Dimension(16, 16));
         
         if (tooltip != null && !tooltip.isEmpty()) 
            bt.setToolTipText(tooltip);
      
         bt.setActionCommand(id_boton);
         
         bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                movimiento_diana(e);
            }
         });
         
         return(bt);
    }
      
    /**
     * Tool buttons use this form, which also resets the scroll view; the move button calls the
     * two-argument form with false.
     */
    private void cambiar_modo(int nuevo_modo) {
        cambiar_modo(nuevo_modo, true);
    }
    
    
    /**
     * Sets the point limit per mode: 2 for angles and distances, Integer.MAX_VALUE for multiline
     * (no practical limit), 0 for any other number. Angle mode also puts the step back to 1 and
     * shows the compass rose.
     */
    private void cambiar_modo(int nuevo_modo, boolean reset_scrollView) {
       boolean ver_rosa = false;
       boolean ver_multilinea = false;
       int total_ptos;
       
       switch (nuevo_modo) {
           case MODO_MEDIR_ANGULOS:
                ver_rosa = true;
                pasamos_paso(1);
                total_ptos = 2;
                break;
           case MODO_MEDIR_DISTANCIAS:
                total_ptos = 2;
                break;
           case MODO_MULTILINEA:
                ver_multilinea = true;
                total_ptos = Integer.MAX_VALUE;
                break;
           default:
                total_ptos = 0;
                break;
       }
    
       // Set before the viewer reset, so listener events raised afterwards are routed to the new
       // mode.
       modo_actual = nuevo_modo;
       
      //para RESETEAR el VISOR (modo, puntos, etc..)
       visor.reset(reset_scrollView);
       // Each call removes one point through visor.borrar_pto and rewrites the counters and
       // distance labels, so after two calls the labels match the viewer's point list.
       borrar_pto_visor();
       borrar_pto_visor();
      
       if (visor != null) {
           visor.dibujar_rosa = ver_rosa;
           // Applies the mode's point limit and rose visibility only after the reset, so the
           // values set here stay in effect.
           visor.limite_ptos  = total_ptos;
           
           // Without a scale the distance button is disabled, so that tool can be reached only
           // through code such as doClick.
           bt_distancia.setEnabled(visor.hay_escala());
       }
    }
    

    /**
     * Clamps to steps 1 to 3: 4 or more gives 3 and 0 or less gives 1. Step 1 shows the move
     * button disabled, step 2 enables it, and step 3 hides it and shows the delete button.
     */
    private void pasamos_paso(int num) {
        if (num > 2) {
            diana_paso = 3;  //numero maximo de pasos...
            etiqueta_info_diana.setText(diana_paso_3);
            bt_borrar.setVisible(true);
            bt_medidor.setVisible(false);
        }
        else
            if (num > 1) {
                diana_paso = 2;
                etiqueta_info_diana.setText(diana_paso_2);
                bt_borrar.setVisible(false);
                bt_medidor.setVisible(true);
                bt_medidor.setEnabled(true);
            }
            else {
                diana_paso = 1;
                etiqueta_info_diana.setText(diana_paso_1);
                bt_borrar.setVisible(false);
                bt_medidor.setVisible(true);
                bt_medidor.setEnabled(false); 
            }   
    }
    
    /**
     * Saves the viewer's current image as JPEG and returns its absolute path. Names are forced to
     * a ".jpg" extension: "mapa.JPG" is kept, while "mapa.png" and "mapa" both become "mapa.jpg"
     * in the chosen folder.
     */
    public String guardar_imagen() {  
         if (visor != null) {
            JFileChooser fc = new JFileChooser();
            
            fc.setSelectedFile(new File("imagen.jpg"));
            int respuesta = fc.showSaveDialog(this);
            String extension = "jpg";
            if (respuesta == JFileChooser.APPROVE_OPTION){
             
                File file = fc.getSelectedFile();
                
                ArrayList<String> file_output_ext = split_extension(file.getName());
                String nombre_fichero = file_output_ext.get(0);
                // split_extension always returns two parts, so get(0) is safe. An empty second
                // part, as for "mapa", also leads to ".jpg" being appended.
                if (!(file_output_ext.size() > 1 && file_output_ext.get(1).equalsIgnoreCase(extension))) {
                    nombre_fichero = nombre_fichero + "." + extension;
                    file = new File(file.getParent() + File.separator + nombre_fichero);
                }
                
                // A write error is logged and shown to the user, and nothing is reported as saved.
                try {
                    // The image comes from visor.get_image() and is written as "jpg" whatever
                    // format the source image had.
                    ImageIO.write(visor.get_image(), "jpg", file);
                } catch (IOException e) {
                    debug("ERROR escribiendo imagen:", e, DEBUG_ERROR);
                    JOptionPane.showMessageDialog(null, "Error guardando imagen:" + file.getAbsolutePath(),
                                                  "Guardando imagen", JOptionPane.ERROR_MESSAGE);
                    return "";
                }
                return file.getAbsolutePath();               
             }          
         }
         
         // An empty result means nothing was saved: there is no visor, the dialog was cancelled
         // or the write failed. The caller shows no message in that case.
         return "";
    }
    
      
      /* Divide el texto por el primer separador encontrado (en el orden dado) 
      * y cambia las comas por puntos en cada parte.
      * @param texto el texto a dividir.
      * @param separadores los separadores a probar.
      * @return las partes; el texto entero si no aparece ningun separador.
      */
   
     private ArrayList<String> separa(String texto, String[] separadores) {
          // Traces: "0,5/2cm" splits at the first "/" into "0.5" and "2cm"; "1:250", which has no
          // "/", splits at ":" into "1" and "250". "7" gives ["7"], "5/" gives only ["5"], and
          // "1/2/3" gives "1" and "2/3". A null separator array gives an empty list.
          ArrayList<String> resp = new ArrayList<String>();
          boolean seguir_buscando = true;
          
          if (separadores != null) {
              // The loop stops at the first separator that occurs in the text, so earlier
              // separators in the array take priority.
              for (int i = 0; i < separadores.length && seguir_buscando; i++) {
                 String sep = separadores[i];
                 int tmp = texto.indexOf(sep);
                 
                 try {
                    if (tmp > -1) {
                        seguir_buscando = false;
                        resp.add(texto.substring(0, tmp).replace(",", "."));
                        if (texto.length() > tmp+1) 
                            resp.add(texto.substring(tmp+1).replace(",", "."));
                    }
                 } catch (Exception exc) {
                    debug("funcion separa", exc, DEBUG_ERROR);
                 }
              }   
              // When no separator occurs, the whole text comes back as one element with commas
              // replaced by points.
              if (seguir_buscando) resp.add(texto.replace(",", "."));
          }
          return resp;    
    }
      
    /**
     * Splits at the last dot: "a.b.jpg" gives "a.b" and "jpg", "foo." gives "foo" and "", and
     * "foo" gives "foo" and "". The list always has exactly two elements.
     */
    private ArrayList<String> split_extension(String file) {
            ArrayList<String> partes = new ArrayList<String>();
            
            int i = file.lastIndexOf('.');            
            partes.add(i > -1 ? file.substring(0, i) : file);                   
            partes.add(i > -1 && i < file.length() ? file.substring(i+1) : "");
            
            return partes;            
    }
      

  //ESCALA DE LAS IMAGENES!!!
  //---------------------------------------------------------------
    private final HashMap<String, Double> escalas_img = new HashMap<String, Double>() {
        {
        // The anonymous subclass fills the map in an instance initializer when the applet object
        // is constructed, so the table is ready before getParameters looks up an id stripped of
        // its extension.
        put("16",        0.23148120584580717);
        put("215",       0.2074500172967468);
        put("3068",      1.2666666666666666);
        put("3412",      0.06553398058252427);
        put("espacio_aerero_inferior", 0.15);
      }
    };
    
    /**
     * One-element scale array passed to the Visor, or null for no scale. Only getParameters
     * assigns it.
     */
    double[] escalas;
  
///////////////////////////////////////////////
// MANEJO DE EXCEPCIONES Y TRAZA DE ERRORES
///////////////////////////////////////////////

    /** rutina de debug: dependiendo del valor del debug se saca la predicho error o no 
      * @param mensaje mensaje producido por la excepción
      * @param level gravedad del error
    */ 
    
    public void debug(String mensaje, int level) {
        // Prints the message to standard error when level is at least nivel_debug; with the
        // default of 9, messages at DEBUG_INFORMACION (1) are dropped.
        if (level >= nivel_debug) System.err.println(mensaje);
    }
   
    /** rutina de debug: dependiendo del valor del debug se saca la traza de la excepción o no
      * @param mensaje mensaje producido por la excepción
      * @param e excepción producida
      * @param level gravedad del error
    */ 
    public void debug(String mensaje, Exception e, int level) {
        // Uses the same level test, and prints the exception's stack trace to standard error.
        if (level >= nivel_debug) e.printStackTrace(System.err);
    }

   @Override
   public String getAppletInfo() {
        // Version and build text that init logs at the highest debug level.
        return "Title: Herramienta de medición VERSION:" + __version__ + ", BUILD:"+__build__+"\nAutor:"
                + "\tACME - 2012\n"
                + "\tDpto. Desarrollo de Software\n"
                + "Uso restringido para aplicaciones de ACME.\n"
                + "--------------------------------------------------------------------------------------";
   }
   
   @Override
   public String[][] getParameterInfo() {
      // Each row is a name, type and description triple, the format Applet.getParameterInfo
      // returns; this table describes "dir" and "imagen".
      String[][] info = {
              {"dir", "string", "El directorio donde estan las imagenes"},
              {"imagen", "int", "Nombre de la imagen a cargar"}
      };
      return info;
   }
   
    
}
