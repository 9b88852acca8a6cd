package domino.logic;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
<p>
A domino tree based on FormulaSyntaxNets.
<p>
The construction has to take place using the two classes FormulaSyntaxNet
and FormulaDominoTree, since the classical creation of the basic
syntactic items has to be turned on its head: a tree is the starting
point of a formula net.
<p>
Counts of leaves and open leaves are cached, and unification gets rerun
when the superstructure of a dominotree changes.

@see FormulaSyntaxNet
*/

public class FormulaDominoTree implements DominoTree {

    public static void main(String[] args) {
    }
    
    
    /**
     * Maps each unbound node's highest equivalent to a small integer id, reusing freed ids so
     * numbers stay compact.
     */
    protected static class UnboundIdAssignerImpl extends UnboundIdAssigner {
        
        /**
        This implements the getIdFor method, because it would be impossible
        to do with a default that has only access to FSN-node level.
        */
        
        private Map myMap_ = new HashMap();
        private Set freeIds_ = new HashSet();
        private int maxIdAssignedSoFar_ = -1;
        
        public void reset() {
            maxIdAssignedSoFar_ = -1;
            myMap_.clear();
            freeIds_.clear();
        }
        
        protected int distanceToRoot(FormulaDominoTree f, int max) {
            int a = 0;
            // Counting stops once past max, so the result is at most max + 1. That is enough to
            // tell that a candidate is farther than the best so far.
            while (f.rootConnection_ != null && a <= max) {
                a += 1; f = f.rootConnection_;
            }
            return a;
        }
        
        protected FormulaSyntaxNet highestEquivalent(FormulaSyntaxNet f) {
            FormulaSyntaxNet ret = f;
            // picks the unbound equivalent closest to the root;
            // on equal distance the one with the lower uid wins
            
            int dist = distanceToRoot((FormulaDominoTree)f.owner(),Integer.MAX_VALUE);
            for(FSNIterator it = f.forwards(); it.hasNext(); ) {
                FormulaSyntaxNet h = it.nextFSN();
                if (!h.isUnboundOrForward())
                    continue;
                int d = distanceToRoot((FormulaDominoTree)h.owner(),dist);
                // Skips h unless it is strictly closer to the root, or equally close with a lower
                // uid.
                if ((d >= dist) && (d != dist || h.uid() >= ret.uid()))
                    continue;
                dist = d; ret = h;
            }
            
            return ret;
        }
        
        protected int getIdFor(FormulaSyntaxNet fsn) {
            // All unified unbound nodes map to one representative, so they share one id.
            fsn = highestEquivalent(fsn);
            Integer ret = (Integer) myMap_.get(fsn);
            if (ret != null)
                return ret.intValue();            
            // When nothing is free, the next id is added and then taken straight back out below.
            if (freeIds_.isEmpty())
                freeIds_.add(new Integer(++maxIdAssignedSoFar_));
            
            // Which free id gets reused follows HashSet iteration order, not the lowest value.
            Iterator it = freeIds_.iterator();
            ret = (Integer)it.next();
            it.remove();
            myMap_.put(fsn,ret);
            return ret.intValue();
        }
        
        public void removeMappingsFor(FormulaDominoTree f) {
            removeMappingsFor(f,new HashSet(),true);
        }
        
        public void removeMappingsStrictlyFor(FormulaDominoTree f) {
            removeMappingsFor(f,new HashSet(),false);
        }
        
        protected void removeMappingsFor(FormulaDominoTree f, Set s, boolean fw) {
            removeMappingsFor(f.root_,s,fw);
            for (int i = 0; i < f.bonus_.length; i++)
                removeMappingsFor(f.bonus_[i],s,fw);
            for (int i = 0; i < f.leaves_.length; i++) {
                removeMappingsFor(f.leaves_[i],s,fw);
                if (f.leafConnections_[i] != null)
                    removeMappingsFor(f.leafConnections_[i],s,fw);
            }
        }
        
        /**
         * s holds nodes already visited, so nodes shared by several formulas are handled once. fw
         * decides whether forwards of unbound nodes are followed.
         */
        protected void removeMappingsFor(FormulaSyntaxNet fsn, Set s, boolean fw) {
            if (s.contains(fsn))
                return;
            s.add(fsn);
            
            if (fsn.isUnboundOrForward()) {
                removeSingleMappingFor(fsn);
                if (fw) {
                    for (FSNIterator it = fsn.forwards(); it.hasNext(); )
                        removeMappingsFor(it.nextFSN(),s,fw);
                }
            }
            else if (fsn.isBranch()) {
                removeMappingsFor(fsn.left(),s,fw);
                removeMappingsFor(fsn.right(),s,fw);
            }
        }
        
        public void removeUnneededMappingsFor(FormulaDominoTree f) {
            removeUnneededMappingsFor(f,new HashSet());  
        }
        
        protected void removeUnneededMappingsFor(FormulaDominoTree f, Set s) {
            removeUnneededMappingsFor(f.root_,s);
            for (int i = 0; i < f.bonus_.length; i++)
                removeUnneededMappingsFor(f.bonus_[i],s);
            for (int i = 0; i < f.leaves_.length; i++) {
                removeUnneededMappingsFor(f.leaves_[i],s);
                if (f.leafConnections_[i] != null)
                    removeUnneededMappingsFor(f.leafConnections_[i],s);
            }
        }
        
