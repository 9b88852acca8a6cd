/*
 * Searches for a proof of the formula given on the command line, built as a FormulaDominoTree, and
 * prints it as a natural-deduction diagram with a difficulty score. main first applies PERule to
 * the goal as often as it binds. It then runs a best-first search: a TreeSet ordered by
 * FDTComparator holds partial proofs, and each step takes the first one, tries every rule and
 * every bonus-square closing on each open connection, and queues a clone for each surviving
 * extension. Extensions are pruned by noProgress, by the parenthesis depth of their goals and by
 * new bonuses outside the collected subformulas, while myMappings indexes queued trees by
 * open-leaf strings so eliminateRedundantTrees can drop dominated ones. A finished tree is
 * rearranged by simplifyProof through pullUpBranches and its two helpers, then scored by the
 * recursive difficulty.
 */
package domino.logic;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

public class Prove
{
  /**
   * When true, main calls eliminateRedundantTrees both for each dequeued tree and for each new
   * clone before it is queued.
   */
  public static final boolean eliminateRedundancy = true;
  /**
   * Enables the message printed when eliminateRedundantTrees drops a queued tree.
   */
  public static final boolean verbose = false;
  /**
   * When true, a finished proof is passed through simplifyProof before it is formatted.
   */
  public static final boolean simplifyProof = true;

  /**
   * Order matters: main checks that rules[0] needs exactly one bonus square and that all others
   * need none, uses rules[0] only to close a leaf with a bonus, and maps the remaining search
   * options onto rules[1] onward.
   */
  protected static DeductionRule rules[] =
    new DeductionRule[] { new CloseRule(),
                          new PERule(),
                          new TNDRule(),
                          new MPRule()
                        };

  /**
   * Weights summed by difficulty; for each closed leaf this one is multiplied by how many levels
   * up its bonus provider sits.
   */
  public static final int BONUS_SQUARE_DISTANCE_TO_PROVIDER = 1;

  /**
   * Added for a non-root node whose prefix formula starts with -> unless difficulty classifies it
   * as nodeType 2.
   */
  public static final int X_ARROW_Y_NOT_CONNECTED_TO_SIMPLIFIER = 10;
  /**
   * Added once for each nodeType 2 node, a single connection offering a bonus that does not have
   * the (_|_) shape.
   */
  public static final int SIMPLIFIER_BASE =  1;
  /**
   * Base cost of a nodeType 1 node, whose connection is (_|_) and whose bonus is its own formula
   * implying (_|_).
   */
  public static final int REDNESS_INDUCER_BASE = 10;
  /**
   * Extra cost for a nodeType 1 node when no ancestor connection on its path offers a bonus whose
   * prefix form ends in (_|_).
   */
  public static final int REDNESS_INDUCER_WITHOUT_BONUS_IN_SAME_BRANCH = 20;
  /**
   * Base cost of a node with more than one connection (nodeType 0).
   */
  public static final int COMPLEXIFIER_BASE = 5;
  /**
   * Added per child of a nodeType 0 node that is itself an inner node rather than a closed leaf.
   */
  public static final int COMPLEXIFIER_CONNECTION_WITH_NO_BONUS = 10;

  /**
   * Walks the subtree of tree and, for each leaf, looks for the nearest connection inside this
   * subtree whose new bonus squares include the leaf's formula; if one is found the leaf is
   * rebound to that provider, otherwise its formula string goes into neededBonuses.
   * neededBonusesFromAbove maps formula strings to descriptors whose provider fields name the
   * supplying connection; the parent fields stay null because the leaf's own parent is read
   * directly.
   */
  protected static void returnAndFixNeededBonusesFromAbove(FormulaDominoTree tree, Collection neededBonuses, FormulaDominoTree.UnboundIdAssigner assigner, HashMap neededBonusesFromAbove) {
    if(tree == null) return;
    // A node without connections is a leaf closed by a bonus square; its infix string is the key
    // that matches it to a provider.
    if(tree.numberOfSubtreeConnections() == 0) {
      final String bonus = ((FormulaDominoSquare) tree.rootSquare()).toInfixRepresentation(assigner);
      final BonusDescriptor desc = (BonusDescriptor) neededBonusesFromAbove.get(bonus);
      if(desc == null)
        neededBonuses.add(bonus);
      else {
        // Parent and slot are saved first since they are needed after the leaf is detached.
        final DominoTree parent = tree.parent();
        final int pin = tree.parentSubtreeIndex();
        tree.detachFromParent();
        parent.useBonusSquare(pin,
                              desc.bonusProvider,
                              desc.subtree,
                              desc.newBonusForSubtreeIndex);
      }
    } else {
      for(int i = 0; i < tree.numberOfSubtreeConnections(); ++i) {
        // Each child gets its own copy of the map, so bonuses offered by connection i are visible
        // only under subtree i, and a put for an existing string replaces an outer provider with
        // this nearer one.
        HashMap neededBonusesFromAboveNow = new HashMap(neededBonusesFromAbove);
        for(int j = 0; j < tree.numberOfNewBonusSquaresForSubtreeConnection(i); ++j) {
          neededBonusesFromAboveNow.put(((FormulaDominoSquare) tree.newBonusSquareForSubtreeConnection(i,
                                                                                                        j)).toInfixRepresentation(assigner),
                                        new BonusDescriptor(null, -1,
                                                            (FormulaDominoTree) tree,
                                                            i,
                                                            j));
        }
        returnAndFixNeededBonusesFromAbove((FormulaDominoTree) tree.subtree(i),
                                           neededBonuses,
                                           assigner,
                                           neededBonusesFromAboveNow);
      }
    }
  }


