package domino.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class UITestClosure2 extends WindowAdapter {
	
	private final UITest ui;
	
	UITestClosure2(UITest ui){
		this.ui = ui;
	}

  
	public void windowActivated(WindowEvent e) {
		ui.myIsoWorld.graphicalRepresentation().requestFocus();
	}
}
