/*
 * Carries a mouse position plus a map of named extra values from the Visor to its listeners. The
 * VISOR_ constants choose which listener method fireEvent calls.
 */
package Telvezo;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.HashMap;

public class VisorEvent extends MouseEvent {
	HashMap info;
	
	static final int VISOR_MOUSERELEASED = 0;
	static final int VISOR_MOUSECLICKED = 1;
	static final int VISOR_MOUSEENTERED = 2;
	static final int VISOR_MOUSEEXITED = 3;
	static final int VISOR_MOUSEPRESSED = 4;
	static final int VISOR_MOUSEMOVED = 5;
	static final int VISOR_MOUSEDRAGGED = 6;
	static final int VISOR_IMAGEZOOMIN = 7;
	static final int VISOR_IMAGEZOOMOUT = 8;
	
	VisorEvent(MouseEvent e){
		super ( e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(),	e.isPopupTrigger() );
		info = new HashMap();
	}
	VisorEvent(Component c, int x, int y){
		// Id, time and modifiers are zero; Visor builds zoom events this way, with x and y set to
		// the view centre scaled to the new zoom.
		super ( c, 0, 0, 0, x, y, 0, false);
		info = new HashMap();
	}
	VisorEvent(MouseEvent e, HashMap informacion){
		this(e);
		info = informacion;
	}
	VisorEvent(Component c, HashMap info){
		super ( c, 0, 0, 0, 0, 0, 0, false);
		this.info = info;
	}
	VisorEvent(Component c, String key, Object value){
		this(c, new HashMap());
		addInfo (key, value);
	}
	final boolean addInfo(String key, Object value){
		
		// An existing key is never overwritten; the first value stays and false is returned.
		if (!info.containsKey(key)){
			info.put(key, value);
			return true;
		} else {
			return false;
		}
	}
	final Object getInfo(String key){
		if (info!=null){
			// A missing key or a null map yields an empty string, not null.
			if (info.containsKey(key)){
				return info.get(key);
			} else return "";
		} else return "";
	}
	HashMap getInfo(){
		return info;
	}
}