        protected void removeUnneededMappingsFor(FormulaSyntaxNet fsn, Set s) {
            if (s.contains(fsn))
                return;
            s.add(fsn);
            
            // Only the highest equivalent keeps its id. If any forward leads to a non-variable,
            // the variable is bound and hi loses its id as well.
            if (fsn.isUnboundOrForward()) {
                FormulaSyntaxNet hi = highestEquivalent(fsn);
                if (fsn != hi)
                    removeSingleMappingFor(fsn);
                boolean mustRemoveFromHigh = false;
                for (FSNIterator it = fsn.forwards(); it.hasNext(); ) {
                    FormulaSyntaxNet fsn2 = it.nextFSN();
                    if (fsn2.isUnboundOrForward()) {
                        if (fsn2 != hi)
                            removeSingleMappingFor(fsn2);
                    }
                    else {
                        mustRemoveFromHigh = true;
                        removeUnneededMappingsFor(fsn2,s);
                    }
                }
                if (mustRemoveFromHigh)
                    // the node is forwarded to a non-variable, so the
                    // highest equivalent needs no id either
                    removeSingleMappingFor(hi);
                return;
            }
            if (fsn.isBranch()) {
                removeUnneededMappingsFor(fsn.left(),s);
                removeUnneededMappingsFor(fsn.right(),s);   
            }
        }
        
        protected void removeSingleMappingFor(FormulaSyntaxNet fsn) {
            Integer i = (Integer) myMap_.remove(fsn);
            if (i == null)
                return;
            freeIds_.add(i);
            if (i.intValue() != maxIdAssignedSoFar_)
                return;
            // Keeps every free id below maxIdAssignedSoFar_. With ids 0..3 assigned and 2 already
            // free, freeing 3 drops both 3 and 2, leaving max = 1 and no free ids.
            while(freeIds_.contains(new Integer(maxIdAssignedSoFar_))) {
                freeIds_.remove(new Integer(maxIdAssignedSoFar_));
                maxIdAssignedSoFar_--;
            }
        }
        
    }
    
    /**
    The classes UnboundIdAssigner and UnboundIdAssignerImpl together provide a
    way to assign and maintain unique ids for the unbound variables used in
    dominotrees.
    <p>
    Note that these things are not useful by themselves but as parameter for
    the FormulaDominoTree expression functions.
    */
    
    public static class UnboundIdAssigner {
        
        public static UnboundIdAssigner newAssigner() {
            return new UnboundIdAssignerImpl();
        }
        
        /**
        A new assigner is initialized with no ids assigned.
        */
        
        protected UnboundIdAssigner() { }
        
        public void reset() { }
        
        /**
        Removes any mappings this assigner has stored for
        the given tree, following the forwards of unbound nodes.
        */
        
        public void removeMappingsFor(FormulaDominoTree f) { }
        
        /**
        Several unbound nodes of a tree may be unified with each other;
        only one mapping among those is needed. This operation removes
        all those mappings that are unneeded.
        */
        
        public void removeUnneededMappingsFor(FormulaDominoTree f) { }
        
        /**
        Removes any mappings this assigner has stored for
        the given tree, strict version: forwards of unbound
        nodes are not followed.
        */
        
        public void removeMappingsStrictlyFor(FormulaDominoTree f) { }
        
    }

    /**
    Several methods relating a node attachment to its parent.
    */
    
    public DominoTree parent() {
        // null for a tree without a parent.
        return rootConnection_;
    }
    
    public int parentSubtreeIndex() {
        return rootConnectionLeafIndex_;
    }
    
    /**
    Returns a new Collection that is used to store all the clones
    of a bonus square in action.
    */
    
    protected static Collection newCollectionUsedForBonusSquaresInAction() {
        return new HashSet();
    }
    
    /**
    Returns the number of open leaves in the nth subdominotree; an open
    connection counts as one. The value is cached.
    */
         
    protected int numOfOpenLeavesForConnection(int f) {
        // -1 marks a stale entry; any other value is served from the cache.
        if (numOfOpenLeavesCacheForConnection_[f] < 0) {
            if (leafConnections_[f] != null)
                 numOfOpenLeavesCacheForConnection_[f] = leafConnections_[f].numberOfOpenLeaves();
            else
                 numOfOpenLeavesCacheForConnection_[f] = 1;
        }
        return numOfOpenLeavesCacheForConnection_[f];
    }

    /**
    Returns the number of leaves nodes in the nth subdominotree; an open
    connection or a subtree without leaves counts as one.
    */

    protected int numOfLeavesForConnection(int f) {
        if (numOfLeavesCacheForConnection_[f] < 0) {
            // A subtree without leaves still fills one leaf position, so it counts as one.
            if (leafConnections_[f] != null) {
                int val = leafConnections_[f].numberOfLeaves();
                if (val == 0)
                    numOfLeavesCacheForConnection_[f] = 1;
                else
                    numOfLeavesCacheForConnection_[f] = val;
            }
            else
                 numOfLeavesCacheForConnection_[f] = 1;
        }
        return numOfLeavesCacheForConnection_[f];
    }

    /**
    Given a leaf index in the current dominotree, maps that leaf to the
    index of the subdominotree to which it belongs, and which leaf of that
    dominotree it is that is addressed.
    <p>
    Caution: do not call on empty trees! Cf. numberOfLeaves for that.
    <p>
    The subindex is -1 when the connection is open or its subtree has no
    leaves; otherwise the mapping goes on into that subtree.
    */
    
    protected LeafMapping mapLeaf(int f) {
        if (f < 0)
            throw new SquareDoesNotExistException();
        
        int ix = 0;
        int hi = 0;
        int lf = 0;
        // Walks the connections, adding up their leaf counts until the total passes f; hi is f
        // minus the leaves before the connection found. With counts 2, 1, 3 and f = 3, the loop
        // stops at connection 2 with hi = 0.
        while(ix < leafConnections_.length && lf <= f) {
            hi = f - lf;
            lf += numOfLeavesForConnection(ix++);
        }
        // f is at or past the total leaf count. A tree with no connections always ends here.
        if (lf <= f)
            throw new SquareDoesNotExistException();
        // An open connection, or a subtree without leaves, fills exactly one leaf position, so
        // there is nothing further down to map into.
        if (leafConnections_[ix-1] == null || leafConnections_[ix-1].leaves_.length == 0)
            return new LeafMapping(ix-1,-1);
        return new LeafMapping(ix-1,hi);
    }
    
