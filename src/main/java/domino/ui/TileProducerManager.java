/*
 * Keeps a list of tile producers shown as checkable menu items, and chooses which one produce()
 * draws tiles from. One producer is fixed and never listed in the menu, and an optional extra
 * producer is addressed as index -1. Producers are parsed from a text description by
 * recursiveBuildTree into a FormulaDominoTree, and each gets a sort order lower than any given
 * before. getProd maps the logical indexes used by callers onto list positions, and the activate
 * methods move the active index through enabled producers in sort order, wrapping at either end.
 */
package domino.ui;

import domino.logic.FormulaDominoTree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

class TileProducerManager{
  
  private boolean cheating = false;
  /**
   * Holds the fixed producer at position 0, followed by added producers in the order they were
   * added; getProd translates logical indexes into these positions.
   */
  private Vector normalProducers = new Vector();
  private ProducerMenuItem extraProducer = null;
  
  /**
   * Logical index of the fixed producer; lower logical indexes are stored one position later, and
   * higher ones at their own position.
   */
  private int fixedProducerIndex = -1;
  /**
   * Logical index of the producer that produce() uses, or -1 for the extra producer.
   */
  private int activeProducer = 0;
  /**
   * Decremented before every assignment, so each new sort order is unique and lower than every
   * earlier one; lower orders come first when cycling forward.
   */
  private int smallestSortOrderIndex = 0;
    
  /**
   * Rebuilds only the fixed producer, by rendering it to its string form and parsing that again;
   * added and extra producers are not carried over.
   */
  public TileProducerManager(TileProducerManager producerManager){
    this(producerManager.fixedProducerIndex,
         producerManager.getStringRepresentationForProducer(producerManager.fixedProducerIndex));
  }
  
  /** Create a manager whose fixed producer is built from the given string.  */
  public TileProducerManager(int fixedProducerInd, String fixedProducerString){
    // The list is empty here, so the parsed producer lands at position 0, which getProd maps from
    // the fixed index.
    fixedProducerIndex = fixedProducerInd;
    addProducerForStringRepresentation(fixedProducerString);
    getProd(fixedProducerInd).setFixed();
    activeProducer = fixedProducerInd;
  }
  
  /** Remove the extra producer and all producers except fixed ones. */
  public void removeAllProducers(){
    // Clearing the extra producer first lets setExtraProducer move the active index off -1 while
    // getProd(-1) still works.
    setExtraProducer(null);
    Iterator iter = normalProducers.iterator();
    while (iter.hasNext()){
      if (!((ProducerMenuItem) iter.next()).isFixed()){
        iter.remove();
      }
    }
  }

  /** Don't remove fixed ones. */
  public void removeDisabledProducers(){
    Iterator iter = normalProducers.iterator();
    while (iter.hasNext()){
      ProducerMenuItem prod = (ProducerMenuItem) iter.next();
      // Only unchecked, non-fixed items go; a fixed item stays even when unchecked.
      if (!prod.isFixed() && !prod.isProducerEnabled()){
        iter.remove();
      }
    }
  }
  
  /** Remove all old ProducerMenuItems from the menu, add new
      ProducerMenuItems representing the producers managed by
      this manager.  */
  public void updateMenu(JMenu producersMenu){
    // getMenuComponents gives an array, so removing items inside the loop does not disturb the
    // iteration; other menu components are left in place.
    Component[] components = producersMenu.getMenuComponents();
    for (int i=0; i<components.length; i++){
      if (components[i] instanceof ProducerMenuItem){
        producersMenu.remove((ProducerMenuItem) components[i]);
      }
    }
    Iterator iter = normalProducers.iterator();
    while (iter.hasNext()){
      ProducerMenuItem prod = (ProducerMenuItem) iter.next();
      // The fixed producer is kept out of the menu, so it cannot be unchecked from there.
      if (!prod.isFixed()){
        producersMenu.add(prod);
      }
    }
  }
  
