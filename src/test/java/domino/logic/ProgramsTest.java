/*
 * Tests the command-line classes directly: LevelGenerator and TautologyGenerator with their proof
 * output and randomPick, ProofFormatter's diagram, Prove.main's printed output, and
 * TextModeProver's rules and end-of-input behaviour. randomPick is tested for its refusal of tiny
 * weights, for returning each entry once, and for drawing anew on each call. The last test runs
 * the prover as a child JVM.
 */
package domino.logic;

import static org.junit.Assert.*;

import domino.core.LevelGenerator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/** The command-line programs, through their own classes. */
public class ProgramsTest {

  /**
   * Four weights in the parameter order tnd, pi, pe, bonus.
   */
  private static Vector weights(double tnd, double pi, double pe, double bonus) {
    Vector w = new Vector();
    w.add(new Double(tnd));
    w.add(new Double(pi));
    w.add(new Double(pe));
    w.add(new Double(bonus));
    return w;
  }

  private static String root(FormulaDominoTree tree) {
    return ((FormulaDominoSquare) tree.rootSquare()).toInfixRepresentation();
  }

  @Test
  public void generatorsGiveFinishedProofsOfClosedFormulas() {
    // Five fixed seeds keep the runs repeatable; each seed drives both generators.
    for (long seed = 1; seed <= 5; seed++) {
      FormulaDominoTree level = new LevelGenerator(new Random(seed)).randomTautologyProof(3, weights(1, 1, 1, 1), true);
      FormulaDominoTree tautology = new TautologyGenerator(new Random(seed)).randomTautologyProof(3, weights(1, 3, 6, 5), true);
      // A finished proof has no open leaves, and its root must hold no unbound variable, which
      // prints as X0, X1, and so on.
      assertEquals(0, level.numberOfOpenLeaves());
      assertEquals(0, tautology.numberOfOpenLeaves());
      assertFalse(root(level), root(level).contains("X"));
      assertFalse(root(tautology), root(tautology).contains("X"));
      // The conclusion is the diagram's bottom line.
      String[] diagram = ProofFormatter.naturalDeductionDiagram(tautology);
      assertEquals(root(tautology), diagram[diagram.length - 1].trim());
    }
  }

  @Test
  public void randomPickRefusesTinyWeights() {
    // A weight of 1e-8 must make both generators throw IllegalArgumentException.
    Vector w = weights(1, 1e-8, 1, 1);
    try {
      new LevelGenerator(new Random(1)).randomPick(w);
      fail();
    } catch (IllegalArgumentException e) {
    }
    try {
      new TautologyGenerator(new Random(1)).randomPick(w);
      fail();
    } catch (IllegalArgumentException e) {
    }
    // A set of four shows that no entry comes back twice.
    Vector order = new TautologyGenerator(new Random(1)).randomPick(weights(1, 2, 3, 4));
    assertEquals(4, new java.util.HashSet(order).size());
  }

  @Test
  public void randomPickDrawsAgainForEachPick() {
    // Every draw is 1 - 2^-53, the top of [0, 1), where a walk through the weights is most likely
    // to run past the last one; the pick must still hold all four entries.
    Random top = new Random() {
      public double nextDouble() {
        return 1 - Math.ulp(1.0) / 2;
      }
    };
    // these weights add up to just below the largest draw
    assertEquals(4, new LevelGenerator(top).randomPick(weights(0.7, 2, 0.2, 0.1)).size());
    assertEquals(4, new TautologyGenerator(top).randomPick(weights(0.7, 2, 0.2, 0.1)).size());
    // Three equal weights have 3! = 6 orders; 100 picks from one generator reach all six only if
    // each pick draws again, and Vector equality compares element by element.
    Vector even = new Vector(weights(1, 1, 1, 1).subList(0, 3));
    java.util.HashSet levelOrders = new java.util.HashSet(), tautologyOrders = new java.util.HashSet();
    LevelGenerator level = new LevelGenerator(new Random(1));
    TautologyGenerator tautology = new TautologyGenerator(new Random(1));
    for (int i = 0; i < 100; i++) {
      levelOrders.add(level.randomPick(even));
      tautologyOrders.add(tautology.randomPick(even));
    }
    assertEquals(6, levelOrders.size());
    assertEquals(6, tautologyOrders.size());
  }

