package domino.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * A JIsoWorld object is a JScrollPane containing a
 * JIsoWorldPane object which itself contains JIsoBlock
 * objects.  JIsoWorld is the JComponent that
 * contains JIsoBlocks and other components in an
 * isometric grid.
 * <p>
 * The grid extends minusxdim squares to the left of the origin, plusxdim squares
 * to the right, and likewise minusydim/plusydim squares in the y direction.
 * </p>
 * <p>
 * Each pane has an invisible padding around the board, so that the viewport
 * can keep a focus point at a fixed position even near the edges of the board.
 * </p>
 *
 * @see #setSquareSize(int,double,double)
 */

public class JIsoWorld extends JScrollPane {

  /**
   * Layer numbers pack y, x and z into one int. With these bounds x and y must lie in [-2048,
   * 2047] and z in [-32, 31], or layers overlap. The largest value is 4096*4096*64-1 = 2^30-1,
   * which fits in an int.
   */
  private final static int XDIM_MAX=4096;
  private final static int YDIM_MAX=4096;
  private final static int ZDIM_MAX=64;

  /**
   * The board reserves |4*offset| extra pixels per axis, and blocks are placed relative to height
   * 4. With negative offsets, heights 0 to 4 fall inside that margin.
   */
  private static final int MAXZ_TO_TAKE_INTO_ACCOUNT_FOR_SIZING_BOARD=4;
  private static final int MIN_SQUARE_SIZE=10;  // Make sure this is not zero, otherwise the board scaling breaks down

  /**
   * The relative offsets are kept so the pixel offsets can be recomputed from them after each
   * rescale, instead of rounding an already rounded value again.
   */
  private double xoffsetRel_,yoffsetRel_;
  private int xoffset_,yoffset_;
  private int squareSide_;

  private int plusxdim_,minusxdim_;
  private int plusydim_,minusydim_;

  /**
   * Paddings are pixels outside the board that let the viewport hold a focus point near an edge.
   * They are recomputed by setSquareSize and refocusViewport.
   */
  private int leftpadding_;
  private int toppadding_;
  private int rightpadding_;
  private int bottompadding_;
  /**
   * boardWidth_/boardHeight_ exclude the padding. They are set by setPrefSize.
   */
  private int boardWidth_;
  private int boardHeight_;
  private JIsoWorldPane myBoardPane_;

  public int xOffset() {
    return xoffset_;
  }

  public int yOffset() {
    return yoffset_;
  }

  /**
   * The following four methods show the size of the Board. Using the square size, one
   * can determine exactly how many pixels are involved.
   */

  public int plusXDim() {
    return plusxdim_;
  }

  public int minusXDim() {
    return minusxdim_;
  }

  public int plusYDim() {
    return plusydim_;
  }

  public int minusYDim() {
    return minusydim_;
  }

  /**
   * Returns the pane that holds the blocks.
   */

  public JComponent getContentPane() {
    return myBoardPane_;
  }

  /**
   * Translate a point in viewport coordinates to a Point on the board.
   */

  public Point translateToBoard(Point panelpos) {
    // Example: view position (100,50), leftpadding 30, toppadding 0, panel point (10,10) gives
    // board point (80,60).
    Point screenpos=getViewport().getViewPosition();
    Point boardpos=new Point(
        panelpos.x+screenpos.x-leftpadding_,
        panelpos.y+screenpos.y-toppadding_);
    return boardpos;
  }

  /**
   * Translate a point in board coordinates to a Point in the JViewport, eg, a board coordinate
   * currently displayed on the JViewport.
   */

  public Point translateToViewport(Point panelpos) {
    Point screenpos=getViewport().getViewPosition();
    Point jvpos=new Point(panelpos.x-screenpos.x+leftpadding_,panelpos.y-screenpos.y+toppadding_);
    return jvpos;
  }

  /**
   * Translate a normalized board point to one on the Viewport.  (See translateToBoardNormalized)
   */

  public Point translateNormalizedToViewport(Point2D.Double normal) {
    // Inverse of translateToBoard applied to a normalized point scaled by the current board size.
    Point screenpos=getViewport().getViewPosition();
    Point jvpos=new Point((int)Math.round(normal.x*boardWidth_)-screenpos.x+leftpadding_,
        (int)Math.round(normal.y*boardHeight_)-screenpos.y+toppadding_);
    return jvpos;
  }

  /**
   * Given a point in the JViewport, translate it to a normalized board point,
   * which expresses the coordinate as a normalized point relative to a normalized
   * board with boardwidth, boardheight of 1.
   */

