/*
 * Whenever the window becomes active, keyboard focus goes to the graphical representation of the
 * UI's myIsoWorld.
 */
package domino.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class BoardFocusListener extends WindowAdapter {
	
	private final UITest ui;
	
	BoardFocusListener(UITest ui){
		this.ui = ui;
	}

  
	public void windowActivated(WindowEvent e) {
		ui.myIsoWorld.graphicalRepresentation().requestFocus();
	}
}