    /**
    Follows mapLeaf down to the dominotree holding the given leaf.
    <p>
    Caution: do not call on empty trees! Cf. numberOfLeaves for that.
    <p>
    If the leaf is the root of a subtree without leaves, that subtree
    is returned with index -1.
    */

    protected LeafLocation locateLeaf(int f) {
        FormulaDominoTree ref = this;
        LeafMapping lm = ref.mapLeaf(f);

        // Descends while the leaf lies inside a subtree with leaves of its own. Each step maps a
        // subtree-relative index, never the whole-tree index.
        while (lm.subindex >= 0) {
            ref = ref.leafConnections_[lm.index];
            lm = ref.mapLeaf(lm.subindex);
        }
        
        // The leaf is the root of a leafless subtree, not an open connection, so index -1 marks it
        // as occupied. An index of 0 or more always names an open connection of the returned tree.
        if (ref.leafConnections_[lm.index] != null) {
            ref = ref.leafConnections_[lm.index];
            lm.index = -1;
        }
        
        return new LeafLocation(ref,lm.index);
    }
    
    /**
    Shows if a given subtree connection is open.
    */
        
    protected boolean isOpenConnection(int c) {
        return (leafConnections_[c] == null);
    }
    
    /**
    Shows if a given leaf of the whole tree is open.
    */
        
    public boolean isOpenLeaf(int c) {
        return (locateLeaf(c).index >= 0);
    }
    
    /**
    Return the index of the nth open leaf in the tree.
    */

    public int indexOfOpenLeaf(int f) {
        if (f < 0)
            throw new SquareDoesNotExistException();
        
        int ix = 0;
        int off = 0;
        while(ix < leafConnections_.length) {
             int a = numOfOpenLeavesForConnection(ix++);
             if (f < a) {
                if (leafConnections_[ix-1] == null)
                    return off;
                else
                    return off + leafConnections_[ix-1].indexOfOpenLeaf(f);
             }
             f -= a;
             // The result is a position among all leaves, so it advances by the full leaf count.
             // With connections [open, subtree of 3 leaves with 1 open, open] and f = 1, the
             // second connection is chosen and off is 1.
             off += numOfLeavesForConnection(ix-1); // NOT the number of open!
        }
        throw new SquareDoesNotExistException();
    }
    
    /**
    Return the index of the first leaf that belongs to the nth subtree
    connection of this dominotree.
    */
    
    public int leafIndexForSubtreeConnection(int f) {
        if (f < 0 || f >= numberOfSubtreeConnections())
            throw new SquareDoesNotExistException();
                               
        int ix = 0;
        int off = 0;
        // Sums the leaf counts of the earlier connections: counts 2, 1, 3 and f = 2 give 3.
        while(ix < f)
            off += numOfLeavesForConnection(ix++);
        return off;
    }
    
    /**
    Several methods concerning the unification of the dominotrees after
    structure changes.
    */
    
    protected void removeAllForwardsDownwards() {
        // Clears forwards of this tree and of all attached subtrees, including bonus squares in
        // action.
        FormulaSyntaxNet.removeAllForwards(root_);
        for (int i = 0; i < leaves_.length; i++)
            FormulaSyntaxNet.removeAllForwards(leaves_[i]);
        for (int i = 0; i < bonus_.length; i++)
            FormulaSyntaxNet.removeAllForwards(bonus_[i]);
        for (int i = 0; i < leafConnections_.length; i++) {
            if (leafConnections_[i] != null)
                leafConnections_[i].removeAllForwardsDownwards();
        }
    }
    
    /**
     * Replays every link: leaves with attached roots, then bonus formulas with the roots of their
     * squares in action.
     */
    protected void recreateAllForwardsDownwards() {
        for (int i = 0; i < leaves_.length; i++) {
            if (leafConnections_[i] != null)
                FormulaSyntaxNet.unify(leaves_[i],leafConnections_[i].root_);
        }
        for (int i = 0; i < bonus_.length; i++) {
            for (Iterator it = bonusSquaresInAction_[i].iterator(); it.hasNext(); ) {
                FormulaDominoTree sub = (FormulaDominoTree)it.next();
                FormulaSyntaxNet.unify(bonus_[i],sub.root_);
            }
        }
        for (int i = 0; i < leafConnections_.length; i++) {
            if (leafConnections_[i] != null)
                leafConnections_[i].recreateAllForwardsDownwards();
        }
    }
    
    protected void reunifyWholeTree() {
        FormulaDominoTree f = this;
        // Unification always restarts from the topmost tree.
        while(f.rootConnection_ != null)
            f = f.rootConnection_;
        f.removeAllForwardsDownwards();
        f.recreateAllForwardsDownwards();
    }
    
    /**
    Detaches bonus squares whose formula originates in one of the given
    trees. Here it only passes the call on to the subtrees.
    */
    
    protected void detachAllBonusSquaresOriginatingIn(Collection s) {
        for (int i = 0; i < leafConnections_.length; i++) {
            if (leafConnections_[i] != null)
                leafConnections_[i].detachAllBonusSquaresOriginatingIn(s);
        }
    }
   
    /**
    Removes this dominotree from its parent and renews all formula links
    among the remaining tree and this one.
    <p>
    Returns false if there is no parent.
    */
    