  public Point2D.Double translateToBoardNormalized(Point boardViewportPos) {
    Point boardpos=translateToBoard(boardViewportPos);
    // Points in the padding give values below 0 or above 1.
    return new Point2D.Double((double)boardpos.x/boardWidth_,(double)boardpos.y/boardHeight_);
  }


  /**
   * Translate a point in viewport coordinates to an IsoLocation object setting the z value
   * to be zheight.
   */
  public IsoLocation translateToIsoWorld(Point panelpos,int zheight) {
    return translateToIsoWorld(panelpos,zheight,null);
  }
  /**
   * Translate a point in viewport coordinates to an IsoLocation and IsoShift object, setting
   * the z entry to to be zheight for the IsoLocation, and the IsoShift is the remainder
   * of the tile if IsoLocation held integer values.
   */
  public IsoLocation translateToIsoWorld(Point panelpos,int zheight,IsoShift shift) {
    Point boardpos=translateToBoard(panelpos);

    // Undoes setBlock's placement at the given height. Example: side 40, xoffset -10, minusxdim 5,
    // zheight 0 gives x = (bx-30-200)/40, so bx 230 is square 0.
    double xdub=(double)(boardpos.x-(1+zheight-MAXZ_TO_TAKE_INTO_ACCOUNT_FOR_SIZING_BOARD)*xoffset_-minusxdim_*squareSide_)/squareSide_;
    double ydub=(double)(boardpos.y-(1+zheight-MAXZ_TO_TAKE_INTO_ACCOUNT_FOR_SIZING_BOARD)*yoffset_-minusydim_*squareSide_)/squareSide_;
    // Floor, not a cast, so points left of or above the origin land in square -1: -0.25 gives -1
    // with shift 0.75.
    int xdim=(int)Math.floor(xdub);
    int ydim=(int)Math.floor(ydub);

    if (shift!=null) {
      shift.x=xdub-xdim;
      shift.y=ydub-ydim;
      shift.z=0;
    }

    return new IsoLocation(xdim,ydim,zheight);
  }

  /**
   * Move the viewport a certain number of pixels relative to the current pixel position.
   */

  public void moveViewportRelative(int xincrdif,int yincrdif) {
    Point pnt=getViewport().getViewPosition();
    pnt.x+=xincrdif;
    pnt.y+=yincrdif;
    moveViewportAbsolute(pnt.x,pnt.y);
  }


  /**
   * @param jvxnew  this is a pixel position in a JViewport.
   * @param jvynew  this is a pixel position in a JViewport.
   * <p>
   * Move the viewport so that the top-left corner of the viewport points to coordinates on the
   * board specified by jvxnew and jvynew in a JViewport.
   * While doing this, ensure that the Viewport does not go outside of the
   * Isoworld pane.
   */

  public void moveViewportAbsolute(int jvxnew,int jvynew) {
    JViewport jv=getViewport();
    Dimension jvsize=jv.getExtentSize();
    Dimension jbsize=jv.getViewSize();
    // Clamp at the right/bottom first, then at 0. If the view is narrower than the extent, the 0
    // clamp wins.
    int dx=jvxnew+jvsize.width-jbsize.width;
    int dy=jvynew+jvsize.height-jbsize.height;
    if (dx>0) jvxnew-=dx;
    if (dy>0) jvynew-=dy;
    if (jvxnew<0) jvxnew=0;
    if (jvynew<0) jvynew=0;
    Point pos=new Point(jvxnew,jvynew);
    jv.setViewPosition(pos);
  }

  /**
   * Return the size in one dimension of a square of a tile at the base
   */
  public int getSquareSize() {
    return squareSide_;
  }

  /**
   * Creates a new JIsoWorld.
   *
   * @param xmindim      Number of squares to the left of the origin.
   * @param xplusdim     Number of squares to the right of the origin.
   * @param ymindim      Number of squares above the origin.
   * @param yplusdim     Number of squares below the origin.
   * @param squareSide   The side of a square at its base.
   * @param xoffsetRel   The offset (relative to squareSide) in the x direction on the base as a function of
   *                     the z value.
   * @param yoffsetRel   As xoffsetRel, but representing the offset on the y base.
   */