  /**
   * Collects, for every leaf in the subtree whose formula has a descriptor in neededBonuses, a new
   * descriptor naming the leaf's current parent and slot together with the provider fields of the
   * match. pullUpBranches calls it before moving a branch, while parent links still describe the
   * old position, and later replays the collected descriptors with useBonusSquare.
   */
  protected static void getAndFixBonusDescriptors(FormulaDominoTree tree, Map neededBonuses, Collection neededBonusesFromBelowAbove, FormulaDominoTree.UnboundIdAssigner assigner) {
    if(tree == null) return;
    if(tree.numberOfSubtreeConnections() == 0) {
      final BonusDescriptor desc =
        (BonusDescriptor)
        neededBonuses.get(
          ((FormulaDominoSquare) tree.rootSquare()).toInfixRepresentation(assigner));
      // Leaves without a match need no rebinding after the move and are skipped.
      if(desc != null)
        neededBonusesFromBelowAbove.add(new BonusDescriptor((FormulaDominoTree) tree.parent(),
                                                            tree.parentSubtreeIndex(),
                                                            desc.bonusProvider,
                                                            desc.subtree,
                                                            desc.newBonusForSubtreeIndex));
    } else {
      for(int i = 0; i < tree.numberOfSubtreeConnections(); ++i)
        getAndFixBonusDescriptors((FormulaDominoTree) tree.subtree(i),
                                  neededBonuses,
                                  neededBonusesFromBelowAbove,
                                  assigner);
    }
  }


  /**
   * Tries to move one branch of a finished proof higher up: the subtree at tree, or failing that a
   * branch deeper inside it, is hung onto the highest ancestor connection on its path that asks
   * for the same goal and lies no higher than the deepest ancestor supplying a bonus the branch
   * uses from outside. Returns true after one move, false if no branch in the subtree can move.
   */
  protected static boolean pullUpBranches(FormulaDominoTree tree, FormulaDominoTree.UnboundIdAssigner assigner) {
    if(tree == null) return false;

    // After this call, leaves bound to providers inside tree point at the nearest such provider,
    // and the set holds the formulas tree still needs from above.
    HashSet bonusesPulledUp = new HashSet();
    returnAndFixNeededBonusesFromAbove(tree,
                                       bonusesPulledUp,
                                       assigner,
                                       new HashMap());
    // Path from the root down to tree as connection indices, root first; the loop leaves treePrime
    // at the root.
    LinkedList indices = new LinkedList();
    DominoTree treePrime;
    for(treePrime = tree;
        treePrime.parent() != null;
        treePrime = treePrime.parent())
      indices.addFirst(new Integer(treePrime.parentSubtreeIndex()));

    DominoTree commonAncestor = null;
    HashMap neededBonusDescriptors = new HashMap();
    // Walking down from the root, the first (highest) connection offering each needed formula is
    // recorded, and removing the string from the set keeps deeper offers of it from replacing that
    // record. commonAncestor ends as the deepest node where such a first offer was found, and
    // stays null when tree needs nothing from above.
    for(Iterator i = indices.iterator(); treePrime != tree; ) {
      final int p = ((Integer) i.next()).intValue();
      for(int j = 0; j < treePrime.numberOfNewBonusSquaresForSubtreeConnection(p); ++j) {
        final String bonus = ((FormulaDominoSquare) treePrime.newBonusSquareForSubtreeConnection(p,
                                                                                                  j)).toInfixRepresentation(assigner);
        if(bonusesPulledUp.contains(bonus)) {
          neededBonusDescriptors.put(bonus,
                                     new BonusDescriptor(null, -1,
                                                         (FormulaDominoTree) treePrime,
                                                         p,
                                                         j));
          commonAncestor = treePrime;
          bonusesPulledUp.remove(bonus);
        }
      }
      treePrime = treePrime.subtree(p);
    }

    final String formula = ((FormulaDominoSquare) tree.rootSquare()).toInfixRepresentation(assigner);

    // Walks up from tree remembering the highest ancestor whose path connection has tree's goal;
    // the test runs before the break, so commonAncestor's own connection can match. The recorded
    // providers then remain ancestors of the target slot. Example: if the parent and
    // great-grandparent both ask for tree's goal A and no needed bonus is offered below the
    // great-grandparent, tree replaces the subproof at the great-grandparent's connection.
    DominoTree commonAncestorPrime = null;
    int p = -1;
    treePrime = tree;
    while(treePrime.parent() != null) {
      final int pin = treePrime.parentSubtreeIndex();
      treePrime = treePrime.parent();
      if(formula.equals(((FormulaDominoSquare) treePrime.subtreeConnectionSquare(pin))
                        .toInfixRepresentation(assigner))) {
        commonAncestorPrime = treePrime;
        p = pin;
      }
      if(treePrime == commonAncestor) break;
    }

    // When the highest match is the parent itself, nothing moves and the search goes into tree's
    // children instead.
    if(commonAncestorPrime != tree.parent()) {
      // We have to move "tree" to the commonAncestor'th.

      // Assuming we also have to fix a node with
      // a conditional, this gets annoying.
      // With the "parent()" reference gone,
      // we would need to keep some perhaps time-
      // intensive track of where we are before we
      // move things upward. To reduce work we collect
      // the data before moving things up.

      Collection bda = new Vector();
      // Descriptors are gathered while tree still hangs at its old position, since the leaf
      // parents recorded here are used again after the move.
      getAndFixBonusDescriptors(tree,
                                neededBonusDescriptors,
                                bda,
                                assigner);

      // Saved because a bare leaf tree is not reattached, so descriptors naming this parent must
      // be redirected to the new slot. The old subproof at the target slot is discarded before
      // tree is detached and hung there.
      DominoTree oldParent = tree.parent();


      // Now move things up --- the real laborous point.

      commonAncestorPrime.subtree(p).detachFromParent();
      tree.detachFromParent();
      // A tree with no connections is a bare closed leaf; it is not attached, and its slot is
      // filled by the bonus replay that follows.
      if(tree.numberOfSubtreeConnections() > 0)
        tree.attachToSubtreeConnection(commonAncestorPrime,
                                       p);

      // Finally, if new conditionals were induced by
      // moving up the tree, we add them.

      for(Iterator i = bda.iterator(); i.hasNext(); ) {
        // useBonusSquare runs only for a slot that is now empty, such as the slot at
        // commonAncestorPrime when tree was a bare leaf; leaves still in place keep their binding.
        BonusDescriptor db = (BonusDescriptor) i.next();
        if(db.bonusParent == oldParent) {
          db.bonusParent = (FormulaDominoTree) commonAncestorPrime;
          db.bonusParentIndex = p;
        } if(db.bonusParent.subtree(db.bonusParentIndex) == null)
            db.bonusParent.useBonusSquare(db.bonusParentIndex,
                                          db.bonusProvider,
                                          db.subtree,
                                          db.newBonusForSubtreeIndex);
      }
      // One move per call; simplifyProof then calls again from the root.
      return true;
    } else {
      // Perhaps we find a branch deeper down that
      // is easier to pull up?
      for(int i = 0; i < tree.numberOfSubtreeConnections(); ++i)
        if(pullUpBranches((FormulaDominoTree) tree.subtree(i),
                          assigner))
          return true;
      return false;
    }
  }