    public boolean detachFromParent() {
        if (rootConnection_ == null)
            return false;
        
        /**
        Collect all ancestors, remembering the topmost one, and detach
        the bonus squares originating in them.
        */
        Collection s = new HashSet();
        // Ancestors must be collected before the link is cut, because rootConnection_ is cleared
        // below. g ends as the topmost tree of the old whole tree.
        FormulaDominoTree f = rootConnection_;
        FormulaDominoTree g = f;
        while(f != null) {
            g = f; s.add(f); f = f.rootConnection_;
        }
        // Bonus squares in this subtree that come from an ancestor's bonus formula would cross the
        // cut, so they go first.
        detachAllBonusSquaresOriginatingIn(s);
                
        /**
        Cut the connection to the parent.
        */
        
        FormulaDominoTree that = rootConnection_;
        rootConnection_ = null;
        that.leafConnections_[rootConnectionLeafIndex_] = null;
        rootConnectionLeafIndex_ = -1;
        /**
        Rebuild unification and caches of both the old top tree and this tree.
        */
        
        g.reunifyWholeTree();
        reunifyWholeTree();
        g.invalidateOpenLeavesCachesWholeTreeDownwards();
        invalidateOpenLeavesCachesWholeTreeDownwards();
        that.invalidateLeavesCachesUpwards();
        
        return true;
    }
    
    /**
    Given the change in dominos underneath the actual tree, some
    cached values are no longer valid. These methods reset them,
    either from this tree up to the root or from this tree downwards.
    */
    
    protected void invalidateLeavesCachesUpwards() {
        FormulaDominoTree cur = this;
        // do-while, so this tree itself is always reset.
        do {
            cur.numOfLeavesCache_ = -1;
            for (int i = 0; i < cur.numOfLeavesCacheForConnection_.length; i++)
                cur.numOfLeavesCacheForConnection_[i] = -1;
            cur = cur.rootConnection_;
        }
        while (cur != null);
    }
    
    protected void invalidateOpenLeavesCachesUpwards() {
        FormulaDominoTree cur = this;
        do {
            cur.numOfOpenLeavesCache_ = -1;
            for (int i = 0; i < cur.numOfOpenLeavesCacheForConnection_.length; i++)
                cur.numOfOpenLeavesCacheForConnection_[i] = -1;
            cur = cur.rootConnection_;
        }
        while (cur != null);
    }
    
    protected void invalidateLeavesCachesWholeTreeDownwards() {
        numOfLeavesCache_ = -1;
        for (int i = 0; i < numOfLeavesCacheForConnection_.length; i++)
            numOfLeavesCacheForConnection_[i] = -1;
        for (int i = 0; i < leafConnections_.length; i++) {
            if (leafConnections_[i] != null)
                leafConnections_[i].invalidateLeavesCachesWholeTreeDownwards();
        }
    }
    
    protected void invalidateOpenLeavesCachesWholeTreeDownwards() {
        numOfOpenLeavesCache_ = -1;
        for (int i = 0; i < numOfOpenLeavesCacheForConnection_.length; i++)
            numOfOpenLeavesCacheForConnection_[i] = -1;
        for (int i = 0; i < leafConnections_.length; i++) {
            if (leafConnections_[i] != null)
                leafConnections_[i].invalidateOpenLeavesCachesWholeTreeDownwards();
        }
    }
    
    protected void invalidateOpenLeavesCachesWholeTree() {
        FormulaDominoTree f = this;
        while(f.rootConnection_ != null)
            f = f.rootConnection_;
        f.invalidateOpenLeavesCachesWholeTreeDownwards();
    }
    
    protected void invalidateAllCachesWholeTree() {
        FormulaDominoTree f = this;
        while(f.rootConnection_ != null)
            f = f.rootConnection_;
        f.invalidateOpenLeavesCachesWholeTreeDownwards();
        f.invalidateLeavesCachesWholeTreeDownwards();
    }
    
    /**
    @see the interface specification
    */
    
    public void attachTo(DominoTree f0, int n) {
        if (f0 == null)
            throw new SquareDoesNotExistException();
        
        FormulaDominoTree f = (FormulaDominoTree)f0;
        LeafLocation ll = f.locateLeaf(n);
        // A negative index means the leaf is already occupied by a subtree.
        if (ll.index < 0)
            throw new IllegalNodeTypeException();
        attachToSubtreeConnection(ll.tree,ll.index);
    }
    
    /**
    @see the interface specification
    */
    
    public void attachToSubtreeConnection(DominoTree f0, int n) {
        if (f0 == null || n < 0 || n >= f0.numberOfSubtreeConnections())
            throw new SquareDoesNotExistException();
        
        FormulaDominoTree f = (FormulaDominoTree)f0;
        int g = n;
        FormulaDominoTree root = f;
        while(root.rootConnection_ != null)
            root = root.rootConnection_;
        // Attaching a tree below itself would make a cycle of connections.
        if (root == this)
            throw new IllegalArgumentException();
        if (rootConnection_ != null || !f.isOpenConnection(g))
            throw new IllegalNodeTypeException();
        
        // Links and caches change only after unify returns, so a failing unify leaves the tree
        // structure untouched.
        FormulaSyntaxNet.unify(root_,f.leaves_[g]);
        // f and every ancestor change their leaf and open-leaf counts.
        f.invalidateLeavesCachesUpwards();
        f.invalidateOpenLeavesCachesUpwards();
        f.leafConnections_[g] = this;
        rootConnection_ = f;
        rootConnectionLeafIndex_ = g;
    }
    
    public int numberOfSubtreeConnections() {
        return leafConnections_.length;
    }
    
    /**
    @see the interface specification
    */
    
    public DominoTree subtree(int index) {
        // Returns null for an open connection.
        if (index < 0 || index >= leafConnections_.length)
            throw new IllegalArgumentException();
        return leafConnections_[index];
    }
    
    public int numberOfLeaves() {
        if (numOfLeavesCache_ < 0) {
            numOfLeavesCache_ = 0;
            for (int i = 0; i < leafConnections_.length; i++)
                numOfLeavesCache_ += numOfLeavesForConnection(i);
        }
        return numOfLeavesCache_;
    }
    
    /**
    @see the interface specification
    */
    
    public int numberOfOpenLeaves() {
        if (numOfOpenLeavesCache_ < 0) {
            numOfOpenLeavesCache_ = 0;
            for (int i = 0; i < leafConnections_.length; i++)
                numOfOpenLeavesCache_ += numOfOpenLeavesForConnection(i);
        }
        return numOfOpenLeavesCache_;
    }
    
