package domino.ui;

// pre: needs to produce a fully initialized EnhancedDominoTile
interface EnhancedDominoTileProducer {
	/**
	 * The implementation shown returns a new tile on every call.
	 */
	EnhancedDominoTile produce();
}
