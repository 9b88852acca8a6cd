package domino.ui;

import domino.logic.FormulaDominoTree;

import java.util.Collection;
import java.util.Iterator;

abstract class EnhancedDominoTile extends DominoTile {
	public EnhancedDominoTile(FormulaDominoTree tree) {
		super(tree);
	}
	
	public EnhancedDominoTile(FormulaDominoTree subtree, int subtreeIndex,
			int bonusSquareIndex) {
			super(subtree, subtreeIndex, bonusSquareIndex);
	}
	
	abstract public boolean unifyWithNearestTile(IsoLocation myLeafLocation);
	
	abstract public void deunifyIfNecessary();
	
	// Attach to the unified block, removing id numbers and replacing them if necessary
	abstract public void attachToUnified();
	
	public class IsoBlockPair {
		public IsoBlock block1;
		public IsoBlock block2;
	}
	
	// Looks for blocks of other objects next to this tile's blocks, with the tile placed at "location".
	// block1 is the found block, block2 is this tile's own block.
	// Returns null if nothing is found, or if uniqueOnly is set and more than one block is found;
	// without uniqueOnly the first found pair is returned.
	public IsoBlockPair nearestIsoBlock(IsoLocation location,
			boolean uniqueOnly) {
		
		// Steps applied one after another, visiting the left, upper, right and lower neighbours
		IsoLocation[] shifts = {new IsoLocation(-1, 0, 0), 
								new IsoLocation(1, -1, 0),
								new IsoLocation(1, 1, 0), 
								new IsoLocation(-1, 1, 0)};
		IsoBlockPair pair = null;
		
		// Check blocks at each location around each IsoBlock
		Iterator myIter = blocksIterator();
		while (myIter.hasNext()) {
			IsoBlock block = (IsoBlock) myIter.next();
			
			IsoLocation movedLoc = block.getRelativeLocation();
			movedLoc.add(location);
						
			for (int k = 0; k < 4; k++) {
				// Shifts add up step by step: starting from (5,5) this visits (4,5), (5,4), (6,5)
				// and (5,6).
				movedLoc.add(shifts[k]);
			
				Collection<IsoBlock> blocksAtShift = getWorld().blocksAtLocation(movedLoc);
				if (blocksAtShift !=  null) {
					for (IsoBlock nearestBlock : blocksAtShift) {
						// Blocks of this tile itself are never counted as neighbours.
						if (nearestBlock.parentObject() != this) {
							if (pair == null) {
								pair = new IsoBlockPair();
								pair.block1 = nearestBlock;
								pair.block2 = block;
								if (!uniqueOnly)
									return pair;
							}
							else // More than one choice
								return null;
						}
					}
				}
			}
		}
		return pair;
	}
	
	public boolean hasNoAdjacentBlocks(IsoLocation offsetFromCenterPointAbsolute) {
		// uniqueOnly is false, so the search stops at the first neighbour found.
		return nearestIsoBlock(offsetFromCenterPointAbsolute, false) == null;
	}
	
	
	
	public void dieWithChildren() {
		// Read before detach() so the former parent can refresh its formulas afterwards.
		DominoTile myParent = connectedToTile();
		
		detach();
		if (rootTree() != null)
			rootTree().detachFromParent();

		recursiveDeath();
		if (myParent != null)
			myParent.updateFormulas();
	}
	
	/**
	 * Children are removed before this tile; empty connections are skipped.
	 */
	protected void recursiveDeath() {
		for (int i = 0; i < numberOfTileConnections(); i++) {
			EnhancedDominoTile child = (EnhancedDominoTile) tileConnection(i);
			if (child != null)
				child.recursiveDeath();
		}
		getWorld().removeObject(this);
		removeIdAssignments();
	}

}
