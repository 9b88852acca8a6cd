/*
 * Runs an interactive console proof: a random tautology is generated from a printed seed, wrapped
 * in a FormulaDominoTree, and the user closes its open leaves by picking numbered rule
 * applications typed on standard input. Each round tries every rule on every open leaf, previews
 * the resulting open leaves, then detaches the trial subtree and records a (rule, leaf, bonus
 * list) triple in a flat Vector. The chosen triple is applied again to the real tree, and once no
 * open leaves remain the finished proof is printed as a natural deduction diagram.
 */
package domino.logic;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * A text-only prover that only works with rules that are already put into the system.
 **/

public class TextModeProver {
	/**
	 * The array order fixes the order in which options are listed and numbered for each leaf; the
	 * main loop throws if any rule needs more than one bonus square.
	 */
	protected static DeductionRule[] rules = {new TNDRule(), new PERule(), new MPRule(), new CloseRule()};
	
  public static void main(String[] args) {


	  Vector weights = new Vector();
	  weights.add(new Double(1.0));
	  weights.add(new Double(3.0));
	  weights.add(new Double(6.0));
	  weights.add(new Double(5.0));
	  
    // The seed is printed before use, and the generator Random is built from it, so the tautology
    // shown is fixed by the printed value.
    long seed = (new Random()).nextLong();
    
    System.out.println("Random seed: " + seed);
    
    Random rnd = new Random(seed);

    System.out.print("Generating tautology to prove...");

    String formToProve = ((FormulaDominoSquare) (new TautologyGenerator(rnd)).randomTautologyProof(3, weights, true).rootSquare()).toInfixRepresentation();
    
    System.out.println(formToProve);
    System.out.println();
    
    FormulaDominoTree tree = FormulaDominoTree.newFromInfix(
    		formToProve,
    		new String[] {formToProve}, null);
    
    BufferedReader inReader = new BufferedReader(new InputStreamReader(System.in));
    
    // The assigner is reset each round, so the ids shown in formulas are numbered afresh for each
    // listing.
    FormulaDominoTree.UnboundIdAssigner assigner = FormulaDominoTree.UnboundIdAssigner.newAssigner();
    // Holds three entries per option (rule index, leaf index, bonus Vector), so option n in the
    // printed list starts at index (n-1)*3.
    Vector choices = new Vector();

    while (tree.numberOfOpenLeaves() > 0) {
    	choices.clear();
    	assigner.reset();

    	for (int i = 0; i < tree.numberOfLeaves(); i++) {
    		if (tree.isOpenLeaf(i)) {
    			System.out.println();
    			System.out.print("Goal: " + ((FormulaDominoSquare) tree.leafSquare(i)).toInfixRepresentation(assigner) + "   ");
    			int numBonus = tree.numberOfBonusSquares(i);
    			for (int k = 0; k < numBonus; k++) {
    				System.out.print("[" + ((FormulaDominoSquare) tree.bonusSquare(i, k)).toInfixRepresentation(assigner) + "] ");
    			}
    			System.out.println();
    			
    			// For this leaf, list every deduction rule that can be applied
    			for (int j = 0; j < rules.length; j++) {
    				int numBonusRequired = rules[j].requiredBonusSquares();
    				if (numBonusRequired > 1) {
    					throw new RuntimeException("Unsupported rule");
    				}
    				int bonus = 0;
    				Vector bonusSquares = new Vector();
    				// A rule needing one bonus square is tried with every bonus index from 0 up to
    				// the leaf's bonus count minus one; a rule needing none runs once with an
    				// empty list.
    				do {
    					bonusSquares.clear();
    					if (numBonusRequired > 0)
    						bonusSquares.add(new Integer(bonus));
    					try {
	    					DominoTree newTree = rules[j].applyTo(tree, i, bonusSquares);
	    					// Rule application succeeded
	    					choices.add(new Integer(j));
	    					choices.add(new Integer(i));
	    					choices.add(bonusSquares);
	    					// A fresh Vector is needed because the previous one is now stored in
	    					// choices and would otherwise be cleared by the next attempt.
	    					bonusSquares = new Vector();
	    					System.out.println((choices.size() / 3) + ". " + rules[j].name(((FormulaDominoSquare) newTree.rootSquare()).toInfixRepresentation(assigner)));
	    					
	    					
	    					if (newTree.numberOfOpenLeaves() == 0)
	    						System.out.println("\t<done>");
	    					else
	    						for (int k = 0; k < newTree.numberOfLeaves(); k++) {
	    							if (newTree.isOpenLeaf(k)) {
	    								System.out.print("\t" + ((FormulaDominoSquare) newTree.leafSquare(k)).toInfixRepresentation(assigner) + "   ");
	    								int nb = newTree.numberOfBonusSquares(k);
	    								for (int m = 0; m < nb; m++)
	    									System.out.print("[" + ((FormulaDominoSquare) newTree.bonusSquare(k, m)).toInfixRepresentation(assigner) + "] ");
	    								System.out.println();
	    							}
	    						}
	    					// The trial subtree was attached only to preview its open leaves, so
	    					// it is detached again before the next attempt and before the user
	    					// chooses.
	    					newTree.detachFromParent();
    					} catch (ConflictingBindException e) {
	    					// Rule application failed
    					}
    					bonus++;
    				} while (numBonusRequired > 0 && bonus < tree.numberOfBonusSquares(i));
    			}
    		}
    	}
    	if (choices.isEmpty())
    		throw new RuntimeException("No applicable rules!");

    	boolean okay = false;
    	while (!okay) {
    		System.out.println();
    		System.out.print("> ");
	    	try {
	    		String line = inReader.readLine();
	    		if (line == null)
	    			throw new EOFException();
	    		// For example, input "2" gives index 3, the second triple; non-numeric, zero,
	    		// negative or too large input raises NumberFormatException and the prompt repeats.
	    		int chosenIndex = (Integer.parseInt(line) - 1)*3;
	    		if (chosenIndex < 0 || chosenIndex >= choices.size())
	    			throw new NumberFormatException();
	    		int chosenRule = ((Integer) choices.get(chosenIndex)).intValue();
	    		int chosenLeaf = ((Integer) choices.get(chosenIndex + 1)).intValue();
	    		Vector chosenBonus = (Vector) choices.get(chosenIndex + 2);
	    		// Here the rule is applied for real and the returned subtree stays attached,
	    		// reducing the open leaves for the next round.
	    		rules[chosenRule].applyTo(tree, chosenLeaf, chosenBonus);
	    		System.out.println();
	    		okay = true;
	    	} catch (NumberFormatException e) {
	    		System.err.println("Illegal input!");
	    	} catch (IOException e) {
	    		System.err.println("Read error!");
	    		System.exit(1);
	    	}
    
    	}

    }

    // Now format the proof
    
    String[] lines = ProofFormatter.naturalDeductionDiagram(tree);
    
    System.out.println();
    
    for (int i = 0; i < lines.length; i++) {
    	System.out.println(lines[i]);
    }
    
    System.out.println();
    
  }
  
