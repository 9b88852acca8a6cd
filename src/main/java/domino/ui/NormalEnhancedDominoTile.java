/*
 * Links two domino tiles in two steps. unifyWithNearestTile finds the nearest block pair, which
 * must be one root block and one subtree-connection block, both active. It then attaches the
 * root's formula tree at the leaf's connection index and remembers the pair. attachToUnified later
 * joins the two tiles and forgets the pair. deunifyIfNecessary instead detaches the tree,
 * refreshes both tiles and forgets the pair.
 */
package domino.ui;

import domino.logic.ConflictingBindException;
import domino.logic.FormulaDominoTree;
import domino.logic.IllegalNodeTypeException;

class NormalEnhancedDominoTile extends EnhancedDominoTile {
  private DominoTile.RootDominoBlock rootBlock;
  private DominoTile.SubtreeConnectionDominoBlock leafBlock;

  public NormalEnhancedDominoTile(FormulaDominoTree fdt) {
    super(fdt);
  }

  public void deunifyIfNecessary() {
    // The pair is only refreshed and cleared when detachFromParent returns true; with no pending
    // pair nothing happens.
    if (rootBlock!=null&&rootBlock.formulaDominoTree().detachFromParent()) {
      ((DominoTile) rootBlock.parentObject()).updateFormulas();
      ((DominoTile) leafBlock.parentObject()).updateFormulas();
      rootBlock=null;
      leafBlock=null;
    }
  }

  public boolean unifyWithNearestTile(IsoLocation iloc) {
    EnhancedDominoTile.IsoBlockPair isop=nearestIsoBlock(new IsoLocation(iloc),true);
    if (isop==null) return false;
    DominoTile.RootDominoBlock root;
    DominoTile.SubtreeConnectionDominoBlock leaf;
    // The order of block1 and block2 in the pair does not matter; any other combination of block
    // types gives false.
    if (isop.block1 instanceof DominoTile.SubtreeConnectionDominoBlock&&isop.block2 instanceof DominoTile.RootDominoBlock) {
      root=(DominoTile.RootDominoBlock) isop.block2;
      leaf=(DominoTile.SubtreeConnectionDominoBlock) isop.block1;
    } else if (isop.block2 instanceof DominoTile.SubtreeConnectionDominoBlock&&isop.block1 instanceof DominoTile.RootDominoBlock) {
      root=(DominoTile.RootDominoBlock) isop.block1;
      leaf=(DominoTile.SubtreeConnectionDominoBlock) isop.block2;
    } else return false;
    if (!root.isActive()||!leaf.isActive()) return false;
    FormulaDominoTree fdt=leaf.formulaDominoTree();
    int idx=leaf.subtreeConnectionIndex();
    FormulaDominoTree rootfdt=root.formulaDominoTree();
    // A bind conflict or a wrong node type returns false before rootBlock and leafBlock are set,
    // so no pair is remembered.
    try {
      rootfdt.attachToSubtreeConnection(fdt,idx);
    } catch (ConflictingBindException be) {
      return false;
    } catch (IllegalNodeTypeException be) {
      return false;
    }
    rootBlock=root;
    leafBlock=leaf;
    ((DominoTile)rootBlock.parentObject()).updateFormulas();
    ((DominoTile)leafBlock.parentObject()).updateFormulas();
    return true;
  }

  public void attachToUnified() {
    // Nothing is done when no pair is pending or the root tree no longer has a parent.
    if (rootBlock==null||rootBlock.formulaDominoTree().parent()==null) return;
    DominoTile rootTile=(DominoTile) rootBlock.parentObject();
    rootTile.attachTo(leafBlock);
    DominoTile leafTile=(DominoTile) leafBlock.parentObject();
    rootTile.removeUnneededIdAssignments();
    leafTile.removeUnneededIdAssignments();
    rootTile.updateFormulas();
    leafTile.updateFormulas();
    rootBlock=null;
    leafBlock=null;
  }
}