  public void extraProducerToRegularProducerIfPossible(String prodDesc){
    if (extraProducer == null){
      return;
    }
    // The extra producer has an empty name, so this is the bare tile description with no prefix.
    String extraProducerString = getStringRepresentationForProducer(-1);
    if (extraProducerString.equals("")){
      return;
    }
    
    // The extra producer itself stays in place; a copy parsed from its description is added under
    // the given name.
    addProducerForStringRepresentation(prodDesc+": "+extraProducerString);
  }
  
  /** Add a producer, using the string representation of a tile
      possibly preceded by a prefix and a colon.  Strings that
      cannot be parsed are silently ignored.  */
  public void addProducerForStringRepresentation(String producerString){
    String prodName = "";
    // The last colon splits the name from the description, e.g. "Easy: A;B" gives the name "Easy"
    // and the description " A;B"; without a colon the name is empty.
    int colonInd = producerString.lastIndexOf(':');
    if (colonInd >= 0){
      prodName = producerString.substring(0,colonInd).trim();
      producerString = producerString.substring(colonInd+1);
    }
    FormulaDominoTree newTree;
    try{
      newTree = recursiveBuildTree(new StringBuffer(producerString),
                                   new HashMap(),
                                   null,
                                   -1,
                                   FormulaDominoTree.UnboundIdAssigner.newAssigner());
    } catch (Exception e){
      // Any parse failure, wrapped as a RuntimeException by recursiveBuildTree, drops the string
      // and adds nothing.
      return;
    }
    
    NormalEnhancedDominoTileProducer newProducer
      = new NormalEnhancedDominoTileProducer(newTree);
    // The new item gets the lowest sort order so far and starts checked.
    smallestSortOrderIndex--;
    ProducerMenuItem newProducerMenuItem
      = new ProducerMenuItem(this, smallestSortOrderIndex,newProducer,prodName,true);
    normalProducers.add(newProducerMenuItem);
  }

  /**
   * A check box menu item that carries one producer; its label is the producer's name, its checked
   * state is whether the producer is enabled, and it holds the sort order used for cycling.
   */
  protected static class ProducerMenuItem extends JCheckBoxMenuItem{
    private EnhancedDominoTileProducer myProducer;
    private int index;
    private boolean fixed;
    private final TileProducerManager manager;
    
    public ProducerMenuItem(TileProducerManager manager,
                            int ind,
                            EnhancedDominoTileProducer producer,
                            String name,
                            boolean enabled){
      super(name,enabled);
      this.manager = manager;
      fixed = false;
      myProducer = producer;
      index = ind;
    }
    
    public EnhancedDominoTileProducer producer(){
      return myProducer;
    }
    
    public String name(){
      return getText();
    }
    
    public int sortOrderIndex(){
      return index;
    }
    
    public void setSortOrderIndex(int i){
      index = i;
    }
    
    public boolean isFixed(){
      return fixed;
    }
    
    public void setFixed(){
      fixed = true;
    }
    
    public boolean isProducerEnabled(){
      return isSelected();
    }
  }



  /** Temporary container */
  class BonusRef{  
    /**
     * Points at a bonus square: the tree that named it, the subtree connection index, and the
     * position of the name in that tree's bonus list.
     */
    public FormulaDominoTree tree;
    public int subtree;
    public int bonusForSubtreeIndex;
    
    public BonusRef(FormulaDominoTree tree, int subtree, int bonusForSubtreeIndex){
      this.tree=tree;
      this.subtree = subtree;
      this.bonusForSubtreeIndex = bonusForSubtreeIndex;
    }
  }
  
