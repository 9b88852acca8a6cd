/*
 * Turns raw mouse and key events on the isometric board view into game actions: picking up,
 * tearing off, rotating and dropping domino tiles, and panning or zooming the board. The AWT
 * listener methods keep a bitmask of held buttons and keys in myModifiers and the latest cursor
 * point, then hand each event to the current state object. The two idle states, with and without a
 * tile hanging at the cursor, choose a drag state from the held modifiers. The zoom, move and
 * rotate drag states end when the modifiers change. lastIdleState records which idle state to
 * return to, and hangingTile is shared by every state.
 */
package domino.ui;

import domino.logic.FormulaDominoTree;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * One instance registers itself on the world's view, so it must be built after that view exists;
 * all mutable state lives here and the inner state objects read and write it directly.
 */
class MouseEventProcessor implements MouseListener, MouseMotionListener, KeyListener {

    /**
     * Number of free squares kept between any placed block and the board edge; dropTile grows the
     * board whenever a block lands inside this margin.
     */
    public static final int FREE_SQUARES_AROUND_BOARD = 16;

    /**
     * The right and left variants share a key code, so the switch statements below can only use
     * the _L label for Ctrl and Shift.
     */
    protected static final int KC_CTRL_R = KeyEvent.VK_CONTROL;
    protected static final int KC_CTRL_L = KeyEvent.VK_CONTROL;
    protected static final int KC_SHIFT_R = KeyEvent.VK_SHIFT;
    protected static final int KC_SHIFT_L = KeyEvent.VK_SHIFT;
    protected static final int KC_ALT_R = KeyEvent.VK_ALT_GRAPH;
    protected static final int KC_ALT_L = KeyEvent.VK_ALT;
    protected static final int KC_SPACE = KeyEvent.VK_SPACE;
    protected static final int KC_0 = KeyEvent.VK_0;
    protected static final int KC_9 = KeyEvent.VK_9;
    protected static final int KC_ROTATE_RIGHT1 = KeyEvent.VK_W;
    protected static final int KC_ROTATE_RIGHT2 = KeyEvent.VK_E;
    protected static final int KC_ROTATE_RIGHT3 = KeyEvent.VK_R;
    protected static final int KC_ROTATE_LEFT = KeyEvent.VK_Q;
    /**
     * Space serves as drop key, pickup key and MOD_SPACE modifier; keyPressed first records the
     * modifier, then the idle state's key handler sees the same event.
     */
    protected static final int KC_DROP_TILE = KeyEvent.VK_SPACE;
    protected static final int KC_PICKUP_TILE = KeyEvent.VK_SPACE;

    /**
     * Bits of this class's own modifier mask, independent of AWT's InputEvent masks; mouse helpers
     * above read AWT masks, the static helpers below read these bits.
     */
    protected static final int MOD_LEFT_BUTTON = 1;
    protected static final int MOD_RIGHT_BUTTON = 2;
    protected static final int MOD_MIDDLE_BUTTON = 4;
    protected static final int MOD_CTRL = 8;
    protected static final int MOD_SHIFT = 16;
    protected static final int MOD_ALT = 32;
    protected static final int MOD_SPACE = 128;

