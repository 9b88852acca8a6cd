/*
 * Each produce call wraps the result of cloneDT on the stored formula tree in a new
 * NormalEnhancedDominoTile.
 */
package domino.ui;

import domino.logic.FormulaDominoTree;

class NormalEnhancedDominoTileProducer implements EnhancedDominoTileProducer {
  private FormulaDominoTree myTree;
  public EnhancedDominoTile produce() {
    return new NormalEnhancedDominoTile((FormulaDominoTree) myTree.cloneDT());
  }
  NormalEnhancedDominoTileProducer(FormulaDominoTree fdt) {
    myTree=fdt;
  }
}
