/*
 * Keeps an isometric grid of objects built from blocks and mirrors it into a JIsoWorld view that
 * the constructor creates. A HashMap from location to a list of blocks records every cell each
 * block touches. A block with a positive shift on an axis also occupies the next cell along that
 * axis. Add, move and remove update this map, then the paint order within a cell, then the view,
 * and collision reads the map before add and move. insertInPaintOrder needs the block to be in the
 * map already.
 */
package domino.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;

public class IsoWorld
{

   public IsoWorld(int xmindim, int xplusdim, int ymindim, int yplusdim, int squareSide, double xoffsetRel, double yoffsetRel)
   {
      myJIsoWorld_ = new JIsoWorld(xmindim, xplusdim, ymindim, yplusdim, squareSide, xoffsetRel, yoffsetRel);
   }

   public void addLines(int physicaldim, int increment)
   {
      myJIsoWorld_.addLines(physicaldim, increment);
   }

   public int plusXDim()
   {
      return myJIsoWorld_.plusXDim();
   }

   public int minusXDim()
   {
      return myJIsoWorld_.minusXDim();
   }

   public int plusYDim()
   {
      return myJIsoWorld_.plusYDim();
   }

   public int minusYDim()
   {
      return myJIsoWorld_.minusYDim();

   }

   // check for collisions with all locations *any of* the blocks in the object occupy (i.e. only
   // corners of objects are checked and objects overlapping the checked location will be considered
   // colliding).
   public boolean collision(IsoObject object, IsoLocation offsetLocation, IsoShift offsetShift)
   {
      // Each block's relative location plus offsetLocation gives its base cell. A positive shift
      // component widens the scan to the next cell on that axis, so up to 8 cells are checked:
      // shift (0.5, 0, 0) at base (3, 2, 0) checks (3, 2, 0) and (4, 2, 0).
      for (Iterator<IsoBlock> i = object.blocksIterator(); i.hasNext();) {
         IsoBlock block = i.next();

         // non-massive blocks never collide
         if (!block.isMassive())
            continue;
         IsoLocation myLoc = block.getRelativeLocation();
         myLoc.add(offsetLocation);
         int xOffset = 0;
         if (offsetShift.x > 0.0)
            xOffset = 1;
         int yOffset = 0;
         if (offsetShift.y > 0.0)
            yOffset = 1;
         int zOffset = 0;
         if (offsetShift.z > 0.0)
            zOffset = 1;
         for (int x = myLoc.x; x <= myLoc.x + xOffset; ++x) {
            for (int y = myLoc.y; y <= myLoc.y + yOffset; ++y) {
               for (int z = myLoc.z; z <= myLoc.z + zOffset; ++z) {
                  // A hit is any massive block of another object; the object's own blocks are
                  // skipped, so a move may overlap the object's old cells.
                  Collection objCol = blocksAtLocation(new IsoLocation(x, y, z));
                  if (objCol != null) {
                     for (Iterator j = objCol.iterator(); j.hasNext();) {
                        IsoBlock b = (IsoBlock) j.next();
                        if (b.parentObject() != object && b.isMassive())
                           return true;
                     }
                  }
               }
            }
         }
      }
      return false;
   }

   protected void addToBlocks(IsoLocation loc, IsoBlock block)
   {
      // Creates the cell's list on first use and keys it with a new IsoLocation built from loc
      // rather than the caller's object.
      Collection col = blocksAtLocation(loc);
      if (col == null) {
         col = new LinkedList();
         blocks_.put(new IsoLocation(loc), col);
      }
      col.add(block);
   }

   protected void removeFromBlocks(IsoLocation loc, IsoBlock block)
   {
      Collection col = blocksAtLocation(loc);
      if (col != null) {
         col.remove(block);
         // Dropping the entry once its list is empty is what makes blocksAtLocation return null
         // for cells with no blocks, which collision and addToBlocks test for.
         if (col.isEmpty())
            blocks_.remove(loc);
      }

   }

   public int yOffsetSign()
   {
      // Zero counts as positive; insertInPaintOrder uses this sign as the comparison result that
      // leaves another block in front of the new one.
      if (graphicalRepresentation().yOffset() < 0)
         return -1;
      else
         return 1;
   }

   public int xOffsetSign()
   {
      if (graphicalRepresentation().xOffset() < 0)
         return -1;
      else
         return 1;
   }

