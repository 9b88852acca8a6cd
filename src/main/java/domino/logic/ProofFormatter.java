package domino.logic;

/**
 * This class displays FormulaDominoTrees as ASCII natural
 * deduction diagrams.  A tree of Diagrams is built first and
 * then converted to an array of lines of output.
 */
public class ProofFormatter
{
  /**
   * Formats the given tree as a natural deduction diagram.
   *
   * @param tree The tree to be displayed.
   * @return Lines of ASCII output, the top line first.
   */
  public static String[] naturalDeductionDiagram( FormulaDominoTree tree )
  {
    // A fresh assigner means unbound variable names start over for every diagram. Use the other
    // overload to share names across diagrams.
    FormulaDominoTree.UnboundIdAssigner assigner = FormulaDominoTree.UnboundIdAssigner.newAssigner();
    return naturalDeductionDiagramD( tree, assigner ).toStringArray();
  }

  /**
   * Formats the given tree as a natural deduction diagram, naming
   * unbound variables with the given UnboundIdAssigner, so that
   * several diagrams may use the same names.
   *
   * @see #naturalDeductionDiagram(FormulaDominoTree)
   */
  public static String[] naturalDeductionDiagram( final FormulaDominoTree tree,
                                                   FormulaDominoTree.UnboundIdAssigner assigner )
  {
    return naturalDeductionDiagramD( tree, assigner ).toStringArray();
  }


  /**
   * Builds the Diagram for the given tree.  A tree without subtree
   * connections becomes its bracketed root formula; otherwise the
   * root formula is placed under a separator bar above which the
   * subtrees, or the formulas of unconnected subtree connections,
   * are placed side by side.  New bonus squares are appended
   * bracketed to the bar.
   */
  protected static Diagram naturalDeductionDiagramD( final FormulaDominoTree tree,
                                                   FormulaDominoTree.UnboundIdAssigner assigner )
  {
    // The root square must be a FormulaDominoSquare, otherwise this cast throws
    // ClassCastException.
    FormulaDominoSquare rootSquare = (FormulaDominoSquare) tree.rootSquare();
    int ntrees = tree.numberOfSubtreeConnections();
    String rootFormula = rootSquare.toInfixRepresentation( assigner );
    if( ntrees == 0 )
    {
      // A tree without connections is bracketed, like bonus squares, while open connections below
      // are shown unbracketed.
      return new FormulaDiagram( "[" + rootFormula + "]" );
    }
    else
    {
      Diagram[] subdiagrams = new Diagram[ ntrees ];
      String[][] bonusStrings = new String[ ntrees ][];
      for( int subtreeIndex = 0; subtreeIndex < ntrees; subtreeIndex++ )
      {
        FormulaDominoTree subtree = (FormulaDominoTree) tree.subtree( subtreeIndex );
                // An empty subtree connection shows its own formula without brackets, which keeps
                // it apart from a closed leaf.
                if( subtree == null )
        {
          // Nothing attached: show the formula of the subtree connection.
          FormulaDominoSquare defaultLeaf =
            (FormulaDominoSquare) tree.subtreeConnectionSquare( subtreeIndex );
          subdiagrams[ subtreeIndex ] =
            new FormulaDiagram( defaultLeaf.toInfixRepresentation( assigner ) );
        }
        else
        {
          // The recursion passes the same assigner, so a variable has one name throughout the
          // whole diagram.
          subdiagrams[ subtreeIndex ] = naturalDeductionDiagramD( subtree, assigner );
        }

        int n_new_bonus =
          tree.numberOfNewBonusSquaresForSubtreeConnection( subtreeIndex );
        bonusStrings[ subtreeIndex ] =
          new String[ n_new_bonus ];
        for( int bonusIndex = 0; bonusIndex < n_new_bonus; bonusIndex++ )
        {
          FormulaDominoSquare bonusSquare = (FormulaDominoSquare)
            tree.newBonusSquareForSubtreeConnection( subtreeIndex,
                                                     bonusIndex );
          bonusStrings[ subtreeIndex ][ bonusIndex ] =
            "[" + bonusSquare.toInfixRepresentation( assigner ) + "]";
        }
      } // For each subtreeIndex.
      // Bonus strings are collected for every connection, but SeparatorDiagram can only lay them
      // out when all are identical.
      Diagram separators = new SeparatorDiagram( subdiagrams, bonusStrings );
      // The SeparatedDiagram constructor makes itself the separator's parent.
      // separatorBarMinLength() needs that to read the formula length.
      return new SeparatedDiagram( rootFormula, separators );
    }
  } // end naturalDeductionDiagramD()

