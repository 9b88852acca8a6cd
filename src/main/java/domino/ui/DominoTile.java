package domino.ui;

import domino.logic.DominoSquare;
import domino.logic.DominoTree;
import domino.logic.FormulaDominoSquare;
import domino.logic.FormulaDominoTree;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A tile the player lays: a group of IsoBlocks on the IsoWorld board that
 * stands for a FormulaDominoTree.
 *
 * A normal tile has a root block for the root square of its tree, a leaf
 * block for every open subtree connection (at any depth, so a tile copied
 * with its children is one tile) and a bonus block for every new bonus
 * square of every node.  The leaf blocks lie in a row above the root block,
 * the bonus blocks in a row right of it; the orientation turns them around
 * the root block.
 *
 * A bonus tile has a single bonus block for one bonus square that a tree
 * offers to one of its subtree connections.
 */
class DominoTile implements IsoObject {

	// All tiles share one assigner, so an unbound variable has the same name on every tile
	private static final FormulaDominoTree.UnboundIdAssigner assigner =
		FormulaDominoTree.UnboundIdAssigner.newAssigner();

	// null for a bonus tile
	private FormulaDominoTree myTree;
	private DominoBlock myRootBlock;
	private Vector blocks = new Vector();
	private Vector leafBlocks = new Vector();

	// The tile hanging at each leaf block, and the tile this one hangs at
	private DominoTile[] tileConnections;
	private DominoTile connectedTo = null;

	private int orientation = 0;
	private IsoLocation referenceLocation = new IsoLocation(0, 0, 0);
	private IsoShift myShift = new IsoShift();
	private IsoWorld myWorld = null;

	public DominoTile(FormulaDominoTree tree) {
		myTree = tree;
		myRootBlock = new RootDominoBlock(tree);
		blocks.add(myRootBlock);
		addBlocksFor(tree);
		tileConnections = new DominoTile[leafBlocks.size()];
		updateOwnFormulas();
	}

	public DominoTile(FormulaDominoTree subtree, int subtreeIndex, int bonusSquareIndex) {
		myRootBlock = new BonusDominoBlock(subtree, subtreeIndex, bonusSquareIndex, 0);
		blocks.add(myRootBlock);
		tileConnections = new DominoTile[0];
		updateOwnFormulas();
	}

	// Adds the leaf blocks and bonus blocks for the given node and its subtrees
	private void addBlocksFor(FormulaDominoTree tree) {
		for (int i = 0; i < tree.numberOfSubtreeConnections(); i++) {
			FormulaDominoTree sub = (FormulaDominoTree) tree.subtree(i);
			if (sub == null) {
				SubtreeConnectionDominoBlock leaf = new SubtreeConnectionDominoBlock(tree, i, leafBlocks.size());
				leafBlocks.add(leaf);
				blocks.add(leaf);
			} else {
				addBlocksFor(sub);
			}
		}
		if (tree.numberOfSubtreeConnections() > 0) {
			for (int j = 0; j < tree.numberOfNewBonusSquaresForSubtreeConnection(0); j++) {
				blocks.add(new BonusDominoBlock(tree, 0, j, blocks.size() - leafBlocks.size()));
			}
		}
	}

	// The tree of a normal tile; for a bonus tile the tree hung on the bonus square, or null
	public FormulaDominoTree rootTree() {
		if (myTree != null)
			return myTree;
		return ((BonusDominoBlock) myRootBlock).getBonusTree();
	}

	public DominoBlock rootBlock() {
		return myRootBlock;
	}

	// Records that this tile now hangs at the given leaf block of another tile
	public void attachTo(SubtreeConnectionDominoBlock leafBlock) {
		connectedTo = (DominoTile) leafBlock.parentObject();
		connectedTo.tileConnections[leafBlock.slot] = this;
	}

	public void detach() {
		if (connectedTo == null)
			return;
		for (int i = 0; i < connectedTo.tileConnections.length; i++) {
			if (connectedTo.tileConnections[i] == this)
				connectedTo.tileConnections[i] = null;
		}
		connectedTo = null;
	}

	public DominoTile connectedToTile() {
		return connectedTo;
	}

	public int numberOfTileConnections() {
		return tileConnections.length;
	}

	public DominoTile tileConnection(int i) {
		return tileConnections[i];
	}

	// One unification can change the formulas of all linked tiles, so all of them are read again
	public void updateFormulas() {
		DominoTile top = this;
		while (top.connectedTo != null)
			top = top.connectedTo;
		top.updateFormulasDownwards();
	}

	private void updateFormulasDownwards() {
		updateOwnFormulas();
		for (int i = 0; i < tileConnections.length; i++) {
			if (tileConnections[i] != null)
				tileConnections[i].updateFormulasDownwards();
		}
	}