   // MUST be called after the block is put in our "blocks_" data structure.
   protected void insertInPaintOrder(IsoBlock currentBlock)
   {
      IsoLocation blockLoc = currentBlock.getAbsoluteLocation();
      IsoShift blockShift = currentBlock.getAbsoluteShift();

      // The list also holds blocks that only reach into this cell through their shift; the equals
      // test below skips those, so only blocks based in this cell are ordered.
      Collection blocks = blocksAtLocation(blockLoc);

      // Holds the lowest paint position among same-cell blocks that the new block must precede;
      // MAX_VALUE means there are none.
      int largestPaintOrder = Integer.MAX_VALUE;
      int numSameLoc = 0;
      for (Iterator i = blocks.iterator(); i.hasNext();) {
         IsoBlock block = (IsoBlock) i.next();
         if (currentBlock == block)
            continue;
         IsoLocation iterateBlockLoc = block.getAbsoluteLocation();

         if (!iterateBlockLoc.equals(blockLoc))
            continue;
         ++numSameLoc;

         IsoShift iterateBlockShift = block.getAbsoluteShift();

         // do a lexigraphical comparison on yshift, xshift, zshift, with some special cases for
         // when
         // they are equal.
         int yShiftComp = IsoShift.shiftCompare(blockShift.y, iterateBlockShift.y);
         int yZeroSign = yOffsetSign();
         // When the deciding comparison equals yZeroSign, the other block stays ahead of the new
         // one; any other result, ties included, places the new block before it.
         if (yShiftComp == 0) {
            yShiftComp = IsoShift.shiftCompare(blockShift.x, iterateBlockShift.x);
            yZeroSign = xOffsetSign();
            if (yShiftComp == 0) {
               yShiftComp = IsoShift.shiftCompare(blockShift.z, iterateBlockShift.z);
               // On a full tie the sign is -1, so a result of 0 never matches it and the new block
               // goes before the tied block.
               yZeroSign = -1;
            }
         }

         if (!(yShiftComp == yZeroSign)) {
            int paintOrder = block.getPaintOrderPosition();
            if (paintOrder < largestPaintOrder)
               largestPaintOrder = paintOrder;
         }
      }

      // Opens a gap at largestPaintOrder by moving every same-cell block at or above it up one, in
      // both model and view: positions 0, 1, 2 with largestPaintOrder 1 become 0, 2, 3, and the
      // new block takes 1.
      if (largestPaintOrder != Integer.MAX_VALUE) {
         // increment ALL objects in the same position that have a paint
         // order higher than largestPaintOrder

         // ignore ourselves in this set of iterations over blocks
         for (Iterator i = blocks.iterator(); i.hasNext();) {
            IsoBlock block = (IsoBlock) i.next();
            if (currentBlock == block)
               continue;

            IsoLocation iterateBlockLoc = block.getAbsoluteLocation();
            if (!iterateBlockLoc.equals(blockLoc))
               continue;

            int paintOrder = block.getPaintOrderPosition();

            if (paintOrder >= largestPaintOrder) {
               block.setPaintOrderPosition(paintOrder + 1);
               myJIsoWorld_.setPaintOrderPosition(block.graphicalRepresentation().toJComponent(),
                     paintOrder + 1);
            }
         }

      } else { // goes after all other blocks at this location
         // With no block to precede, the new block takes the position after the numSameLoc others,
         // e.g. 2 when two blocks already share the cell.
         largestPaintOrder = numSameLoc;
      }

      currentBlock.setPaintOrderPosition(largestPaintOrder);
      myJIsoWorld_.setPaintOrderPosition(currentBlock.graphicalRepresentation().toJComponent(), largestPaintOrder);

   }

   protected void removeFromPaintOrder(IsoBlock block)
   {
      IsoLocation blocloc = block.getAbsoluteLocation();
      Collection blocks = blocksAtLocation(blocloc);
      // Does nothing when the block's cell has no list.
      if (blocks != null) {
         // get current position and invalidate so all function on this block fail.
         int pos = block.getPaintOrderPosition();
         block.setPaintOrderPosition(-1);
         myJIsoWorld_.setPaintOrderPosition(block.graphicalRepresentation().toJComponent(), -1);
         // move the blocks that came after this one down by one position.
         for (Iterator i = blocks.iterator(); i.hasNext();) {
            IsoBlock b = (IsoBlock) i.next();
            if (b == block)
               continue;

            IsoLocation loc = b.getAbsoluteLocation();
            if (loc.equals(blocloc)) {
               int p = b.getPaintOrderPosition();
               if (p > pos)
                  b.setPaintOrderPosition(p - 1);
            }
         }
         // pass the updated positions on to the view
         for (Iterator i = blocks.iterator(); i.hasNext();) {
            IsoBlock b = (IsoBlock) i.next();
            if (b == block)
               continue;

            IsoLocation loc = b.getAbsoluteLocation();
            if (loc.equals(blocloc)) {
               int p = b.getPaintOrderPosition();
               // Only blocks at or above the freed position changed, so only those are sent to the
               // view.
               if (p >= pos)
                  myJIsoWorld_.setPaintOrderPosition(b.graphicalRepresentation().toJComponent(), p);

            }
         }

      }

   }