  /**
   * A separator bar with the subdiagrams placed side by side
   * above it and the bonus square strings appended to it.
   */
  protected static class SeparatorDiagram
    extends Diagram
  {
    /**
     * -1 means not yet computed, since real lengths are never negative. Nothing resets these
     * caches, so the tree must not change after the first length() call.
     */
    private int lengthcache = -1;
    private int separatorbarminlengthcache = -1;


    private Diagram[] subdiagrams_;
    private int nsubs_;

    /**
     * This is true only when every subdiagram has the same bonus strings in the same order.
     * length() and myLine() throw otherwise.
     */
    private boolean allHaveSameBonus_;

    /**
     * The bonus square strings of each subdiagram.
     */
    private String[][] bonusStrings_;


    /**
     * Constructor.  Makes this the parent of each subdiagram.
     */
    public SeparatorDiagram( final Diagram[] subdiagrams,
                             final String[][] bonusStrings )
    {
      subdiagrams_ = subdiagrams;
      nsubs_ = subdiagrams.length;
      bonusStrings_ = bonusStrings;

      allHaveSameBonus_ = true;
      // Each entry is compared with entry 0, so a single subdiagram leaves the flag true. The
      // inner break leaves only the j loop, and the flag stays false after that.
      for( int i = 1; i < nsubs_; i++ )
      {
        if( bonusStrings[ 0 ].length != bonusStrings[ i ].length )
        {
          allHaveSameBonus_ = false;
          break;
        }
        else
          for( int j = 0; j < bonusStrings[ 0 ].length; j++ )
          {
            if( ! bonusStrings[ 0 ][ j ].equals( bonusStrings[ i ][ j ] ) )
            {
              allHaveSameBonus_ = false;
              break;
            }
          }
      }

      for( int i = 0; i < nsubs_; i++ )
      {
        // The parent links are set here, so child diagrams can later read this diagram's length.
        subdiagrams[ i ].setParent( this );
      }
    } // end constructor.

    /**
     * Calculate the width of the separator bar: the lengths of
     * all children plus spacing between them, but at least the
     * minimum length of the parent.
     */
    protected int separatorBarMinLength()
    {
      // Example: subdiagrams of length 5 and 7 give 5+4+7+4-4 = 16. Under a 20-character formula
      // the bar becomes 20.
      if( separatorbarminlengthcache < 0 )
      {
        int separatorminlength = 0;
        for( int i = 0; i < nsubs_; i++ )
        {
          separatorminlength += subdiagrams_[ i ].length() + SPACING;
        }
        // This removes the spacing added after the last subdiagram. nsubs_ is at least 1 because
        // naturalDeductionDiagramD only builds this when ntrees > 0.
        separatorminlength -= SPACING;
        // parent_ must already be set, or this throws NullPointerException.
        int parentminlength = parent_.minLength();
        separatorbarminlengthcache =
          ( parentminlength > separatorminlength )
          ? parentminlength
          : separatorminlength;
      }
      return separatorbarminlengthcache;
    }

    /***
     @inheritDoc
     */
    protected int length()
    {
      if( lengthcache < 0 )
      {
        // Bonus strings are appended right after the bar with no spaces. Example: a bar of 16 plus
        // "[A]" gives 19.
        int combinedlength = separatorBarMinLength();
        if( allHaveSameBonus_ )
        {
          for( int i = 0; i < bonusStrings_[ 0 ].length ; i++ )
          {
            combinedlength += bonusStrings_[ 0 ][ i ].length();
          }
        }
        else
        {
          throw new RuntimeException( "not implemented" );
        }
        lengthcache = combinedlength;
      }
      return lengthcache;
    }

    /***
     @inheritDoc
     */
    protected int minLength()
    {
      // The bar and its bonus strings cannot shrink, so the minimum equals the actual length.
      return length();
    }

    /*****************************
     @inheritDoc

     Only the case where all subdiagrams have the same bonus
     squares is supported.
    ******************/
    protected String myLine()
    {
      if( allHaveSameBonus_ )
        {
          int separatorminlength = separatorBarMinLength();
          StringBuffer bar = new StringBuffer( separatorminlength );
          // The bar gets exactly separatorBarMinLength() dashes, and the bonus strings follow
          // directly.
          while( separatorminlength-- > 0 )
            {
              bar.append( '-' );
            }
          for( int i = 0; i < bonusStrings_[ 0 ].length ; i++ )
            {
              bar.append( bonusStrings_[ 0 ][ i ] );
            }

          return bar.toString();
        }
      else
        {
          throw new RuntimeException( "not implemented" );
        }

    } // myLine

    /*****************************
     @inheritDoc
    ******************/
    protected String[] subdiagramToStringArray()
    {
      String[][]subdiagstrings = new String[ nsubs_ ][];
      int[] padlengths = new int[ nsubs_ ];
      for( int i = 0; i < nsubs_ ; i++ )
        {
          subdiagstrings[ i ] = subdiagrams_[ i ].toStringArray();
          padlengths[ i ] = subdiagrams_[ i ].length() + SPACING;
        }
      // The last column gets no trailing spacing but is still padded to its own length.
      padlengths[ nsubs_ - 1 ] -= SPACING;

      // The tallest subdiagram determines the number of lines.
      int nroutlines = subdiagstrings[ 0 ].length;
      for( int i = 1; i < nsubs_; i++ )
        {
          if( subdiagstrings[ i ].length > nroutlines )
            {
              nroutlines = subdiagstrings[ i ].length;
            }           
        }

      // Fill out; shorter subdiagrams are aligned at the bottom.
      String[] outlines = new String[ nroutlines ];
      for( int herei = 0; herei < nroutlines; herei++ )
        {
          StringBuffer thisline = new StringBuffer();

          for( int si = 0; si < nsubs_; si++ )
            {

              // How many spaces to print:
              int n_to_pad = padlengths[ si ];

              // What to print at all:
              int subi = herei + subdiagstrings[ si ].length - nroutlines;
              if( subi >= 0 )
                {
                  String subline = subdiagstrings[ si ][ subi ];
                  thisline.append( subline );
                  n_to_pad -= subline.length();
                }

              // Padding puts the next column at the right offset. A line longer than its pad
              // length makes n_to_pad negative, and then no padding is added.
              while( n_to_pad-- > 0 )
                {
                  thisline.append( ' ' );
                }

            } // For si
          outlines[ herei ] = thisline.toString();
        } // For herei

      return outlines;
    } // subdiagramToStringArray
  } // end SeparatorDiagram inner class


