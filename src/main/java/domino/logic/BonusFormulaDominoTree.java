package domino.logic;

import java.util.Collection;
import java.util.Map;

/**
 * A FormulaDominoTree that hangs on a used bonus square of
 * another tree, its originator.
 *
 * <p>A BonusFormulaDominoTree has no leaves and no subtree
 * connections of its own, and it cannot be attached with
 * attachTo().  It is detached together with its originator
 * via detachAllBonusSquaresOriginatingIn().
 */
class BonusFormulaDominoTree extends FormulaDominoTree
{
  /**
   * Constructor.  Initialization is done in init().
   */
  protected BonusFormulaDominoTree()
  {
  }

  /**
   * Initializes this tree with a single node and no leaves.
   *
   * @param originator The tree whose bonus square this
   * BonusFormulaDominoTree occupies.
   * @param bonusIndex The index of that bonus square in the
   * originator's list of bonus squares in use.
   * @param newNode The formula held by this tree's root square.
   */
  protected void init( final FormulaDominoTree originator,
                    final int bonusIndex,
                    final FormulaSyntaxNet newNode )
  {
    // The two empty arrays give this tree no leaves and no subtree connections, as the class
    // contract requires.
    super.init( newNode, new FormulaSyntaxNet[0], new FormulaSyntaxNet[0] );
    this.originator_ = originator;
    this.bonusIndex_ = bonusIndex;
  }

  /**
   * A BonusFormulaDominoTree cannot be attached with attachTo().
   *
   * @throws IllegalNodeTypeException always.
   */
  public void attachTo( final DominoTree parent,
                  final int parentSubtreeIndex )
  {
    throw new IllegalNodeTypeException();
  }

  /**
   * @return The FormulaDominoTree whose bonus square this
   * BonusFormulaDominoTree occupies.
   */
  public FormulaDominoTree originator()
  {
    return originator_;
  }

  /** The originator_ Tree. */
  private FormulaDominoTree originator_;

  /** The index in originator_.bonusSquaresInAction_ of the
   * bonus square this tree occupies. */
  private int bonusIndex_;

  /**
   * Removes the links between this tree and its parent, and
   * removes this tree from the originator's bonus squares in use.
   * Callers normally use detachFromParent() instead.
   */
  protected void doDetach()
  {
    // Keep the parent before clearing the link, because its leaf slot still has to be cleared.
    FormulaDominoTree tempfdt = rootConnection_;
    rootConnection_ = null;
    // This must run before rootConnectionLeafIndex_ is reset to -1, since that index picks the
    // slot. rootConnection_ must be non-null here.
    tempfdt.leafConnections_[rootConnectionLeafIndex_] = null;
    rootConnectionLeafIndex_ = -1;
    // Drops this tree from the list of the bonus square it occupied, so that square counts as free
    // again.
    originator().bonusSquaresInAction_[ bonusIndex_ ].remove( this );
  }

  /**
   * If this tree is not already detached, it is detached, and
   * true is returned.  If this tree was already
   * detached, then this method does nothing and returns false.
   *
   * @return Whether a detachment was performed.
   */
  public boolean detachFromParent()
  {
    if (rootConnection_ == null)
      {
        return false;
      }
    else
      {
        // Saved before doDetach() clears rootConnection_, because the former parent still needs
        // reunifying and its caches invalidated.
        FormulaDominoTree tempfdt = rootConnection_;
        doDetach(); // Remove the link.
        // Fix up the bindings of the former parent tree:
        tempfdt.reunifyWholeTree();
        // Invalidate caches:
        tempfdt.invalidateOpenLeavesCachesUpwards();
        return true; // Signal successful detach.
      }
  }

  /**
   * Detaches this tree if its originator is contained in the
   * given Collection.
   *
   * @param col Trees whose bonus squares are to be detached.
   */
  protected void detachAllBonusSquaresOriginatingIn( Collection col )
  {
    // This calls doDetach() directly, so the originator's tree is neither reunified nor has its
    // caches invalidated here.
    if ( col.contains( originator() ) )
      {
        doDetach();
      }
  }

  /**
   * Cloning is not supported on a BonusFormulaDominoTree.
   *
   * @throws RuntimeException always.
   */
  protected FormulaDominoTree recursiveNonUnifiedClone( final FormulaDominoTree clone,
                                          final int cloneLinkIndex,
                                          final Map shouldNotBeEmpty,
                                          final WantedCloneMap shouldntHaveBeenCalled)
  {
    throw new RuntimeException("This method should not be called on BonusFormulaDominoTrees");
  }
}
