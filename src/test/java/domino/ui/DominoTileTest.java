package domino.ui;

import static org.junit.Assert.*;

import domino.logic.FormulaDominoTree;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

/** Tiles laid on a board through the Enhanced tiles, as MouseEventProcessor lays them. */
public class DominoTileTest {

	private IsoWorld world;
	private DominoTile goal;
	private TileProducerManager manager;

	@Before
	public void setUp() {
		world = new IsoWorld(20, 20, 20, 20, 40, 0.0, 0.0);
		goal = new DominoTile(FormulaDominoTree.newFromInfix("(A->A)", new String[]{"(A->A)"}, null));
		world.addObject(goal, new IsoLocation(0, 0, 0), new IsoShift());
		manager = new TileProducerManager(0, UITest.RULE_TILES[0]);
		for (int i = 1; i < UITest.RULE_TILES.length; i++)
			manager.addProducerForStringRepresentation(UITest.RULE_TILES[i]);
	}

	static EnhancedDominoTile produce(TileProducerManager manager, int producer) {
		// assertTrue makes a disabled producer fail here instead of producing from another one.
		assertTrue(manager.activateProducerIfEnabled(producer));
		return manager.produce();
	}

	/**
	 * Keeps tile order: root first, then leaf and bonus blocks in the order the tile added them.
	 */
	static Vector blocks(DominoTile tile, Class kind) {
		Vector found = new Vector();
		for (Iterator i = tile.blocksIterator(); i.hasNext();) {
			Object block = i.next();
			if (kind.isInstance(block))
				found.add(block);
		}
		return found;
	}

	static DominoTile.DominoBlock block(DominoTile tile, Class kind, int n) {
		return (DominoTile.DominoBlock) blocks(tile, kind).get(n);
	}

	static String text(DominoTile.DominoBlock block) {
		// The text that the tile's formula update wrote into the block's label.
		return ((JLabel) block.graphicalRepresentation().toJComponent()).getText();
	}

	static EnhancedDominoTile bonusTile(DominoTile tile, int n) {
		DominoTile.BonusDominoBlock bonus = (DominoTile.BonusDominoBlock) block(tile, DominoTile.BonusDominoBlock.class, n);
		return new BonusEnhancedDominoTile(bonus.formulaDominoTree(), bonus.subtreeConnectionIndex(),
				bonus.newBonusForSubtreeConnectionIndex());
	}

	// drops the tile with its root block at (x, y): attached where it unifies, else taken off
	private boolean hang(EnhancedDominoTile tile, int x, int y, int orientation) {
		// The orientation is set before adding, so the blocks land already turned; a refused tile
		// is removed so that it does not stay on the board.
		tile.setOrientation(orientation);
		world.addObject(tile, new IsoLocation(x, y, 0), new IsoShift());
		if (!tile.unifyWithNearestTile(new IsoLocation(x, y, 0))) {
			world.removeObject(tile);
			return false;
		}
		tile.attachToUnified();
		return true;
	}

	@Test
	public void introductionAndItsBonusSquareProveTheGoal() {
		EnhancedDominoTile intro = produce(manager, 1);
		assertTrue(hang(intro, 0, -2, 0));
		assertEquals("A", text(block(intro, DominoTile.SubtreeConnectionDominoBlock.class, 0)));
		assertEquals("A", text(block(intro, DominoTile.BonusDominoBlock.class, 0)));
		assertFalse(block(goal, DominoTile.SubtreeConnectionDominoBlock.class, 0).isActive());
		assertSame(intro, goal.tileConnection(0));

		EnhancedDominoTile bonus = bonusTile(intro, 0);
		assertEquals("A", text(bonus.rootBlock()));
		// At (0, -4), directly above intro's leaf at (0, -3), the bonus square A closes the last
		// open leaf.
		assertTrue(hang(bonus, 0, -4, 0));
		assertEquals(0, goal.rootTree().numberOfOpenLeaves());
		assertSame(intro, bonus.connectedToTile());
		assertFalse(block(intro, DominoTile.SubtreeConnectionDominoBlock.class, 0).isActive());
	}

	@Test
	public void tilesThatDoNotFitAreRefused() {
		EnhancedDominoTile intro = produce(manager, 1);
		assertTrue(hang(intro, 0, -2, 0));
		// the root of an ->I tile is no atom
		assertFalse(hang(produce(manager, 1), 0, -4, 0));
		// touching the leaf and the bonus block of the ->I tile
		assertFalse(hang(bonusTile(intro, 0), 1, -3, 0));
		// the bonus square (A->_|_) does not close _|_
		EnhancedDominoTile tnd = produce(manager, 0);
		// TND's root X0 unifies with intro's leaf A, which puts its leaf _|_ at (0, -5).
		assertTrue(hang(tnd, 0, -4, 0));
		assertFalse(hang(bonusTile(tnd, 0), 0, -6, 0));
		// Takes the TND tile off again so that intro's leaf is open for the last check.
		tnd.dieWithChildren();
		// a bonus square of a tile that is not below the leaf
		EnhancedDominoTile other = produce(manager, 1);
		// Laid far away and attached to nothing.
		world.addObject(other, new IsoLocation(10, 10, 0), new IsoShift());
		assertFalse(hang(bonusTile(other, 0), 0, -4, 0));
		// After every refusal, the goal still has intro's leaf open and nothing hangs there.
		assertEquals(1, goal.rootTree().numberOfOpenLeaves());
		assertNull(intro.tileConnection(0));
	}