  /**
   * A formula with a separator diagram above it.
   */
  protected static class SeparatedDiagram
    extends Diagram
  {
    private int lengthcache = -1;
    private String formula_;
    private Diagram separator_;

    /**
     * Constructor.
     *
     * @param formula_ The text of the formula.
     * @param sep Diagram which is placed above the formula.
     */
    public SeparatedDiagram( final String formula_,
                             final Diagram sep )
    {
      this.formula_ = formula_;
      separator_ = sep;
      sep.setParent( this );
    }

    /***
     @inheritDoc

     This is the length of my formula.
     */
    protected int minLength()
    {
      return formula_.length();
    }

    /**
     * This method calculates the length of my formula
     * or the length of the separator, whichever
     * is longer.
     */
    protected int length()
    {
      if( lengthcache < 0 )
      {
        // The formula is returned unpadded by myLine(), so it sits left-aligned under a longer
        // bar.
        int diagramlength = separator_.length();
        if( diagramlength > minLength() )
        {
          lengthcache = diagramlength;
        }
        else
        {
          lengthcache = minLength();
        }
      }
      return lengthcache;
    }

    /***
     Returns the text of my formula.
     */
    protected String myLine()
    {
      return formula_;
    }

    /**
     Returns the lines of the separator.
     */
    protected String[] subdiagramToStringArray()
    {
      return separator_.toStringArray();
    }
  } // end SeparatedDiagram class.


  /**
   * A node in a tree of Diagrams, each representing a part
   * of the textual output.
   */
  protected abstract static class Diagram
  {
    /**
     * The diagram this one is nested in, or null.
     */
    protected Diagram parent_ = null;

    /*****************************
     Returns the lines of the subdiagrams followed by my own line.
    ******************/
    public String[] toStringArray()
    {
      // Subdiagram lines come first and this diagram's own line last, so the root formula ends up
      // at the bottom.
      String[] subdiag = subdiagramToStringArray();
      String[] me = new String[1 + subdiag.length];
      if( subdiag.length > 0 )
        {
          System.arraycopy( subdiag, 0, me, 0, subdiag.length );
        }
      me[ subdiag.length ] = myLine();
      return me;
    }

    protected abstract String myLine();

    protected abstract int length();

    protected abstract int minLength();

    protected abstract String[] subdiagramToStringArray();

    protected void setParent( Diagram p )
    {
      parent_ = p;
    }
      
  } // end Diagram class


  /**
   * A FormulaDiagram is a diagram consisting of a single formula.
   */
  protected static class FormulaDiagram
    extends Diagram
  {
    private String formula_;

    /**
     * Constructor.
     *
     * @param formula The text of the formula.
     */
    public FormulaDiagram( final String formula )
    {
      formula_ = formula;
    }

    /**
     * Returns the text of the formula.
     */
    protected String myLine()
    {
      return formula_;
    }

    /*****************************
     Returns the length of the formula text.
    ******************/
    protected int minLength()
    {
      return formula_.length();
    }

    /*****************************
     Returns the length of the formula text.
    ******************/
    protected int length()
    {
      return formula_.length();
    }

    /**
     * A FormulaDiagram has no subdiagrams.
     * @return a zero-length String[].
     */
    protected String[] subdiagramToStringArray()
    {
      return new String[ 0 ];
    }
  } // end FormulaDiagram class.


  /*****************************
   * Spaces between subdiagrams placed side by side.
   */
  static final int SPACING = 4;

} // end ProofFormatter class.