  /**
   * Repeats pullUpBranches from the root of the given tree until a full pass moves nothing, then
   * checks that every leaf is still closed. The infix strings compared during all passes come from
   * one assigner.
   */
  protected static void simplifyProof(FormulaDominoTree tree) {
    FormulaDominoTree originalTree;
    for(originalTree = tree;
        originalTree.parent() != null;) {
        originalTree = (FormulaDominoTree) originalTree.parent();
    }
    FormulaDominoTree.UnboundIdAssigner assigner =
      FormulaDominoTree.UnboundIdAssigner.newAssigner();
    while(pullUpBranches(originalTree, assigner));
    // A move that left a slot empty shows up here as an open leaf and aborts with a
    // RuntimeException.
    if(originalTree.numberOfOpenLeaves() > 0)
      throw new RuntimeException("Oops! I broke the proof :-(");
  }


  /**
   * Indexes tree x under each distinct open-leaf goal string of t; a string repeated in t.branch
   * adds x only once. Example: branches [A, B, A] append x to the vectors for A and B.
   */
  protected static void addMappings(BranchStringTree t,
                              FormulaDominoTree x,
                              HashMap mappings)
  {
    for(int i = 0; i < t.branch.length; ++i) {
      String s = t.branch[i];
      boolean good = true;
      for(int j = 0; j < i; ++j)
        if(s.equals(t.branch[j])) {
          good = false;
          break;
        }
      if(good) {
        Vector trees = (Vector) mappings.get(s);
        if(trees == null) {
          trees = new Vector(1);
          mappings.put(s, trees);
        }
        trees.add(x);
      }
    }
  }


  /**
   * Inverse of addMappings; t must list the same distinct strings as when x was added, otherwise
   * the missing entry raises "mapping not found". Vectors that become empty are dropped, so
   * eliminateRedundantTrees can treat a missing key as no candidate.
   */
  protected static void removeMappings(BranchStringTree t,
                                 FormulaDominoTree x,
                                 HashMap mappings)
  {
    for(int i = 0; i < t.branch.length; ++i) {
      String s = t.branch[i];
      boolean good = true;
      for(int j = 0; j < i; ++j)
        if(s.equals(t.branch[j])) {
          good = false;
          break;
        }
      if(good) {
        Vector trees = (Vector) mappings.get(s);
        if(trees == null || !trees.remove(x))
          throw new RuntimeException("mapping not found");
        if(trees.isEmpty())
          mappings.remove(s);
      }
    }
  }

  /**
   * Removes from unvisitedTrees and from mappings every indexed tree that has each of myT's goal
   * strings among its open leaves and for which myT.compareTo returns a negative value. myT's own
   * tree is not a candidate, because main removes its mappings before calling here or adds them
   * only afterwards.
   */
  protected static void eliminateRedundantTrees(BranchStringTree myT, HashMap mappings, Collection unvisitedTrees) {
    // One candidate vector per branch string, kept sorted by size ascending with an insertion
    // step, so trees[0] becomes the shortest list and the intersection scans the fewest trees.
    // Example: sizes 3, 1, 2 arrive and end as 1, 2, 3.
    Vector trees[] = new Vector[myT.branch.length];
    for(int i = 0; i < myT.branch.length; ++i) {
      // A goal string that no indexed tree has means no tree can contain all of myT's branches.
      Vector vTree = (Vector) mappings.get(myT.branch[i]);
      if(vTree == null)
        // No possible redundancy found.
        return;
      int j, k;
      for(j = i - 1; j >= 0 && trees[j].size() > vTree.size(); --j);
      ++j;
      k = i - j;
      if(k > 0)
        System.arraycopy(trees, j,
                         trees, j + 1,
                         k);
      trees[j] = vTree;
    }
    // Copied because the filtering loop removes non-matches and the final loop calls
    // removeMappings, which edits the live vectors in mappings.
    trees[0] = new Vector(trees[0]);

    // Keeps in trees[0] only trees found, by identity, in every other vector; i advances only when
    // the current entry survives.
    for(int i = 0; i < trees[0].size(); ) {
      FormulaDominoTree aTree = (FormulaDominoTree) trees[0].get(i);
      boolean good = true;
      for(int j = 1; j < trees.length; ++j) {
        boolean found = false;
        for(int k = 0; k < trees[j].size(); ++k)
          if(aTree == trees[j].get(k)) {
            found = true;
            break;
          }
        if(!found) {
          trees[0].remove(i);
          good = false;
          break;
        }
      }
      if(good) {
        ++i;
      } else {
        // Stop early once no candidate is left.
        if(trees[0].isEmpty())
          return;
      }
    }

    // All trees in trees[0] are redundant. Remove.
    for(int i = 0; i < trees[0].size(); ++i) {
      FormulaDominoTree aTree = (FormulaDominoTree) trees[0].get(i);
      BranchStringTree aStringTree = new BranchStringTree(aTree);
      // Only candidates for which compareTo is negative are dropped; a result of 0 or 1 keeps the
      // tree.
      if(myT.compareTo(aStringTree) < 0) {
        removeMappings(aStringTree, aTree, mappings);
        // Every indexed tree must also be queued; a mismatch raises "phantom object".
        if(!unvisitedTrees.remove(aTree))
          throw new RuntimeException("phantom object");
        if(verbose)
          System.out.println("Eliminated a redundant solution.");
      }
    }
  }