  /**
   * Parses one semicolon-terminated record from the front of the shared buffer and then, for a
   * tree with subtree connections, one further record per connection, so records are read
   * depth-first in pre-order. A record is a comma-separated list; the first entry is this tree's
   * formula, with bracketed parts naming bonuses, and further entries name subtrees. A one-entry
   * record is a leaf, or, if it matches a bonus name in scope, a use of that bonus that returns
   * null. An empty record returns null.
   */
  protected FormulaDominoTree recursiveBuildTree(StringBuffer includingRemaining,
                                                 HashMap parentBonusNamesToRef,
                                                 FormulaDominoTree parentTree,
                                                 int parentConnected,
                                                 FormulaDominoTree.UnboundIdAssigner idAssigner) {
    
    // When no semicolon is left, the whole rest is this record; StringBuffer.delete clamps its end
    // to the length, so the buffer is emptied.
    int i = includingRemaining.toString().indexOf(';');
    if (i<0){
      i = includingRemaining.length();
    }
    String thisConnection = includingRemaining.substring(0,i).trim();
    includingRemaining.delete(0,i+1);
    if (thisConnection.length() == 0){
      return null;
    }
    
    Vector connections = new Vector();
    while (0<= (i = thisConnection.indexOf(','))){
      connections.add(thisConnection.substring(0,i));
      thisConnection = thisConnection.substring(i+1);
    }
    connections.add(thisConnection);
    
    Vector connectionFormulas = new Vector();
    Iterator connectionIter = connections.iterator();
    while (connectionIter.hasNext()){
      Vector thisBranchFormulas = new Vector();
      String thisConnectionString = (String) connectionIter.next();
      // Each bracket pair is cut out, e.g. "[K]A*B" yields the bonus name "K" and leaves " A*B" as
      // the formula; an empty pair, a missing closing bracket or a closing bracket before the
      // opening one throws.
      while (0 <= (i = thisConnectionString.indexOf('['))){
        int j = thisConnectionString.indexOf(']');
        if (j <= i+1){
          throw new RuntimeException();
        }
        String thisFormulaString = thisConnectionString.substring(i+1,j);
        if (!UITest.isFormulaSafe(thisFormulaString,true)){
          throw new RuntimeException();
        }
        thisBranchFormulas.add(thisFormulaString);
        thisConnectionString = thisConnectionString.substring(0,i)
                               + " "
                               + thisConnectionString.substring(j+1);
      }
      if (!UITest.isFormulaSafe(thisConnectionString,true)){
          throw new RuntimeException();
      }
      // The text left after removing brackets is the last element of the branch list, and the
      // bracketed names precede it.
      thisBranchFormulas.add(thisConnectionString);
      connectionFormulas.add(thisBranchFormulas);
    }
    
    // The first entry's remaining text is this tree's formula, whether the record is a leaf or an
    // inner node.
    String formulaString = UITest.upperCaseNoSpace((String) ((Vector) connectionFormulas.firstElement()).lastElement());
    
    if (connectionFormulas.size() != 1){
    
      // new sub-tree. 
    
      Vector bonusVector = (Vector) connectionFormulas.firstElement();
      // The first entry's bracketed names become this tree's bonus names.
      String subtreeBonusNames[] = new String[bonusVector.size()-1];
      for (i=0; i<bonusVector.size()-1; i++){
        subtreeBonusNames[i] = UITest.upperCaseNoSpace((String) bonusVector.get(i));
      }
      
      // Each further entry gives a subtree name; their bracketed names are collected only to be
      // rejected below.
      String[] subtreeNames = new String[connectionFormulas.size()-1];
      String[][] subtreeBonusNamesBySubtree = new String[connectionFormulas.size()-1][];
      for (i=1; i<connectionFormulas.size(); i++){
        bonusVector = (Vector) connectionFormulas.get(i);
        subtreeNames[i-1] = UITest.upperCaseNoSpace((String) bonusVector.lastElement());
        subtreeBonusNamesBySubtree[i-1]
          = new String[bonusVector.size()-1];
        for (int j=0; j<bonusVector.size()-1; j++){
          subtreeBonusNamesBySubtree[i-1][j]
            = UITest.upperCaseNoSpace((String) bonusVector.get(j));
        }
      }
    
      try{
        FormulaDominoTree myTree = FormulaDominoTree.newFromInfix(formulaString,
                                                                  subtreeNames,
                                                                  subtreeBonusNames);
        if (parentTree != null){
          myTree.attachToSubtreeConnection(parentTree,parentConnected);
        }
        for (i=0; i<subtreeNames.length; i++){
          if (subtreeBonusNamesBySubtree[i].length > 0){
            throw new RuntimeException("per-branch bonuses not supported");
          }
        }
        // Each connection gets its own copy of the inherited names plus this tree's bonuses, so
        // names reach all descendants and a nearer tree's name shadows an outer one. Example: for
        // "[K]A*B,L,R;x;K", if the tree from A*B has two connections, "x" becomes a leaf under the
        // first and "K" makes the second use bonus K of that tree.
        for (i=0; i<myTree.numberOfSubtreeConnections(); i++){
          HashMap bonusNamesToRef = new HashMap(parentBonusNamesToRef);
          for (int j=0; j<subtreeBonusNames.length; j++){
            bonusNamesToRef.put(subtreeBonusNames[j], new BonusRef(myTree,i,j));
          }
          recursiveBuildTree(includingRemaining, bonusNamesToRef, myTree, i, idAssigner);
        }
        return myTree;
      } catch (Exception e){
        // Failures from the library or from nested records, including the per-branch bonus check,
        // surface as a plain RuntimeException.
        throw new RuntimeException();
      }
    
    } else {
    
      // single formula; either a leaf or a reference to a bonus of a parent
    
      try{
        // Keys were stored after upperCaseNoSpace, as formulaString was, so lookup matches on that
        // normalised form.
        BonusRef bonusRef = (BonusRef) parentBonusNamesToRef.get(formulaString);
        if (bonusRef == null){
          // A leaf uses its own formula as its single branch and bonus name and takes bonus square
          // 0 of branch 0.
          String[] tempBranches = {formulaString};
          FormulaDominoTree myTree = FormulaDominoTree.newFromInfix(formulaString,tempBranches,tempBranches);
          myTree.useBonusSquare(0,0);
          if (parentTree != null){
            myTree.attachToSubtreeConnection(parentTree,parentConnected);
          }
          return myTree;
        } else {
          // A bonus reference adds no tree; it marks the parent's connection as using the named
          // bonus square and returns null.
          parentTree.useBonusSquare(parentConnected,
                                    bonusRef.tree,
                                    bonusRef.subtree,
                                    bonusRef.bonusForSubtreeIndex);
          return null;
        }
      } catch (Exception e){
        throw new RuntimeException();
      }
    }
    
  }

