package domino.logic;

/**
 * An Iterator over FormulaSyntaxNets.
 */
public interface FSNIterator
  extends java.util.Iterator
{
  /**
   * @see java.util.Iterator.
   */
  public boolean hasNext();

  /**
   * Returns the next FormulaSyntaxNet as an Object.
   */
  public Object next();

  /**
   * Returns the next FormulaSyntaxNet.
   */
  public FormulaSyntaxNet nextFSN();

  /**
   * If this FSNIterator is iterating over the formula
   * in preorder, then this method returns true.
   */
  public boolean preorder();

  /**
   * If this FSNIterator is iterating over the formula
   * in postorder, then this method returns true.
   */
  public boolean postorder();

  /**
   * If this FSNIterator is iterating over the formula
   * in inorder, then this method returns true.
   */
  public boolean inorder();
}