  public JIsoWorld(int xmindim,int xplusdim,int ymindim,int yplusdim,int squareSide,double xoffsetRel,double yoffsetRel) {
    // Scrollbars always show, so the extent size does not change when the view grows or shrinks.
    // The padding computed from the extent stays valid after setPrefSize.
    super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    xoffsetRel_=xoffsetRel;
    yoffsetRel_=yoffsetRel;
    squareSide_=squareSide;

    // Offsets are whole pixels. Example: rel -0.25, side 40 gives -10.
    xoffset_=(int)Math.round(xoffsetRel*squareSide);
    yoffset_=(int)Math.round(yoffsetRel*squareSide);
    minusxdim_=xmindim;
    plusxdim_=xplusdim;
    minusydim_=ymindim;
    plusydim_=yplusdim;

    leftpadding_=0;
    toppadding_=0;
    rightpadding_=0;
    bottompadding_=0;


    // The pane constructor calls setPrefSize, which reads the dims, side and offsets. These must
    // all be set before this line.
    myBoardPane_=new JIsoWorldPane(this);
    setViewportView(myBoardPane_);
    setBorder(null);
  }  // end of constructor for JIsoWorld

  /**
   * This adds extra lines to one side of the board.
   * physicaldim is 0 for minus x, 1 for plus x, 2 for minus y, 3 for plus y.
   * increment is positive to add space, negative to decrease space.
   */

  public void addLines(int physicaldim,int increment) {
    Dimension extent=getViewport().getExtentSize();
    // This is the viewport center, not its top-left corner.
    Point topleft=new Point(extent.width>>1,extent.height>>1);

    // Keep the board point at the center of the viewport (the fixing node) in place.
    Point fixingnode=translateToBoard(topleft);

    int xpixeladj=0,ypixeladj=0;
    switch(physicaldim) {
      case 0:
        // Adding lines on the minus side pushes all existing content right or down by the added
        // squares. The fixing node follows it, and the shift is passed on so the components move
        // too.
        int oldminusxdim=minusxdim_;
        minusxdim_+=increment;
        if (minusxdim_<0) minusxdim_=0;
        // Uses the change after clamping. Example: minusxdim 2, increment -5, side 40 gives 0 and
        // -80.
        xpixeladj=(minusxdim_-oldminusxdim)*squareSide_;
        fixingnode.x+=xpixeladj;
        break;
      case 1:
        // The plus sides grow away from the origin, so existing content does not move.
        plusxdim_+=increment;
        if (plusxdim_<0) plusxdim_=0;
        break;
      case 2:
        int oldminusydim=minusydim_;
        minusydim_+=increment;
        if (minusydim_<0) minusydim_=0;
        ypixeladj=(minusydim_-oldminusydim)*squareSide_;
        fixingnode.y+=ypixeladj;
        break;
      case 3:
        plusydim_+=increment;
        if (plusydim_<0) plusydim_=0;
        break;
      default:
        // Nothing has been changed yet when this throws.
        throw new IllegalArgumentException();
    }

    // The board size must be updated first, since the fixing node is normalized by the new
    // boardWidth_/boardHeight_.
    myBoardPane_.setPrefSize();
    myBoardPane_.refocusViewport(xpixeladj,ypixeladj,(double)fixingnode.x/boardWidth_,(double)fixingnode.y/boardHeight_,topleft.x,topleft.y);
  }


  /**
   * Add a JIsoBlock object jb which is placed at position ibloc in the JIsoWorld object.
   *
   * @param jb   The block to be added.
   * @param ibloc The base position of the isoblock.
   * @param shift Additional offsets, normalized to the square size.
   */
  public void addBlock(JIsoBlock jb,IsoLocation ibloc,IsoShift shift) {
    myBoardPane_.addBlock(jb,ibloc,shift);
  }

  /**
   * Remove a JIsoBlock object jb from the JIsoWorld object and repaint the region it occupied.
   *
   * @param jb      The JIsoBlock object to remove.
   */

  public void removeBlock(JIsoBlock jb) {
    myBoardPane_.removeBlock(jb);
  }

  /**
   * Sets the square size (and scales the viewport view accordingly), keeping the
   * board point at the center of the viewport in place.
   */
  public void setSquareSize(int newwidth) {
    myBoardPane_.setSquareSize(newwidth);
  }

  /**
   * Sets the square size (and scales the viewport view accordingly) resetting the view
   * in such a way that the normalized (x,y) position stays at its current position
   * in the viewport (if possible).
   * <p>
   * This normalized position is the board position relative to a total board
   * size of 1 in both the horizontal and vertical directions.
   */
  public void setSquareSize(int newwidth,double xfocusprop,double yfocusprop) {
    myBoardPane_.setSquareSize(newwidth,xfocusprop,yfocusprop);
  }