   // moves the object's blocks into the topmost layers, keeping their relative layer order
   public void putInTopLayer(IsoObject obj)
   {

      // Pairs a block with its current view layer and orders these pairs by ascending layer; any
      // instance can serve as the comparator.
      class CompObj implements Comparator
      {
         public IsoBlock block;
         public int layer;

         public int compare(Object a, Object b)
         {
            int layera = ((CompObj) a).layer;
            int layerb = ((CompObj) b).layer;
            if (layera == layerb)
               return 0;
            if (layera < layerb)
               return -1;
            else
               return 1;
         }

         public CompObj(IsoBlock blck, int lay)
         {
            block = blck;
            layer = lay;
         }
      }

      CompObj[] blocks = new CompObj[obj.numberOfBlocks()];
      int pos = 0;
      // Sorting is guarded by the length check because blocks[0] supplies the comparator.
      if (blocks.length > 0) {

         for (Iterator i = obj.blocksIterator(); i.hasNext();) {
            IsoBlock block = (IsoBlock) i.next();

            CompObj cobj = new CompObj(block, myJIsoWorld_.getLayer(block.graphicalRepresentation()
                  .toJComponent()));
            blocks[pos++] = cobj;
         }

         // pos is now the number of blocks
         Arrays.sort(blocks, blocks[0]);
      }

      // Hands out layers downward from MAX_VALUE, starting with the highest current layer, so
      // relative order is kept: blocks at layers 5, 2, 9 get MAX_VALUE-1, MAX_VALUE-2 and
      // MAX_VALUE.
      int layer = Integer.MAX_VALUE;
      while (pos > 0) {
         CompObj cobj = blocks[--pos];
         myJIsoWorld_.setLayer(cobj.block.graphicalRepresentation().toJComponent(), layer--);
      }
   }

   public void putInDefaultLayer(IsoObject obj)
   {
      for (Iterator i = obj.blocksIterator(); i.hasNext();) {
         IsoBlock block = (IsoBlock) i.next();
         // Gives each block the layer the view chooses for its absolute location.
         myJIsoWorld_.setLayer(block.graphicalRepresentation().toJComponent(), block.getAbsoluteLocation());
      }
   }

   protected void setBlocks()
   {
      // This is called from setSquareSize()
      for (Iterator<Map.Entry> i = blocks_.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = i.next();
         Collection col = (Collection) entry.getValue();
         for (Iterator j = col.iterator(); j.hasNext();) {
            IsoBlock block = (IsoBlock) j.next();
            myJIsoWorld_.setBlock(block.graphicalRepresentation(), block.getAbsoluteLocation(), block.getAbsoluteShift());

         }
      }

   }

   public void setSquareSize(int sideLength)
   {
      // The view is resized before setBlocks so blocks are placed with the new size.
      graphicalRepresentation().setSquareSize(sideLength);
      setBlocks();
   }

   public void setSquareSize(int size, double xsizeinc, double ysizeinc)
   {
      graphicalRepresentation().setSquareSize(size, xsizeinc, ysizeinc);
      setBlocks();
   }

   public void setSquareSize(int size, double xsizeinc, double ysizeinc, int multX, int multY)
   {
      graphicalRepresentation().setSquareSize(size, xsizeinc, ysizeinc, multX, multY);
      setBlocks();
   }

   public int getSquareSize()
   {
      return graphicalRepresentation().getSquareSize();
   }

   public JIsoWorld graphicalRepresentation()
   {
      return myJIsoWorld_;
   }

   public void addObject(IsoObject obj, IsoLocation loc, IsoShift shift)
   {
      // The collision check runs before any state changes, so a throwing add leaves the world
      // untouched.
      if (collision(obj, loc, shift))
         throw new IsoObjectCollision();

      addObjectNoCollision(obj, loc, shift);
   }

