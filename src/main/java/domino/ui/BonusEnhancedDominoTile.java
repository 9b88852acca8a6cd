package domino.ui;

import domino.logic.ConflictingBindException;
import domino.logic.DominoTree;
import domino.logic.FormulaDominoTree;
import domino.logic.IllegalNodeTypeException;

/**
 * Tile for a bonus square; leafBlock remembers the block it unified with until it attaches or
 * deunifies.
 */
class BonusEnhancedDominoTile extends EnhancedDominoTile {
	
	private DominoTile.SubtreeConnectionDominoBlock leafBlock;

	public BonusEnhancedDominoTile(FormulaDominoTree myTree, int subtreeIndex,
			int bonusSquareIndex) {
		super(myTree, subtreeIndex, bonusSquareIndex);
	}
	
	public boolean unifyWithNearestTile(IsoLocation myLeafLocation) {
		// Only a unique neighbouring block is accepted, so ambiguous placements are refused.
		EnhancedDominoTile.IsoBlockPair pair = nearestIsoBlock(new IsoLocation(myLeafLocation), true);
		
		if (pair == null)
			return false;
		
		if (!(pair.block1 instanceof DominoTile.SubtreeConnectionDominoBlock &&
			  pair.block2 instanceof DominoTile.BonusDominoBlock))
			return false;
		
		DominoTile.BonusDominoBlock myBlock = (DominoTile.BonusDominoBlock) pair.block2;
		DominoTile.SubtreeConnectionDominoBlock leafBlock = (DominoTile.SubtreeConnectionDominoBlock) pair.block1;
		
		if (!(leafBlock.isActive() && myBlock.isActive()))
			return false;
		
		DominoTree leafTree = leafBlock.formulaDominoTree();
		int subIndex = leafBlock.subtreeConnectionIndex();
		
		// A subtree connection that already has a subtree cannot take a bonus tree.
		if (leafTree.subtree(subIndex) != null)
			return false;
		
		try {
			myBlock.attachBonusTree(leafTree, subIndex);
		} catch (ConflictingBindException e) {
			return false;
		} catch (IllegalNodeTypeException e) {
			return false;
		}
		
		// Recorded only after a successful attach; deunifyIfNecessary and attachToUnified rely on
		// it.
		this.leafBlock = leafBlock;
		
		((DominoTile) myBlock.parentObject()).updateFormulas();
		((DominoTile) this.leafBlock.parentObject()).updateFormulas();
		
		return true;
	}

	public void deunifyIfNecessary() {
		DominoTile.BonusDominoBlock myBlock = 
			(DominoTile.BonusDominoBlock) super.rootBlock();
		
		// Formulas are refreshed only when a bonus tree was actually removed; leafBlock is still
		// set in that case.
		if (myBlock.detachBonusTree()) {
			// If something was actually detached from the PROOF representation, then we also
			// have to update the FORMULA representation
			((DominoTile) myBlock.parentObject()).updateFormulas();
			((DominoTile) this.leafBlock.parentObject()).updateFormulas();
			leafBlock = null;
		}
	}
	
	// Attach to the unified block, removing id numbers and replacing them if necessary
	public void attachToUnified() {
		DominoTile.BonusDominoBlock myBlock = 
			(DominoTile.BonusDominoBlock) super.rootBlock();
		if (myBlock.getBonusTree() == null) {
			// Nothing has been unified, so there is nothing to attach
			return;
		}
		DominoTile myParent = (DominoTile) myBlock.parentObject();
		myParent.attachTo(leafBlock);
		DominoTile leafParent = (DominoTile) leafBlock.parentObject();
		// Remove/replace any id numbers which are no longer needed/are not unique
		myParent.removeUnneededIdAssignments();
		leafParent.removeUnneededIdAssignments();
		myParent.updateFormulas();
		leafParent.updateFormulas();
		leafBlock = null;
	}

}