  /**
   * Depth-first, in connection order, appends a SubCon for every connection whose subtree is still
   * null, that is every open goal under tree.
   */
  protected static void getOpenSubtreeConnections(DominoTree tree, Vector collector) {
    for(int i = 0; i < tree.numberOfSubtreeConnections(); ++i) {
      DominoTree stc = tree.subtree(i);
      if(stc == null)
        collector.add(new SubCon((FormulaDominoTree) tree, i));
      else
        getOpenSubtreeConnections(stc,
                                  collector);
      }
    }

  /**
   * Reports whether the step that produced ft repeats a goal without gaining assumptions, so main
   * can drop it. A leaf ft, from a closing step, is replaced by its parent, and the answer is
   * false when that parent has no open leaf left. Otherwise each open or unfinished connection of
   * ft whose new bonuses were all already offered on the path from the root is checked, and true
   * is returned when its goal equals the goal of a path connection between ft and commonAncestor.
   */
  public static boolean noProgress(FormulaDominoTree ft) {
    if(ft.numberOfSubtreeConnections() == 0) {
      ft = (FormulaDominoTree) ft.parent();
      if(ft.numberOfOpenLeaves() == 0)
        return false;
    }
    DominoTree dt;
    int p;
    LinkedList indices = new LinkedList();
    // Indices of the path from the root to ft, root first; dt ends at the root.
    for(dt = ft;
        dt.parent() != null;
        dt = dt.parent())
      indices.addFirst(new Integer(dt.parentSubtreeIndex()));
    FormulaDominoTree.UnboundIdAssigner assigner =
      FormulaDominoTree.UnboundIdAssigner.newAssigner();
    DominoTree commonAncestor = null;
    HashSet bonusesAsserted = new HashSet();
    // Descends the path collecting every bonus offered on it; commonAncestor becomes the deepest
    // node whose path connection added a string not seen higher up, and stays null if the path
    // offers none.
    for(Iterator i = indices.iterator(); dt != ft; dt = dt.subtree(p)) {
      p = ((Integer)i.next()).intValue();
      {
        final int s = bonusesAsserted.size();
        for(int j = 0; j < dt.numberOfNewBonusSquaresForSubtreeConnection(p); ++j)
          bonusesAsserted.add(((FormulaDominoSquare)dt.newBonusSquareForSubtreeConnection(p,
                                                                                          j)).toInfixRepresentation(assigner));
        if(bonusesAsserted.size() > s)
          commonAncestor = dt;
      }
    }
    for(int i = 0; i < ft.numberOfSubtreeConnections(); ++i) {
      if(ft.subtree(i) == null || ft.subtree(i).numberOfOpenLeaves() != 0) {
        int j;
        for(j = 0; j < ft.numberOfNewBonusSquaresForSubtreeConnection(i); ++j)
          if(!bonusesAsserted.contains(((FormulaDominoSquare)ft.newBonusSquareForSubtreeConnection(i,
                                                                                                   j)).toInfixRepresentation(assigner)))
            break;
        // All of connection i's new bonuses were already available, so its subgoal gains no
        // assumption. Example: ancestors offer {A}, connection i asks for B offering only A, and a
        // path connection up to commonAncestor also asks for B; the result is true.
        if(j == ft.numberOfNewBonusSquaresForSubtreeConnection(i)) {
          String x = ((FormulaDominoSquare)ft.subtreeConnectionSquare(i)).toInfixRepresentation(assigner);
          dt = ft;
          while(true) {
            if(dt.parent() == null) break;
            p = dt.parentSubtreeIndex();
            dt = dt.parent();
            if(x.equals(((FormulaDominoSquare) dt.subtreeConnectionSquare(p))
                        .toInfixRepresentation(assigner))) return true;
            // The comparison happens before the break, so commonAncestor's own path connection is
            // included; with commonAncestor null the walk reaches the root.
            if(dt == commonAncestor) break;
          }
        }
      }
    }
    return false;
  }

  /**
   * Deepest parenthesis nesting among the infix goals of ft's open or unfinished connections,
   * using the same leaf-to-parent step as noProgress. main rejects a step when this exceeds the
   * nesting of the wrapped input. Example: a goal ((a->b)->c) gives 2.
   */
  public static int maxSubconParentheses(FormulaDominoTree ft) {
    if(ft.numberOfSubtreeConnections() == 0) {
      ft = (FormulaDominoTree) ft.parent();
      if(ft.numberOfOpenLeaves() == 0)
        return 0;
    }
    int maxNestingDepth = 0;
    for(int i = 0; i < ft.numberOfSubtreeConnections(); ++i) {
      if(ft.subtree(i) == null || ft.subtree(i).numberOfOpenLeaves() != 0) {
        int nestingDepth = 0;
        String x = ((FormulaDominoSquare)ft.subtreeConnectionSquare(i)).toInfixRepresentation();
        for(int j = 0; j < x.length(); ++j) {
          char ch = x.charAt(j);
          if(ch == '(') {
            ++nestingDepth;
            if(nestingDepth > maxNestingDepth)
              maxNestingDepth = nestingDepth;
          } else if(ch == ')') {
            --nestingDepth;
          }
        }
      }
    }
    return maxNestingDepth;
  }

