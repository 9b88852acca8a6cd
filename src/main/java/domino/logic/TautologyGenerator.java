package domino.logic;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * This class generates random proofs of tautologies by
 * combining rule tiles.
 *
 * Random choices are weighted by Doubles, each of which
 * must be at least 1e-7.
 */
public class TautologyGenerator
{
  /**
   * Debugging switch; not used.
   */
  private static final boolean debugRules = false;

  /** Rule tiles; they are cloned before each use. */
  protected DominoTree tndTile = createTNDTile(),
    peTile = createPETile(),
    mpTile = createMPTile();

  /** Creates the tile for the rule of the excluded third. */
  protected static DominoTree createTNDTile()
  {
    return FormulaDominoTree.newFromInfix( "X0", new String[]{ "_|_" }, new String[]{ "X0->_|_" } );
  }

  /** Creates the tile for implication introduction. */
  protected static DominoTree createPETile()
  {
    return FormulaDominoTree.newFromInfix( "X0->X1", new String[]{ "X1" }, new String[]{ "X0" } );
  }

  /** Creates the tile for implication elimination. */
  protected static DominoTree createMPTile()
  {
    return FormulaDominoTree.newFromInfix( "X1", new String[]{ "X0", "X0->X1" }, null );
  }


  /** The source of all random choices. */
  protected Random myRandom;

  /**
   * This constructor creates its own underlying Random
   * seeded from Math.random() and the current time.
   */
  public TautologyGenerator()
  {
    // The product may overflow; Java wraps it, and the value only serves as a seed.
    myRandom =
      new Random( (long) ( Math.random() * Long.MAX_VALUE ) * System.currentTimeMillis() );
  }

  /**
   * This constructor uses the given random
   * number generator.
   */
  public TautologyGenerator( Random gen )
  {
    // Passing a generator with a known seed makes the proofs reproducible.
    myRandom = gen;
  }

  /**
   * Picks the indices of the given weights in a random order,
   * where an index with a higher weight tends to come earlier.
   *
   * @param weights A Double weight for each possible outcome.
   * @return A Vector of Integer indices into weights.
   * @exception IllegalArgumentException if weights is null,
   * weights is empty, or if any entries of weights are &lt; 1e-7.
   */
  public Vector randomPick( List weights )
  {
    if( weights == null || weights.isEmpty() )
    {
      throw new IllegalArgumentException();
    }
    final Vector results = new Vector( weights.size() );
    // Working on a copy leaves the caller's list untouched. Chosen entries are marked -1.0 in the
    // copy only.
    final Vector partials = new Vector( weights );
    //--- Find the sum and check the weights.
    double sum = 0.0;
    Iterator it = partials.iterator();
    while( it.hasNext() )
    {
      double i = ( (Double) it.next() ).doubleValue();
      // Weights must be at least 1e-7, so none can be mistaken for the negative "already chosen"
      // mark.
      if( i < 1e-7 )
      {
        throw new IllegalArgumentException();
      }
      sum += i;
    }

    //--- Select one index per round.
    for( int selectionNumber = 0;
         selectionNumber < partials.size();
         selectionNumber++ )
    {
      //--- Take a rand.
      final double rand = myRandom.nextDouble();
      // Only unchosen items add to the cumulative share, and sum shrinks after each pick so the
      // rest renormalize. Example: weights 1,3 with rand 0.5 picks 1 (0.25 < 0.5 ≤ 1.0), then sum
      // is 1 and item 0 follows.
      double prepartition = 0.0;
      int unchosen = 0;
      for( int itemNumber = 0;
           itemNumber < partials.size();
           itemNumber++ )
      {
        double dbl = ( (Double) partials.get( itemNumber ) ).doubleValue();
        if( dbl < 0.0 )
        {
          // Already chosen.
        }
        else
        {
          prepartition += dbl / sum;
          // The last one left is chosen even if rounding keeps prepartition below rand.
          if( rand <= prepartition || ++unchosen == partials.size() - selectionNumber )
          {
            partials.set( itemNumber, new Double( -1.0 ) );
            sum -= dbl;
            results.add( new Integer( itemNumber ) );
            break;
          }
        }
      }
    } // end for selectionNumber
    // Every index appears exactly once, so the result is a full weighted permutation.
    return results;
  } // end method randomPick