  /**
   * Sets the square size (and scales the viewport view accordingly) resetting the view
   * in such a way that the normalized (x,y) position points to the pixel position
   * relative to the viewport defined by (jvxfocus,jvyfocus).
   * <p>
   * This normalized position is the board position relative to a total board
   * size of 1 in both the horizontal and vertical directions.
   */
  public void setSquareSize(int newwidth,double xfocusprop,double yfocusprop,int jvxfocus,int jvyfocus) {
    myBoardPane_.setSquareSize(newwidth,xfocusprop,yfocusprop,jvxfocus,jvyfocus);
  }

  /**
   * Refocuses the viewport position in order to put the normalized (xprop,yprop) original board position
   * at the point (jvxfocus,jvyfocus) relative to the Viewport.
   */
  public void refocusViewport(int xdif,int ydif,double xfocusprop,double yfocusprop,int jvxfocus,int jvyfocus) {
    myBoardPane_.refocusViewport(xdif,ydif,xfocusprop,yfocusprop,jvxfocus,jvyfocus);
  }

  /**
   * Sets the screen position of a block according to its IsoLocation and IsoShift.
   */
  public void setBlock(JIsoBlock jb,IsoLocation ibloc,IsoShift shift) {
    myBoardPane_.setBlock(jb,ibloc,shift);
  }


  /**
   * Returns the layer of the JIsoWorld object in which the component 'comp' resides.
   */

  public int getLayer(Component comp) {
    return myBoardPane_.getLayer(comp);
  }


  /**
   * Specifically sets the layer for comp.
   */

  public void setLayer(Component comp,int layer) {
    myBoardPane_.setLayer(comp,layer);
  }

  /**
   * setLayer again, but the layer is derived from the IsoLocation.
   */
  public void setLayer(Component comp,IsoLocation isoloc) {
    myBoardPane_.setLayer(comp,myBoardPane_.layerFor(isoloc));
  }

  /**
   * Similar to setLayer, but instead of setting a layer, set the position within the layer.
   */

  public void setPaintOrderPosition(Component comp,int value) {
    myBoardPane_.setPosition(comp,value);
  }

  /**
   * Scrolls one square per unit or block. The view keeps its preferred size instead of tracking
   * the viewport.
   */
  protected static class JIsoWorldPane extends JLayeredPane implements Scrollable {
    final JIsoWorld owner;

    public Dimension getPreferredScrollableViewportSize() {return getPreferredSize();}
    public int getScrollableUnitIncrement(Rectangle a,int b,int c) {return owner.squareSide_;}
    public int getScrollableBlockIncrement(Rectangle a,int b,int c) {return owner.squareSide_;}
    public boolean getScrollableTracksViewportWidth() {return false;}
    public boolean getScrollableTracksViewportHeight() {return false;}

    // setPrefSize() is called after a square dimension is changed.
    // In other words, after the squareSide length is changed.

    private void setPrefSize() {
      // The +1 is the origin square. Example: 5 minus, 5 plus, side 40, xoffset -10 gives 11*40+40
      // = 480.
      int xdim=owner.minusxdim_+owner.plusxdim_+1;
      int ydim=owner.minusydim_+owner.plusydim_+1;
      owner.boardWidth_=(owner.squareSide_*xdim+Math.abs(MAXZ_TO_TAKE_INTO_ACCOUNT_FOR_SIZING_BOARD*owner.xoffset_));
      owner.boardHeight_=(owner.squareSide_*ydim+Math.abs(MAXZ_TO_TAKE_INTO_ACCOUNT_FOR_SIZING_BOARD*owner.yoffset_));
      setPreferredSize(new Dimension(owner.boardWidth_+owner.leftpadding_+owner.rightpadding_,
          owner.boardHeight_+owner.toppadding_+owner.bottompadding_));
    }