  /**
   * Entry point: expects one argument, the formula in infix form, and prints the proof or exits
   * with status 1.
   */
  public static void main(String arg[]) {
    if(arg.length != 1) {
      System.err.println("USAGE: Prove <tautology>");
      System.exit(1);
    }
    // The search loop relies on this layout of rules, so any other layout stops before searching.
    for(int i = 1; i < rules.length; ++i)
      if(rules[i].requiredBonusSquares() != 0)
        throw new RuntimeException("currently not supported!");
    if(rules[0].requiredBonusSquares() != 1)
      throw new RuntimeException("currently not supported!");

    String tautology = arg[0];

    // Wrapping adds one level of nesting that maxNestingDepth also counts; input a->a becomes
    // (a->a) with depth 1.
    tautology = "(" + tautology + ")";

    System.out.println("Proving " + tautology);

    // Every parenthesized substring and every token of letters, digits, | and _ is collected
    // together with its form (s->_|_); main rejects any step that offers a bonus outside this set.
    // Example: input a->b yields (a->b), ((a->b)->_|_), a, (a->_|_), b and (b->_|_).
    HashSet subformulas = new HashSet();
    int maxNestingDepth = 0;
    {
      Stack openParens = new Stack();
      int nestingDepth = 0;
      for(int i = 0; i < tautology.length(); ++i) {
        char ch = tautology.charAt(i);
        if(ch == '(') {
          ++nestingDepth;
          if(nestingDepth > maxNestingDepth)
            maxNestingDepth = nestingDepth;
          openParens.push(new Integer(i));
        } else if(ch == ')') {
          --nestingDepth;
          // A ')' without a matching '(' makes pop throw EmptyStackException.
          int start = ((Integer) openParens.pop()).intValue();
          String subformula = tautology.substring(start,
                                           i + 1);
          subformulas.add(subformula);
          subformulas.add("(" + subformula + "->_|_)");
        } else if(Character.isLetterOrDigit(ch) ||
                  ch == '|' ||
                  ch == '_') {
          int t = i+1;
          for(; t < tautology.length() &&
                (Character.isLetterOrDigit(tautology.charAt(t)) ||
                 tautology.charAt(t) == '|' ||
                 tautology.charAt(t) == '_');
              ++t);
          String subformula = tautology.substring(i,t);
          subformulas.add(subformula);
          subformulas.add("(" + subformula + "->_|_)");
          // Skips the rest of the token; the loop's ++i then moves past it.
          i = t-1;
        }
      }
    }

    // Built from the wrapped formula alone; the search works on its open connections.
    FormulaDominoTree goalTree =
      FormulaDominoTree.newFromInfix(tautology,
                                     new String[] { tautology }, null);

    // Passed as the bonus-index argument to rules that ignore it.
    Vector collector = new Vector(0);
    // Reused for every closing attempt, holding the single bonus index given to rules[0].
    Vector bonusSquareIndices = new Vector(1);

    // Apply ->Introduction until it no longer fits.
    try {
      DeductionRule simplificationRule = new PERule();
      // Each pass attaches to leaf 0 of goalTree; only ConflictingBindException ends the loop, and
      // any other exception escapes main.
      while(true)
        simplificationRule.applyTo(goalTree, 0, collector);
    } catch(ConflictingBindException e) {
    }


    // Orders queued trees for best-first search: fewer open leaves, then smaller depth, then fewer
    // leaves, then more bonus squares, then hash code, then tie number. Only identical objects
    // compare equal, so the TreeSet keeps every distinct tree; trees must not change while queued,
    // since their rank is recomputed on each comparison.
    class FDTComparator implements Comparator {
      // Distinct trees with equal hash codes, numbered in the order they first tie
      protected IdentityHashMap tiedTrees = new IdentityHashMap();
      /**
       * Numbers are handed out on first request and never change, so repeated comparisons of a
       * tied pair agree.
       */
      protected int tieNumber(Object tree) {
        if(!tiedTrees.containsKey(tree))
          tiedTrees.put(tree, new Integer(tiedTrees.size()));
        return ((Integer) tiedTrees.get(tree)).intValue();
      }
      /**
       * Longest root-to-leaf path counted in nodes; an empty slot adds nothing, so a node whose
       * slots are all empty has depth 1.
       */
      protected int maxDepth(DominoTree dt) {
        int result = 0;
        if(dt == null) return 0;
        for(int i = 0; i < dt.numberOfSubtreeConnections(); ++i) {
          int g = maxDepth(dt.subtree(i));
          if(g > result)
            result = g;
        }
        return result + 1;
      }
      public int compare(Object arg1, Object arg2) {
        FormulaDominoTree a = (FormulaDominoTree) arg1;
        FormulaDominoTree b = (FormulaDominoTree) arg2;
        if(a.numberOfOpenLeaves() < b.numberOfOpenLeaves())
          return -1;
        if(a.numberOfOpenLeaves() > b.numberOfOpenLeaves())
          return 1;
        int maxDepth_a = maxDepth(a);
        int maxDepth_b = maxDepth(b);
        if(maxDepth_a < maxDepth_b)
          return -1;
        if(maxDepth_a > maxDepth_b)
          return 1;
        if(a.numberOfLeaves() < b.numberOfLeaves())
          return -1;
        if(a.numberOfLeaves() > b.numberOfLeaves())
          return 1;
        // Reached only when the first three keys tie; the same object must give 0 for TreeSet
        // lookups.
        if(arg1 == arg2)
          return 0;
        int nBonusSquares_a = 0;
        for(int i = 0; i < a.numberOfLeaves(); ++i)
          nBonusSquares_a += a.numberOfBonusSquares(i);
        int nBonusSquares_b = 0;
        for(int i = 0; i < b.numberOfLeaves(); ++i)
          nBonusSquares_b += b.numberOfBonusSquares(i);
        // More bonus squares ranks first.
        if(nBonusSquares_a > nBonusSquares_b)
          return -1;
        if(nBonusSquares_a < nBonusSquares_b)
          return 1;
        int hashA = a.hashCode();
        int hashB = b.hashCode();
        if(hashA < hashB)
          return -1;
        if(hashA > hashB)
          return 1;
        return tieNumber(a) < tieNumber(b) ? -1 : 1;
      }
    };

    // Queue of partial proofs; myMappings indexes the same trees by open-leaf strings, and both
    // must be updated together.
    TreeSet unvisitedTreesInOrder = new TreeSet(new FDTComparator());
    HashMap myMappings = new HashMap();

    unvisitedTreesInOrder.add(goalTree);
    addMappings(new BranchStringTree(goalTree),
                goalTree,
                myMappings);
    while(true) {
      if(unvisitedTreesInOrder.size() == 0) {
        System.err.println("Cannot prove formula! Maybe it's not a tautology?");
        System.exit(1);
      }
      // Best tree by FDTComparator; it leaves both structures before being extended in place.
      FormulaDominoTree ftMap = (FormulaDominoTree) unvisitedTreesInOrder.first();
      unvisitedTreesInOrder.remove(ftMap);

      {
        BranchStringTree ft = new BranchStringTree(ftMap);
        removeMappings(ft,
                       ftMap,
                       myMappings);
        // Drops queued trees that compare above the tree just dequeued.
        if(eliminateRedundancy)
          eliminateRedundantTrees(ft,
                                  myMappings,
                                  unvisitedTreesInOrder);
      }

      if(true) {

        // One entry per open goal; nPossibles[i] counts the options tried there, one per bonus
        // square at that leaf plus one per rule after rules[0]. Example: with four rules and two
        // bonuses, j = 0 and 1 close with bonus 0 or 1, and j = 2, 3, 4 use rules[1], rules[2],
        // rules[3].
        Vector openSubCons = new Vector();
        getOpenSubtreeConnections(ftMap, openSubCons);
        int nPossibles[] = new int[openSubCons.size()];
        for(int i = 0; i < nPossibles.length; ++i) {
          SubCon sc = (SubCon) openSubCons.get(i);
          nPossibles[i] =
            rules.length - 1 +
            sc.tree.numberOfBonusSquares(
              sc.tree.leafIndexForSubtreeConnection(sc.index));
        }
        for(int i = 0; i < nPossibles.length; ++i) {
          SubCon sc = (SubCon) openSubCons.get(i);
          for(int j = 0; j < nPossibles[i]; ++j) {
            // Every rejected option ends in ConflictingBindException, caught at the end of this
            // loop body, after which the next option is tried.
            try {

              DominoTree result;

              if(j < nPossibles[i] - (rules.length - 1)) {
                // Closing is tried only if the goal's prefix form has a ')' not directly after a
                // digit; otherwise this bonus option is rejected.
                String fd = ((FormulaDominoSquare) sc.tree.subtreeConnectionSquare(sc.index)).toPrefixRepresentation();
                int k = -1;
                for(k = fd.indexOf(')');
                    k >= 0;
                    k = fd.indexOf(')', k + 1)) {
                  if(!Character.isDigit(fd.charAt(k - 1))) {
                    break;
                  }
                }

                // Here we are only interested in
                // bonus squares.

                if(k < 0)
                    throw new ConflictingBindException();
                bonusSquareIndices.clear();
                bonusSquareIndices.add(new Integer(j));
                result = rules[0].applyTo(sc.tree,
                                          sc.tree.leafIndexForSubtreeConnection(sc.index),
                                          bonusSquareIndices);
              } else {
                // With b bonus options, index j - b + 1 picks rules[1] onward.
                result = rules[j - (nPossibles[i] - (rules.length - 1)) + 1].applyTo(sc.tree,
                                                                                   sc.tree.leafIndexForSubtreeConnection(sc.index),
                                                                                   collector);

                // Each new bonus on connection 0 of the attached tree must be one of the collected
                // subformulas; otherwise the attachment is undone and the option rejected.
                for(int k = 0; k < result.numberOfNewBonusSquaresForSubtreeConnection(0); ++k) {
                  if(!subformulas.contains(((FormulaDominoSquare)result.newBonusSquareForSubtreeConnection(0,
                                                                                                           k)).toInfixRepresentation())) {
                      result.detachFromParent();
                      throw new ConflictingBindException();
                   }
                }
              }

              // Loops and over-nested goals are pruned; result is detached first so ftMap is back
              // to its dequeued form.
              if(noProgress((FormulaDominoTree) result)) {
                result.detachFromParent();
                throw new ConflictingBindException();
              }
              if(maxSubconParentheses((FormulaDominoTree) result) > maxNestingDepth) {
                result.detachFromParent();
                throw new ConflictingBindException();
              }
              // ftMap now carries the extension; its clone is queued after redundancy elimination
              // and indexing, and detaching result restores ftMap for the next option.
              if(ftMap.numberOfOpenLeaves() != 0) { // It's not finished
                FormulaDominoTree ftResult =
                  (FormulaDominoTree) ftMap.cloneDT();
                BranchStringTree stResult =
                  new BranchStringTree(ftResult);
                // Elimination runs before the clone is indexed, so it can only remove other trees.
                if(eliminateRedundancy)
                 eliminateRedundantTrees(stResult,
                                         myMappings,
                                         unvisitedTreesInOrder);
                addMappings(stResult, ftResult, myMappings);
                unvisitedTreesInOrder.add(ftResult);
                result.detachFromParent();
              } else { // We are proved!
                // The first tree with no open leaf ends the search; it is printed from ftMap
                // itself, with the final extension still attached.
                if(simplifyProof)
                  simplifyProof(ftMap);
                String[] diagram =
                  ProofFormatter.naturalDeductionDiagram(ftMap);
                for(int k = 0; k < diagram.length; ++k) {
                  System.out.println(diagram[k]);
                }
                System.out.println("Difficulty: " + difficulty(ftMap));
                System.out.println();
                return;
              }
            } catch(ConflictingBindException e) {
            }
          }
        }
      }
    }
  }