  /**
   * Picks ordered pairs of distinct indices of the given
   * weights in a random order, where a pair is weighted by the
   * product of the normalized weights of its elements.
   *
   * @param weights A Double weight for each index.
   * @return A Vector of Integers, two consecutive entries per pair.
   * @exception IllegalArgumentException if weights is null, has
   * fewer than two entries, or if any entries are &lt; 1e-7.
   *
   * @see #randomPick
   */
  public Vector randomPairPick( Vector weights )
  {
    // With fewer than two weights there is no pair of distinct indices.
    if( weights == null ||
        weights.size() < 2 )
      throw new IllegalArgumentException();

    // Find the sum.
    int len = weights.size();
    Iterator it = weights.iterator();
    double sum = 0.0;
    while( it.hasNext() )
      {
        double dbl = ( (Double) it.next() ).doubleValue();
        if( dbl < 1e-7 ) throw new IllegalArgumentException();
        sum += dbl;
      }

    // Weight of each ordered pair (i, j) with i != j.
    Vector pairWeights = new Vector( len * (len - 1) );
    for( int i = 0; i < len; i++ )
      for( int j = 0; j < len; j++ )
        if( j == i )
          continue;
        else
          {
            double dbl = ( (Double) weights.get( i ) ).doubleValue() / sum *
                         ( ( (Double) weights.get( j ) ).doubleValue() / sum );
            pairWeights.add( new Double( dbl ) );
          }

    // Pick pairs.
    Vector picked = randomPick( pairWeights );

    // Decode each picked pair number back into its two indices.
    Vector results = new Vector( 2 * len * (len - 1) );
    it = picked.iterator();
    while( it.hasNext() )
      {
        int num = ( (Integer) it.next() ).intValue();
        // Example with len 3: num 3 gives first 1 and second 1, and the skip over the diagonal
        // makes second 2. That is the pair (1,2).
        int first = num / ( len - 1 );
        int second = num % (len - 1);
        if( second >= first ) second++;
        results.add( new Integer( first ) );
        results.add( new Integer( second ) );
      }

    // Each ordered pair appears once, so both (i,j) and (j,i) are tried.
    return results;
  }
  // end method randomPairPick

