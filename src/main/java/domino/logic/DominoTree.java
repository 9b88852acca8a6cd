package domino.logic;

/**
 * A tree of DominoSquares built from tiles.  A tree has a root
 * square, leaves, subtree connections to which other trees may
 * be attached, and bonus squares which may be used on leaves.
 */
public interface DominoTree
{
  /**
   * Detaches this tree from its parent, if it has one.
   *
   * @return Whether this tree detached itself.
   */
  public boolean detachFromParent();

  /**
   * Attaches this tree to the given subtree connection of
   * another tree.
   *
   * @param parent The DominoTree to attach to.
   * @param subtreeConnectionNode The subtree connection of parent
   * to attach to.
   *
   * @throws ConflictingBindException If the variable bindings
   * of the two trees conflict.
   */
  public void attachTo( DominoTree parent, int subtreeConnectionNode );

  /**
   * Attaches the given tree at the given subtree connection.
   *
   * @param tree The tree to attach.
   * @param position The subtree connection to attach at.
   */
  public void attachToSubtreeConnection( DominoTree tree,
                                         int position );


  /**
   * @return The tree this tree is attached to, or null if
   * this tree is a root.
   */
  public DominoTree parent();

  /**
   * @return The index of the subtree connection of the parent
   * that this tree is attached to.
   */
  public int parentSubtreeIndex();

  /**
   * @return The number of subtree connections of this tree.
   */
  public int numberOfSubtreeConnections();


  /**
   * @param index The index of the subtree connection.
   *
   * @return The subtree attached at the given subtree
   * connection, or null if none is attached.
   */
  public DominoTree subtree( int index );

  /**
   * @return The number of open leaves of this tree.
   */
  public int numberOfOpenLeaves();


  /**
   * @return The number of all leaves of this tree.
   */
  public int numberOfLeaves();


  /**
   * @param index The index of a leaf.
   * @return Whether the leaf with the given index is open.
   */
  public boolean isOpenLeaf( int index );

  /**
   * @param openLeafIndex The index of a leaf among the open leaves.
   * @return The leaf index of the given open leaf.
   */
  public int indexOfOpenLeaf( int openLeafIndex );

  /**
   * @param subtreeConnectionNode The index of a subtree connection.
   * @return The leaf index belonging to the given subtree connection.
   */
  public int leafIndexForSubtreeConnection( int subtreeConnectionNode );


  /**
   * @param leafIndex The index of a leaf.
   * @return The number of bonus squares available at the given leaf.
   */
  public int numberOfBonusSquares( int leafIndex );

  /**
   * @param subtreeConnectionNode The index of a subtree connection.
   * @return The number of new bonus squares introduced for the
   * given subtree connection.
   */
  public int numberOfNewBonusSquaresForSubtreeConnection( int subtreeConnectionNode );

  /**
   * Uses a bonus square, hanging the given tree on it.
   *
   * @throws ConflictingBindException If the variable bindings conflict.
   */
  public DominoTree useBonusSquare( int leaf,
                                    DominoTree root,
                                    int rootLeaf,
                                    int bonus );

  /**
   * Closes the given leaf with the given bonus square.
   *
   * @param leaf The leaf index.
   * @param bonusIndex The index of the bonus square at that leaf.
   *
   * @throws ConflictingBindException If the variable bindings conflict.
   */
  public DominoTree useBonusSquare( int leaf, int bonusIndex );

  /**
   * @return A deep copy of this DominoTree.
   */
  public DominoTree cloneDT();

  /**
   * @return a cloneDT() which is returned as java.lang.Object.
   */
  public Object clone();

  /**
   * @return The root square of this tree.
   */
  public DominoSquare rootSquare();

  /**
   * @return The square at the given leaf.
   */
  public DominoSquare leafSquare( int leafIndex );

  /**
   * @return The given bonus square.
   */
  public DominoSquare bonusSquare( int leafIndex, int bonusIndex );

  /**
   * @return The square at the given subtree connection.
   */
  public DominoSquare subtreeConnectionSquare( int subtreeConnectionNode );

  /**
   * @return The given new bonus square of the given subtree connection.
   */
  public DominoSquare newBonusSquareForSubtreeConnection( int subtreeConnectionNode,
                                                          int bonusIndex );
}
