/*
 * Builds the game window around one IsoWorld board and one TileProducerManager holding the three
 * rule tiles, then loads the bundled levels. Each level line is turned by layLevel into a goal
 * DominoTile at the board's origin. That tile is handed to a single MouseEventProcessor, created
 * on the first lay and reset on later ones, which runs Victory when the level is solved. The menu
 * handlers are the other entry points: they re-lay a level, replace the level list, or change the
 * set of tile producers and rebuild the Tiles menu from it.
 */
package domino.ui;

import domino.core.LevelManager;
import domino.core.Version;
import domino.logic.FSNIterator;
import domino.logic.FormulaDominoTree;
import domino.logic.FormulaSyntaxNet;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The game's window: shows the board with the goal tile of the current level,
 * and the Game and Tiles menus.  Levels are read from the levels file.
 */
public class UITest extends JFrame {

	/** The levels shipped with the game, one formula per line. */
	public static final String LEVELS_RESOURCE = "/levels.txt";

	/** The rule tiles on keys 1-3, in the order of LevelGenerator's rules. */
	static final String[] RULE_TILES = {
		"TND: [X0->_|_] X0, _|_",
		"->I: [X0] X0->X1, X1",
		"->E: X1, X0, X0->X1"};

	private static final int SQUARE_SIZE = 80;

	IsoWorld myIsoWorld;
	private LevelManager levelManager;
	private int currentLevel;
	/**
	 * The goal tile of the current level; before it is replaced, its names are taken out of the
	 * assigner that all tiles share.
	 */
	private DominoTile masterTile;
	private TileProducerManager producerManager;
	private MouseEventProcessor mouseEventProcessor;
	/**
	 * Created with the field so that createMenuBar can add the fixed entries and
	 * producerManager.updateMenu can later fill the same menu.
	 */
	private JMenu tilesMenu = new JMenu("Tiles");

	/** Tells the player the level is solved and lays the next one. */
	class Victory implements Runnable {
		public void run() {
			// currentLevel counts from 0 and the message from 1, so solving index 0 reports "Level
			// 1 solved" and lays index 1; after the last level only the message appears and the
			// board stays.
			if (currentLevel + 1 < levelManager.numberOfLevels()) {
				JOptionPane.showMessageDialog(UITest.this, "Level " + (currentLevel + 1) + " solved!");
				layLevel(currentLevel + 1);
			} else {
				JOptionPane.showMessageDialog(UITest.this, "All levels solved!");
			}
		}
	}

	public UITest() {
		// One square more than MouseEventProcessor's free margin, on every side of the goal.
		int free = MouseEventProcessor.FREE_SQUARES_AROUND_BOARD + 1;
		// squares left, right, above and below the goal, square size, depth offsets
		myIsoWorld = new IsoWorld(free, free, free, free, SQUARE_SIZE, 0.1, -0.15);
		getContentPane().add(myIsoWorld.graphicalRepresentation());
		addWindowListener(new BoardFocusListener(this));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The first rule tile goes to the constructor and the rest are appended, so producer
		// indices 0 to 2 follow the order of RULE_TILES.
		producerManager = new TileProducerManager(0, RULE_TILES[0]);
		for (int i = 1; i < RULE_TILES.length; i++)
			producerManager.addProducerForStringRepresentation(RULE_TILES[i]);
		setJMenuBar(createMenuBar());
		producerManager.updateMenu(tilesMenu);

		// setSize overrides the size from pack, and validate lays out the frame before loadLevels,
		// because centreOnGoal reads the viewport's extent.
		pack();
		setSize(900, 700);
		validate();
		loadLevels(UITest.class.getResource(LEVELS_RESOURCE));
	}