  @Test
  public void proveMainPrintsAProofDiagram() {
    // System.out is restored in finally even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try {
      Prove.main(new String[] {"((A->B)->((B->C)->(A->C)))"});
    } finally {
      System.setOut(out);
    }
    String[] lines = buf.toString().trim().split("\n");
    // The first line repeats the input inside one more pair of parentheses; the conclusion is
    // second to last and the difficulty line last.
    assertEquals("Proving (((A->B)->((B->C)->(A->C))))", lines[0].trim());
    assertEquals("((A->B)->((B->C)->(A->C)))", lines[lines.length - 2].trim());
    assertTrue(lines[lines.length - 1].startsWith("Difficulty: "));
  }

  @Test
  public void textModeProverRulesFinishAProof() {
    FormulaDominoTree tree = FormulaDominoTree.newFromInfix("(A->A)", new String[] {"(A->A)"}, null);
    new TextModeProver.PERule().applyTo(tree, 0, new Vector());
    new TextModeProver.TNDRule().applyTo(tree, 0, new Vector());
    new TextModeProver.MPRule().applyTo(tree, 0, new Vector());
    // open: (X0->_|_) and X0; bonus squares: A, then (A->_|_)
    assertEquals(2, tree.numberOfOpenLeaves());
    Vector bonus = new Vector();
    bonus.add(new Integer(1));
    // Closing leaf 0, (X0->_|_), with bonus square 1, (A->_|_), binds X0 to A, so leaf 1 now reads
    // A.
    new TextModeProver.CloseRule().applyTo(tree, 0, bonus);
    assertEquals("A", ((FormulaDominoSquare) tree.leafSquare(1)).toInfixRepresentation());
    bonus.set(0, new Integer(0));
    // Bonus square 0, A, closes the remaining leaf.
    new TextModeProver.CloseRule().applyTo(tree, 1, bonus);
    assertEquals(0, tree.numberOfOpenLeaves());
  }

  @Test
  public void textModeProverRefusesWhatDoesNotFit() {
    FormulaDominoTree tree = FormulaDominoTree.newFromInfix("A", new String[] {"A"}, null);
    try {
      new TextModeProver.PERule().applyTo(tree, 0, new Vector());
      // PERule on the goal A is refused with ConflictingBindException.
      fail();
    } catch (ConflictingBindException e) {
    }
    new TextModeProver.TNDRule().applyTo(tree, 0, new Vector());
    Vector bonus = new Vector();
    bonus.add(new Integer(0));
    try {
      // the bonus square (A->_|_) does not close _|_
      new TextModeProver.CloseRule().applyTo(tree, 0, bonus);
      fail();
    } catch (ConflictingBindException e) {
    }
    bonus.set(0, new Integer(1));
    try {
      // there is no second bonus square
      new TextModeProver.CloseRule().applyTo(tree, 0, bonus);
      fail();
    } catch (ConflictingBindException e) {
    }
    // Only the TND step took effect; the refused attempts leave its one open leaf.
    assertEquals(1, tree.numberOfOpenLeaves());
  }

  @Test
  public void textModeProverEndsWhenInputEnds() throws Exception {
    // Runs the prover in its own JVM with this classpath and discards its output; closing its
    // stdin at once must end it within 30 s with exit code 1, and destroyForcibly stops a hung
    // process.
    Process prover = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), TextModeProver.class.getName())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    prover.getOutputStream().close();
    boolean ended = prover.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
    prover.destroyForcibly();
    assertTrue(ended);
    assertEquals(1, prover.exitValue());
  }
}