  /**
   * Scores a finished proof with one assigner shared by the whole recursion, so prefix strings of
   * different nodes are comparable.
   */
  protected static int difficulty(FormulaDominoTree n) {
    return difficulty(n, FormulaDominoTree.UnboundIdAssigner.newAssigner());
  }

  /**
   * Sums a cost for n and, recursively, each subtree; null slots cost 0. Leaves cost their
   * distance to the provider; inner nodes get nodeType 0 for several connections, 3 for one
   * connection without a new bonus, 1 when that connection's prefix form is (_|_) and its first
   * bonus is -> followed by the node's own formula and (_|_), and 2 for any other single
   * connection with a bonus.
   */
  protected static int difficulty(FormulaDominoTree n,
                                  FormulaDominoTree.UnboundIdAssigner assigner) {
    if(n == null) return 0;

    int difficulty = 0;
    String formulaDesc =
      ((FormulaDominoSquare) n.rootSquare()).toPrefixRepresentation(assigner);

    int nodeType = 0;
    // A leaf climbs until an ancestor's path connection offers its own formula as a bonus; a
    // provider two levels up adds 2. The walk has no stop at the root, so it expects every leaf to
    // be closed by some ancestor's bonus.
    if(n.numberOfSubtreeConnections() == 0) {
      int depth = 0;
      DominoTree curr = n;
      out:
      while(true) {
        int p = curr.parentSubtreeIndex();
        curr = curr.parent();
        ++depth;
        for(int i = 0; i < curr.numberOfNewBonusSquaresForSubtreeConnection(p); ++i) {
          if(((FormulaDominoSquare) curr.newBonusSquareForSubtreeConnection(p,
                                                                            i))
             .toPrefixRepresentation(assigner)
             .equals(formulaDesc)) {
            // found!
            difficulty += depth * BONUS_SQUARE_DISTANCE_TO_PROVIDER;
            break out;
          }
        }
      }
    } else {
      if(n.numberOfSubtreeConnections() == 1) {
        if(n.numberOfNewBonusSquaresForSubtreeConnection(0) == 0) {
          nodeType = 3;
        } else {
          // Check for being a simplifier.
          String newBonusDesc =
            ((FormulaDominoSquare) n.newBonusSquareForSubtreeConnection(0,
                                                                        0))
            .toPrefixRepresentation(assigner);
          nodeType =
             (((FormulaDominoSquare) n.subtreeConnectionSquare(0)).toPrefixRepresentation(assigner).equals("(_|_)")
              &&
              newBonusDesc.equals("->" + formulaDesc + "(_|_)"))
             ?
             1 : 2;
        }
      }
      // Example: a node with two connections whose formula starts with -> and that has a parent
      // costs 10 + 5, plus 10 for each child that is an inner node.
      if(nodeType != 2 // no simplifier
         &&
         n.parent() != null
         &&
         formulaDesc.startsWith("->"))
        difficulty += X_ARROW_Y_NOT_CONNECTED_TO_SIMPLIFIER;
      if(nodeType == 0) {
        difficulty += COMPLEXIFIER_BASE;
        for(int i = 0; i < n.numberOfSubtreeConnections(); ++i) {
          if(n.subtree(i) != null
             &&
             n.subtree(i).numberOfSubtreeConnections() > 0)
            difficulty += COMPLEXIFIER_CONNECTION_WITH_NO_BONUS;
        }
      }
      if(nodeType == 2) // simplifier
        difficulty += SIMPLIFIER_BASE;

      // Climbs to the root looking for a path connection offering a bonus whose prefix form ends
      // in (_|_); finding one spares the extra 20.
      if(nodeType == 1) { // TND-Smoke
        difficulty += REDNESS_INDUCER_BASE;
        boolean borrowedSomeone = false;
        DominoTree curr = n;
        out:
        while(curr.parent() != null) {
          int p = curr.parentSubtreeIndex();
          curr = curr.parent();
          for(int i = 0; i < curr.numberOfNewBonusSquaresForSubtreeConnection(p); ++i) {
            String newBonusDesc =
              ((FormulaDominoSquare) curr.newBonusSquareForSubtreeConnection(p,
                                                                             i))
              .toPrefixRepresentation(assigner);
            // Without the length check, a string of length 4 lacking (_|_) would match, since
            // lastIndexOf returns -1, which equals 4 - 5.
            if(newBonusDesc.length() >= 5)
              if(newBonusDesc.lastIndexOf("(_|_)") ==
                 newBonusDesc.length() - 5) {
                borrowedSomeone = true;
                break out;
              }
          }
        }
        if(!borrowedSomeone)
          difficulty += REDNESS_INDUCER_WITHOUT_BONUS_IN_SAME_BRANCH;
      }
    }

    for(int i = 0; i < n.numberOfSubtreeConnections(); ++i)
      difficulty += difficulty((FormulaDominoTree) n.subtree(i), assigner);

    return difficulty;
  }