   // same as above, except that it won't throw a IsoObjectCollision.
   public void addObjectNoCollision(IsoObject obj, IsoLocation loc, IsoShift shift)
   {
      // The object is bound to this world and positioned first, so its blocks report absolute
      // location and shift for the steps below.
      obj.setWorld(this);
      obj.setReferenceBlockLocation(loc);
      obj.setShift(shift, null);
      for (Iterator<IsoBlock> i = obj.blocksIterator(); i.hasNext();) {
         IsoBlock block = i.next();
         IsoLocation myLoc = block.getAbsoluteLocation();
         IsoShift msh = block.getAbsoluteShift();
         int xOffset = 0;
         if (msh.x > 0.0)
            xOffset = 1;
         int yOffset = 0;
         if (msh.y > 0.0)
            yOffset = 1;
         int zOffset = 0;
         if (msh.z > 0.0)
            zOffset = 1;

         // Registers the block in every cell it touches, widened by a positive shift as in
         // collision.
         for (int x = myLoc.x; x <= myLoc.x + xOffset; ++x) {
            for (int y = myLoc.y; y <= myLoc.y + yOffset; ++y) {
               for (int z = myLoc.z; z <= myLoc.z + zOffset; ++z) {
                  addToBlocks(new IsoLocation(x, y, z), block);
               }
            }
         }

         // The view gets the block's base cell together with the shift passed in for the object.
         myJIsoWorld_.addBlock(block.graphicalRepresentation(), myLoc, shift);

         // Runs after addToBlocks, which insertInPaintOrder requires.
         insertInPaintOrder(block);
      }
   }

   public void moveObject(IsoObject obj, IsoLocation loc, IsoShift shift)
   {
      if (collision(obj, loc, shift))
         throw new IsoObjectCollision();

      // Records the first block's layer before removal; a value within numberOfBlocks of MAX_VALUE
      // marks layers set by putInTopLayer, so the object is put back on top after being re-added.
      int layerValue = -1;

      if (obj.numberOfBlocks() > 0) {
         IsoBlock block = (IsoBlock) obj.blocksIterator().next();
         layerValue = myJIsoWorld_.getLayer(block.graphicalRepresentation().toJComponent());
      }

      removeObject(obj);
      addObjectNoCollision(obj, loc, shift);
      if (layerValue >= Integer.MAX_VALUE - obj.numberOfBlocks())
         putInTopLayer(obj);
   }

   // remove all blocks of this obj
   public void removeObject(IsoObject anobj)
   {
      for (Iterator<IsoBlock> i = anobj.blocksIterator(); i.hasNext();) {
         IsoBlock block = i.next();
         IsoLocation myLoc = block.getAbsoluteLocation();
         IsoShift msh = block.getAbsoluteShift();
         int xOffset = 0;
         if (msh.x > 0.0)
            xOffset = 1;
         int yOffset = 0;
         if (msh.y > 0.0)
            yOffset = 1;
         int zOffset = 0;
         if (msh.z > 0.0)
            zOffset = 1;

         // Uses the block's current shift, so the same cells that were registered on add are
         // cleared.
         for (int x = myLoc.x; x <= myLoc.x + xOffset; ++x) {
            for (int y = myLoc.y; y <= myLoc.y + yOffset; ++y) {
               for (int z = myLoc.z; z <= myLoc.z + zOffset; ++z) {
                  removeFromBlocks(new IsoLocation(x, y, z), block);
               }
            }
         }
         removeFromPaintOrder(block);
         myJIsoWorld_.removeBlock(block.graphicalRepresentation());
      }
      // The object is detached only after all its blocks have left the map and the view.
      anobj.setWorld(null);
   }

   public void removeAllIsoObjects()
   {
      // This can not be done with a simple iterator because removeObject
      // modifies blocks_ when pruning the last block_ of an object.
      for (Iterator<Map.Entry> i = blocks_.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = i.next();
         Collection col = (Collection) entry.getValue();
         for (Iterator j = col.iterator(); j.hasNext();) {
            IsoBlock block = (IsoBlock) j.next();
            removeObject(block.parentObject());
            // at this point col is corrupted and the iterators we have
            // are invalid
            break;
         }
         // Starts a fresh iterator after each removal; the loop ends once removals have emptied
         // the map.
         i = blocks_.entrySet().iterator();
      }
   }

   public void addNonWorldObject(JComponent jcomp)
   {
      // The component goes straight into the view's content pane, outside the block map, so it has
      // no part in collision or paint order.
      graphicalRepresentation().getContentPane().add(jcomp);
   }

   public void removeNonWorldObject(JComponent jcomp)
   {
      graphicalRepresentation().getContentPane().remove(jcomp);
   }

   // returns the IsoBlocks occupying the given location, or null if there are none
   public Collection blocksAtLocation(IsoLocation loc)
   {
      return (Collection) blocks_.get(loc);

   }

   /**
    * View that every add, move, remove and resize updates.
    */
   private JIsoWorld myJIsoWorld_;

   // Maps each absolute IsoLocation to the collection of blocks occupying it.
   private Map blocks_;

   {
      // Runs before the constructor body, so the map exists before any block is added.
      blocks_ = new HashMap();
   }
}