    /**
     * owner's fields must already be set, because setPrefSize reads them here.
     */
    public JIsoWorldPane(JIsoWorld ownerNew) {
      owner=ownerNew;
      setPrefSize();
      // Keep the center of the viewport fixed when the world is resized
      owner.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          Dimension jvsize=owner.getViewport().getExtentSize();
          // On resize, the board point under the viewport center is put back under the center of
          // the new extent.
          Point2D.Double boardpos=owner.translateToBoardNormalized(new Point(jvsize.width>>1,jvsize.height>>1));
          refocusViewport(0,0,boardpos.x,boardpos.y,jvsize.width>>1,jvsize.height>>1);
        }
      });
    }


    public void setBlock(JIsoBlock jb,IsoLocation newLoc,IsoShift shift) {
      // Bounds are widened by one offset so the raised part of the block fits.
      int curwidth=owner.squareSide_+Math.abs(owner.xoffset_);
      int curheight=owner.squareSide_+Math.abs(owner.yoffset_);
      int X1=(owner.xoffset_<0?1:0);
      int Y1=(owner.yoffset_<0?1:0);
      int precomp=MAXZ_TO_TAKE_INTO_ACCOUNT_FOR_SIZING_BOARD;

      // Linear transformation: the x,y position is scaled by the square side, and
      // each level of height adds the x/y offset relative to the base height.
      int newBlockX=(int)Math.round(owner.leftpadding_+(newLoc.x+owner.minusxdim_+shift.x)*owner.squareSide_+(X1+newLoc.z-precomp+shift.z)*owner.xoffset_);
      int newBlockY=(int)Math.round(owner.toppadding_+(newLoc.y+owner.minusydim_+shift.y)*owner.squareSide_+(Y1+newLoc.z-precomp+shift.z)*owner.yoffset_);

      Component comp=jb.toJComponent();
      comp.setBounds(newBlockX,newBlockY,
          curwidth,
              curheight);
      // The block gets the current offsets, which change with the square size.
      jb.setIsoOffsets(owner.xoffset_,owner.yoffset_);

      comp.repaint();
    }

    // Packs the location into a layer number so that blocks further down and further right paint on top
    public int layerFor(IsoLocation iloc) {
      // Higher layers paint on top in a JLayeredPane. y dominates, then x, then z, so blocks
      // further down, then further right, then higher are drawn over others.
      int layervalpre=(iloc.y+YDIM_MAX/2)*XDIM_MAX*ZDIM_MAX+
          (iloc.x+XDIM_MAX/2)*ZDIM_MAX+(iloc.z+ZDIM_MAX/2);
      return layervalpre;
    }

    public void addBlock(JIsoBlock jb,IsoLocation ibloc,IsoShift shift) {
      // The block is added with its layer first, then setBlock gives it bounds.
      add(jb.toJComponent(),new Integer(layerFor(ibloc)));
      setBlock(jb,ibloc,shift);
    }

    public void removeBlock(JIsoBlock jb) {
      // Bounds are taken before removal so the vacated region can be repainted.
      Rectangle region=jb.toJComponent().getBounds(null);
      remove(jb.toJComponent());
      repaint(region);
    }

    /**
     * Set the size of squares, keeping the center of the viewport in place.
     */
    public void setSquareSize(int newwidth) {
      Dimension jvsize=owner.getViewport().getExtentSize();
      Point2D.Double boardpos=owner.translateToBoardNormalized(new Point(jvsize.width>>1,jvsize.height>>1));
      setSquareSize(newwidth,boardpos.x,boardpos.y);
    }

    public void setSquareSize(int newwidth,double xfocusprop,double yfocusprop) {
      // The focus keeps its current viewport position.
      Point jvfocus=owner.translateToViewport(new Point((int)Math.round(xfocusprop*owner.boardWidth_),
          (int)Math.round(yfocusprop*owner.boardHeight_)));
      setSquareSize(newwidth,xfocusprop,yfocusprop,jvfocus.x,jvfocus.y);
    }

    /**
     * Scales the board to the new square size and places the normalized focus point
     * (xfocusprop,yfocusprop) at the viewport position (jvxfocus,jvyfocus), adding padding
     * where the board cannot be scrolled far enough.
     */
    public void setSquareSize(int newwidth,double xfocusprop,double yfocusprop,int jvxfocus,int jvyfocus) {
      if (newwidth<MIN_SQUARE_SIZE) newwidth=MIN_SQUARE_SIZE;
      // The current board size is scaled only to place the focus and compute padding. setPrefSize
      // recomputes it exactly below. Example: side 40 to 80, width 480 to 960.
      double widthscale=(double)newwidth/owner.squareSide_;
      owner.boardWidth_=(int)(owner.boardWidth_*widthscale);
      owner.boardHeight_=(int)(owner.boardHeight_*widthscale);

      double xnewactual=xfocusprop*owner.boardWidth_;
      double ynewactual=yfocusprop*owner.boardHeight_;

      JViewport jv=owner.getViewport();
      Point jvcorner=new Point();
      // The view corner is the focus's new board pixel minus where it should appear in the
      // viewport.
      jvcorner.x=(int)Math.round(xnewactual-jvxfocus);
      jvcorner.y=(int)Math.round(ynewactual-jvyfocus);

      owner.leftpadding_=0;
      owner.toppadding_=0;
      // A negative corner cannot be scrolled to, so the shortfall becomes left/top padding and the
      // view sits at 0.
      if (jvcorner.x<0) {
        owner.leftpadding_=(-jvcorner.x);
        jvcorner.x=0;
      }
      if (jvcorner.y<0) {
        owner.toppadding_=(-jvcorner.y);
        jvcorner.y=0;
      }

      Dimension jvsize=jv.getExtentSize();
      // Right/bottom padding extends the view so the extent past the board edge exists at that
      // corner.
      owner.rightpadding_=(jvcorner.x+jvsize.width-owner.boardWidth_);
      owner.bottompadding_=(jvcorner.y+jvsize.height-owner.boardHeight_);
      if (owner.rightpadding_<0) owner.rightpadding_=0;
      if (owner.bottompadding_<0) owner.bottompadding_=0;

      // Offsets are recomputed from the relative values, not scaled from the old pixels.
      owner.squareSide_=newwidth;
      owner.xoffset_=(int)Math.round(owner.xoffsetRel_*owner.squareSide_);
      owner.yoffset_=(int)Math.round(owner.yoffsetRel_*owner.squareSide_);

      // The view must be revalidated to its new preferred size before the position is set, or the
      // position refers to the old view size.
      setPrefSize();
      revalidate();
      jv.validate();
      jv.setViewPosition(jvcorner);
    }

    /**
     * Moves the viewport so that the normalized board position (xfocusprop,yfocusprop)
     * is at (jvxfocus,jvyfocus) in the viewport, adjusting the padding as needed and
     * shifting all components by the change in padding.
     *
     * @param xdif This is how many pixels the origin focus position
     * has changed since the last update of leftpadding.
     * @param ydif This is how many pixels the origin focus position
     * has changed since the last update of toppadding.
     * @param xfocusprop  This is the proportion x location relative to the physical width of
     * the board.
     * @param yfocusprop  This is the proportion y location relative to the physical height of
     * the board.
     * @param jvxfocus   This is the x position in pixels of the JViewport to focus on.
     * @param jvyfocus   This is the y position in pixels of the JViewport to focus on.
     */
    public void refocusViewport(int xdif,int ydif,double xfocusprop,double yfocusprop,int jvxfocus,int jvyfocus) {

      double xnewactual=xfocusprop*owner.boardWidth_;
      double ynewactual=yfocusprop*owner.boardHeight_;
      Point jvcorner=new Point();
      jvcorner.x=(int)Math.round(xnewactual-jvxfocus);
      jvcorner.y=(int)Math.round(ynewactual-jvyfocus);
      // The old padding is kept so components can be moved by the change.
      int xdifold=owner.leftpadding_;
      int ydifold=owner.toppadding_;
      owner.leftpadding_=0;
      owner.toppadding_=0;
      if (jvcorner.x<0) {
        owner.leftpadding_=(-jvcorner.x);
        jvcorner.x=0;
      }
      if (jvcorner.y<0) {
        owner.toppadding_=(-jvcorner.y);
        jvcorner.y=0;
      }

      xdifold=owner.leftpadding_-xdifold+xdif;  // xdif must be added since there are cases where currentpadding doesn't change.
      ydifold=owner.toppadding_-ydifold+ydif;

      // Component positions include the padding, so they shift by the padding change plus
      // xdif/ydif.
      if (xdifold!=0||ydifold!=0) {
        Component[] comps=owner.myBoardPane_.getComponents();
        for (int i=0;i<comps.length;i++) {
          Point jbpoint=comps[i].getLocation();
          comps[i].setLocation(jbpoint.x+xdifold,jbpoint.y+ydifold);
        }
      }

      JViewport jv=owner.getViewport();
      Dimension jvsize=jv.getExtentSize();
      owner.rightpadding_=(jvcorner.x+jvsize.width-owner.boardWidth_);
      owner.bottompadding_=(jvcorner.y+jvsize.height-owner.boardHeight_);
      if (owner.rightpadding_<0) owner.rightpadding_=0;
      if (owner.bottompadding_<0) owner.bottompadding_=0;

      setPrefSize();
      revalidate();
      jv.validate();
      jv.setViewPosition(jvcorner);
    }

  }
}