	private JMenuBar createMenuBar() {
		JMenu game = new JMenu("Game");
		game.add(menuItem("Restart level", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				layLevel(currentLevel);
			}
		}));
		game.add(menuItem("Go to level...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goToLevel();
			}
		}));
		game.add(menuItem("Open levels file...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLevelsFile();
			}
		}));
		game.addSeparator();
		game.add(menuItem("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		}));

		tilesMenu.add(menuItem("Keep copied tile...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				keepCopiedTile();
			}
		}));
		tilesMenu.add(menuItem("Remove unchecked tiles", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removing producers can take away the active one, so a producer is activated
				// again and the menu is rebuilt to match.
				producerManager.removeDisabledProducers();
				producerManager.activateFirstEnabledProducer();
				producerManager.updateMenu(tilesMenu);
			}
		}));
		tilesMenu.addSeparator();

		JMenuBar bar = new JMenuBar();
		bar.add(game);
		bar.add(tilesMenu);
		return bar;
	}

	private static JMenuItem menuItem(String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		return item;
	}

	// Reads the levels at the given URL and lays the first one; refuses a file without levels
	private boolean loadLevels(URL levels) {
		// Every level is checked before levelManager is replaced, so an empty or bad file leaves
		// the current levels and board as they were.
		LevelManager manager = new LevelManager(levels);
		if (manager.numberOfLevels() == 0) {
			JOptionPane.showMessageDialog(this, "No levels found in " + levels);
			return false;
		}
		for (int i = 0; i < manager.numberOfLevels(); i++) {
			// false: level formulas may not hold unbound variables.
			if (!isFormulaSafe(manager.getLevel(i), false)) {
				JOptionPane.showMessageDialog(this, "Level " + (i + 1) + " is not a formula: " + manager.getLevel(i));
				return false;
			}
		}
		levelManager = manager;
		layLevel(0);
		return true;
	}

	// Clears the board and lays the goal tile of the given level
	private void layLevel(int level) {
		currentLevel = level;
		String goal = levelManager.getLevel(level);
		// The goal formula is both the root and the single subtree connection of the goal tile, so
		// the player's proof hangs below its leaf block.
		DominoTile newMasterTile = new DominoTile(FormulaDominoTree.newFromInfix(goal, new String[]{goal}, null));
		// Reset first, before the board is cleared; on the first lay the processor does not exist
		// yet and is created below with the new tile.
		if (mouseEventProcessor != null)
			mouseEventProcessor.reset(newMasterTile);
		if (masterTile != null)
			masterTile.removeIdAssignments();
		myIsoWorld.removeAllIsoObjects();
		masterTile = newMasterTile;
		myIsoWorld.addObject(masterTile, new IsoLocation(0, 0, 0), new IsoShift());
		if (mouseEventProcessor == null)
			mouseEventProcessor = new MouseEventProcessor(myIsoWorld, producerManager, masterTile, new Victory());
		setTitle("Domino " + Version.VERSION + " - Level " + (level + 1) + " of "
				+ levelManager.numberOfLevels() + ": " + goal);
		centreOnGoal();
	}

	private void centreOnGoal() {
		// Centres the view horizontally on the goal's root block and puts the block's top edge at
		// mid-height; e.g. goal.x 1000, width 80 and view width 800 give x = 1000 + 40 - 400 =
		// 640.
		Rectangle goal = masterTile.rootBlock().graphicalRepresentation().toJComponent().getBounds();
		Dimension view = myIsoWorld.graphicalRepresentation().getViewport().getExtentSize();
		myIsoWorld.graphicalRepresentation().moveViewportAbsolute(goal.x + goal.width/2 - view.width/2,
				goal.y - view.height/2);
	}

	private void goToLevel() {
		String entry = JOptionPane.showInputDialog(this, "Level number or formula:");
		if (entry == null)
			return;
		int level;
		try {
			// A typed number counts from 1, so "3" lays index 2; text that is not a number is
			// normalised like a level line and looked up as a formula.
			level = Integer.parseInt(entry.trim()) - 1;
		} catch (NumberFormatException e) {
			level = levelManager.getLevelNumberFor(upperCaseNoSpace(entry));
		}
		// A level that getLevel does not find is reported instead of laid.
		if (levelManager.getLevel(level) == null)
			JOptionPane.showMessageDialog(this, "There is no level " + entry);
		else
			layLevel(level);
	}

	private void openLevelsFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new TxtFileFilter(new String[]{".txt"}));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			// The chosen file goes through the same loadLevels as the bundled resource.
			loadLevels(chooser.getSelectedFile().toURI().toURL());
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(this, "Cannot open " + chooser.getSelectedFile());
		}
	}

	// The tile last copied from the board becomes a tile of its own
	private void keepCopiedTile() {
		String name = JOptionPane.showInputDialog(this, "Name of the tile:");
		if (name == null)
			return;
		// Success shows only as a larger producer count; when no copied tile exists the count
		// stays the same and the player is told.
		int producers = producerManager.numberOfProducers();
		producerManager.extraProducerToRegularProducerIfPossible(name);
		if (producerManager.numberOfProducers() == producers)
			JOptionPane.showMessageDialog(this, "Copy a tile from the board first.");
		else
			producerManager.updateMenu(tilesMenu);
	}

	/** Upper case, all whitespace removed, as level lines are read. */
	static String upperCaseNoSpace(String s) {
		// E.g. " (a -> b) " gives "(A->B)".
		return s.toUpperCase().replaceAll("\\s", "");
	}

	/**
	 * Whether the text is one formula of letters, digits, _|_, -> and parentheses;
	 * without allowVariables it may hold no unbound variable X0, X1, ...
	 */
	static boolean isFormulaSafe(String formula, boolean allowVariables) {
		String s = upperCaseNoSpace(formula);
		// Rejects any character outside capitals, digits, parentheses and the tokens _|_ and ->,
		// before parsing; e.g. "A&B" fails here, while unbalanced parentheses are left to the
		// parser.
		if (!s.matches("([A-Z0-9()]|_\\|_|->)+"))
			return false;
		FormulaSyntaxNet net;
		try {
			// A formula the parser refuses gives false instead of an exception.
			net = FormulaSyntaxNet.newFromInfixFormulaString(null, s);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// With allowVariables true the loop condition stops it at once; otherwise the first
		// unbound node found in preorder rejects the formula.
		for (FSNIterator i = net.preorderIterator(); i.hasNext() && !allowVariables;) {
			if (i.nextFSN().isUnbound())
				return false;
		}
		return true;
	}

	public static void main(String[] args) {
		// The window is built and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new UITest().setVisible(true);
			}
		});
	}
}