	private void updateOwnFormulas() {
		for (Iterator i = blocks.iterator(); i.hasNext();) {
			DominoBlock block = (DominoBlock) i.next();
			block.view.setText(infix(block.square(), assigner));
			block.view.repaint();
		}
	}

	public void removeIdAssignments() {
		if (rootTree() != null)
			assigner.removeMappingsFor(rootTree());
	}

	public void removeUnneededIdAssignments() {
		if (rootTree() != null)
			assigner.removeUnneededMappingsFor(rootTree());
	}

	// Quarter turns of the blocks around the root block
	public void setOrientation(int theOrientation) {
		IsoWorld world = myWorld;
		// the world indexes blocks by location: take the tile out while turning it
		if (world != null)
			world.removeObject(this);
		orientation = theOrientation & 3;
		if (world != null)
			world.addObjectNoCollision(this, referenceLocation, myShift);
	}

	// The text form read by TileProducerManager.addProducerForStringRepresentation
	public String toStringRepresentation() {
		if (myTree == null)
			return "";
		StringBuffer buf = new StringBuffer();
		appendStringRepresentation(myTree, FormulaDominoTree.UnboundIdAssigner.newAssigner(), buf);
		return buf.toString();
	}

	// "[bonus] ... root, leaf, leaf", then one ";" part per subtree connection:
	// empty when open, the formula of a used bonus square, or the subtree
	private static void appendStringRepresentation(FormulaDominoTree tree,
			FormulaDominoTree.UnboundIdAssigner names, StringBuffer buf) {
		for (int j = 0; j < tree.numberOfNewBonusSquaresForSubtreeConnection(0); j++)
			buf.append("[" + infix(tree.newBonusSquareForSubtreeConnection(0, j), names) + "] ");
		buf.append(infix(tree.rootSquare(), names));
		for (int i = 0; i < tree.numberOfSubtreeConnections(); i++)
			buf.append(", " + infix(tree.subtreeConnectionSquare(i), names));
		for (int i = 0; i < tree.numberOfSubtreeConnections(); i++) {
			buf.append("; ");
			FormulaDominoTree sub = (FormulaDominoTree) tree.subtree(i);
			if (sub != null && sub.numberOfSubtreeConnections() == 0)
				buf.append(infix(sub.rootSquare(), names));
			else if (sub != null)
				appendStringRepresentation(sub, names, buf);
		}
	}

	private static String infix(DominoSquare square, FormulaDominoTree.UnboundIdAssigner names) {
		return ((FormulaDominoSquare) square).toInfixRepresentation(names);
	}

	public IsoLocation getReferenceBlockLocation() {
		return new IsoLocation(referenceLocation);
	}

	public void setReferenceBlockLocation(IsoLocation refLoc) {
		referenceLocation = new IsoLocation(refLoc);
	}

	public void setShift(IsoShift shift, Collection thisObjectCollisionFixTargets) {
		myShift = new IsoShift(shift);
	}

	public IsoShift getShift() {
		return new IsoShift(myShift);
	}

	public int numberOfBlocks() {
		return blocks.size();
	}

	public Iterator blocksIterator() {
		return blocks.iterator();
	}

	public void setWorld(IsoWorld world) {
		myWorld = world;
	}

	public IsoWorld getWorld() {
		return myWorld;
	}

	abstract class DominoBlock implements IsoBlock {
		protected FormulaDominoTree tree;
		protected int subtreeIndex;
		private int x, y;
		private int paintOrderPosition = -1;
		private JDominoBlock view = new JDominoBlock(this);

		DominoBlock(FormulaDominoTree tree, int subtreeIndex, int x, int y) {
			this.tree = tree;
			this.subtreeIndex = subtreeIndex;
			this.x = x;
			this.y = y;
		}

		abstract public boolean isActive();

		// The square whose formula the block shows
		abstract protected DominoSquare square();

		abstract protected Color colour();

		public FormulaDominoTree formulaDominoTree() {
			return tree;
		}

		public int subtreeConnectionIndex() {
			return subtreeIndex;
		}

		public IsoObject parentObject() {
			return DominoTile.this;
		}

		// turned clockwise by the tile's orientation
		public IsoLocation getRelativeLocation() {
			IsoLocation loc = new IsoLocation(x, y, 0);
			for (int i = 0; i < orientation; i++)
				loc = new IsoLocation(-loc.y, loc.x, 0);
			return loc;
		}

		public IsoLocation getAbsoluteLocation() {
			IsoLocation loc = getRelativeLocation();
			loc.add(referenceLocation);
			return loc;
		}

		public IsoShift getRelativeShift() {
			return new IsoShift();
		}

