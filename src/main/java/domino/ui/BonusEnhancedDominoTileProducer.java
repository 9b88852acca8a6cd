package domino.ui;

import domino.logic.FormulaDominoTree;

/**
 * Produces BonusEnhancedDominoTiles for a given subtree and bonus square
 * of its FormulaDominoTree.
 */

class BonusEnhancedDominoTileProducer implements EnhancedDominoTileProducer {
	
	private FormulaDominoTree myTree;
	private int subtreeIndex;
	private int bonusIndex;

	/**
	 * Every call builds a new tile from the same stored tree and indices.
	 */
	public EnhancedDominoTile produce() {
		return new BonusEnhancedDominoTile(myTree, subtreeIndex, bonusIndex);
	}

	BonusEnhancedDominoTileProducer(FormulaDominoTree tree,
			int leafIndex, int bonusIndex) {
		super();
		myTree = tree;
		// The leaf index is stored as the tile's subtree index.
		subtreeIndex = leafIndex;
		this.bonusIndex = bonusIndex;
	}

}