	@Test
	public void deunifyUndoesTheUnification() {
		EnhancedDominoTile intro = produce(manager, 1);
		world.addObject(intro, new IsoLocation(0, -2, 0), new IsoShift());
		// Before unification the text shows the tile's own variable names; deunify must bring it
		// back.
		String before = text(intro.rootBlock());
		assertTrue(intro.unifyWithNearestTile(new IsoLocation(0, -2, 0)));
		assertEquals("(A->A)", text(intro.rootBlock()));
		intro.deunifyIfNecessary();
		assertEquals(before, text(intro.rootBlock()));
		assertNull(goal.rootTree().subtree(0));
		assertTrue(block(goal, DominoTile.SubtreeConnectionDominoBlock.class, 0).isActive());
		// intro's root is active again because its tree has no parent.
		assertTrue(intro.rootBlock().isActive());
	}

	@Test
	public void dieWithChildrenTakesTheTilesOffBoardAndTree() {
		EnhancedDominoTile intro = produce(manager, 1);
		assertTrue(hang(intro, 0, -2, 0));
		assertTrue(hang(bonusTile(intro, 0), 0, -4, 0));
		intro.dieWithChildren();
		// blocksAtLocation gives null where nothing lies.
		assertNull(world.blocksAtLocation(new IsoLocation(0, -2, 0)));
		assertNull(world.blocksAtLocation(new IsoLocation(0, -4, 0)));
		assertNull(goal.tileConnection(0));
		assertNull(goal.rootTree().subtree(0));
		assertEquals(1, goal.rootTree().numberOfOpenLeaves());
		assertTrue(block(goal, DominoTile.SubtreeConnectionDominoBlock.class, 0).isActive());
	}

	@Test
	public void turningAPlacedTileMovesItsBlocksInTheWorld() {
		EnhancedDominoTile intro = produce(manager, 1);
		assertTrue(hang(intro, 0, -2, 0));
		DominoTile.DominoBlock leaf = block(intro, DominoTile.SubtreeConnectionDominoBlock.class, 0);
		// At orientation 0 the leaf is relative (0, -1), absolute (0, -3); one turn maps (x, y) to
		// (-y, x), which gives (1, 0), absolute (1, -2).
		assertTrue(world.blocksAtLocation(new IsoLocation(0, -3, 0)).contains(leaf));
		intro.setOrientation(1);
		assertNull(world.blocksAtLocation(new IsoLocation(0, -3, 0)));
		assertTrue(world.blocksAtLocation(new IsoLocation(1, -2, 0)).contains(leaf));
		// The bonus block at relative (1, 0) turns to (0, 1), absolute (0, -1), on top of the
		// goal's leaf; setOrientation re-adds without a collision check, so both blocks lie there.
		Collection underBonus = world.blocksAtLocation(new IsoLocation(0, -1, 0));
		assertEquals(2, underBonus.size());
		intro.setOrientation(0);
		assertEquals(1, world.blocksAtLocation(new IsoLocation(0, -1, 0)).size());
	}

	@Test
	public void stringRepresentationReadsBackToTheSameTile() {
		EnhancedDominoTile intro = produce(manager, 1);
		assertTrue(hang(intro, 0, -2, 0));
		assertTrue(hang(bonusTile(intro, 0), 0, -4, 0));
		// a copy with children, one with unbound variables and an open leaf, and a rule tile
		String[] tiles = {
			new DominoTile((FormulaDominoTree) goal.rootTree().cloneDT()).toStringRepresentation(),
			composite().toStringRepresentation(),
			produce(manager, 0).toStringRepresentation()};
		assertEquals("(A->A), (A->A); [A] (A->A), A; A", tiles[0]);
		// The TND leaf is open, so its part after "; " is empty.
		assertEquals("[(X0->_|_)] X0, _|_; ", tiles[2]);
		for (int i = 0; i < tiles.length; i++) {
			// Each text goes through a new producer named copy and must be written back unchanged;
			// toStringRepresentation numbers variables from X0 each time.
			manager.addProducerForStringRepresentation("copy: " + tiles[i]);
			DominoTile read = produce(manager, manager.numberOfProducers() - 1);
			assertEquals(tiles[i], read.toStringRepresentation());
		}
		// A bonus tile has no tree of its own, so its text form is empty.
		assertEquals("", bonusTile(intro, 0).toStringRepresentation());
	}

	// ->E with a TND tile on its first leaf, closed by the TND's bonus square
	private DominoTile composite() {
		// Open: elim's connection 1 and inner's connection 0, hence two leaf blocks; tnd is the
		// only node with a new bonus square, hence one bonus block.
		FormulaDominoTree elim = FormulaDominoTree.newFromInfix("X1", new String[]{"X0", "X0->X1"}, null);
		FormulaDominoTree tnd = FormulaDominoTree.newFromInfix("X0", new String[]{"_|_"}, new String[]{"X0->_|_"});
		tnd.attachToSubtreeConnection(elim, 0);
		FormulaDominoTree inner = FormulaDominoTree.newFromInfix("X1", new String[]{"X0", "X0->X1"}, null);
		inner.attachToSubtreeConnection(tnd, 0);
		inner.useBonusSquare(1, tnd, 0, 0);
		DominoTile tile = new DominoTile(elim);
		assertEquals(2, blocks(tile, DominoTile.SubtreeConnectionDominoBlock.class).size());
		assertEquals(1, blocks(tile, DominoTile.BonusDominoBlock.class).size());
		return tile;
	}
}