		public IsoShift getAbsoluteShift() {
			return myShift;
		}

		public int getPaintOrderPosition() {
			return paintOrderPosition;
		}

		public void setPaintOrderPosition(int position) {
			paintOrderPosition = position;
		}

		// The hanging tile moves across placed tiles
		public boolean isMassive() {
			return false;
		}

		public JIsoBlock graphicalRepresentation() {
			return view;
		}
	}

	class RootDominoBlock extends DominoBlock {
		RootDominoBlock(FormulaDominoTree tree) {
			super(tree, -1, 0, 0);
		}

		public boolean isActive() {
			return tree.parent() == null;
		}

		protected DominoSquare square() {
			return tree.rootSquare();
		}

		protected Color colour() {
			return new Color(120, 200, 120);
		}
	}

	class SubtreeConnectionDominoBlock extends DominoBlock {
		// index of this leaf block among the tile's leaf blocks
		private int slot;

		SubtreeConnectionDominoBlock(FormulaDominoTree tree, int subtreeIndex, int slot) {
			super(tree, subtreeIndex, slot, -1);
			this.slot = slot;
		}

		public boolean isActive() {
			return tree.subtree(subtreeIndex) == null;
		}

		protected DominoSquare square() {
			return tree.subtreeConnectionSquare(subtreeIndex);
		}

		protected Color colour() {
			return new Color(240, 130, 110);
		}
	}

	class BonusDominoBlock extends DominoBlock {
		private int bonusIndex;
		private FormulaDominoTree bonusTree = null;

		BonusDominoBlock(FormulaDominoTree tree, int subtreeIndex, int bonusIndex, int x) {
			super(tree, subtreeIndex, x, 0);
			this.bonusIndex = bonusIndex;
		}

		// A bonus square may be used any number of times
		public boolean isActive() {
			return true;
		}

		protected DominoSquare square() {
			return tree.newBonusSquareForSubtreeConnection(subtreeIndex, bonusIndex);
		}

		protected Color colour() {
			return new Color(240, 210, 90);
		}

		public int newBonusForSubtreeConnectionIndex() {
			return bonusIndex;
		}

		// Closes the open connection subIndex of leafTree with this bonus square
		public void attachBonusTree(DominoTree leafTree, int subIndex) {
			bonusTree = (FormulaDominoTree) leafTree.useBonusSquare(subIndex, tree, subtreeIndex, bonusIndex);
		}

		public FormulaDominoTree getBonusTree() {
			return bonusTree;
		}

		public boolean detachBonusTree() {
			if (bonusTree == null)
				return false;
			boolean detached = bonusTree.detachFromParent();
			bonusTree = null;
			return detached;
		}
	}

	// Paints a block as one square of the board, with the depth the world gives
	class JDominoBlock extends JLabel implements JIsoBlock {
		private DominoBlock block;
		private int xOffset = 0, yOffset = 0;

		JDominoBlock(DominoBlock block) {
			this.block = block;
		}

		public void setIsoOffsets(int xOffset, int yOffset) {
			this.xOffset = xOffset;
			this.yOffset = yOffset;
		}

		public JComponent toJComponent() {
			return this;
		}

		protected void paintComponent(Graphics g) {
			int side = Math.min(getWidth() - Math.abs(xOffset), getHeight() - Math.abs(yOffset));
			int baseX = Math.max(-xOffset, 0), baseY = Math.max(-yOffset, 0);
			Color colour = block.colour();
			if (!block.isActive())
				colour = new Color((colour.getRed() + 2*160)/3, (colour.getGreen() + 2*160)/3, (colour.getBlue() + 2*160)/3);

			g.setColor(colour.darker());
			int steps = Math.max(Math.abs(xOffset), Math.abs(yOffset));
			for (int i = 0; i < steps; i++)
				g.fillRect(baseX + i*xOffset/steps, baseY + i*yOffset/steps, side, side);
			int topX = baseX + xOffset, topY = baseY + yOffset;
			g.setColor(colour);
			g.fillRect(topX, topY, side, side);
			g.setColor(Color.black);
			g.drawRect(topX, topY, side - 1, side - 1);

			// the largest font up to a third of the square that fits the formula in
			String text = getText();
			int size = side/3;
			Font font;
			FontMetrics metrics;
			do {
				font = new Font("SansSerif", Font.BOLD, size);
				metrics = g.getFontMetrics(font);
			} while (metrics.stringWidth(text) > side - 6 && --size > 1);
			g.setFont(font);
			g.drawString(text, topX + (side - metrics.stringWidth(text))/2,
					topY + (side + metrics.getAscent() - metrics.getDescent())/2);
		}
	}
}
