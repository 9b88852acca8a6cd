package domino.ui;

public interface IsoBlock {
	/**
	 * nearestIsoBlock compares this by identity to skip a tile's own blocks.
	 */
	IsoObject parentObject();
	
	IsoLocation getRelativeLocation();

	// This is the expected location of the IsoBlock without any shift applied
	IsoLocation getAbsoluteLocation();

	
	IsoShift getRelativeShift();
	
	IsoShift getAbsoluteShift();
	
	// The paint order position affects the drawing order of blocks on the screen
	int getPaintOrderPosition();
	void setPaintOrderPosition(int position);
	
	boolean isMassive();
	
	JIsoBlock graphicalRepresentation();

}
