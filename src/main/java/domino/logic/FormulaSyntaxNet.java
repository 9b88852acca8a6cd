package domino.logic;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Syntax net for implication formulas. <p>
 *
 * Each node is either a bound leaf (a node with a symbol name), a branch
 * modelling the formula (left -&gt; right), an unbound leaf, or a forward
 * node, i.e. a formerly unbound node that has forward connections to the
 * nodes it has been unified with. <p>
 *
 * Static methods are provided for building, unifying, splitting and
 * printing such nets.
 */
public class FormulaSyntaxNet {
    private List forwards_;
    private List backwards_;
    private FormulaSyntaxNet left_;
    private FormulaSyntaxNet right_;
    private String id_;
    private Object owner_;
    private final long uid_;
    private static long uidsource_;
    private int forwardsDirty_;
    private int backwardsDirty_;

    /**
     * Creates a new UID
     *
     * @return new, unique UID
     */
    private static synchronized long newUID() {
        // Uids start at 0 and grow by one per node. The method is synchronized so nodes created on
        // different threads never share a uid.
        return uidsource_++;
    }

    /**
     * Returns the number of times that forwards changed since the object
     * was created
     */
    int dirtyNumberForwards() {
        return forwardsDirty_;
    }

    /**
     * Returns the number of time that backwards changed since the object
     * was created
     */
    int dirtyNumberBackwards() {
        return backwardsDirty_;
    }

    /**
     * Returns this node's current owner
     */
    public Object owner() {
        return owner_;
    }

    /**
     * Used to signal serious failures inside the object due to bugs.
     */
    public static class InvariantViolation extends RuntimeException {
        public InvariantViolation() {
            super();
        }
        public InvariantViolation(String details) {
            super(details);
        }
    }

    /**
     * Iterator over forward connections.
     **/
    public interface FConnIterator extends Iterator {
        public boolean hasNext();
        public Object next();
        public ForwardConnection nextFConn();
        public void remove();
    }

    /**
     * Empty iterator
     */
    public class EmptyFConnIterator implements FConnIterator {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            throw new NoSuchElementException();
        }