  /**
   * Contract used by the search: requiredBonusSquares says how many bonus indices applyTo reads,
   * applyTo extends dt at leafIndex and returns the tree the caller detaches to undo the step, and
   * name labels a step for a given argument.
   */
  protected static interface DeductionRule {
    public int requiredBonusSquares();
    public DominoTree applyTo(DominoTree dt, int leafIndex, Vector bonusSquareIndices);
    public String name(String argument);
  }

  /**
   * Rule backed by a template tree: init stores a clone, and each applyTo attaches a fresh clone
   * at the given leaf, so the template itself is never attached. bonusSquareIndices is ignored.
   * Subclasses call init from their constructors, and name must be overridden.
   */
  protected static class DominoTreeRule implements DeductionRule {
    public DominoTreeRule(DominoTree dt) {
      init(dt);
    }
    protected DominoTreeRule() {
    }
    protected DominoTree myTree_;
    protected void init(DominoTree dt) {
      myTree_ = dt.cloneDT();
    }
    public int requiredBonusSquares() {
      return 0;
    }
    public DominoTree applyTo(DominoTree dt, int leafIndex, Vector bonusSquareIndices) {
      DominoTree result = myTree_.cloneDT();
      result.attachTo(dt, leafIndex);
      return result;
    }
    public String name(String argument) {
      throw new UnsupportedOperationException("Can only be called for derived classes");
    }
  }


  protected static class PERule extends DominoTreeRule {
    /**
     * main applies this rule repeatedly to the input goal before the search, and as rules[1]
     * during it.
     */
    public PERule() { init(FormulaDominoTree.newFromInfix("X0->X1", new String[] { "X1" }, new String[] { "X0" })); }
    public String name(String argument) {
      return "->Introduction applied to " + argument;
    }
  }

  protected static class TNDRule extends DominoTreeRule {
    /**
     * Search option rules[2].
     */
    public TNDRule() { init(FormulaDominoTree.newFromInfix("X0",
                            new String[] { "_|_" },
                            new String[] { "X0->_|_" })); }
    public String name(String argument) {
      return "TND applied to " + argument;
    }
  }


  protected static class MPRule extends DominoTreeRule {
    /**
     * Search option rules[3].
     */
    public MPRule() { init(FormulaDominoTree.newFromInfix("X1", new String[] { "X0->X1", "X0" }, null)); }
    public String name(String argument) {
      return "->Eliminiation applied to " + argument;
    }
  }