    /**
    @see the interface specification
    */
    
    public int numberOfNewBonusSquaresForSubtreeConnection(int i) {
        return bonus_.length;
    }
    
    public int numberOfBonusSquares(int ix) {
        // Counts the bonus formulas of the leaf's tree and of all its ancestors.
        FormulaDominoTree f = locateLeaf(ix).tree;
        int ret = f.bonus_.length;
        while (f.rootConnection_ != null) {
            f = f.rootConnection_;
            ret += f.bonus_.length;
        }
        return ret;
    }
    
    /**
    Creates a copy of the given FSN without any forwards.
    @param o the owner of the new node
    @param f the original syntax net that is to be copied
    @param m the map to be used for unique copies (up to the caller)
    */
    
    protected static FormulaSyntaxNet noForwardCrossingCopy(Object o, FormulaSyntaxNet f, Map m) {
        // The memo map copies each node once, so a node reached by two paths keeps a single copy.
        // Bound leaves keep their id, unbound or forwarded nodes become fresh unbound leaves, and
        // forwards are not copied; the caller must unify afterwards.
        FormulaSyntaxNet ret = (FormulaSyntaxNet)m.get(f);
        if (ret == null) {
            if (f.isBound())
                ret = FormulaSyntaxNet.newLeaf(o,f.id());
            else if (f.isUnboundOrForward())
                ret = FormulaSyntaxNet.newLeaf(o,null);
            else if (f.isBranch())
                ret = FormulaSyntaxNet.newBranch(o,noForwardCrossingCopy(o,f.left(),m),noForwardCrossingCopy(o,f.right(),m));
            m.put(f,ret);
        }
        return ret;
    }
    
    /**
    @see the interface specification
    */
    
    public DominoTree useBonusSquare(int leaf, int bon) {
        int nB = numberOfBonusSquares(leaf);
        if (bon < 0 || bon >= nB)
            throw new IllegalArgumentException();
        LeafLocation ll = locateLeaf(leaf);
        if (ll.index < 0)
            throw new IllegalNodeTypeException();
        FormulaDominoTree ref = ll.tree;
        // Bonus indices run from the topmost tree down to the leaf's own tree. With the root
        // holding 2, the middle tree 1 and the leaf's tree 3, indices 0-1 are the root's, 2 the
        // middle tree's and 3-5 the leaf tree's; bon = 2 gives bonus 0 of the middle tree.
        while(true) {
            nB -= ref.bonus_.length;
            if (bon >= nB)
                return ll.tree.useBonusSquare(ll.index,ref,0,bon-nB);
            ref = ref.rootConnection_;
        }
    }
    
    /**
    @see the interface specification
    */
    
    public DominoTree useBonusSquare(int leaf, DominoTree root, int rootLeaf, int bonus) {
        
        if (rootLeaf < 0 || rootLeaf >= root.numberOfSubtreeConnections())
            throw new IllegalArgumentException();
        if (bonus < 0 || bonus >= root.numberOfNewBonusSquaresForSubtreeConnection(rootLeaf))
            throw new SquareDoesNotExistException();
        if (leaf < 0 || leaf >= numberOfSubtreeConnections())
            throw new SquareDoesNotExistException();
        if (!isOpenConnection(leaf))
            throw new IllegalNodeTypeException();
        
        FormulaDominoTree ref = this;
        // root must be this tree or one of its ancestors.
        while (ref != root && ref.rootConnection_ != null)
            ref = ref.rootConnection_;
        if (ref != root)
            throw new ConflictingBindException();
        
        // Make unification
                
        HashMap hm = new HashMap();
        FormulaSyntaxNet bon = ref.bonus_[bonus];
        BonusFormulaDominoTree f = new BonusFormulaDominoTree();
        FormulaSyntaxNet bonClone = noForwardCrossingCopy(f,bon,hm);
        try {
            // Ties the fresh copy to the bonus formula. A copy unifying with its original is not
            // expected to fail, so any failure becomes a RuntimeException.
            FormulaSyntaxNet.unify(bon,bonClone);
        } catch (Exception e) {
            throw new RuntimeException("Unexpected exception: " + e.toString());
        }
        f.init(ref,bonus,bonClone);
        try {
            FormulaSyntaxNet.unify(bonClone,leaves_[leaf]);
        } catch (RuntimeException r) {
            // Unification with the leaf failed: the copy's nodes are pulled out by owner before
            // rethrowing, and nothing has been linked yet.
            HashSet hs = new HashSet();
            hs.add(f);
            FormulaSyntaxNet.extractByOwner(bonClone,hs);
            throw r;
        }
        
        // Registered only after unification succeeded, so recreateAllForwardsDownwards never
        // replays a failed square.
        ref.bonusSquaresInAction_[bonus].add(f);
        
        // Make tree bonding
        
        leafConnections_[leaf] = f;
        f.rootConnection_ = this;
        f.rootConnectionLeafIndex_ = leaf;
        
        // Leaf counts stay the same, because an open connection and a leafless subtree both count
        // as one leaf. Only the open-leaf counts drop.
        invalidateOpenLeavesCachesUpwards();
                
        return f;
    }
    
    /**
    Clones this tree and its subtrees without unifying the copies.
    */
    
