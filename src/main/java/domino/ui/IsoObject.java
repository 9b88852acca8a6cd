package domino.ui;

import java.util.Collection;
import java.util.Iterator;

public interface IsoObject {
	// Returns the block location of the object's reference block
	IsoLocation getReferenceBlockLocation();
	
	void setReferenceBlockLocation(IsoLocation refLoc);
	
	void setShift(IsoShift shift, Collection thisObjectCollisionFixTargets);
	
	IsoShift getShift();
	
	int numberOfBlocks();
	
	/**
	 * Elements are IsoBlock; callers cast them.
	 */
	Iterator blocksIterator();
	
	void setWorld(IsoWorld world);
	
	IsoWorld getWorld();
}