  /**
   * Not in rules: combines the rules[2] template with the rules[3] template attached at its leaf
   * 0, then closes leaf 0 of the result with bonus 0 through useBonusSquare.
   */
  protected static class ComboRule1 extends DominoTreeRule {
    public ComboRule1() {
      init(FormulaDominoTree.newFromInfix("X0", new String[] { "_|_" },
           new String[] { "X0->_|_" }));
      FormulaDominoTree.newFromInfix("X1", new String[] { "X0->X1", "X0" }, null)
        .attachTo(myTree_, 0);
      myTree_.useBonusSquare(0, 0);
    }
    public String name(String argument) {
        return "Combo1 applied to " + argument;
    }
  }

  /**
   * Not in rules: combines the rules[1] template with the rules[3] template attached at its leaf
   * 0, then closes leaf 1 of the result with bonus 0.
   */
  protected static class ComboRule2 extends DominoTreeRule {
    public ComboRule2() {
      init(FormulaDominoTree.newFromInfix("X0->X1", new String[] { "X1" },
           new String[] { "X0" }));
      FormulaDominoTree.newFromInfix("X1", new String[] { "X0->X1", "X0" }, null)
        .attachTo(myTree_, 0);
      myTree_.useBonusSquare(1, 0);
    }
    public String name(String argument) {
        return "Combo2 applied to " + argument;
    }
  }

  /**
   * rules[0]: closes the leaf with the bonus index at bonusSquareIndices.get(0) and returns what
   * useBonusSquare returns. The three named exceptions pass through unchanged; any other
   * IllegalArgumentException becomes ConflictingBindException, which main treats as a rejected
   * option.
   */
  protected static class CloseRule implements DeductionRule {
    public CloseRule() {
    }
    public int requiredBonusSquares() {
      return 1;
    }
    public DominoTree applyTo(DominoTree dt, int leafIndex, Vector bonusSquareIndices) {
      try {
        return dt.useBonusSquare(leafIndex,
                          ((Integer) bonusSquareIndices.get(0)).intValue());
      } catch(SquareDoesNotExistException e) {
        throw e;
      } catch(IllegalNodeTypeException e) {
        throw e;
      } catch(ConflictingBindException e) {
        throw e;
      } catch(IllegalArgumentException e) {
        throw new ConflictingBindException();
      }
    }
    public String name(String argument) {
      return "[" + argument + "]";
    }
  }

  /**
   * An open goal: a slot of tree whose subtree is null, as gathered by getOpenSubtreeConnections.
   */
  protected static class SubCon {
    public SubCon(FormulaDominoTree ft, int i) {
      tree = ft;
      index = i;
    }
    public FormulaDominoTree tree;
    public int index;
  }

  /**
   * Where and how to rebind a leaf: bonusParent and bonusParentIndex give the slot, and
   * bonusProvider, subtree and newBonusForSubtreeIndex are the last three arguments to
   * useBonusSquare, naming the offering node, its connection and the bonus within it. Descriptors
   * used only as lookup values leave the slot fields null and -1.
   */
  protected static class BonusDescriptor {
    public BonusDescriptor(FormulaDominoTree parent,
                           int parentIndex,
                           FormulaDominoTree provider,
                           int subtreeIndex,
                           int newBonusIndex) {
      bonusParent = parent;
      bonusParentIndex = parentIndex;
      bonusProvider = provider;
      subtree = subtreeIndex;
      newBonusForSubtreeIndex = newBonusIndex;
    }

    public FormulaDominoTree bonusParent;
    public int bonusParentIndex;
    public FormulaDominoTree bonusProvider;
    public int subtree;
    public int newBonusForSubtreeIndex;
  }

  /**
   * Summary of a tree's open leaves for redundancy checks: branch[p] is the infix goal of the p-th
   * open leaf and bonus[p] the set of infix bonuses available there, all named with one fresh
   * assigner per tree.
   */
  protected static class BranchStringTree {
    public String branch[];
    public HashSet bonus[];

    public BranchStringTree(FormulaDominoTree ft) {
      branch = new String[ft.numberOfOpenLeaves()];
      bonus = new HashSet[ft.numberOfOpenLeaves()];

      FormulaDominoTree.UnboundIdAssigner assigner =
        FormulaDominoTree.UnboundIdAssigner.newAssigner();

      int p = 0;
      for(int i = 0; i < ft.numberOfLeaves(); ++i)
        if(ft.isOpenLeaf(i)) {
          branch[p] = ((FormulaDominoSquare) ft.leafSquare(i)).toInfixRepresentation(assigner);
          bonus[p] = new HashSet();
          for(int j = 0; j < ft.numberOfBonusSquares(i); ++j)
            bonus[p].add(((FormulaDominoSquare) ft.bonusSquare(i, j)).toInfixRepresentation(assigner));
          ++p;
        }
    }

    /**
     * True when some branch here has goal b and a bonus set contained in bon.
     */
    protected boolean hasBranchWorseThan(String b,
                                         HashSet bon)
    {
      for(int i = 0; i < branch.length; ++i)
        if(branch[i].equals(b) &&
           bon.containsAll(bonus[i]))
          return true;
      return false;
    }

    /**
     * Returns -1 when every branch of this is matched in other by the same goal with a subset of
     * its bonuses and not the reverse, 1 for the reverse, and 0 when neither holds. When both
     * hold, the one with more branches ranks higher and equal counts give -1. Example: this has A
     * with {B}, other has only A with {}; this is matched in other but not conversely, so -1.
     */
    public int compareTo(BranchStringTree other)
    {
      boolean worse = true;
      for(int i = 0; i < branch.length; ++i)
        if(!other.hasBranchWorseThan(branch[i], bonus[i])) {
          worse = false;
          break;
        }
      boolean better = true;
      for(int i = 0; i < other.branch.length; ++i)
        if(!hasBranchWorseThan(other.branch[i], other.bonus[i])) {
          better = false;
          break;
        }

      if(worse == false &&
         better == false)
        return 0;

      if(worse == better)
        return other.branch.length < branch.length ? 1 : -1;

      return worse ? -1 : 1;
    }
  }
}