    protected FormulaDominoTree recursiveNonUnifiedClone(FormulaDominoTree parent, int childIdx, Map bonusSquares, WantedCloneMap wcm) {
        
        FormulaDominoTree retVal = new FormulaDominoTree();
        if (wcm.original == this)
            wcm.clone = retVal;
        
        // One map serves root, leaves and bonus formulas, so a node shared among them stays one
        // node in the copy.
        HashMap hm = new HashMap();
        retVal.root_ = noForwardCrossingCopy(retVal,root_,hm);
        retVal.leaves_ = new FormulaSyntaxNet[leaves_.length];
        for (int i = 0; i < leaves_.length; i++)
            retVal.leaves_[i] = noForwardCrossingCopy(retVal,leaves_[i],hm);
        retVal.bonus_ = new FormulaSyntaxNet[bonus_.length];
        for (int i = 0; i < bonus_.length; i++) // if not found in hm we get a solo clone anyway
            retVal.bonus_[i] = noForwardCrossingCopy(retVal,bonus_[i],hm);
        
        if (bonusSquares == null)
            bonusSquares = new HashMap();
            
        retVal.bonusSquaresInAction_ = new Collection[bonusSquaresInAction_.length];
        for (int i = 0; i < bonusSquaresInAction_.length; i++) {
            Collection s = newCollectionUsedForBonusSquaresInAction();
            retVal.bonusSquaresInAction_[i] = s;
            // Each bonus square in action gets a fresh copy of the cloned bonus formula. The
            // old-to-new pair is recorded so the subtree walk below links this copy rather than
            // cloning the square again.
            for (Iterator it = bonusSquaresInAction_[i].iterator(); it.hasNext(); ) {
                BonusFormulaDominoTree b = (BonusFormulaDominoTree)it.next();
                BonusFormulaDominoTree c = new BonusFormulaDominoTree();
                s.add(c);
                c.init(retVal,i,noForwardCrossingCopy(c,retVal.bonus_[i],new HashMap()));
                bonusSquares.put(b,c);
            }
        }
        
        // The new arrays hold zeros, and zero reads as a valid cached count. cloneDT invalidates
        // every cache once the whole clone is built; do not read counts from a clone before that.
        retVal.numOfOpenLeavesCacheForConnection_ = new int[numOfOpenLeavesCacheForConnection_.length];
        retVal.numOfLeavesCacheForConnection_ = new int[numOfLeavesCacheForConnection_.length];
        
        retVal.rootConnection_ = parent;
        retVal.rootConnectionLeafIndex_ = childIdx;
        retVal.leafConnections_ = new FormulaDominoTree[leafConnections_.length];
        for (int i = 0; i < leafConnections_.length; i++) {
            FormulaDominoTree a = leafConnections_[i]; 
            if (a == null)
                continue;
            // A subtree without leaves is taken to be a bonus square in action. Its clone was
            // already made when the tree owning its bonus formula was cloned. useBonusSquare only
            // takes bonus formulas from this tree or an ancestor, and a tree's
            // bonusSquaresInAction_ is cloned before its subtrees, so the lookup succeeds.
            if (a.leaves_.length == 0) {
                // a bonus square: reuse the clone made along with its origin
                FormulaDominoTree b = (FormulaDominoTree)bonusSquares.get(a);
                if (wcm.original == a)
                    wcm.clone = b;
                b.rootConnection_ = retVal;
                b.rootConnectionLeafIndex_ = i;
                retVal.leafConnections_[i] = b;
            }
            else
                retVal.leafConnections_[i] = a.recursiveNonUnifiedClone(retVal,i,bonusSquares,wcm);  
        }
        
        return retVal;
    }
    
    /**
    Records the clone made of a given original tree during cloning.
    */
    
    protected static class WantedCloneMap {
        
        public FormulaDominoTree original;
        /**
         * Stays null if the walk never reaches original.
         */
        public FormulaDominoTree clone = null;
        
        public WantedCloneMap(FormulaDominoTree original) {
            this.original = original;
        }
        
    }
    
    /**
    @see the interface specification
    */
    
    public DominoTree cloneDT() {
        FormulaDominoTree retVal;
        
        retVal = this;
        while (retVal.rootConnection_ != null)
            retVal = retVal.rootConnection_;
        WantedCloneMap wcm = new WantedCloneMap(this);
        // The whole tree is cloned from the top, but the clone of this tree is what gets returned.
        // The copies carry no forwards, so unification is rebuilt before the caches are reset.
        retVal = retVal.recursiveNonUnifiedClone(null,-1,null,wcm);
        retVal.recreateAllForwardsDownwards();
        retVal.invalidateAllCachesWholeTree();
        
        return wcm.clone;
    }
    
    public Object clone() {
        return cloneDT();
    }
    
    /**
    @see the interface specification
    */
    
    public DominoSquare rootSquare() {
        return new RootFormulaDominoSquare();
    }
    
    /**
    @see the interface specification
    */
    
    public DominoSquare leafSquare(int ix) {
        LeafLocation ll = locateLeaf(ix);
        // An occupied leaf is the root square of the subtree filling it.
        if (ll.index < 0)
            return ll.tree.rootSquare();
        else
            return ll.tree.subtreeConnectionSquare(ll.index);
        
    }
        
    /**
    @see the interface specification
    */
    
    public DominoSquare subtreeConnectionSquare(int ix) {
        if (ix < 0 || ix >= numberOfSubtreeConnections())
            throw new SquareDoesNotExistException();
        return new LeafFormulaDominoSquare(ix);
    }
    
    /**
    @see the interface specification
    */
    
    public DominoSquare newBonusSquareForSubtreeConnection(int intree, int ix) {
        if (intree < 0 || intree >= numberOfSubtreeConnections())
            throw new IllegalArgumentException();
        if (ix < 0 || ix >= numberOfNewBonusSquaresForSubtreeConnection(intree))
            throw new SquareDoesNotExistException();
        return bonusFormulaDominoSquare(ix);
    }
    
    /**
    @see the interface specification
    */
    
    public DominoSquare bonusSquare(int leaf, int ix) {
        int nB = numberOfBonusSquares(leaf);
        if (ix < 0 || ix >= nB)
            throw new IllegalArgumentException();
        // Uses the same numbering as useBonusSquare: the topmost tree's bonus squares first.
        FormulaDominoTree ref = locateLeaf(leaf).tree;
        while(true) {
            nB -= ref.bonus_.length;
            if (ix >= nB)
                return ref.bonusFormulaDominoSquare(ix-nB);
            ref = ref.rootConnection_;
        }
    }
    
