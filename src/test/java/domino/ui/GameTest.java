/*
 * Checks, with no visible window, the pieces the game window joins: the formula checks in UITest,
 * the bundled level list, the rule tile producers and their menu, and mouse and key handling on an
 * isometric world. Each board test builds its own world and goal tile. It drives a
 * MouseEventProcessor with made-up events whose pixel positions come from at, so the grid cells in
 * the asserts are the cells that were clicked. ruleTiles builds a new manager on each call, so no
 * producer state carries from one test to the next.
 */
package domino.ui;

import static org.junit.Assert.*;

import domino.core.LevelManager;
import domino.logic.FormulaDominoTree;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;

import org.junit.Test;

/** The parts the game window joins, headless. */
public class GameTest {

	/**
	 * The square size in pixels given to IsoWorld; at uses the same value, so clicks land on the
	 * intended cells.
	 */
	private static final int SIDE = 40;

	@Test
	public void isFormulaSafe() {
		assertTrue(UITest.isFormulaSafe(" (a -> (b->_|_ )) ", false));
		// The same formula passes with true and fails with false, so the flag decides whether
		// X0-style names are accepted.
		assertTrue(UITest.isFormulaSafe("(X0->A)", true));
		assertFalse(UITest.isFormulaSafe("(X0->A)", false));
		// Rule tile text with brackets, semicolons, labels, unbalanced parentheses, a lone dash or
		// only blanks fails even with the flag set.
		assertFalse(UITest.isFormulaSafe("[X0] X0->X1, X1", true));
		assertFalse(UITest.isFormulaSafe("A;B", true));
		assertFalse(UITest.isFormulaSafe("name: A", true));
		assertFalse(UITest.isFormulaSafe("(A->", true));
		assertFalse(UITest.isFormulaSafe("A-B", true));
		assertFalse(UITest.isFormulaSafe(" ", true));
	}

	@Test
	public void bundledLevelsAreGoals() throws Exception {
		LevelManager levels = new LevelManager(UITest.class.getResource(UITest.LEVELS_RESOURCE));
		assertTrue(levels.numberOfLevels() >= 5);
		for (int i = 0; i < levels.numberOfLevels(); i++) {
			String goal = levels.getLevel(i);
			// The goal is passed as the message, so a failure names the level that broke.
			assertTrue(goal, UITest.isFormulaSafe(goal, false));
			FormulaDominoTree tree = FormulaDominoTree.newFromInfix(goal, new String[]{goal}, null);
			// Parsed with itself as the only allowed formula, each goal leaves exactly one open
			// leaf.
			assertEquals(1, tree.numberOfOpenLeaves());
		}
		assertEquals("(A->A)", levels.getLevel(0));
		// upperCaseNoSpace turns the lowercase, spaced input into the stored form of level 1; a
		// formula not in the list gives -1.
		assertEquals(1, levels.getLevelNumberFor(UITest.upperCaseNoSpace("(a -> (b -> a))")));
		assertEquals(-1, levels.getLevelNumberFor("(B->B)"));
		// a file that can't be read gives no levels, which the window refuses
		assertEquals(0, new LevelManager(new java.io.File("no such levels.txt").toURI().toURL()).numberOfLevels());
	}

	/**
	 * The first rule string seeds key 0 and the rest follow in array order.
	 */
	static TileProducerManager ruleTiles() {
		TileProducerManager manager = new TileProducerManager(0, UITest.RULE_TILES[0]);
		for (int i = 1; i < UITest.RULE_TILES.length; i++)
			manager.addProducerForStringRepresentation(UITest.RULE_TILES[i]);
		return manager;
	}

	@Test
	public void ruleTilesOnTheirKeysAndInTheMenu() {
		TileProducerManager manager = ruleTiles();
		assertEquals(3, manager.numberOfProducers());
		// Each row gives the leaf count and the bonus block count for keys 0, 1 and 2; for
		// example, key 2 has two leaves and no bonus block.
		int[][] leavesAndBonus = {{1, 1}, {1, 1}, {2, 0}};
		for (int key = 0; key < 3; key++) {
			DominoTile tile = DominoTileTest.produce(manager, key);
			assertEquals(leavesAndBonus[key][0], DominoTileTest.blocks(tile, DominoTile.SubtreeConnectionDominoBlock.class).size());
			assertEquals(leavesAndBonus[key][1], DominoTileTest.blocks(tile, DominoTile.BonusDominoBlock.class).size());
		}
		assertEquals("_|_", DominoTileTest.text(DominoTileTest.block(DominoTileTest.produce(manager, 0),
				DominoTile.SubtreeConnectionDominoBlock.class, 0)));
		// Stepping to the next producer and back must return to the one the key chose, so the
		// produced tile text matches.
		for (int key = 0; key < 3; key++) {
			String tile = DominoTileTest.produce(manager, key).toStringRepresentation();
			manager.activateNextEnabledProducer();
			manager.activatePreviousEnabledProducer();
			assertEquals(tile, manager.produce().toStringRepresentation());
		}

		JMenu menu = new JMenu();
		manager.updateMenu(menu);
		assertEquals(2, menu.getMenuComponentCount());
		TileProducerManager.ProducerMenuItem intro = (TileProducerManager.ProducerMenuItem) menu.getMenuComponent(0);
		assertEquals("->I", intro.getText());

		// an unchecked tile is left out, stays clickable, and can be checked again
		intro.setSelected(false);
		// Unchecking keeps the item enabled, but the manager refuses to activate its producer at
		// key 1.
		assertTrue(intro.isEnabled());
		assertFalse(manager.activateProducerIfEnabled(1));
		String introTile = intro.producer().produce().toStringRepresentation();
		for (int i = 0; i < 4; i++) {
			manager.activateNextEnabledProducer();
			assertFalse(introTile.equals(manager.produce().toStringRepresentation()));
		}
		intro.setSelected(true);
		assertTrue(manager.activateProducerIfEnabled(1));
		intro.setSelected(false);
		// Only removeDisabledProducers really drops the unchecked producer, which leaves one menu
		// item and two producers.
		manager.removeDisabledProducers();
		manager.updateMenu(menu);
		assertEquals(1, menu.getMenuComponentCount());
		assertEquals(2, manager.numberOfProducers());
	}