        public ForwardConnection nextFConn() {
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new IllegalStateException();
        }
    }

    public void checkInvariant() {
        try {
            // A node is exactly one of forward, bound, branch or unbound
            if (forwards_ != null
                    && (forwards_.isEmpty()
                    || left_ != null || right_ != null || id_ != null)) {
                // A forward node must have a non-empty list and neither children nor a symbol. An
                // emptied list has to be set back to null.
                throw new InvariantViolation("1");
            } else if (id_ != null) {
                if (left_ != null || right_ != null || forwards_ != null) {
                    throw new InvariantViolation("2");
                }
            } else if (left_ != null || right_ != null) {
                if (left_ == null || right_ == null
                        || forwards_ != null || id_ != null) {
                    throw new InvariantViolation("3");
                }
            }
            // Every node needs an owner; splitByOwner and extractByOwner select nodes by it.
            if (owner_ == null) {
                throw new InvariantViolation("4");
            }
            // Every outgoing link must be mirrored exactly once by a backward link
            if (isForward()) {
                FSNIterator i = forwards();
                while (i.hasNext()) {
                    FormulaSyntaxNet fnet = i.nextFSN();
                    // A forward link to the node itself is not allowed.
                    if (fnet == this) {
                        throw new InvariantViolation("11");
                    }
                    FSNIterator i2 = fnet.backwards();
                    int count = 0;
                    while (i2.hasNext()) {
                        if (i2.nextFSN() == this) {
                            count++;
                        }
                    }
                    if (count != 1) {
                        throw new InvariantViolation("10-" + count);
                    }
                }
            } else if (isBranch()) {
                // count sums matches over both child slots, so it is 2 whether or not the children
                // are the same node. newBranch stores one backward entry when left == right, and
                // that entry is counted once per slot.
                int count = 0;
                for (int j = 0; j < 2; j++) {
                    FormulaSyntaxNet fnet;
                    if (j == 0) {
                        fnet = left();
                    } else {
                        fnet = right();
                    }
                    FSNIterator i = fnet.backwards();
                    while (i.hasNext()) {
                        if (i.nextFSN() == this) {
                            count++;
                        }
                    }
                }
                if (count != 2) {
                    throw new InvariantViolation("6-" + count);
                }
            }
            // Each node linking here must link exactly once, by a forward or as a child. The loop
            // returns only after every backward entry passes; otherwise it throws with the count
            // found. A branch counts once even if both children are this node.
            FSNIterator i = backwards();
            int count;
            do {
                if (!i.hasNext()) {
                    // All forward-connected nodes must share the same forward set
                    if (isForward()) {
                        // Each forward group must be a clique: the uid set of this node plus its
                        // targets must equal that of every unbound or forward target. For A with
                        // forwards {B, C}, B must forward exactly {A, C}.
                        Collection c = new HashSet();
                        FSNIterator i2 = forwards();
                        while (i2.hasNext()) {
                            c.add(new Long(i2.nextFSN().uid()));
                        }
                        c.add(new Long(uid()));

                        FSNIterator i3 = forwards();
                        while (i3.hasNext()) {
                            FormulaSyntaxNet fnet = i3.nextFSN();
                            if (fnet.isUnboundOrForward()) {
                                Set s = new HashSet();
                                FSNIterator i4 = fnet.forwards();
                                while (i4.hasNext()) {
                                    s.add(new Long(i4.nextFSN().uid()));
                                }
                                s.add(new Long(fnet.uid()));
                                if (!s.equals(c)) {
                                    throw new InvariantViolation("8");
                                }
                            }
                        }
                    }

                    return;
                }

                count = 0;
                FormulaSyntaxNet fnet = i.nextFSN();
                if (!fnet.isBranch()) {
                    FSNIterator i2 = fnet.forwards();
                    while (i2.hasNext()) {
                        if (i2.nextFSN() == this) {
                            count++;
                        }
                    }
                } else {
                    if (fnet.left() == this || fnet.right() == this) {
                        count++;
                    }
                }
            } while (count == 1);
            throw new InvariantViolation("7-" + count);
        } catch (FormulaSyntaxNet.InvariantViolation except) {
            throw except;
        } catch (Exception unexpected) {
            throw new RuntimeException(
                "unexpected exception in FormulaSyntaxNet.checkInvariant(): "
                + unexpected);
        }
    }

    /**
     * Checks that the forward connections of this net are consistent
     */
    public void checkForwardConsistency() {
        // Comparing the node with itself checks each forward group met on the way: its members
        // must all be mutually equivalent.
        if (!isEquivalent(this, this)) {
            throw new RuntimeException(
                "non-equivalent forward connections detected");
        }
    }

    /**
     * Tests for equivalence of two trees, treating forward connections as
     * variables.
     *
     * @param node1 root of first tree
     * @param node2 root of second tree
     * @return true if equivalent, false otherwise
     */
    public static boolean isEquivalent(FormulaSyntaxNet node1,
        FormulaSyntaxNet node2) {

        return isEquivalent(node1, node2, new HaveVisitedPair());
    }

    /**
     * Same as the public isEquivalent({@link FormulaSyntaxNet},{@link
     * FormulaSyntaxNet}) but takes a pair so we can check for cycles
     * arising from forward connections
     */
    protected static boolean isEquivalent(FormulaSyntaxNet node1,
        FormulaSyntaxNet node2, HaveVisitedPair visitedPair) {

        // A pair already being compared counts as equal, which ends cycles through forward links.
        if (visitedPair.includesUnordered(node1, node2)) {
            return true;
        }

        // After this swap, if either node is bound or a branch, node1 is.
        if (node2.isBoundOrBranch()) {
            FormulaSyntaxNet temp = node1;
            node1 = node2;
            node2 = temp;
        }
        if (node1.isBoundOrBranch()) {
            if (!node2.isBoundOrBranch()) {
                visitedPair.addUnordered(node1, node2);
                FSNIterator i = node2.forwards();
                // All targets must match node1, and at least one must be bound or a branch. An
                // unbound node2 has no targets and so never matches.
                boolean sawSomething = false;
                while (i.hasNext()) {
                    FormulaSyntaxNet otherNode = i.nextFSN();
                    if (!otherNode.isUnboundOrForward()) {
                        sawSomething = true;
                    }
                    if (!isEquivalent(node1, otherNode, visitedPair)) {
                        return false;
                    }
                }
                if (!sawSomething) {
                    return false;
                }
            } else {
                if (node1.isBound() != node2.isBound() ||
                        (node1.isBound() && !node1.id().equals(node2.id()))) {
                    return false;
                }
                // Children are compared with fresh visited sets.
                if (node1.isBranch() &&
                            (!isEquivalent(node1.left(), node2.left(),
                                new HaveVisitedPair()) ||
                             !isEquivalent(node1.right(), node2.right(),
                                new HaveVisitedPair()))) {
                    return false;
                }
            }
        } else if (node1.isUnboundOrForward()) {
            visitedPair.addUnordered(node1, node2);
            if (node2.isForward()) {
                // Now we know node1 is forward...
                FormulaSyntaxNet temp = node1;
                node1 = node2;
                node2 = temp;
            }
            // Here both nodes are forward, because node2 is not unbound and one of the two was
            // forward before the swap. Every target of either node must match the other node, and
            // every cross pair of targets must match.
            if (!node2.isUnbound()) {
                FSNIterator i1 = node1.forwards();
                FSNIterator i2 = node2.forwards();
                /* Must have two nonempty lists of forward connections
                 * to signal pass */
                if (!i1.hasNext() || !i2.hasNext()) {
                    return false;
                }
                while (i2.hasNext()) {
                    if (!isEquivalent(node1, i2.nextFSN(), visitedPair))  {
                        return false;
                    }
                }
                while (i1.hasNext()) {
                    FormulaSyntaxNet next1 = i1.nextFSN();
                    if (!isEquivalent(next1, node2, visitedPair)) {
                        return false;
                    }
                    FSNIterator i3 = node2.forwards();
                    while (i3.hasNext()) {
                        if (!isEquivalent(next1, i3.nextFSN(), visitedPair)) {
                            return false;
                        }
                    }
                }
            } else if (node1 != node2) {
                // One is unbound. In order to pass they must be identical.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether this node has forward connections
     */
    public boolean isForward() {
        return forwards_ != null;
    }

    /**
     * Returns whether this node is a branch
     */
    public boolean isBranch() {
        return left_ != null;
    }

    /**
     * Returns whether this node is neither branch, bound nor forward
     */
    public boolean isUnbound() {
        return !isBranch() && !isBound() && !isForward();
    }

    /**
     * Returns whether this node is unbound or forward
     */
    public boolean isUnboundOrForward() {
        return (isUnbound() || isForward());
    }

    /**
     * Returns whether this node is bound or a branch
     */
    public boolean isBoundOrBranch() {
        return (isBound() || isBranch());
    }

    /**
     * Returns whether this node is a leaf with a symbol
     */
    public boolean isBound() {
        return (id_ != null);
    }

    /**
     * Add a new forward connection without performing any error checking.
     *
     * @param into the node on the other side of the connection
     * @return boolean indicating whether a new link was added
     */
    protected boolean addForwardUnsafe(FormulaSyntaxNet into) {
        if (!isUnboundOrForward()) {
            throw new IllegalNodeTypeException();
        }
        // The first link turns an unbound node into a forward node by creating its list.
        if (isUnbound()) {
            forwards_ = new Vector();
        }
        FSNIterator i = forwards();
        // A duplicate target leaves the node, its counters and the target's backward list
        // unchanged.
        while (i.hasNext()) {
            if (into == i.nextFSN()) {
                return false;
            }
        }
        ForwardConnection fconn = new ForwardConnection(this, into);
        forwardsDirty_++;
        forwards_.add(fconn);
        into.backwardsDirty_++;
        into.backwards_.add(this);
        return true;
    }

    /**
     * Remove a forward connection without consistency checks.
     * Return boolean indicating whether the operation
     *                    succeeded in modifying the list
     */
    protected boolean removeForwardUnsafe(FormulaSyntaxNet into) {
        if (!isUnboundOrForward()) {
            throw new IllegalNodeTypeException();
        }
        // An unbound node has nothing to remove.
        if (isUnbound()) {
            return false;
        }
        FConnIterator i = forwardConns();
        while (i.hasNext()) {
            if (into == i.nextFConn().to()) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Remove forward connection from iterator without consistency checks
     */
    protected void removeForwardUnsafe(Iterator i, FormulaSyntaxNet into) {
        i.remove();
        forwardsDirty_++;
        // Dropping the last link sets the list back to null, so the node is unbound again rather
        // than forward with an empty list.
        if (forwards_.isEmpty()) {
            forwards_ = null;
        }
        into.backwardsDirty_++;
        // equals is identity, so only this node's own backward entry is removed.
        into.backwards_.remove(this);
    }

    /**
     * @return whether this node is a descendant of node cand
     */
    public boolean isDescendantOf(FormulaSyntaxNet cand) {
        // Only a path that passes through a branch counts. Reaching cand only through forward
        // nodes gives -1 and so false.
        return isDescendantOf(cand, new HashSet(), true) > 0;
    }

    /**
     *
     * @param cand candidate ancestor
     * @return -1 if cand is reached only through forward nodes, 1 if it is
     *   reached otherwise, 0 if it is not reached.
     */
    protected int isDescendantOf(
            FormulaSyntaxNet cand, Collection visited, boolean noBackwards) {
        if (this == cand) {
            if (noBackwards) {
                return -1;
            } else {
                return 1;
            }
        }
        // Each node is searched once; a later path to an already visited node yields 0.
        if (visited.contains(this)) {
            return 0;
        }
        visited.add(this);
        FSNIterator i = backwards();
        while (i.hasNext()) {
            FormulaSyntaxNet fsn = i.nextFSN();
            // The flag stays true only while every node climbed through is a forward node; passing
            // a branch parent sets it false.
            int r = fsn.isDescendantOf(cand, visited, noBackwards && fsn.isForward());
            if (r != 0) {
                return r;
            }
        }
        if (isForward()) {
            FSNIterator i2 = forwards();
            while (i2.hasNext()) {
                // Forward targets keep the current flag.
                int r = i2.nextFSN().isDescendantOf(cand, visited, noBackwards);
                if (r != 0) {
                    return r;
                }
            }
        }
        return 0;
    }

    /**
     * Computes "mgu" between two nodes. On conflict all added forward
     * connections are removed again and ConflictingBindException is thrown.
     */
    public static void unify(
        FormulaSyntaxNet node1, FormulaSyntaxNet node2) {

        ConflictingBindException except = null;
        List added = new Vector();
        try {
            unify(node1, node2, added, new HaveVisitedPair());

            // Now see if we have created any recursive branches.
            Collection active = new HashSet();
            // Walk with preorder and postorder stops so each branch is seen once on entry and once
            // on exit. active holds the uids of branches on the current path. Meeting a branch
            // that is still active means the net now contains itself. For example, unifying X0
            // with (X0->a) makes X0 resolve to that branch inside its own left side.
            FSNIterator i = node1.multiorderIterator(true, false, true);
            while (i.hasNext()) {
                FormulaSyntaxNet fnet = i.nextFSN();
                if (fnet.isBranch()) {
                    if (i.preorder()) {
                        Long uidLong = new Long(fnet.uid());
                        if (active.contains(uidLong)) {
                            throw new ConflictingBindException();
                        }
                        active.add(uidLong);
                    } else {
                        active.remove(new Long(fnet.uid()));
                    }
                }
            }
        } catch (ConflictingBindException catchedup) {
            except = catchedup;
            // added holds (from, to) pairs in insertion order, so it is read two entries at a time
            // to undo each recorded forward link.
            Iterator i = added.iterator();
            while (i.hasNext()) {
                ((FormulaSyntaxNet) i.next()).removeForwardUnsafe(
                (FormulaSyntaxNet) i.next());
            }
        }
        if (except != null) {
            throw except;
        }
    }

    /**
     * Same as unify but keeps a record of new forward connections in
     * <code>added</code>. <p>
     *
     * <code>added</code> receives a pair of FSNs which have been connected each
     * time an add is successful.
     */
    protected static void unify(
        FormulaSyntaxNet node1, FormulaSyntaxNet node2, List added,
        HaveVisitedPair pair) {

        // Identical nodes already agree. A pair already in progress is skipped, so cycles of
        // forward links end the recursion.
        if (node1 == node2 || pair.includesUnordered(node1, node2)) {
            return;
        }

        // After this swap, if either side is bound or a branch, node1 is.
        if (node2.isBoundOrBranch()) {
            FormulaSyntaxNet temp = node1;
            node1 = node2;
            node2 = temp;
        }

        if (node1.isBoundOrBranch()) {
            if (node2.isBoundOrBranch()) {
                if (node1.isBound() != node2.isBound() ||
                        (node1.isBound() && !node1.id().equals(node2.id()))) {
                    throw new ConflictingBindException();
                }
                if (node1.isBranch()) {
                    // Children are unified with their own empty visited sets.
                    unify(node1.left(), node2.left(), added,
                        new HaveVisitedPair());
                    unify(node1.right(), node2.right(), added,
                        new HaveVisitedPair());
                }
            } else {
                pair.addUnordered(node1, node2);
                // Only the unbound or forward side holds a link. The bound or branch side just
                // gains node2 in its backward list, since such nodes cannot hold forwards.
                if (node2.addForwardUnsafe(node1)) {
                    // Unify the bound side with every node of the forward set
                    added.add(node2);
                    added.add(node1);
                    // Copy the forward set before recursing. The recursive unify calls add links
                    // to node2, and its Vector iterator would throw
                    // ConcurrentModificationException if the list grew during the walk.
                    FormulaSyntaxNet node2a[] =
                        new FormulaSyntaxNet[node2.forwards_.size()];
                    FSNIterator j = node2.forwards();
                    int k = 0;
                    while (j.hasNext()) {
                        node2a[k++] = j.nextFSN();
                    }
                    // node1 is among the copied targets and returns at once through the node1 ==
                    // node2 test.
                    while (--k >= 0) {
                        unify(node1, node2a[k], added, pair);
                    }
                }
            }
        } else {
            pair.addUnordered(node1, node2);
            // Both directions are linked and both pairs are recorded, so rollback removes each
            // direction separately.
            if (node1.addForwardUnsafe(node2)) {
                node2.addForwardUnsafe(node1);
                added.add(node1);
                added.add(node2);
                added.add(node2);
                added.add(node1);
                List node1others = new Vector();
                List node2others = new Vector();
                FSNIterator i = node1.forwards();
                while (i.hasNext()) {
                    FormulaSyntaxNet node1other = i.nextFSN();
                    if (node1other != node2) {
                        node1others.add(node1other);
                    }
                }
                i = node2.forwards();
                while (i.hasNext()) {
                    FormulaSyntaxNet node2other = i.nextFSN();
                    if (node2other != node1) {
                        node2others.add(node2other);
                    }
                }
                // nodes[k] is paired with the old forward set of the other side: node1 with
                // node2others, and node2 with node1others.
                FormulaSyntaxNet[] nodes = {node1, node2};
                List[] others = {node2others, node1others};

                // Connect each side with the forward set of the other side
                for (int k = 0; k < 2; k++) {
                    FormulaSyntaxNet node = nodes[k];
                    Iterator j = others[k].iterator();
                    while (j.hasNext()) {
                        FormulaSyntaxNet other = (FormulaSyntaxNet) j.next();
                        if (node.addForwardUnsafe(other)) {
                            added.add(node);
                            added.add(other);
                        }
                        // A bound or branch member only receives backward entries. A member that
                        // can hold links is also tied back to node and to every old member of the
                        // far side. This keeps the merged group fully connected, as checkInvariant
                        // requires.
                        if (other.isUnboundOrForward()) {
                            if (other.addForwardUnsafe(node)) {
                                added.add(other);
                                added.add(node);
                            }
                            Iterator l = others[1 - k].iterator();
                            while (l.hasNext()) {
                                FormulaSyntaxNet other2 = (FormulaSyntaxNet) l.next();
                                if (other.addForwardUnsafe(other2)) {
                                    added.add(other);
                                    added.add(other2);
                                }
                            }
                        }
                    }
                }

                // Recurse on nonforward pairs...
                Iterator j = node1others.iterator();
                while (j.hasNext()) {
                    FormulaSyntaxNet other1 = (FormulaSyntaxNet) j.next();
                    if (other1.isUnboundOrForward()) {
                        continue;
                    }
                    Iterator l = node2others.iterator();
                    while (l.hasNext()) {
                        FormulaSyntaxNet other2 = (FormulaSyntaxNet) l.next();
                        if (other2.isUnboundOrForward()) {
                            continue;
                        }
                        unify(other1, other2, added, new HaveVisitedPair());
                    }
                }
            }
        }
    }

    /**
     * Return a tree rooted at node which has no nodes not owned by
     * one of the objects in <code>owners</code>. <code>null</code>
     * is returned if the root does not belong to some object in
     * <code>owners</code>.
     */
    public static FormulaSyntaxNet extractByOwner(
            FormulaSyntaxNet node, Collection owners) {
        if (!owners.contains(node.owner())) {
            return null;
        }

        // The net is changed in place, and the returned node is the object passed in.
        splitByOwner(node, owners, new HashSet());
        return node;
    }

    /**
     * Splits a tree rooted at node into subtrees having no edges to
     * nodes owned by objects not contained in the <code>Collection</code>.
     *
     * @param n the node to cut at
     * @param owners the collection of node owners to split for
     * @param visited a collection of already visited nodes
     */
    protected static void splitByOwner(
            FormulaSyntaxNet n, Collection owners, Collection visited) {
        if (visited.contains(n) || !owners.contains(n.owner())) {
            return;
        }

        visited.add(n);
        // Foreign forward nodes are collected first and unlinked afterwards. Unlinking them
        // changes backwards_, which is being iterated here.
        List forwardShadows = new Vector();
        // First collect forward nodes linking here with a foreign owner
        Iterator j = n.backwards();
        while (j.hasNext()){
            FormulaSyntaxNet nPrime = (FormulaSyntaxNet) j.next();

            if (!nPrime.isForward() || owners.contains(nPrime.owner())) {
                continue;
            }

            // nPrime is forward but doesn't have the correct owner!
            forwardShadows.add(nPrime);
        }

        // Now execute the operation
        j = forwardShadows.iterator();
        while (j.hasNext()) {
            FormulaSyntaxNet nPrime = (FormulaSyntaxNet) j.next();
            nPrime.removeForwardUnsafe(n);
        }

        // Then do branch children and forward targets
        if (n.isBranch()) {
            splitByOwner(n.left(), owners, visited);
            splitByOwner(n.right(), owners, visited);
        } else if (n.isForward()) {
            // Links to targets with a foreign owner are removed through the iterator, which also
            // updates each target's backward list.
            FConnIterator i = n.forwardConns();
            while (i.hasNext()) {
                if (!owners.contains(i.nextFConn().to().owner())) {
                    i.remove();
                }
            }
            j = n.forwards();
            while (j.hasNext()) {
                splitByOwner((FormulaSyntaxNet) j.next(), owners, visited);
            }
        }

        // Now do the remaining nodes linking here
        j = n.backwards();
        while (j.hasNext()){
            splitByOwner((FormulaSyntaxNet) j.next(), owners, visited);
        }
    }

    /**
     * Remove all forward connections in the tree rooted at <code>n</code>
     */
    public static void removeAllForwards(FormulaSyntaxNet n) {
        HashSet visited = new HashSet();
        Stack toCheck = new Stack();
        toCheck.add(n);
        removeAllForwards(toCheck, visited);
    }

    /**
     * Remove all forward connections in those trees from whence
     * <code>toCheck</code> contains the roots, not going through
     * <code>visited</code> nodes.
     */
    protected static void removeAllForwards(
            Stack toCheck, Collection visited) {
        while (!toCheck.isEmpty()) {
            FormulaSyntaxNet n = (FormulaSyntaxNet) toCheck.pop();
            // Only branches are marked visited. A forward node loses all its links on its first
            // visit, which also drops it from its targets' backward lists. Later visits find it
            // unbound with nothing to remove.
            if (visited.contains(n)) {
                continue;
            }
            FSNIterator i = n.backwards();
            while (i.hasNext()) {
                toCheck.add(i.nextFSN());
            }
            if (n.isBranch()) {
                visited.add(n);
                toCheck.add(n.left());
                toCheck.add(n.right());
            } else if (n.isForward()) {
                FConnIterator j = n.forwardConns();
                while (j.hasNext()) {
                    toCheck.add(j.nextFConn().to());
                    // When the last link goes, the node becomes unbound.
                    j.remove();
                }
            }
        }
    }

    /**
     * Fill <code>nodes</code> with a collection of FormulaSyntaxNets which
     * can be reached from this node without any further directionality
     * constraints.
     */
    public void getAllReachableNodes(Collection nodes) {
        nodes.clear();
        getAllReachableNodesNoClear(nodes);
    }
    /**
     * Follows children, forward targets and backward links. The result is the whole connected net,
     * not just the part below this node.
     */
    protected void getAllReachableNodesNoClear(Collection nodes) {
        if (nodes.contains(this)) {
            return;
        }
        nodes.add(this);
        if (isBranch()) {
            left().getAllReachableNodesNoClear(nodes);
            right().getAllReachableNodesNoClear(nodes);
        } else if (isForward()) {
            FSNIterator i = forwards();
            while (i.hasNext()) {
                i.nextFSN().getAllReachableNodesNoClear(nodes);
            }
        }
        FSNIterator i = backwards();
        while (i.hasNext()) {
            i.nextFSN().getAllReachableNodesNoClear(nodes);
        }
    }

    /**
     * Returns whether this object and <code>obj</code> are the same object
     * (e.g. == return true)
     */
    public boolean equals(Object obj) {
        // Identity equality. hashCode is not overridden, so sets and maps of nodes work by
        // identity.
        return this == obj;
    }
    
    /**
     * Asserts that this node is a branch and returns its left parameter.
     */
    public FormulaSyntaxNet left() {
        if (!isBranch()) {
            throw new IllegalNodeTypeException();
        }
        return left_;
    }

    /**
     * Asserts that this node is a branch and returns its right parameter.
     */
    public FormulaSyntaxNet right() {
        if (!isBranch()) {
            throw new IllegalNodeTypeException();
        }
        return right_;
    }

    /**
     * Return a UID
     * 
     * @return UID
     */
    public long uid() {
        return uid_;
    }

    /**
     * Asserts that this node is a leaf and returns its associated symbol string.
     */
    public String id() {
        if (!isBound()) {
            throw new IllegalNodeTypeException();
        }
        return id_;
    }

    /**
     * Returns an iterator of the nodes for which this object links to
     * forward.
     */
    public FSNIterator forwards() {
        // Only unbound and forward nodes have forwards; a bound or branch node throws here.
        return new FSNIteratorFromFConnIterator(forwardConns());
    }

    /**
     * Returns an iterator over the nodes which link to this node.
     */
    public FSNIterator backwards() {
        return new FSNIteratorFromIterator(backwards_.iterator());
    }

    /**
     * Returns a new preorder iterator over the nodes rooted at this object.
     */
    public FSNIterator preorderIterator() {
        return new FSNMultiorderIterator(this, true, false, false);
    }

    /**
     * Returns a new inorder iterator over the nodes rooted at this object.
     */
    public FSNIterator inorderIterator() {
        return new FSNMultiorderIterator(this, false, true, false);
    }

    /**
     * Returns a new postorder iterator over the nodes rooted at this object.
     */
    public FSNIterator postorderIterator() {
        return new FSNMultiorderIterator(this, false, false, true);
    }

    /**
     * Returns a new iterator over the nodes rooted at this object which
     * stops at branches in each of the selected traversal orders.
     * 
     * @param preorderStop if there is a stop in the preorder traversal
     * @param inorderStop if there is a stop in the inorder traversal
     * @param postorderStop if there is a stop in the postorder traversal
     */
    public FSNIterator multiorderIterator(
            boolean preorderStop, boolean inorderStop, boolean postorderStop) {
        return new FSNMultiorderIterator(
            this, preorderStop, inorderStop, postorderStop);
    }

    /*
     * Internal object methods...
     */

    /**
     * Return an iterator for forward-pointing connections
     */
    protected FConnIterator forwardConns() {
        if (!isUnboundOrForward()) {
            throw new IllegalNodeTypeException();
        }
        if (isUnbound()) {
            return new EmptyFConnIterator();
        }

        return new FConnIteratorForFSN(this);
    }

    /**
     * Convenience method to create a leaf node
     *
     * @param owner the owner of the object
     * @param symbol the symbol to use (can be null for unbound node)
     */
    public static FormulaSyntaxNet newLeaf(Object owner, String symbol) {
        return new FormulaSyntaxNet(symbol, null, null, owner);
    }

    /**
     * Convenience method to create a branch node
     *
     * @param owner the owner of the object
     * @param left the left child
     * @param right the right child
     */
    public static FormulaSyntaxNet newBranch(
            Object owner, FormulaSyntaxNet left, FormulaSyntaxNet right) {
        FormulaSyntaxNet net = new FormulaSyntaxNet(
                null, left, right, owner);
        left.backwardsDirty_++;
        left.backwards_.add(net);
        // When both children are the same node, it gets a single backward entry; checkInvariant
        // counts it once per child slot and still expects 2.
        if (left != right) {
            right.backwardsDirty_++;
            right.backwards_.add(net);
        }
        return net;
    }

    /**
     * Generate String using infix notation and 0-based numbering for
     * unbound and forward nodes
     */
    public String toInfixFormulaString() {
        StringBuffer formula = new StringBuffer();
        // With all three stops, each branch is returned three times: "(" on entry, "->" between
        // the children and ")" on exit. Leaves are returned once.
        FSNIterator i = multiorderIterator(true, true, true);
        Map indexes = new HashMap();
        int nextIndex = 0;
        while (i.hasNext()) {
            FormulaSyntaxNet node = i.nextFSN();
            if (node.isBranch()) {
                if (i.preorder()) {
                    formula.append('(');
                }
                if (i.inorder()) {
                    formula.append("->");
                }
                if (i.postorder()) {
                    formula.append(')');
                }
            } else if (node.isBound()) {
                formula.append(node.id());
            } else if (!node.isUnboundOrForward()) {
                throw new RuntimeException("Huh? What's this node?");
            } else {
                // Unbound and forward nodes are numbered X0, X1, ... by first appearance. The
                // iterator returns one shared member for a whole forward group, so a group prints
                // one index. A net read from (X3->X3) prints as (X0->X0).
                String indexStr = (String)
                    indexes.get(new Long(node.uid()));
                if (indexStr == null) {
                    indexStr = "X" + (nextIndex++);
                    indexes.put(new Long(node.uid()), indexStr);
                }
                formula.append(indexStr);
            }
        }

        return formula.toString();
    }

    /**
     * Create a new FormulaSyntaxNet from an infix formula representation. <p>
     *
     * Failure will throw IllegalArgumentException. <p>
     *
     * See the newFromInfixFormulaString(Object, String, Map)
     * overload for a more detailed description.
     *
     * @param owner the owner of the object
     * @param infixFormulaRep a representation following the rules 
     *        described in the toInfixFormulaString method
     */
    public static FormulaSyntaxNet newFromInfixFormulaString(Object owner,
        String infixFormulaRep) {

        return newFromInfixFormulaString(
            owner, infixFormulaRep, new HashMap());
    }
 
    /**
     * Create a new FormulaSyntaxNet from an infix formula representation. <p>
     *
     * Symbols consisting of a capital 'X' followed by one or more digits
     * create unbound nodes; any other symbol creates a bound leaf. Each
     * symbol is looked up in and stored into <code>nameSpace</code>, so
     * nodes are shared if the <code>Map</code> object is reused.
     *
     * @param owner the owner of the object
     * @param infixFormulaRep a representation following the rules 
     *                        described in the toInfixFormulaString method
     * @param nameSpace mapping of strings to nodes
     * @return the root of the resulting tree
     */
    protected static FormulaSyntaxNet newFromInfixFormulaString(Object owner,
            String infixFormulaRep, Map nameSpace) {

        if (infixFormulaRep == null) {
            throw new IllegalArgumentException();
        }

        Stack nodeStack = new Stack();
        Stack arrowParenDepthStack = new Stack();
        boolean failure = false;
        boolean isFinished = false;
        // Control variable for reduce-loop
        boolean reduce = false;

        int pos = 0;
        // 0 -> expecting operand, 1 -> inside symbol, 2 -> after right paren
        int lastScan = 0;
        int parenDepth = 0;
        // -1 means no arrow is pending; otherwise this is the paren depth of the innermost pending
        // arrow.
        int arrowParenDepth = -1;
        StringBuffer buf = new StringBuffer();
        while (pos < infixFormulaRep.length()) {
            if (infixFormulaRep.charAt(pos) == '(') {
                ++parenDepth;
                if (lastScan != 0) {
                    failure = true;
                    break;
                }
            } else if (infixFormulaRep.charAt(pos) == ')') {
                if (lastScan == 0) {
                    failure = true;
                    break;
                } else if (lastScan == 1) {
                    isFinished = true;
                }
                // Closing the paren level that holds the innermost pending arrow completes that
                // arrow.
                if (parenDepth == arrowParenDepth) {
                    reduce = true;
                }
                --parenDepth;
                if (parenDepth < 0) {
                    failure = true;
                    break;
                }
                lastScan = 2;
            } else if (infixFormulaRep.regionMatches(pos, "->", 0, 2)) {
                // Only one arrow may be pending per paren depth, so a->b->c without parentheses is
                // rejected.
                if (lastScan == 0 || arrowParenDepth == parenDepth) {
                    failure = true;
                    break;
                } else if (lastScan == 1) {
                    isFinished = true;
                }
                lastScan = 0;
                arrowParenDepth = parenDepth;
                arrowParenDepthStack.push(new Integer(parenDepth));
                // Together with the shared ++pos below, this consumes both characters of "->".
                ++pos;
            } else {
                if (lastScan == 2) {
                    failure = true;
                    break;
                }
                lastScan = 1;
                // Every other character, spaces included, becomes part of the current symbol, so
                // "a -> b" yields the symbols "a " and " b".
                buf.append(infixFormulaRep.charAt(pos));
            }
            ++pos;
            if (pos == infixFormulaRep.length()) {
                if (parenDepth != 0) {
                    failure = true;
                    break;
                } else {
                    if (lastScan == 1) {
                        isFinished = true;
                    }
                }
                // Expected stack size before the final symbol and reductions
                int stackLen = 1;
                if (isFinished) {
                    --stackLen;
                }
                // Each pending arrow has its left operand on the stack. For a->(b->c), at the
                // final ')' the stack holds a and b, stackLen is 0 + 2 = 2, and both arrows are
                // reduced after c is pushed.
                if (!arrowParenDepthStack.isEmpty()) {
                    stackLen += arrowParenDepthStack.size();
                    reduce = true;
                }
                if (nodeStack.size() != stackLen) {
                    failure = true;
                    break;
                }
            }

            if (isFinished) {
                String symbolRep = buf.toString();
                buf.delete(0, buf.length());
                FormulaSyntaxNet fsn =
                        (FormulaSyntaxNet) nameSpace.get(symbolRep);
                if (fsn == null) {
                    // Determine if unbound node ("XN")
                    boolean forwardNode = true;
                    // Only "X" followed by at least one digit, such as X0 or X12, makes an unbound
                    // node; "X" alone or "Xa" is a bound symbol. isFinished is only set after a
                    // symbol character, so symbolRep is never empty here.
                    if (symbolRep.charAt(0) != 'X' || symbolRep.length() < 2) {
                        forwardNode = false;
                    } else {
                        for (int i = 1; i < symbolRep.length(); ++i) {
                            if (!Character.isDigit(symbolRep.charAt(i))) {
                                forwardNode = false;
                                break;
                            }
                        }
                    }
                    if (forwardNode) {
                        fsn = newLeaf(owner, null);
                    } else {
                        fsn = newLeaf(owner, symbolRep);
                    }
                    // Any later use of the same text, in this string or another one sharing
                    // nameSpace, yields the same node.
                    nameSpace.put(symbolRep, fsn);
                }
                nodeStack.push(fsn);
                isFinished = false;
            }
            // Mid-input, one closing paren completes one arrow. At the end of the input, every
            // pending arrow is reduced, innermost first.
            while (reduce) {
                FormulaSyntaxNet right = (FormulaSyntaxNet) nodeStack.pop();
                FormulaSyntaxNet left = (FormulaSyntaxNet) nodeStack.pop();
                nodeStack.push(newBranch(owner, left, right));
                arrowParenDepthStack.pop();
                if (arrowParenDepthStack.isEmpty()) {
                    arrowParenDepth = -1;
                } else {
                    arrowParenDepth = ((Integer)
                        arrowParenDepthStack.peek()).intValue();
                }
                if (pos != infixFormulaRep.length()) {
                    reduce = false;
                } else {
                    reduce = !arrowParenDepthStack.isEmpty();
                }
            }
        }
        if (failure) {
            // The message marks where scanning stopped: the text before pos, then ERROR=>, then
            // the rest.
            throw new IllegalArgumentException(
                    infixFormulaRep.substring(0, pos)
                    + " ERROR=>" + infixFormulaRep.substring(pos));
        }
        // An empty string never enters the loop and leaves the stack empty.
        if (nodeStack.isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        return (FormulaSyntaxNet) nodeStack.pop();
    }

    /**
     * Construct multiple <code>FormulaSyntaxNet</code> objects for each
     * <code>infixFormulaReps</code> with a common association of
     * <code>String</code> s to <code>FormulaSyntaxNet</code> objects.
     * Returns the root nodes of the corresponding trees.
     *
     * @see #newFromInfixFormulaString(Object, String, Map)
     */
    public static FormulaSyntaxNet[] newFromInfixFormulaStrings(Object owner,
            String[] infixFormulaReps) {
        if (infixFormulaReps == null || infixFormulaReps.length == 0) {
            throw new IllegalArgumentException();
        }
        // One nameSpace is shared by all strings, so "X0" or "a" in two formulas is the same node.
        HashMap nameSpace = new HashMap();
        FormulaSyntaxNet[] results =
            new FormulaSyntaxNet[infixFormulaReps.length];
        for (int i = 0; i < results.length; ++i) {
            if (infixFormulaReps[i] == null) {
                throw new IllegalArgumentException();
            }
            results[i] = newFromInfixFormulaString(owner, infixFormulaReps[i],
                nameSpace);
        }
        return results;
    }

    /**
     * Private constructor; use newLeaf or newBranch
     *
     * @param id label of leaf (can be null for unbound node)
     * @param left left child (should be null if this is a leaf)
     * @param right right child (should be null if this is a leaf)
     * @param owner owner of the new object
     */
    private FormulaSyntaxNet(
            String id, FormulaSyntaxNet left,
            FormulaSyntaxNet right, Object owner) {
        // Every node starts with no forward list and an empty backward list; newBranch fills the
        // children's backward lists.
        forwards_ = null;
        backwards_ = new LinkedList();
        uid_ = newUID();
        id_ = id;
        left_ = left;
        right_ = right;
        owner_ = owner;
    }

    public static void main(String args[]) {
    }

    /**
     * Simple dereference class
     */
    protected static class ForwardConnection {
        private FormulaSyntaxNet from_;
        private FormulaSyntaxNet to_;

        public FormulaSyntaxNet to() {
            return to_;
        }

        public FormulaSyntaxNet from() {
            return from_;
        }

        public ForwardConnection(
                FormulaSyntaxNet from, FormulaSyntaxNet to) {
            from_ = from;
            to_ = to;
        }
    }

    /**
     * Set of already visited unordered pairs of objects
     */
    protected static class HaveVisitedPair {
        private HashSet visited_;

        public HaveVisitedPair() {
            visited_ = new HashSet();
        }

        /**
         * @return true if the pair (o1,o2), in either order, has been added.
         */
        public boolean includesUnordered(Object o1, Object o2) {
            return visited_.contains(new Pair(o1, o2));
        }

        public void addUnordered(Object o1, Object o2) {
            visited_.add(new Pair(o1, o2));
        }

        public void clear() {
            visited_.clear();
        }

        /**
         * Helper class to make unordered pairs.
         */
        protected static class Pair {
            private Object o1_;
            private Object o2_;

            public Pair(Object o1, Object o2) {
                o1_ = o1;
                o2_ = o2;
            }

            /**
             * Pairs are equal if they hold the identical objects in either order
             */
            public boolean equals(Object obj) {
                try {
                    Pair pair = (Pair) obj;
                    return (o1_ == pair.o1_ && o2_ == pair.o2_) ||
                        (o2_ == pair.o1_ && o1_ == pair.o2_);
                } catch (Exception ex) {
                    // Reached when obj is not a Pair, including null.
                    return false;
                }
            }

            public int hashCode() {
                // XOR is symmetric, so (a, b) and (b, a) hash alike, as equals requires.
                return o1_.hashCode() ^ o2_.hashCode();
            }
        }
    }

    /**
     * Multiorder depth-first iterator. Stops at branches can be selected
     * independently for each of the three traversal orders.
     */
    public static class FSNMultiorderIterator  implements FSNIterator {
        private Stack branchStack_;
        private int order_;
        private boolean preorderStop_;
        private boolean postorderStop_;
        private boolean inorderStop_;

        public FSNMultiorderIterator(
                FormulaSyntaxNet top, boolean preorderStop,
                boolean inorderStop, boolean postorderStop) {
            branchStack_ = new Stack();
            order_ = 0;
            preorderStop_ = preorderStop;
            inorderStop_ = inorderStop;
            postorderStop_ = postorderStop;
            // A null top gives an iterator with no elements.
            if (top != null) {
                branchStack_.push(new stackElem(top, 0, 0));
            }
        }

        public boolean hasNext() {
            return !branchStack_.isEmpty();
        }

        public FormulaSyntaxNet nextFSN() {
            FormulaSyntaxNet top = null;
            boolean recurse = true;
            while (recurse) {
                recurse = false;
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                stackElem topElem = (stackElem) branchStack_.pop();
                top = topElem.node;
                if (top.isBranch()) {
                    // On entry, the branch is pushed back with order 1 and its forward change
                    // count, and its left child goes on top.
                    if (topElem.order == 0) {
                        // Now tag for other returns
                        branchStack_.push(new stackElem(top, 1,
                            top.dirtyNumberForwards()));
                        branchStack_.push(new stackElem(top.left(), 0, 0));
                        order_ = 0;
                        if (!preorderStop_) {
                            recurse = true;
                        }
                    } else {
                        // The branch's forward change count must match the value recorded on
                        // entry.
                        if (topElem.dirtyNumber != top.dirtyNumberForwards()) {
                            throw new ConcurrentModificationException();
                        }
                        if (topElem.order == 1) {
                            // An order-2 entry, and so a third visit of the branch, is only queued
                            // when postorder stops are wanted.
                            if (postorderStop_) {
                                branchStack_.push(new stackElem(top, 2,
                                    topElem.dirtyNumber));
                            }
                            branchStack_.push(new stackElem(top.right(), 0, 0));
                            order_ = 1;
                            if (!inorderStop_) {
                                recurse = true;
                            }
                        } else {
                            order_ = 2;
                        }
                    }
                } else if (top.isForward()) {
                    // A forward node is replaced by one member of its group: the first non-forward
                    // target found, otherwise the lowest uid among the node and its targets. In a
                    // clique every member picks the same node.
                    FormulaSyntaxNet branch = top;
                    long uid = top.uid();
                    FSNIterator i = top.forwards();
                    while (i.hasNext()) {
                        FormulaSyntaxNet target = i.nextFSN();
                        if (!target.isForward()) {
                            branch = target;
                            break;
                        }
                        // Otherwise use the forward node with the lowest uid
                        if (target.uid() < uid) {
                            branch = target;
                            uid = target.uid();
                        }
                    }
                    top = branch;
                    // A non-forward choice is pushed and examined again, so a bound or branch
                    // target is traversed in the forward node's place.
                    if (!top.isForward()) {
                        // Continue with the non-forward node instead
                        branchStack_.push(new stackElem(branch, 0, 0));
                        recurse = true;
                    } else {
                        order_ = 3;
                    }
                } else {
                    order_ = 3;
                }
            }
            return top;
        }

        public boolean preorder() {
            // order_ refers to the node last returned. 3 marks a leaf visit, which counts as every
            // order.
            return (order_ == 0 || order_ == 3);
        }

        public boolean postorder() {
            return (order_ == 2 || order_ == 3);
        }

        public boolean inorder() {
            return (order_ == 1 || order_ == 3);
        }

        public Object next() {
            return nextFSN();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private class stackElem {
            public FormulaSyntaxNet node;
            public int order;
            public int dirtyNumber;

            public stackElem(FormulaSyntaxNet nd, int ord, int dirty) {
                node = nd;
                order = ord;
                dirtyNumber = dirty;
            }
        }
    }

    /**
     * Adapts a plain iterator over nodes to an FSNIterator
     */
    protected static class FSNIteratorFromIterator  implements FSNIterator {
        private Iterator myIterator_;

        public FSNIteratorFromIterator(Iterator i) {
            myIterator_ = i;
        }

        public boolean hasNext() {
            return myIterator_.hasNext();
        }

        public FormulaSyntaxNet nextFSN() {
            return (FormulaSyntaxNet) myIterator_.next();
        }

        public Object next() {
            return nextFSN();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * A plain iterator has no traversal position, so every node reports all three orders.
         */
        public boolean inorder() {
            return true;
        }

        public boolean preorder() {
            return true;
        }

        public boolean postorder() {
            return true;
        }
    }

    /**
     * Iterator over the forward connections of a node; remove() also
     * removes the matching backward link.
     */
    protected static class FConnIteratorForFSN  implements FConnIterator {
        private Iterator myIterator_;
        private FormulaSyntaxNet myFSN_;
        private ForwardConnection current = null;

        public FConnIteratorForFSN(FormulaSyntaxNet forFSN) {
            myFSN_ = forFSN;
            myIterator_ = forFSN.forwards_.iterator();
        }

        public boolean hasNext() {
            return myIterator_.hasNext();
        }

        public ForwardConnection nextFConn() {
            current = (ForwardConnection) myIterator_.next();
            return current;
        }

        public Object next() {
            return nextFConn();
        }

        public void remove() {
            // Must follow nextFConn(). Besides dropping the link, this updates the counters and
            // the target's backward list, and may set the node's list to null while this iterator
            // keeps walking the old list.
            myFSN_.removeForwardUnsafe(myIterator_, current.to());
        }
    }

    /**
     * Adapts an FConnIterator to iterate over the connected nodes
     */
    protected static class FSNIteratorFromFConnIterator
            implements FSNIterator {
        private FConnIterator myFConnIterator_;

        public FSNIteratorFromFConnIterator(FConnIterator i) {
            myFConnIterator_ = i;
        }

        public boolean hasNext() {
            return myFConnIterator_.hasNext();
        }

        public FormulaSyntaxNet nextFSN() {
            return myFConnIterator_.nextFConn().to();
        }

        public Object next() {
            return nextFSN();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean inorder() {
            return true;
        }

        public boolean preorder() {
            return true;
        }

        public boolean postorder() {
            return true;
        }
    }
}