  /**
   * Renders a producer as "name: description", or just the description when unnamed, by producing
   * a sample tile and serialising it; this is the form addProducerForStringRepresentation parses,
   * and the sample tile's id assignments are removed afterwards.
   */
  public String getStringRepresentationForProducer(int prodInd){
    ProducerMenuItem prodI = getProd(prodInd);
    String stringRep = prodI.name();
    if (!stringRep.equals("")){
      stringRep += ": ";
    }
    DominoTile dt = prodI.producer().produce();
    stringRep += dt.toStringRepresentation();
    dt.removeIdAssignments();
    return stringRep;
  }
    
  public int numberOfProducers(){
    return normalProducers.size();
  }
  
  public void enableCheating(){
    cheating = true;
  }
  
  /** An index of -1 returns the extra producer. */
  protected ProducerMenuItem getProd(int index){
    // Rejects indexes below -1, -1 when there is no extra producer, and indexes past the list that
    // are also above the fixed index.
    if ((index < -1) 
        || ((index == -1) && (extraProducer == null)) 
        || ((index >= normalProducers.size()) && (index > fixedProducerIndex))){
      throw new IllegalArgumentException("producer not found");
    }
    if (index == -1){
      return extraProducer;
    }
    // The fixed index goes to position 0, lower ones shift up by one and higher ones keep their
    // value; with fixed index 2 and four items, 0→1, 1→2, 2→0, 3→3. With fewer items than the
    // fixed index, lower indexes from one less than the list size upward also go to position 0.
    if ((index == fixedProducerIndex)
        || (index >= normalProducers.size())
        || (((index < fixedProducerIndex) && (index >= normalProducers.size() - 1)))){
      index = 0;
    } else if (index < fixedProducerIndex){
      index++;
    }
    return (ProducerMenuItem) normalProducers.get(index);
  }
  