  /**
   * Generates a random proof of a tautology.  Starting from
   * single-formula trees, rules are applied until a single tree
   * without open leaves remains.
   *
   * @param ntrees How many trees to start with.
   * @param weights Four weights: for the excluded third, for
   * implication introduction, for implication elimination and for
   * closing a leaf with a bonus square.
   * @param withvars Whether the unbound variables of the result are
   * bound to the names A, B, ..., Z, AA, ...
   *
   * @exception IllegalArgumentException If ntrees &lt; 1,
   * or if weights is null or does not have four entries.
   * @exception RuntimeException If no rule can be applied.
   */
  public FormulaDominoTree randomTautologyProof( final int ntrees,
                                         final Vector weights,
                                         boolean withvars )
  {
    if( weights == null ||
        weights.size() != 4 ||
        ntrees <= 0 )
    {
      throw new IllegalArgumentException();
    }
    final Vector trees = new Vector( ntrees );
    for( int i = 0; i < ntrees; ++i )
    {
      FormulaDominoTree tree =
        FormulaDominoTree.newFromInfix( "X0", new String[]{ "X0" }, null );
      trees.add( tree );
    }

    // The loop runs until one tree without open leaves remains. The list never empties, because a
    // tree is only removed when at least two exist.
    while( trees.size() > 1 ||
           ((DominoTree) trees.get(0)).numberOfOpenLeaves() > 0 )
    {
      boolean applied = false;
      // Rebuilt on every pass, because implication elimination shrinks the tree list.
      Vector treeWeights = new Vector( trees.size() );
      for( int i = 0; i < trees.size(); i++ )
      {
        // All trees are equally likely to be chosen.
        treeWeights.add( new Double( 1.0 ) );
      }
      // The rules are tried in a weighted random order, so a rule that cannot be applied falls
      // through to the next one.
      Vector rules = randomPick( weights );
      Iterator ruleit = rules.iterator();
      ruleloop:
      while( !applied && ruleit.hasNext() )
      {
        final int rule = ( (Integer) ruleit.next() ).intValue();
        if( rule == 0 || rule == 1 )
        {
          // Put a one-premise rule under one of the trees.
          final DominoTree ruleTile;
          if( rule == 0 )
          {
            ruleTile = tndTile.cloneDT();
          }
          else
          {
            ruleTile = peTile.cloneDT();
          }

          Vector picks = randomPick( treeWeights );
          for( Iterator itt = picks.iterator(); itt.hasNext(); )
          {
            final int itnum = ( (Integer) itt.next() ).intValue();
            final DominoTree tree = (DominoTree) trees.get( itnum );
            try
            {
              // The tree goes under connection 0 of the new tile. On success the tile becomes the
              // new root, so it replaces the tree in the list.
              tree.attachTo( ruleTile, 0 );
              trees.set( itnum, ruleTile );
              applied = true;
              break;
            }
            catch( ConflictingBindException e )
            { // try the next tree
            }
          }
        } // if rule=0, 1
        else if (rule == 2 && trees.size() >= 2 )
        {
          // Put implication elimination under two of the trees.
          final DominoTree ruleTile =
            mpTile.cloneDT();

          // This needs at least two trees, which the rule == 2 condition ensures.
          Vector picks = randomPairPick( treeWeights );
          for( Iterator itt =  picks.iterator(); itt.hasNext(); )
          {
            final int first = ( (Integer) itt.next() ).intValue();
            final int second = ( (Integer) itt.next() ).intValue();
            DominoTree firstTree = (DominoTree) trees.get( first );
            DominoTree secondTree = (DominoTree) trees.get( second );

                                try
                                        {
                                                // The first tree goes to connection 1 and the second
                                                // to connection 0. If the second fails, the first is
                                                // detached so the tile can be tried with the next
                                                // pair.
                                                firstTree.attachTo( ruleTile, 1 );
                                                try
                                                        {
                                                                secondTree.attachTo( ruleTile, 0 );
                                                                // Setting first before removing second keeps index
                                                                // first valid; the removal only shifts later
                                                                // entries.
                                                                trees.set( first,
                                                                                                                ruleTile );
                                                                trees.remove( second );
                                                                applied = true;
                                                                break;
                                                        }
                                                catch( ConflictingBindException e )
                                                        {
                                                          // Undo the first attachment.
                                                          firstTree.detachFromParent();
                                                        }
                                        }
                                catch( ConflictingBindException e )
                                        { // try the next pair
                                        }
          } // for each pair
        }
        else if( rule == 3 )
        {
          // Close an open leaf with a bonus square.
          Vector picks = randomPick( treeWeights );
          for( Iterator itt =  picks.iterator(); itt.hasNext(); )
          {
            final int treeIndex = ( (Integer) itt.next() ).intValue();
            DominoTree tree = (DominoTree) trees.get( treeIndex );
            int n_unfree_leaves = tree.numberOfOpenLeaves();
            // A tree without open leaves has nothing to close, so the next tree is tried.
            if( n_unfree_leaves == 0 ) continue;

            // Collect doubles because the picker wants a vector of doubles
            Vector leafWeights = new Vector( n_unfree_leaves );
            for( int j = 0; j < n_unfree_leaves; j++ )
            {
              leafWeights.add( new Double( 1.0 ) );
            }

            // Picks are open leaf indexes.
            Vector oleafs = randomPick( leafWeights );
            for( Iterator itk = oleafs.iterator(); itk.hasNext(); )
            {
              final int olnum = ( (Integer) itk.next() ).intValue();
              // This turns the open-leaf index into the leaf index that numberOfBonusSquares() and
              // useBonusSquare() expect.
              final int wholenum = tree.indexOfOpenLeaf( olnum );

              int n_free_bonds = tree.numberOfBonusSquares( wholenum );
              if( n_free_bonds == 0 ) continue;

              Vector bonusWeights = new Vector( n_free_bonds );
              for( int j = 0; j < n_free_bonds; j++ )
              {
                bonusWeights.add( new Double( 1.0 ) );
              }

              Vector nums = randomPick( bonusWeights );
              for( Iterator itb = nums.iterator();
                   itb.hasNext(); )
              {
                final int bond = ( (Integer) itb.next() ).intValue();
                try
                {
                  tree.useBonusSquare( wholenum, bond );
                  applied = true;
                  // Jumping to ruleloop leaves all the inner loops. applied then ends the rule
                  // loop, and the outer loop checks again.
                  continue ruleloop;
                }
                catch( ConflictingBindException e )
                {
                  // try the next bonus square
                }
              }
            }
          }
        } // try bonds
      } // for each rule

      // If no rule works for any choice, stop here; otherwise the outer loop would never end.
      if( !applied )
      {
        throw new RuntimeException( "Can't find applicable rule" );
      }
    } // for iteration

    final FormulaDominoTree fin = (FormulaDominoTree) trees.get(0);

    if( withvars )
      {
        try
          {
            byte lastLetter = "Z".getBytes("ISO8859_1")[0];
            byte firstLetter = "A".getBytes("ISO8859_1")[0];
            // Names run A..Z, then AA, BA, ..., ZA, AB, because the first byte changes fastest.
            // After ZZ comes AAA.
            byte[] nameBytes = { firstLetter };

            // Root variables take the first names and leaf variables the following ones, so the
            // two never clash.
            final int rootvars =
              fin.numberOfUnboundVariablesInRoot();

            final int totalvars =
              rootvars +
              fin.numberOfUnboundVariablesInLeaves();

            // Names of all variables.  The root
            // takes the names that come first.
            final String[] rename = new String[ totalvars ];

            for( int i = 0; i < totalvars; i++ )
              {
                rename[ i ] =
                  new String( nameBytes, "ISO8859_1" );
                boolean incremented = false;
                for( int xch = 0; xch < nameBytes.length; xch++)
                  {
                    if( nameBytes[ xch ] < lastLetter )
                      {
                        nameBytes[ xch ]++;
                        incremented = true;
                        break;
                      }
                    else
                      {
                        nameBytes[ xch ] = firstLetter;
                      }
                  } // for ch

                if( ! incremented )
                  {
                    byte[] longer = new byte[ nameBytes.length + 1 ];
                    System.arraycopy( nameBytes, 0, longer, 0, nameBytes.length );
                    nameBytes = longer;
                    nameBytes[ nameBytes.length - 1 ] = firstLetter;
                  } // if incremented
              } // for i

            fin.bindUnboundVariablesInRoot( rename );

            // Counted again after binding the root. The copy below needs this to be no more than
            // totalvars - rootvars.
            final int leafvars =
              fin.numberOfUnboundVariablesInLeaves();
            final String[] leafNames =
              new String[ leafvars ];
            System.arraycopy( rename, rootvars,
                              leafNames, 0,
                              leafvars );
            fin.bindUnboundVariablesInLeaves( leafNames );
          }
        catch( Exception e )
          {
            // This also catches the checked UnsupportedEncodingException of getBytes() and new
            // String() and rethrows it unchecked.
            throw new RuntimeException( "Unexpected exception: " + e.toString() );
          }
      } // end if withvars

    return fin;

  } // end method randomTautologyProof