    /**
    Create individual square for bonus square.
    */
    
    protected DominoSquare bonusFormulaDominoSquare(int ix) {
        return new BonusFormulaDominoSquare(ix);
    }
    
    protected class RootFormulaDominoSquare extends AbstractFormulaDominoSquare {
        
        public RootFormulaDominoSquare() {
        }
        
        protected FormulaSyntaxNet myNet() {
            return root_;
        }
        
    }
    
    protected class BonusFormulaDominoSquare extends AbstractFormulaDominoSquare {
        
        private int bonusindex_;
        
        public BonusFormulaDominoSquare(int bindex) {
            bonusindex_ = bindex;
        }
    
        protected FormulaSyntaxNet myNet() {
            return bonus_[bonusindex_];
        }
       
    }
    
    /**
    Square for a subtree connection of this tree.
    */
    
    protected class LeafFormulaDominoSquare extends AbstractFormulaDominoSquare {
        
        private int leafindex_;
        
        public LeafFormulaDominoSquare(int lindex) {
            leafindex_ = lindex;
        }
        
        protected FormulaSyntaxNet myNet() {
            return leaves_[leafindex_];
        }
        
    }
    
    /**
    Common base of the squares above.
    */
    
    protected abstract class AbstractFormulaDominoSquare implements FormulaDominoSquare {
        
        protected abstract FormulaSyntaxNet myNet();
        
        /**
        @see interface specification
        */
        
        public Object toDefaultRepresentation() {
            return toInfixRepresentation(null);
        }
       
        /**
        @see interface specification
        */
        
        public String toInfixRepresentation() {
            return toInfixRepresentation(null);
        }
        
        public String toInfixRepresentation(UnboundIdAssigner uia) {
            StringBuffer ret = new StringBuffer();
            // Each branch is seen three times and yields "(", "->" and ")", so a->b prints as
            // "(a->b)".
            FSNIterator it = myNet().multiorderIterator(true,true,true); // pre-, in- and postorder visits
            int unboundCounter = 0;
            
            Map ownIds = null;
            if (uia == null)
                ownIds = new HashMap();
            
            while(it.hasNext()) {
                FormulaSyntaxNet f = it.nextFSN();
                if (f.isBranch()) {
                    if (it.preorder())
                        ret.append('(');
                    if (it.inorder())
                        ret.append("->");
                    if (it.postorder())
                        ret.append(')');
                }
                else if (f.isBound()) {
                    ret.append(f.id());
                }
                else if (f.isUnboundOrForward()) {
                    String s;
                    // uia must come from newAssigner, since the cast needs UnboundIdAssignerImpl.
                    // Its ids persist across calls and across squares.
                    if (uia != null)
                        s = "X" + ((UnboundIdAssignerImpl)uia).getIdFor(f);
                    else {
                        // Without an assigner, names start at X0 on each call, in order of first
                        // appearance in this square.
                        s = (String)ownIds.get(f);
                        if (s == null) {
                            s = "X" + unboundCounter++;
                            ownIds.put(f,s);
                        }
                    }
                    ret.append(s);
                }
                else
                    throw new RuntimeException("Huh? What's this node?");
            }
            
            return ret.toString();
        }
        
        /**
        @see interface specification
        */
        
        public String toPrefixRepresentation() {
            return toPrefixRepresentation(null);
        }
        
        public String toPrefixRepresentation(UnboundIdAssigner uia) {
            return toPrePostfixRepresentation(uia,myNet().preorderIterator());
        }
        
        /**
        @see interface specification
        */
        
        public String toPostfixRepresentation() {
            return toPostfixRepresentation(null);
        }
        
        public String toPostfixRepresentation(UnboundIdAssigner uia) {
            return toPrePostfixRepresentation(uia,myNet().postorderIterator());
        }
        
        protected String toPrePostfixRepresentation(UnboundIdAssigner uia, FSNIterator it) {
            StringBuffer ret = new StringBuffer();
            int unboundCounter = 0;
            
            Map ownIds = null;
            if (uia == null)
                ownIds = new HashMap();
            
            while(it.hasNext()) {
                FormulaSyntaxNet f = it.nextFSN();
                // Leaves are wrapped in parentheses and branches print bare: a->b gives "->(a)(b)"
                // in prefix and "(a)(b)->" in postfix.
                if (f.isBranch()) {
                    ret.append("->");
                }
                else if (f.isBound()) {
                    ret.append("(" + f.id() + ")");
                }
                else if (f.isUnboundOrForward()) {
                    String s;
                    if (uia != null)
                        s = "X" + ((UnboundIdAssignerImpl)uia).getIdFor(f);
                    else {
                        s = (String)ownIds.get(f);
                        if (s == null) {
                            s = "X" + unboundCounter++;
                            ownIds.put(f,s);
                        }
                    }
                    ret.append("(" + s + ")");
                }
                else
                    throw new RuntimeException("Huh? What's this node?");
            }
            
            return ret.toString();
        }
                        
    }
    