  /**
   * Clearing moves the active index off -1 first, while the extra producer is still there to start
   * from. Setting installs it with the lowest sort order so far, unnamed and checked, and makes it
   * active at once.
   */
  public void setExtraProducer(EnhancedDominoTileProducer producer){
    if (producer == null){
      if (activeProducer == -1){
        activateNextEnabledProducer();
      }
      extraProducer = null;
    } else {
      smallestSortOrderIndex--;
      extraProducer = new ProducerMenuItem(this,smallestSortOrderIndex,producer,"",true);
      activeProducer = -1;
    }
  }
  
  /**
   * Returns false, leaving the active index alone, when the producer is unchecked or the index is
   * invalid.
   */
  public boolean activateProducerIfEnabled(int prodInd){
    try{
      if (getProd(prodInd).isProducerEnabled()){
        activeProducer = prodInd;
        return true;
      }
    } catch (IllegalArgumentException e){}
    return false;
  }
  
  public void activateNextEnabledProducer(){
    // Moves forward from the active producer's own sort order.
    activateNextPrevProducer(1, getProd(activeProducer).sortOrderIndex());
  }

  public void activatePreviousEnabledProducer(){
    activateNextPrevProducer(-1, getProd(activeProducer).sortOrderIndex());
  }
  
  public void activateFirstEnabledProducer(){
    // Starting one below the lowest assigned order picks the producer with the smallest order,
    // i.e. the one added or sorted to front most recently among those eligible.
    activateNextPrevProducer(1, smallestSortOrderIndex-1);
  }
  
  /**
   * Picks, among checked producers and the extra producer, the one whose sort order comes next
   * after fromSortOrder in the given direction (1 upward, -1 downward); multiplying by direction
   * lets one set of comparisons serve both, and if none follows it wraps to the one at the far
   * start. Example: orders -1, -3, -4 from -3: direction 1 picks -1, direction -1 picks -4, and
   * from -1 with direction 1 it wraps to -4.
   */
  public void activateNextPrevProducer(int direction, int fromSortOrder){
    int referenceSortOrder = fromSortOrder;
    int referenceIndex = activeProducer;
    int nextSortOrder = direction*Integer.MAX_VALUE;
    int nextIndex = Integer.MAX_VALUE;
    
    // The extra producer counts even though it is not in the list, and it seeds the wrap-around
    // candidate.
    if (extraProducer != null){
      int extraSortOrder = getProd(-1).sortOrderIndex();
      int extraInd = -1;
      referenceSortOrder = extraSortOrder;
      referenceIndex = extraInd;
      if (direction*extraSortOrder > direction*fromSortOrder){
        nextSortOrder = extraSortOrder;
        nextIndex = extraInd;
      }
    }
    
    for (int i=0; i<numberOfProducers(); i++){
      ProducerMenuItem prod = getProd(i);
      if (prod.isProducerEnabled()){
        if (direction*prod.sortOrderIndex()
              < direction*referenceSortOrder){
          referenceSortOrder = prod.sortOrderIndex();
          referenceIndex = i;
        }
        if ((direction*prod.sortOrderIndex() > direction*fromSortOrder)
            && (direction*prod.sortOrderIndex() < direction*nextSortOrder)){
          nextSortOrder = prod.sortOrderIndex();
          nextIndex = i;
        }
      }
    }
    // With no extra producer and nothing checked, referenceIndex is still the old active index, so
    // nothing changes.
    if (nextSortOrder == direction*Integer.MAX_VALUE){
      // no producer of higher sort order found
      activeProducer = referenceIndex;
    } else {
      // producer of next higher sort order found
      activeProducer = nextIndex;
    }
  }
  
  public void sortActiveToFront(){
    // Gives the active producer the lowest order yet, so activateFirstEnabledProducer will pick it
    // and forward cycling starts from it.
    smallestSortOrderIndex--;
    getProd(activeProducer).setSortOrderIndex(smallestSortOrderIndex);
  }
  
  public EnhancedDominoTile produce(){
    return getProd(activeProducer).producer().produce();
  }
  
}