	/**
	 * Maps a grid cell to the pixel centre of its square, offset by the board's negative extent;
	 * if minusYDim were 5, y -2 would give (3)*40+20 = 140.
	 */
	private static Point at(IsoWorld world, int x, int y) {
		return new Point((x + world.minusXDim())*SIDE + SIDE/2, (y + world.minusYDim())*SIDE + SIDE/2);
	}

	private static MouseEvent mouse(IsoWorld world, int id, int modifiers, int x, int y) {
		Point p = at(world, x, y);
		// One click with the given button mask, with no popup trigger.
		return new MouseEvent(world.graphicalRepresentation(), id, 0, modifiers, p.x, p.y, 1, false);
	}

	@Test
	public void keyAndClicksLayCopyAndTearTiles() {
		IsoWorld world = new IsoWorld(40, 40, 40, 40, SIDE, 0.0, 0.0);
		DominoTile goal = new DominoTile(FormulaDominoTree.newFromInfix("(A->A)", new String[]{"(A->A)"}, null));
		world.addObject(goal, new IsoLocation(0, 0, 0), new IsoShift());
		TileProducerManager manager = ruleTiles();
		MouseEventProcessor processor = new MouseEventProcessor(world, manager, goal, null);
		JComponent view = world.graphicalRepresentation();

		// key 2 picks up ->I; it is dropped above the goal's leaf
		processor.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_2, '2'));
		// The pointer is moved to the cell before the click on that same cell.
		processor.mouseMoved(mouse(world, MouseEvent.MOUSE_MOVED, 0, 0, -2));
		processor.mouseClicked(mouse(world, MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 0, -2));
		DominoTile intro = goal.tileConnection(0);
		assertNotNull(intro);
		assertEquals("A", DominoTileTest.text(DominoTileTest.block(intro, DominoTile.SubtreeConnectionDominoBlock.class, 0)));
		assertEquals(1, goal.rootTree().numberOfOpenLeaves());

		// a click on it copies it, and the copy can be kept as a tile of its own
		processor.mouseMoved(mouse(world, MouseEvent.MOUSE_MOVED, 0, 0, -2));
		processor.mouseClicked(mouse(world, MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 0, -2));
		// The copy becomes a fourth producer under key 3.
		manager.extraProducerToRegularProducerIfPossible("copy");
		assertEquals(4, manager.numberOfProducers());
		assertEquals("[X0] (X0->X1), X1; ", DominoTileTest.produce(manager, 3).toStringRepresentation());
		// dropped where nothing fits, the copy goes away
		processor.mouseMoved(mouse(world, MouseEvent.MOUSE_MOVED, 0, 10, 10));
		processor.mouseClicked(mouse(world, MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 10, 10));
		assertNull(world.blocksAtLocation(new IsoLocation(10, 10, 0)));

		// a right drag tears the ->I tile off and hangs it at the cursor
		processor.mousePressed(mouse(world, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, 0, -2));
		processor.mouseDragged(mouse(world, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_MASK, 3, 3));
		assertNull(goal.tileConnection(0));
		assertEquals(1, goal.rootTree().numberOfOpenLeaves());
		assertNull(world.blocksAtLocation(new IsoLocation(1, -2, 0)));
		assertTrue(DominoTileTest.block(goal, DominoTile.SubtreeConnectionDominoBlock.class, 0).isActive());
	}

	@Test
	public void ctrlDropNearTheEdgeKeepsTheMargin() {
		// A smaller board than the earlier test, so the drop near the top margin makes the board
		// grow.
		IsoWorld world = new IsoWorld(20, 20, 20, 20, SIDE, 0.0, 0.0);
		DominoTile goal = new DominoTile(FormulaDominoTree.newFromInfix("(A->A)", new String[]{"(A->A)"}, null));
		world.addObject(goal, new IsoLocation(0, 0, 0), new IsoShift());
		MouseEventProcessor processor = new MouseEventProcessor(world, ruleTiles(), goal, null);
		JComponent view = world.graphicalRepresentation();

		// ->E has its two leaves side by side in a row above its root; dropped free with ctrl,
		// its root and both leaves lie beyond the top margin (y -4)
		processor.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_3, '3'));
		// Control arrives as a key press of its own, not as a modifier on the mouse event.
		processor.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		processor.mouseMoved(mouse(world, MouseEvent.MOUSE_MOVED, 0, 8, -5));
		processor.mouseClicked(mouse(world, MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 8, -5));
		// The two leaves sit side by side in row -6, in columns 8 and 9.
		assertNotNull(world.blocksAtLocation(new IsoLocation(8, -6, 0)));
		assertNotNull(world.blocksAtLocation(new IsoLocation(9, -6, 0)));
		// the board grows just enough to keep the free margin above the leaves
		assertEquals(MouseEventProcessor.FREE_SQUARES_AROUND_BOARD + 6, world.minusYDim());
	}
}