    protected boolean leftButton(MouseEvent me) {
        return (me.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
    }

    protected boolean rightButton(MouseEvent me) {
        return (me.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
    }

    protected boolean middleButton(MouseEvent me) {
        return (me.getModifiers() & InputEvent.BUTTON2_MASK) != 0;
    }

    protected boolean ctrlKey(MouseEvent me) {
        return (me.getModifiers() & InputEvent.CTRL_MASK) != 0;
    }

    protected boolean shiftKey(MouseEvent me) {
        return (me.getModifiers() & InputEvent.SHIFT_MASK) != 0;
    }

    protected boolean altKey(MouseEvent me) {
        return (me.getModifiers() & InputEvent.ALT_MASK) != 0;
    }

    protected static boolean leftButton(int theModifiers) {
        return (theModifiers & MOD_LEFT_BUTTON) != 0;
    }

    protected static boolean rightButton(int theModifiers) {
        return (theModifiers & MOD_RIGHT_BUTTON) != 0;
    }

    protected static boolean middleButton(int theModifiers) {
        return (theModifiers & MOD_MIDDLE_BUTTON) != 0;
    }

    protected static boolean ctrlKey(int theModifiers) {
        return (theModifiers & MOD_CTRL) != 0;
    }

    protected static boolean shiftKey(int theModifiers) {
        return (theModifiers & MOD_SHIFT) != 0;
    }

    protected static boolean altKey(int theModifiers) {
        return (theModifiers & MOD_ALT) != 0;
    }

    /**
     * States are created before the first setState call because init of the no-tile idle state
     * writes lastIdleState, which reset and the drag states read later.
     */
    public MouseEventProcessor(IsoWorld theWorld, TileProducerManager theProducerManager, DominoTile theMasterTile, UITest.Victory theVictory) {
        super();

        victory = theVictory;
        myWorld = theWorld;
        masterTile = theMasterTile;
        producerManager = theProducerManager;
        tileHangingAtCursorIdle = new TileHangingAtCursorIdle();
        noTileHangingAtCursorIdle = new NoTileHangingAtCursorIdle();
        zoom = new Zoom();
        moveBoard = new MoveBoard();
        rotateTile = new RotateTile();
        dragInhibitor = false;

        setState(noTileHangingAtCursorIdle);
        setUpEventProcessing();
    }

    /**
     * Focus matters for the key listener; mouseEntered requests it so keyboard commands reach this
     * object.
     */
    protected void setUpEventProcessing() {
        myWorld.graphicalRepresentation().addMouseListener(this);
        myWorld.graphicalRepresentation().addMouseMotionListener(this);
        myWorld.graphicalRepresentation().addKeyListener(this);
    }

    /**
     * When a tile was hanging, it is unlinked from any neighbour, taken off the world and stripped
     * of ids before the new master tile is set, so nothing of the old game stays on the board.
     */
    public void reset(DominoTile theMasterTile) {
        producerManager.setExtraProducer(null);
        if (lastIdleState == tileHangingAtCursorIdle) {
            hangingTile.deunifyIfNecessary();
            myWorld.removeObject(hangingTile);
            hangingTile.removeIdAssignments();
        }
        masterTile = theMasterTile;
        dragInhibitor = false;
        myModifiers = 0;
        setState(noTileHangingAtCursorIdle);
    }

    public void setProducerManager(TileProducerManager theProducerManager) {
        producerManager = theProducerManager;
    }

    /**
     * Base state with no-op handlers; subclasses override only the events they react to, so e.g.
     * idle states ignore modifier changes and drag states ignore clicks.
     */
    protected class MouseEventProcessorState {

        public void init() {};
        
        public void handleMouseClick(MouseEvent me) {};

        public void handleMouseMotion() {};

        public void handleKeyPress(KeyEvent ke) {};

        public void handleKeyRelease(KeyEvent ke) {};

        public void handleModifierChange() {};
        
        public void trackMovement() {};

    }

    protected class TileHangingAtCursorIdle extends MouseEventProcessorState {
        
        protected TileHangingAtCursorIdle() {
        }
        
        /**
         * Resets the drop tracking only when arriving from a different idle state; coming back
         * from a zoom or pan keeps the current drop location and its unification.
         */
        public void init() {
            if (lastIdleState != this) {
                validDropLocation = false;
                dropLocation = null;
                lastIdleState = tileHangingAtCursorIdle;
                lastIdleStateTracksMovement = true;
            }
        }

        /**
         * With nothing held, or after a tear-off set dragInhibitor, the tile just follows the
         * cursor. Ctrl or Shift plus any button zooms (Ctrl in, Shift out), left alone pans, and
         * right, middle or Alt+left rotates; each drag starts from the point of the last modifier
         * change.
         */
        public void handleMouseMotion() {
            if (myModifiers == 0 || dragInhibitor) {
                trackMovement();
                return;
            }

            int theModifiers = myModifiers;

            if (ctrlKey(theModifiers) || shiftKey(theModifiers)) {
                if (leftButton(theModifiers) || rightButton(theModifiers) || middleButton(theModifiers)) {
                    dragStart = lastModChangeMousePos;
                    zoomingIn = ctrlKey(theModifiers);
                    setState(zoom);
                    state.handleMouseMotion();
                } else {
                    trackMovement();
                }
            } else {
                if (leftButton(theModifiers) && !altKey(theModifiers)) {
                    dragStart = lastModChangeMousePos;
                    setState(moveBoard);
                    state.handleMouseMotion();
                } else if (rightButton(theModifiers) || middleButton(theModifiers) || (leftButton(theModifiers) && altKey(theModifiers))) {
                    dragStart = lastModChangeMousePos;
                    setState(rotateTile);
                    state.handleMouseMotion();
                } else {
                    trackMovement();
                }
            }
        }

        /**
         * Re-unifies only when the cursor enters a new square: the previous unification is undone
         * first, then validDropLocation records whether the tile could attach to a nearby tile
         * there. The tile is always repositioned, even within the same square.
         */
        public void trackMovement() {
            Point thePoint = mousePos;
            JIsoWorld theView = myWorld.graphicalRepresentation();
            IsoShift outShift = new IsoShift();
            IsoLocation theTrackedLocation = theView.translateToIsoWorld(thePoint, 0, outShift);

            if (!theTrackedLocation.equals(dropLocation)) {
                dropLocation = new IsoLocation(theTrackedLocation);

                if (validDropLocation) {
                    hangingTile.deunifyIfNecessary();
                    validDropLocation = false;
                }

                if (hangingTile.unifyWithNearestTile(theTrackedLocation)) {
                    validDropLocation = true;
                }
            }

            // Moves the tile half a square back in x and y, borrowing a whole square when the
            // fraction goes negative: a shift of 0.3 becomes -0.2, then 0.8 with the location's x
            // reduced by one, so a shift that started in [0,1) stays in that range.
            outShift.x -= 0.5;
            if (outShift.x < 0) { outShift.x += 1.0; --theTrackedLocation.x; }
            outShift.y -= 0.5;
            if (outShift.y < 0) { outShift.y += 1.0; --theTrackedLocation.y; }
            myWorld.moveObject(hangingTile, theTrackedLocation, outShift);
        }

        /**
         * Buttons come from the event because AWT delivers the click after the release has already
         * cleared them from myModifiers, while held keys are still read from myModifiers.
         */
        public void handleMouseClick(MouseEvent me) {
            int theModifiers = myModifiers;
            
            if (leftButton(me) && !altKey(theModifiers)) {
                dropTile();
            } else if (rightButton(me) || (leftButton(me) && altKey(theModifiers))) {
                producerManager.activateNextEnabledProducer();
                createNewTile();
            } else if (middleButton(me)) {
                rotateRight();
            }
        }
        
        /**
         * Swaps the hanging tile for one from the producer now active, keeping the old position
         * and the current orientation; drop tracking is cleared so trackMovement recomputes
         * unification for the new shape.
         */
        protected void createNewTile() {
            IsoShift outShift = hangingTile.getShift();
            IsoLocation oldBlockLocation = hangingTile.getReferenceBlockLocation();
            
            hangingTile.deunifyIfNecessary();
            myWorld.removeObject(hangingTile);
            hangingTile.removeIdAssignments();
            
            validDropLocation = false;
            dropLocation = null;
            
            hangingTile = producerManager.produce();
            hangingTile.setOrientation(hangingTileOrientation);
            myWorld.addObject(hangingTile, oldBlockLocation, outShift);
            myWorld.putInTopLayer(hangingTile);
            trackMovement();
        }

        /**
         * A tile that could not unify is still placed when Ctrl or Shift is held and no blocks are
         * adjacent to the drop square; otherwise it is removed from the world. Either way the
         * state becomes no-tile idle afterwards.
         */
        protected void dropTile() {
            if (!validDropLocation) {
                hangingTile.deunifyIfNecessary();
                
                if ((ctrlKey(myModifiers) || shiftKey(myModifiers)) && hangingTile.hasNoAdjacentBlocks(dropLocation)) {
                    validDropLocation = true;
                } else {
                    myWorld.removeObject(hangingTile);
                    hangingTile.removeIdAssignments();
                }
            }

            if (validDropLocation) {
                // Attaches to the tile it unified with, then snaps to the square with zero shift
                // and leaves the top layer used while hanging.
                hangingTile.attachToUnified();
                myWorld.moveObject(hangingTile, dropLocation, new IsoShift(0.0, 0.0, 0.0));
                myWorld.putInDefaultLayer(hangingTile);
                
                producerManager.sortActiveToFront();
                // No open leaves left in the master tile's tree triggers the victory runnable on
                // the event queue; clearing myModifiers stops any held buttons from starting a
                // drag afterwards.
                if (masterTile.rootTree().numberOfOpenLeaves() == 0) {
                    SwingUtilities.invokeLater(victory);
                    myModifiers = 0;
                }
                
                // Inner bounds of the margin zone: with plusXDim 40, xRight is 24, so a block
                // landing at x 27 adds 3 lines on side 1 and raises xRight to 27 for later blocks
                // of the same tile.
                int xLeft = -myWorld.minusXDim()+FREE_SQUARES_AROUND_BOARD;
                int xRight = myWorld.plusXDim()-FREE_SQUARES_AROUND_BOARD;
                int yUp = -myWorld.minusYDim()+FREE_SQUARES_AROUND_BOARD;
                int yDown = myWorld.plusYDim()-FREE_SQUARES_AROUND_BOARD;
                
                // grow the board so that a free margin stays around the dropped tile
                for(Iterator it = hangingTile.blocksIterator(); it.hasNext();) {
                    IsoLocation thisL = ((IsoBlock) it.next()).getAbsoluteLocation();
                    
                    if (thisL.x > xRight) {
                        myWorld.addLines(1, thisL.x-xRight);
                        xRight = thisL.x;
                    }
                    if (thisL.x < xLeft) {
                        myWorld.addLines(0, xLeft-thisL.x);
                        xLeft = thisL.x;
                    }
                    if (thisL.y > yDown) {
                        myWorld.addLines(3, thisL.y-yDown);
                        yDown = thisL.y;
                    }
                    if (thisL.y < yUp) {
                        myWorld.addLines(2, yUp-thisL.y);
                        yUp = thisL.y;
                    } 
                }
            }

            setState(noTileHangingAtCursorIdle);
        }
            
        /**
         * Digit keys pick a producer by index digit minus one: key 1 gives index 0, key 9 gives 8,
         * and key 0 passes -1. A new tile is made only when activateProducerIfEnabled reports
         * success.
         */
        public void handleKeyPress(KeyEvent ke) {
            int theKeyCode = ke.getKeyCode();
            
            switch (theKeyCode) {
                case KC_ROTATE_RIGHT1:
                case KC_ROTATE_RIGHT2:
                case KC_ROTATE_RIGHT3:
                    rotateRight();
                    break;
                case KC_ROTATE_LEFT:
                    rotateLeft();
                    break;
                case KC_DROP_TILE:
                    dropTile();
                    break;
                default:
                    if ((theKeyCode >= KC_0) && (theKeyCode <= KC_9) && producerManager.activateProducerIfEnabled(theKeyCode-KC_0-1)) {
                        createNewTile();
                    }
                    break;
            }
        }
        
        /**
         * Adding 1 and masking with 3 cycles the orientation 0 to 3 and wraps 3 back to 0; the
         * drop location is cleared so the next trackMovement re-unifies the rotated shape.
         */
        protected void rotateRight() {
                hangingTile.deunifyIfNecessary();
                validDropLocation = false;
                dropLocation = null;
                hangingTileOrientation = (hangingTileOrientation+1)&3;
                hangingTile.setOrientation(hangingTileOrientation);
                myWorld.putInTopLayer(hangingTile);  
                trackMovement();
        }
        
        protected void rotateLeft() {
                hangingTile.deunifyIfNecessary();
                validDropLocation = false;
                dropLocation = null;
                // Adding 3 under the mask equals subtracting 1 modulo 4, so orientation 0 becomes
                // 3 without going negative.
                hangingTileOrientation = (hangingTileOrientation+3)&3;
                hangingTile.setOrientation(hangingTileOrientation);
                myWorld.putInTopLayer(hangingTile);  
                trackMovement();
        }

        /**
         * True only while hangingTile is unified with a neighbour at dropLocation; dropTile relies
         * on it to decide between attaching and discarding.
         */
        private boolean validDropLocation;
        private IsoLocation dropLocation;
    }
    
    protected class NoTileHangingAtCursorIdle extends MouseEventProcessorState {
        /**
         * Pixel distance the cursor must travel with a rotate-style button held before the tile
         * under the press point is torn off.
         */
        private static final int TEAR_OFF_THRESHOLD = 16;
        
        protected NoTileHangingAtCursorIdle() {
        }
        
        /**
         * Clears lastIdleStateTracksMovement so zoom and pan stop moving a tile that does not
         * exist.
         */
        public void init() {
            lastIdleState = noTileHangingAtCursorIdle;
            lastIdleStateTracksMovement = false;
        }
        
        /**
         * Mirrors the hanging-tile idle state for zoom and pan, but the rotate buttons tear off a
         * tile instead: moving from (100,100) to (110,113) gives a distance of 16, not enough,
         * while (110,114) gives 17 and tears.
         */
        public void handleMouseMotion() {
            if (myModifiers == 0 || dragInhibitor) {
                return;
            }

            int theModifiers = myModifiers;

            if (ctrlKey(theModifiers) || shiftKey(theModifiers)) {
                if (leftButton(theModifiers) || rightButton(theModifiers) || middleButton(theModifiers)) {
                    dragStart = lastModChangeMousePos;
                    zoomingIn = ctrlKey(theModifiers);
                    setState(zoom);
                    state.handleMouseMotion();
                }
            } else {
                if (leftButton(theModifiers) && !altKey(theModifiers)) {
                    dragStart = lastModChangeMousePos;
                    setState(moveBoard);
                    state.handleMouseMotion();
                }   else if (rightButton(theModifiers) || middleButton(theModifiers) || (leftButton(theModifiers) && altKey(theModifiers))) {
                    Point theVector = new Point(mousePos);
                    theVector.x -= lastModChangeMousePos.x;
                    theVector.y -= lastModChangeMousePos.y;
                    int theDistance = (int)Math.round(Math.sqrt((double)theVector.x*theVector.x + (double)theVector.y*theVector.y));
                    if (theDistance > TEAR_OFF_THRESHOLD) {
                        attachTileToMouse(true);
                    }
                }
            }
        }
        
        /**
         * Buttons are already cleared by the time the click arrives, so this picks up on a plain
         * click or an Alt-click and ignores clicks made with Ctrl or Shift held.
         */
        public void handleMouseClick(MouseEvent me) {
            if (myModifiers == 0 || altKey(myModifiers)) {
                attachTileToMouse(false);
            }
        }
        
        public void handleKeyPress(KeyEvent ke) {
            int theKeyCode = ke.getKeyCode();
            
            switch (theKeyCode) {
                case KC_PICKUP_TILE:
                    attachTileToMouse(false);
                    break;
                default:
                    if ((theKeyCode >= KC_0) && (theKeyCode <= KC_9) && producerManager.activateProducerIfEnabled(theKeyCode-KC_0-1)) {
                        produceHangingTile();
                    }
                    break;        
            }
        }
        
        /**
         * Tearing looks at the press position rather than the current cursor. Blocks are looked up
         * with level 1 first, then level 0. An empty square lets a plain pickup take a tile from
         * the active producer, while tearing there does nothing.
         */
        public void attachTileToMouse(boolean tearing) {
            boolean cursorFound = false;
            int theModifiers = myModifiers;

            Point theCursor = mousePos;
            if (tearing) theCursor = lastModChangeMousePos;

            JIsoWorld theView = myWorld.graphicalRepresentation();
            IsoLocation cursorLocation = theView.translateToIsoWorld(theCursor, 1);
            Collection blockList = myWorld.blocksAtLocation(cursorLocation); 

            if (blockList == null) {
                cursorLocation = theView.translateToIsoWorld(theCursor, 0);
                blockList = myWorld.blocksAtLocation(cursorLocation);
            }
            if (blockList == null) {
                if (!tearing) cursorFound = true;
            } else {
                EnhancedDominoTileProducer extra = null;
                
                DominoTile.DominoBlock foundBlock = (DominoTile.DominoBlock) blockList.iterator().next();  
                DominoTile parentTile = (DominoTile) foundBlock.parentObject();
                // The master tile can never be torn off, though clicking it still copies its tree.
                if (tearing && parentTile == masterTile) return;

                boolean aBonusBlock = foundBlock instanceof DominoTile.BonusDominoBlock;
                boolean isMultiBlock = parentTile.numberOfBlocks() > 1;
                // Ordinary blocks, and torn multi-block tiles, yield a producer over a detached
                // clone of the whole tree. A bonus block yields a bonus producer only while
                // active; an inactive one leaves extra null and nothing is picked up.
                if (!aBonusBlock || (tearing && isMultiBlock)) {
                    FormulaDominoTree theTree = (FormulaDominoTree) parentTile.rootTree().cloneDT();
                    theTree.detachFromParent();
                    extra = new NormalEnhancedDominoTileProducer(theTree);  
                    // Tearing removes the original tile and its children, so the hanging copy
                    // replaces it instead of duplicating it.
                    if (tearing) ((EnhancedDominoTile) parentTile).dieWithChildren();
                } else {
                    if (foundBlock.isActive()) {
                        DominoTile.BonusDominoBlock bonusBlock = (DominoTile.BonusDominoBlock) foundBlock;
                        extra = new BonusEnhancedDominoTileProducer(bonusBlock.formulaDominoTree(), bonusBlock.subtreeConnectionIndex(), bonusBlock.newBonusForSubtreeConnectionIndex());
                        if (tearing) ((EnhancedDominoTile) parentTile).dieWithChildren();
                    }
                }
                
                if (extra != null) {
                    producerManager.setExtraProducer(extra);  
                    cursorFound = true;
                } 
            }
            
            if (cursorFound) {
                // After a tear the still-held button would otherwise start a rotate drag;
                // dragInhibitor blocks every drag until all modifiers are released.
                if (tearing) dragInhibitor = true;
                produceHangingTile();
            }
        }
    }
    
    /**
     * Drag-to-zoom: the square size changes by half the distance dragged beyond a dead zone, with
     * the direction locked at the first movement.
     */
    protected class Zoom extends MouseEventProcessorState {

        private static final int DRAG_THRESHOLD = 5;

        private boolean goingright;

        private boolean goingdown;

        private boolean havedirection;

        private int startSquareSize;

        private Point viewportCenter;

        private Point2D.Double startD;

        protected Zoom() {
        }

        /**
         * Zooming in anchors on the board point under the drag start, zooming out on the one under
         * the viewport centre; the shift right by one halves the extent, so an 800 by 600 view has
         * its centre at (400,300).
         */
        public void init() {
            havedirection = false;
            startSquareSize = myWorld.getSquareSize();
            Dimension viewportSize = myWorld.graphicalRepresentation().getViewport()
                    .getExtentSize();
            viewportCenter = new Point(viewportSize.width >> 1, viewportSize.height >> 1);

            if (zoomingIn) {
                startD = myWorld.graphicalRepresentation().translateToBoardNormalized(dragStart);
            } else {
                startD = myWorld.graphicalRepresentation().translateToBoardNormalized(viewportCenter);
            }
        }

        /**
         * Each axis loses 5 pixels of dead zone and clamps at 0. Once the first direction is
         * fixed, an axis moved back across the start counts as 0. Example: 13 right and 4 down
         * gives 8 and 0, a distance of 8, so the size changes by 4.
         */
        public void handleMouseMotion() {
            if (myModifiers == 0 || dragInhibitor) {
                return;
            }

            int cursorX = mousePos.x;
            int cursorY = mousePos.y;
            long diffX = Math.abs(cursorX - dragStart.x);
            long diffY = Math.abs(cursorY - dragStart.y);
            diffX -= DRAG_THRESHOLD;
            if (diffX < 0) {
                diffX = 0;
            }
            diffY -= DRAG_THRESHOLD;
            if (diffY < 0) {
                diffY = 0;
            }
            if (diffX + diffY != 0) {
                if (!havedirection) {
                    goingright = cursorX > dragStart.x;
                    goingdown = cursorY > dragStart.y;
                    havedirection = true;
                }
                if ((cursorX > dragStart.x) != goingright) {
                    diffX = 0;
                }
                if ((cursorY > dragStart.y) != goingdown) {
                    diffY = 0;
                }
                double actualDiff = Math.sqrt(diffX*diffX + diffY*diffY);
                
                if (zoomingIn) {
                    myWorld.setSquareSize(startSquareSize + ((int) actualDiff)/2, 
                            startD.x, startD.y, cursorX, cursorY);
                } else {
                    myWorld.setSquareSize(startSquareSize - ((int) actualDiff)/2, 
                            startD.x, startD.y, 
                            viewportCenter.x, viewportCenter.y);
                }
            }           
            // Keeps the hanging tile under the cursor while zooming; skipped when no tile hangs.
            if (lastIdleStateTracksMovement) lastIdleState.trackMovement();
        }

        /**
         * Any change of buttons or keys ends the zoom and returns to whichever idle state started
         * it.
         */
        public void handleModifierChange() {
            setState(lastIdleState); 
            if (lastIdleStateTracksMovement) lastIdleState.trackMovement();
        }
    }

    protected class MoveBoard extends MouseEventProcessorState {

        private Point viewportPosition;

        protected MoveBoard() {
        }

        /**
         * Captures the viewport origin once so every motion event moves relative to the start of
         * the drag, not to the previous event.
         */
        public void init() {
            viewportPosition = myWorld.graphicalRepresentation().getViewport()
                    .getViewPosition();
        }

        public void handleMouseMotion() {
            if (myModifiers == 0 || dragInhibitor) {
                return;
            }
            int cursorX = mousePos.x;
            int cursorY = mousePos.y;
            // The view moves opposite to the cursor: dragging 30 pixels right lowers the view x by
            // 30, so the board appears to follow the mouse.
            int diffX = dragStart.x - cursorX;
            int diffY = dragStart.y - cursorY;

            myWorld.graphicalRepresentation().moveViewportAbsolute(viewportPosition.x + diffX,
                    viewportPosition.y + diffY);

            if (lastIdleStateTracksMovement) lastIdleState.trackMovement();
        }

        public void handleModifierChange() {
            setState(lastIdleState);
            if (lastIdleStateTracksMovement) lastIdleState.trackMovement();
        }
    }
    
    /**
     * Drag-to-rotate by angle around the press point, in quarter turns, relative to the
     * orientation held when the drag began.
     */
    protected class RotateTile extends MouseEventProcessorState {

        private static final int DRAG_THRESHOLD = 32;
        private static final int NUM_ROTATE_STEPS = 4;

        private int startOrientation;
        private boolean haveStartAngle;
        private double startAngle;

        protected RotateTile() {
        }

        public void init() {
            haveStartAngle = false;
            startOrientation = hangingTileOrientation;
        }

        /**
         * The reference angle is taken at the first point at least 32 pixels from the start, which
         * avoids noisy angles near the centre. The angle since then is mapped into 0 to 2π and
         * rounded to quarter turns: 5π/4 gives 2.5 and rounds to 3, so start orientation 2 becomes
         * (2+3)&3 = 1.
         */
        public void handleMouseMotion() {
            if (myModifiers == 0 || dragInhibitor) {
                return;
            }

            int cursorX = mousePos.x;
            int cursorY = mousePos.y;
            long diffX = cursorX - dragStart.x;
            long diffY = cursorY - dragStart.y;
            double actualDiff = Math.sqrt(diffX*diffX + diffY*diffY);

            if (actualDiff >= DRAG_THRESHOLD) {
                double newAngle = Math.atan2(diffY, diffX);
                if (!haveStartAngle) {
                    startAngle = newAngle;
                    haveStartAngle = true;
                } else {
                    double rotateAngle = newAngle - startAngle;
                    if (rotateAngle < 0) {
                        rotateAngle += 2*Math.PI;
                    }
                    
                    int rotateCount = (int) Math.round( (NUM_ROTATE_STEPS * rotateAngle)/(2.0*Math.PI));

                    hangingTileOrientation = (startOrientation+rotateCount)&3;
                    hangingTile.setOrientation(hangingTileOrientation);
                    myWorld.putInTopLayer(hangingTile);                          
                }
            }         
        }

        /**
         * Returns straight to the hanging-tile idle state, since rotation only starts from there,
         * and replays motion so buttons still held can start the next drag at once.
         */
        public void handleModifierChange() {
            setState(tileHangingAtCursorIdle); 
            state.handleMouseMotion();
        }
    }
    
    /**
     * Every state switch runs init, so state fields set there are fresh for each drag.
     */
    protected void setState(MouseEventProcessorState newState) {
        state = newState;
        state.init();
    }

    private MouseEventProcessorState noTileHangingAtCursorIdle;
    private MouseEventProcessorState zoom;
    private MouseEventProcessorState moveBoard;
    private MouseEventProcessorState tileHangingAtCursorIdle;
    private MouseEventProcessorState tileHangingAtCursorRotateTile;
    private MouseEventProcessorState rotateTile;    
    private Point dragStart;
    /**
     * Cursor point at the last change of the modifier mask; idle states copy it into dragStart, so
     * drags measure from where the button or key went down.
     */
    private Point lastModChangeMousePos;
    private Point mousePos = new Point(0, 0);
    private int myModifiers = 0;
    private boolean zoomingIn;
    /**
     * Idle state that drag states return to; lastIdleStateTracksMovement says whether it has a
     * tile to move in step with the cursor.
     */
    private MouseEventProcessorState lastIdleState;
    private boolean lastIdleStateTracksMovement;
    private boolean dragInhibitor;
    private EnhancedDominoTile hangingTile;
    private int hangingTileOrientation = 0;
    private MouseEventProcessorState state;
    private TileProducerManager producerManager;
    private IsoWorld myWorld;
    private DominoTile masterTile;
    private UITest.Victory victory;

    /**
     * XOR with all ones inverts the mask, so only the Ctrl, Shift and Alt bits are cleared and
     * then rebuilt from the event, leaving button and Space bits untouched.
     */
    protected void checkKeyModifiers(MouseEvent me) {
        myModifiers &= 0xFFFFFFFF ^ (MOD_CTRL | MOD_SHIFT | MOD_ALT);
        if (ctrlKey(me)) myModifiers |= MOD_CTRL;
        if (shiftKey(me)) myModifiers |= MOD_SHIFT;
        if (altKey(me)) myModifiers |= MOD_ALT;
    }

    /**
     * Handlers run only on a real change of the mask, after the press point is saved; a drag state
     * typically ends here and an idle state ignores it.
     */
    public void mousePressed(MouseEvent me) {
        int oldModifiers = myModifiers;
        
        if (leftButton(me)) myModifiers |= MOD_LEFT_BUTTON;
        if (rightButton(me)) myModifiers |= MOD_RIGHT_BUTTON;
        if (middleButton(me)) myModifiers |= MOD_MIDDLE_BUTTON;
        checkKeyModifiers(me);
        if (myModifiers != oldModifiers) {
            if (myModifiers == 0) {
                dragInhibitor = false;
            }
            lastModChangeMousePos = me.getPoint();
            state.handleModifierChange();
        }
    }

    /**
     * Clears only the button bits the event's modifiers report, then rebuilds the key bits.
     * Reaching an empty mask is the only way to lift dragInhibitor.
     */
    public void mouseReleased(MouseEvent me) {
        int oldModifiers = myModifiers;

        if (leftButton(me)) myModifiers &= ~MOD_LEFT_BUTTON;
        if (rightButton(me)) myModifiers &= ~MOD_RIGHT_BUTTON;
        if (middleButton(me)) myModifiers &= ~MOD_MIDDLE_BUTTON;
        checkKeyModifiers(me);
        if (myModifiers != oldModifiers) {
            if (myModifiers == 0) {
                dragInhibitor = false;
            }
            lastModChangeMousePos = me.getPoint();
            state.handleModifierChange();
        }
    }

    /**
     * Keys have no position of their own, so the last mouse point is stored as the change
     * position; the key press is forwarded to the state after any modifier change has been
     * handled.
     */
    public void keyPressed(KeyEvent ke) {
        int oldModifiers = myModifiers;
        int keyCode = ke.getKeyCode();

        switch (keyCode) {
            case KC_CTRL_L:
                myModifiers |= MOD_CTRL;
                break;
            case KC_SHIFT_L:
                myModifiers |= MOD_SHIFT;
                break;
            case KC_ALT_L:
            case KC_ALT_R:
                myModifiers |= MOD_ALT;
                break;
            case KC_SPACE:
                myModifiers |= MOD_SPACE;
                break;
        }
        if (myModifiers != oldModifiers) {
            if (myModifiers == 0) {
                dragInhibitor = false;
            }
            lastModChangeMousePos = mousePos;
            state.handleModifierChange();
        }
        
        state.handleKeyPress(ke);
    }

    public void keyReleased(KeyEvent ke) {
        int oldModifiers = myModifiers;
        int keyCode = ke.getKeyCode();

        switch (keyCode) {
            case KC_CTRL_L:
                myModifiers &= ~MOD_CTRL;
                break;
            case KC_SHIFT_L:
                myModifiers &= ~MOD_SHIFT;
                break;
            case KC_ALT_L:
            case KC_ALT_R:
                myModifiers &= ~MOD_ALT;
                break;
            case KC_SPACE:
                myModifiers &= ~MOD_SPACE;
                break;
        }
        if (myModifiers != oldModifiers) {
            if (myModifiers == 0) {
                dragInhibitor = false;
            }
            lastModChangeMousePos = mousePos;
            state.handleModifierChange();
        }

        state.handleKeyRelease(ke);
    }

    public void keyTyped(KeyEvent ke) {
    }

    /**
     * Focus is requested so key events arrive, and the mask is cleared because presses and
     * releases outside the view were never seen.
     */
    public void mouseEntered(MouseEvent me) {
        myWorld.graphicalRepresentation().requestFocus();
        myModifiers = 0;
    }

    public void mouseExited(MouseEvent me) {
        myModifiers = 0;
    }

    public void mouseClicked(MouseEvent me) {
        state.handleMouseClick(me);
    }

    /**
     * Both drag and plain motion update the cursor first, since every state's motion handler reads
     * mousePos rather than the event.
     */
    public void mouseDragged(MouseEvent me) {
        mousePos = me.getPoint();
        state.handleMouseMotion();
    }

    public void mouseMoved(MouseEvent me) {
        mousePos = me.getPoint();
        state.handleMouseMotion();
    }
    
    /**
     * Places the new tile at the origin, then at once runs the hanging-tile motion handler, which
     * moves it under the cursor or starts a drag if modifiers are still held.
     */
    protected void produceHangingTile() {
        hangingTile = producerManager.produce();
        hangingTile.setOrientation(hangingTileOrientation);
        myWorld.addObject(hangingTile, new IsoLocation(0, 0, 0), new IsoShift(0.0 ,0.0, 0.0));
        myWorld.putInTopLayer(hangingTile);  
        setState(tileHangingAtCursorIdle);
        state.handleMouseMotion();
    }
}