    public static FormulaDominoTree newFromInfix(String root, String[] leaves, String[] bonus) {
        
        // At least one leaf is required, since recursiveNonUnifiedClone treats a tree without
        // leaves as a bonus square.
        if (leaves == null || leaves.length == 0)
            throw new IllegalArgumentException();
        
        int nBonus = 0;
        if (bonus != null)
            nBonus = bonus.length;
        // Layout is root, then leaves, then bonus formulas, all parsed in one call with the same
        // owner. With 2 leaves and 1 bonus: c[0] root, c[1..2] leaves, c[3] bonus.
        String[] c = new String[1+leaves.length+nBonus];
        c[0] = root;
        System.arraycopy(leaves,0,c,1,leaves.length);
        if (nBonus > 0)
            System.arraycopy(bonus,0,c,1+leaves.length,nBonus);
        FormulaDominoTree dt = new FormulaDominoTree();
        FormulaSyntaxNet[] nets = FormulaSyntaxNet.newFromInfixFormulaStrings(dt,c);
        
        FormulaSyntaxNet rootNet = nets[0];
        
        FormulaSyntaxNet[] leafNets = new FormulaSyntaxNet[leaves.length];
        System.arraycopy(nets,1,leafNets,0,leaves.length);
        
        FormulaSyntaxNet[] bonusNets = new FormulaSyntaxNet[nBonus];
        if (nBonus > 0)
            System.arraycopy(nets,1+leafNets.length,bonusNets,0,nBonus);
        
        dt.init(rootNet,leafNets,bonusNets);
        return dt;
    }
    
    protected FormulaDominoTree(FormulaSyntaxNet root, FormulaSyntaxNet[] leaves, FormulaSyntaxNet[] bonus) {
        init(root,leaves,bonus);
    }
    
    protected void init(FormulaSyntaxNet root, FormulaSyntaxNet[] leaves, FormulaSyntaxNet[] bonus) {
        root_ = root;
        leaves_ = leaves;
        bonus_ = bonus;
        // Fresh cache arrays hold zeros, which would read as cached counts. With no parent yet,
        // the invalidation below touches only this tree.
        leafConnections_ = new FormulaDominoTree[leaves_.length];
        bonusSquaresInAction_ = new Collection[bonus_.length];
        numOfLeavesCacheForConnection_ = new int[leaves_.length];
        numOfOpenLeavesCacheForConnection_ = new int[leaves_.length];
        for (int i = 0; i < bonusSquaresInAction_.length; i++)
            bonusSquaresInAction_[i] = newCollectionUsedForBonusSquaresInAction();
        // some cached values go out of synch here... resync!
        invalidateAllCachesWholeTree();
    }
    
    protected FormulaDominoTree() {
    }   
    
    /**
    Returns the syntax net of the given leaf of the whole tree.
    */
    
    protected FormulaSyntaxNet leafNet(int ix) {
        LeafLocation ll = locateLeaf(ix);
        // Negative index: the leaf is the root of the leafless subtree found.
        if (ll.index < 0)
            return ll.tree.root_;
        else
            return ll.tree.leaves_[ll.index];
    }
    
    /**
    @see the interface specification
    */
    
    public Set unboundVariablesInLeaves() {
        HashSet s = new HashSet();
        // Leaf indices run over the whole tree, and the set removes duplicates.
        for (int i = 0; i < numberOfLeaves(); i++) {
            for (FSNIterator et = leafNet(i).multiorderIterator(false,false,false); et.hasNext(); ) {
                FormulaSyntaxNet fsn = et.nextFSN();
                if (fsn.isUnboundOrForward())
                    s.add(fsn);
            }
        }
        return s;
    }
        
    /**
    @see the interface specification
    */
    
    public Set unboundVariablesInRoot() {
        HashSet s = new HashSet();
        for (FSNIterator et = root_.multiorderIterator(false,false,false); et.hasNext(); ) {
            FormulaSyntaxNet fsn = et.nextFSN();
            if (fsn.isUnboundOrForward())
                s.add(fsn);  
        }
        return s;
    }
        
    /**
    @see the interface specification
    */
    
    public int numberOfUnboundVariablesInLeaves() {
        return unboundVariablesInLeaves().size();
    }
    
    /**
    @see the interface specification
    */
    
    public int numberOfUnboundVariablesInRoot() {
        return unboundVariablesInRoot().size();
    }
        
    /**
    @see the interface specification
    */
    
    public void bindUnboundVariablesInLeaves(String[] ids) {
        bindUnbound(unboundVariablesInLeaves(),ids);
    }
    
    /**
    @see the interface specification
    */
    
    public void bindUnboundVariablesInRoot(String[] ids) {
        bindUnbound(unboundVariablesInRoot(),ids);
    }
    
    /**
    Unifies the nodes within the items in this set with leaf-nodes having the
    given names.
    */
    
    protected static void bindUnbound(Set s, String[] ids) {
        // ids needs at least one entry per node, and extra entries are ignored. Which node gets
        // which id follows HashSet iteration order.
        if (ids == null || ids.length < s.size())
            throw new IllegalArgumentException();
        int n = 0;
        for (Iterator it = s.iterator(); it.hasNext(); ) {
            FormulaSyntaxNet fsn = ((FormulaSyntaxNet)it.next());
            // The new bound leaf takes the owner of the node it binds.
            FormulaSyntaxNet.unify(fsn,FormulaSyntaxNet.newLeaf(fsn.owner(),ids[n++]));
        }
    }
    
    protected static class LeafLocation {
        
        FormulaDominoTree tree;
        int index;
        
        public LeafLocation(FormulaDominoTree t, int ix) {
            index = ix;
            tree = t;
        }
        
    }
    
    protected static class LeafMapping {
        
        int index;
        int subindex;
        
        public LeafMapping(int i, int s) {
            index = i;
            subindex = s;
        }
    }
    
    /**
     * rootConnectionLeafIndex_ is -1 exactly when rootConnection_ is null.
     */
    protected FormulaDominoTree rootConnection_ = null;
    protected int rootConnectionLeafIndex_ = -1;
    
    protected FormulaSyntaxNet root_;
    protected FormulaSyntaxNet[] leaves_;
    protected FormulaSyntaxNet[] bonus_;
    protected Collection[] bonusSquaresInAction_;
    
    protected FormulaDominoTree[] leafConnections_;
    
    /**
     * -1 means stale; zero is a valid count.
     */
    private int numOfOpenLeavesCache_;
    private int numOfLeavesCache_;
    private int numOfLeavesCacheForConnection_[];
    private int numOfOpenLeavesCacheForConnection_[];
    
    
}