  /**
   * Generates a random proof from the command line arguments and
   * prints it as a natural deduction diagram.
   */
  public static void main( String[] args )
    {

      // The arguments are the number of start trees, then the four rule weights in rule order 0 to
      // 3.
      if( args.length != 5 )
        {
          System.err.println( "USAGE: numVars TND ->I ->E []" );
          System.exit( 1 );
        }

      long seed = new Random().nextLong();
      // The seed goes to stderr, keeping stdout for the diagram alone.
      System.err.println( "Random seed: " + seed );
      Random random = new Random( seed );
      TautologyGenerator generator = new TautologyGenerator( random );

      Vector weights = new Vector();
      weights.add( new Double( Double.parseDouble( args[ 1 ] ) ) );
      weights.add( new Double( Double.parseDouble( args[ 2 ] ) ) );
      weights.add( new Double( Double.parseDouble( args[ 3 ] ) ) );
      weights.add( new Double( Double.parseDouble( args[ 4 ] ) ) );

      FormulaDominoTree tree =
        generator.randomTautologyProof( Integer.parseInt( args[ 0 ] ),
                                   weights,
                                   true );

      String[] proof = ProofFormatter.naturalDeductionDiagram( tree );
      for( int j = 0; j < proof.length; j++ )
        {
          System.out.println( proof[ j ] );
        }
      System.out.println();

    } // end main

} // end TautologyGenerator class.