  /**
   * The main loop treats a ConflictingBindException from applyTo as "rule not applicable here" and
   * any returned tree as a successful application.
   */
  protected interface DeductionRule {
	  public int requiredBonusSquares();
	  
	  public DominoTree applyTo(DominoTree tree, int leafIndex, Vector bonusSquares);
	  
	  // pre: formStr is the string representation of the formula for
	  //      the root square of the DominoTree this rule would apply to.
	  // post: returns a description of the rule
	  public String name(String formStr);
  }
  
  /**
   * Keeps its own clone of a template tree; each application clones that template again and
   * attaches the copy at the leaf, so the stored template itself is never attached. Subclasses use
   * the no-argument constructor and then call init.
   */
  protected static class DominoTreeRule implements DeductionRule {
	  private DominoTree myTree_;
	  
	  public DominoTreeRule(DominoTree tree) {
		  init(tree);
		  
	  }

	  protected DominoTreeRule () {
		  
	  }

	  
	  
	  protected void init(DominoTree tree) {
		  myTree_ = tree.cloneDT();
	  }
	  
	public int requiredBonusSquares() {
		return 0;
	}

	public DominoTree applyTo(DominoTree tree, int leafIndex,
			Vector bonusSquares) {
    	DominoTree newTree = myTree_.cloneDT();
    	newTree.attachTo(tree, leafIndex);
    	return newTree;
	}

	public String name(String formStr) {
		throw new UnsupportedOperationException("Can only be called for derived classes");
	}
  }
  
  protected static class TNDRule extends DominoTreeRule {
	  public TNDRule() {
		  super();
		  init(FormulaDominoTree.newFromInfix("X0", new String[] {"_|_"}, new String[] {"X0->_|_"}));
	  }

	  public String name(String formStr) {
		  return "TND applied to " + formStr;
	  }
  }

  protected static class PERule extends DominoTreeRule {
	  public PERule() {
		  super();
		  init(FormulaDominoTree.newFromInfix("X0->X1", new String[] {"X1"}, new String[] {"X0"}));
	  }

	  public String name(String formStr) {
		  return "->Introduction applied to " + formStr;
	  }
  }

  protected static class MPRule extends DominoTreeRule {
	  public MPRule() {
		  super();
		  init(FormulaDominoTree.newFromInfix("X1", new String[] {"X0->X1", "X0"}, null));
	  }

	  public String name(String formStr) {
		  return "->Eliminiation applied to " + formStr;
	  }
  }

  /**
   * Closes a leaf with the bonus square whose index is the single entry of bonusSquares, via
   * useBonusSquare.
   */
  protected static class CloseRule implements DeductionRule {

	public CloseRule() {}

	public int requiredBonusSquares() {
		return 1;
	}

	public DominoTree applyTo(DominoTree tree, int leafIndex,
			Vector bonusSquares) {
		// The three named exceptions are rethrown as they are, ahead of the broader clause; any
		// other IllegalArgumentException becomes a ConflictingBindException, so the main loop
		// counts it as a failed application.
		try {
	    	return tree.useBonusSquare(leafIndex, ((Integer) bonusSquares.get(0)).intValue());
		} catch (SquareDoesNotExistException e) {
			throw e;
		} catch (IllegalNodeTypeException e) {
			throw e;
		} catch (ConflictingBindException e) {
			throw e;
		} catch (IllegalArgumentException e) { // Any other illegal argument is treated as a ConflictingBindException
					    	throw new ConflictingBindException();
		}
	}
	

	public String name(String formStr) {
		// Brackets match how bonus squares are shown on the goal lines.
		return "[" + formStr + "]";
	}
	  
  }
 
}
