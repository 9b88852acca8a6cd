package domino.core;

import domino.logic.ConflictingBindException;
import domino.logic.DominoTree;
import domino.logic.FormulaDominoSquare;
import domino.logic.FormulaDominoTree;
import domino.logic.ProofFormatter;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
   Generates new levels by randomly building a natural deduction
   proof of a propositional tautology.

   The LevelGenerator uses three domino tiles, one for each rule of
   inference: tertium non datur, arrow introduction and modus ponens.
*/
public class LevelGenerator {
    /** Turn on println's for debugging if true */
    private static final boolean debugRules = false;

    /** This sets the maximum nesting depth of parentheses in a generated formula */
    private static final int MAX_PAREN_DEPTH = 7;

    /** This sets the maximum number of unnecessary ->introductions allowed */
    private static final int MAX_UNNECESSARY_ARROW_INTROS = 2;

    /** Template tile for tertium non datur */
    protected DominoTree tndTile = createTNDTile();

    /** Template tile for arrow introduction */
    protected DominoTree peTile = createPETile();

    /** Template tile for modus ponens */
    protected DominoTree mpTile = createMPTile();

    /** Random source used by this LevelGenerator */
    protected Random myRandom;

    /** Constant template for tertium non datur */
    protected static DominoTree createTNDTile() {
        return FormulaDominoTree.newFromInfix("X0",
                new String[] {"_|_"},
                new String[] {"X0->_|_"});
    }
    
    /** Constant template for arrow introduction */
    protected static DominoTree createPETile() {
        return FormulaDominoTree.newFromInfix("X0->X1",
                new String[] {"X1"},
                new String[] {"X0"});
    }

    /** Constant template for modus ponens */
    protected static DominoTree createMPTile() {
        return FormulaDominoTree.newFromInfix("X1",
                new String[] {"X0", "X0->X1"},
                null);
    }


    /** Constructor for the LevelGenerator class creates its own Random object */
    public LevelGenerator() {
        // The long product may overflow and wrap; any long is a valid seed.
        myRandom = new Random((long)(Math.random()*Long.MAX_VALUE)*System.currentTimeMillis());
    }

    /** Constructor for the LevelGenerator class uses given Random object */
    public LevelGenerator(Random r) {
        // A seeded Random makes generation repeatable, as main relies on.
        myRandom = r;
    }

    /** 
        Given a list of positive weights, returns indices into the list
        in random order, drawn without replacement using the weights.

        @param weights Positive weights for each possible choice from the vector of choices
    */
    public Vector randomPick(List weights) {
        // Check for null message
        if (weights == null || weights.isEmpty())
            throw new IllegalArgumentException();

        Vector ret = new Vector(weights.size());

        // Duplicate weights so we can modify it.
        Vector cdfWeights = new Vector(weights);

        // Get the sum of all weights so we can make some
        // nifty calculations.
        double sum = 0.0;
        Iterator weightIterator = cdfWeights.iterator();
        while (weightIterator.hasNext()) {
            double weight = ((Double)weightIterator.next()).doubleValue();
            // Weights must be Doubles. A zero or negative weight would look like an already picked
            // entry, so anything under 1e-7 is refused.
            if (weight < 0.0000001) 
                throw new IllegalArgumentException();
            sum += weight;
        }

        // Randomly select values out of the vector one by one
        for (int i = 0; i < cdfWeights.size(); i++)
        {
            // Each outer pass draws once and takes exactly one unused index, so the result is a
            // permutation of 0..n-1 ordered by weight. For weights [1,3], index 1 comes first with
            // probability 0.75.
            double r = myRandom.nextDouble();
            double runningSum = 0.0;
            int unchosen = 0;

            // This for loop randomly picks one entry from the array
            for (int j = 0; j < cdfWeights.size(); j++) {
                double weight = ((Double)cdfWeights.get(j)).doubleValue();
                if (weight < 0) continue;
                runningSum += weight/sum;

                // If the running sum is greater than the random
                // number we generated before, use this number as the
                // selection; the last one left is used even if
                // rounding keeps the running sum below it.
                if (r <= runningSum || ++unchosen == cdfWeights.size() - i) {
                    // Marking the entry -1 makes the inner loop skip it from now on, and lowering
                    // sum keeps the remaining weights summing to 1 after division.
                    cdfWeights.set(j, new Double(-1));
                    sum -= weight;
                    ret.add(new Integer(j));
                    break;
                }
            }
        }

        // Return the selection
        return ret;
    }

    /** 
        Given a vector of positive weights, selects pairs of two
        distinct indices into the vector using the given weights.

        The resulting vector return will have an even number of
        elements, of the form: [first element of first pair, second
        element of first pair, first element of second pair, second
        element of second pair, ...]

        @param weights Positive weights for each possible choice from the vector of choices
    */

    public Vector randomPairPick(Vector weights) {
        // Two weights are needed to form a pair of distinct indices. The result holds every
        // ordered pair once, 2*n*(n-1) entries in random order, so callers can try pairs until one
        // fits.
        if (weights == null || weights.size() < 2) throw new IllegalArgumentException();
        int nWeights = weights.size();

        //Check for zero weights and calculate sum of weights
        double sum_of_weights = 0;
        {
            Iterator weight_iterator = weights.iterator();
            while (weight_iterator.hasNext()) {
                double weight = ((Double) weight_iterator.next()).doubleValue();
                if (weight < 0.0000001) throw new IllegalArgumentException();
                sum_of_weights += weight;
            }
        }

        //Construct probabilities for all ordered pairs of distinct indices
        Vector combo_weights = new Vector(nWeights*(nWeights-1));
        int i,j;
        for(i=0; i<nWeights; i++){
            for(j=0; j<nWeights; j++){
                if(i!=j){
                    // Ordered pair (i,j) weighs the product of both normalized weights, and the
                    // append order fixes the tags decoded below. With n equal weights each product
                    // is 1/n^2, which falls under randomPick's 1e-7 floor once n exceeds 3162.
                    double weight_of_combo = ((Double) weights.get(i)).doubleValue()/sum_of_weights * (((Double) weights.get(j)).doubleValue()/sum_of_weights);
                    combo_weights.add(new Double(weight_of_combo));
                }
            }
        }

        //Choose a pair based on the probabilities given in combo_weights
        Vector sample = randomPick(combo_weights);

        //Assemble the return vector
        Vector ret = new Vector(2 * nWeights*(nWeights-1));
        Iterator iterator = sample.iterator();
        while (iterator.hasNext()) {
            int unordered_pair_tag = ((Integer) iterator.next()).intValue();
            // Decodes the tag built by the loop above: tag = i*(n-1) + position of j among the
            // indices other than i. Bumping a remainder at or past i skips the diagonal. For n=3,
            // tag 3 gives 3/2=1 and 3%2=1, bumped to 2, so the pair is (1,2).
            int coordinate_one = unordered_pair_tag / (nWeights - 1);
            int coordinate_two = unordered_pair_tag % (nWeights - 1);
            if (coordinate_two >= coordinate_one) {
                coordinate_two++;
            }
            ret.add(new Integer(coordinate_one));
            ret.add(new Integer(coordinate_two));
        }
        return ret;
    }


    /** 
        Generates a random proof of a propositional tautology using
        the given number of lines and the natural deduction method of
        proving things. 
        
        @param num_lines Number of lines that should show up in the
        proof, not counting lines needed to complete the proof.

        @param probs Weighted probabilities for applying each of the
        following operations (in order): tertium non datur, arrow
        introduction, modus ponens, using a bonus square

        @param assumptions Bind the unbound variables to letter names?
      */
    public FormulaDominoTree randomTautologyProof(int num_lines, 
                                                  Vector probs,
                                                  boolean assumptions)
    {
        // Check for standard error cases.
        if (probs == null || probs.size() != 4 || num_lines <= 0) 
            throw new IllegalArgumentException();

        // Rule last applied to each line of the proof, -1 for none.
        int[] rank = new int[num_lines];
        // -1 marks a line no rule has touched yet, so tertium non datur cannot use it.
        for(int i=0; i<num_lines; i++){
            rank[i]=-1;
        }

        // This is our proof being produced, organized
        // into a list of hypothesized tautologies that will eventually be
        // connected
        Vector proof = new Vector(num_lines);
        for(int i=0; i< num_lines; i++) {
            // Each line starts as an identity tile: formula X0 whose only leaf is X0 itself.
            proof.add(FormulaDominoTree.newFromInfix("X0", new String[]{"X0"}, null));
        }

        // Runs until a single tree with no open leaves is left. Each pass merges two lines by
        // modus ponens, changes one line, or throws.
        while (proof.size() > 1 || 
               ((DominoTree)proof.get(0)).numberOfOpenLeaves() > 0) 
        {
            final int RULE_TAUTOLOGY = 0;
            final int RULE_ARROW_INTRO = 1;
            final int RULE_MP = 2;
            final int RULE_BONUS = 3;
            
            // Every line is equally likely to be picked
            Vector line_prefs = new Vector(proof.size());
            for (int j = 0; j < proof.size(); j++) {
                line_prefs.add(new Double(1));
            }

            // This block proposes rules until one has been applied
            // to a line of the proof, resulting in a proof that is
            // still consistent with the laws of logic.
            proof_building: 
            {
                // Try all sorts of proof-building operations until we can find
                // one that works
                for(Iterator rule_iterator = randomPick(probs).iterator();
                    rule_iterator.hasNext();)
                {
                    // randomPick(probs) yields all four rules in weighted random order, so each
                    // rule is tried at most once per pass.
                    int rule = ((Integer)rule_iterator.next()).intValue();
                    
                    if(rule == RULE_TAUTOLOGY || rule == RULE_ARROW_INTRO){
                        // Both rules attach a single line to the tile,
                        // so they share the same implementation.

                        //Choose which tautology rule will be used
                        DominoTree ruleTile;

                        if (rule == RULE_TAUTOLOGY) {
                            // Template tiles are only used through clones, so binding a rule never
                            // alters the shared copy.
                            ruleTile = tndTile.cloneDT();
                        }else{
                            ruleTile = peTile.cloneDT();
                        }

                        // Randomly pick a line to implement the rule
                        for (Iterator line_picker = randomPick(line_prefs).iterator();
                             line_picker.hasNext();)
                        {
                            int line_number = ((Integer) line_picker.next()).intValue();
                            // Tertium non datur only accepts lines
                            // that were produced by modus ponens
                            if( rule == RULE_TAUTOLOGY ){
                                // Tertium non datur only takes a line whose last rule was modus
                                // ponens.
                                if(rank[line_number] != RULE_MP){
                                    continue;
                                }
                            }
                            DominoTree line = (DominoTree) proof.get(line_number);

                            // Attach the line to the chosen rule
                            try{
                                // A ConflictingBindException means the line does not fit this
                                // rule; the next line is tried.
                                line.attachTo(ruleTile, 0);
                            } catch (ConflictingBindException e) {
                                continue;
                            }

                            // Record the rule and replace the line
                            rank[line_number] = rule;
                            proof.set(line_number, ruleTile);

                            // Break out of the rule search loop. Search
                            // loop terminates on success only.
                            break proof_building;
                        }
                    }else if(rule == RULE_MP && proof.size()>=2){
                        // Since all MP operations are the same, we only need one
                        // implementation here.
                        DominoTree ruleTile = mpTile.cloneDT();
                        // line_prefs has proof.size() entries, at least 2 here, as randomPairPick
                        // requires.
                        Iterator pairIterator = randomPairPick(line_prefs).iterator();
                        while (pairIterator.hasNext()) {
                            int line_one_idx = ((Integer) pairIterator.next()).intValue();
                            int line_two_idx = ((Integer) pairIterator.next()).intValue();
                            DominoTree line_one = (DominoTree) proof.get(line_one_idx);
                            DominoTree line_two = (DominoTree) proof.get(line_two_idx);
                            try{
                                // Slot 1 takes the implication X0->X1 and slot 0 its premise X0,
                                // following the leaf order of the modus ponens template.
                                line_one.attachTo(ruleTile, 1);
                                try {
                                    line_two.attachTo(ruleTile, 0);
                                } catch (ConflictingBindException e) {
                                    // Undo the first attachment so line_one is a free line again
                                    // before the next pair is tried.
                                    line_one.detachFromParent();
                                    continue;
                                }
                            } catch (ConflictingBindException e) {
                                continue;
                            }
                            // The merged tree replaces line_one. Removing line_two shifts later
                            // lines down by one, and rank is shifted to match.
                            proof.set(line_one_idx, ruleTile);
                            rank[line_one_idx] = rule;

                            //Remove the line that is now gone.
                            proof.remove(line_two_idx);
                            for(int j=line_two_idx+1; j< rank.length; j++){
                                rank[j-1] = rank[j];
                            }
                            //Break out of the rule search loop. Search
                            //loop terminates on success only.
                            break proof_building;
                        }
                    }else if(rule == RULE_BONUS){
                        for (Iterator line_picker = randomPick(line_prefs).iterator();
                             line_picker.hasNext();)
                        {
                            int line_number = ((Integer) line_picker.next()).intValue();
                            DominoTree line = (DominoTree) proof.get(line_number);
                            int open_holes = line.numberOfOpenLeaves();
                            // Only lines with open leaves can take a bonus square.
                            if (open_holes == 0) continue;

                            Vector void_prefs = new Vector(open_holes);
                            for (int j=0; j<open_holes; j++) {
                                void_prefs.add(new Double(1));
                            }
                            for (Iterator void_picker = randomPick(void_prefs).iterator();
                                 void_picker.hasNext();)
                            {
                                // The pick is an ordinal among open leaves; indexOfOpenLeaf turns
                                // it into the leaf index the bonus calls take.
                                int void_number = line.indexOfOpenLeaf(((Integer)void_picker.next()).intValue());
                                int connection_points = line.numberOfBonusSquares(void_number);
                                if (connection_points == 0) continue;
                                Vector connection_prefs = new Vector(connection_points);
                                for (int j=0; j<connection_points; j++) {
                                    connection_prefs.add(new Double(1));
                                }

                                for (Iterator connector_picker = randomPick(connection_prefs).iterator();
                                     connector_picker.hasNext();)
                                {
                                    int connector = ((Integer)connector_picker.next()).intValue();
                                    try{
                                        line.useBonusSquare(void_number, connector);
                                    } catch (ConflictingBindException e) {
                                        continue;
                                    }
                                    rank[line_number] = rule;
                                    break proof_building;
                                }
                            }
                        }
                    }
                }
                // Reached only when every rule failed on every candidate; the labelled breaks skip
                // it on success.
                throw new RuntimeException("Can't find applicable rule");
            }
        }
        
        FormulaDominoTree return_tree = 
            (FormulaDominoTree) proof.get(0);

        if (assumptions) {
            try {
                // The named charset makes getBytes and new String throw a checked exception, which
                // is wrapped below.
                byte topvar = "Z".getBytes("ISO8859_1")[0];
                byte botvar = "A".getBytes("ISO8859_1")[0];
                
                byte[] buf = new byte[]{botvar};

                int root_vars = return_tree.numberOfUnboundVariablesInRoot();
                int leaf_vars = return_tree.numberOfUnboundVariablesInLeaves();

                // Names for root and leaf variables together, so leaf names never repeat a root
                // name.
                String[] root_var_list = new String[root_vars+leaf_vars];


                // Names count like a base-26 number with the first letter least significant: A..Z,
                // then AA, BA, ..., ZA, AB. Index 26 gives AA, index 27 gives BA.
                for (int i=0; i<root_var_list.length; i++) {
                    root_var_list[i] = new String(buf, "ISO8859_1");
                    boolean carry = true;
                    for(int buf_idx = 0; buf_idx < buf.length; buf_idx++){
                        if(buf[buf_idx] < topvar){
                            buf[buf_idx]++;
                            carry = false;
                            break;
                        }else{
                            buf[buf_idx] = botvar;
                        }
                    }
                    // A carry out of the last letter appends a new letter A.
                    if(carry == true){
                        byte[] buf2 = new byte[buf.length+1];
                        System.arraycopy(buf,0,buf2,0,buf.length);
                        buf=buf2;
                        buf[buf.length-1] = botvar;
                    }
                }

                return_tree.bindUnboundVariablesInRoot(root_var_list);

                // Leaf variables are counted again after the root binding and take the names that
                // follow the root names.
                leaf_vars = return_tree.numberOfUnboundVariablesInLeaves();
                String[] leaf_var_list = new String[leaf_vars];
                for (int i=0; i<leaf_vars; i++) {
                    leaf_var_list[i] = root_var_list[root_vars+i];
                }
                return_tree.bindUnboundVariablesInLeaves(leaf_var_list);                
            } catch (Exception uee) {
                throw new RuntimeException("Unexpected exception: " + uee.toString());
            }
        }
        return return_tree;
    }

    /**
       @requires string.equals("(...(" + string.substring(index-1, index+2) + ")...)")
       @ensures result.equals("(...(" + string.substring(index, index+1) + ")...)")
    */
    protected static String eliminateTruth(String string, int index) {
        // First find the string "entity" containing the truth
        // reference.
        int i;
        {
            int depth = 0; // Depth of truth entity being postfixed
            // Scan left for the nearest unmatched '(' enclosing index; null if there is none.
            for (i = index; depth >= 0; ) {
                i--;
                if (i<0) return null;
                if (string.charAt(i) == '(') depth--;
                else if (string.charAt(i)==')') depth++;
            }
            int j;
            depth=0; // Depth of truth entity being prefixed
            // Scan right for the nearest unmatched ')'; null if the string ends first.
            for (j=index; depth<=0; ) {
                j++;
                if (j>=string.length()) return null;
                if (string.charAt(j)=='(') depth--;
                else if (string.charAt(j)==')') depth++;

            }
            while (string.charAt(i)=='(' && string.charAt(j)==')') {
                i--;
                j++;
                if (i<0 || j>=string.length()) return null; // Can't find truth entity
            }
            if (string.charAt(j)==')') return eliminateTruth(string, i);
            int lb=j+2;
            // lb points to right bracket of left argument for implication
            
            depth = 0;
            for (; depth <= 0; ) {
                lb++;
                if (string.charAt(lb)=='(') depth--;
                else if (string.charAt(lb)==')') depth++;
            }
            // lb points to rightmost right bracket of implication
            String rv = string.substring(0, i) + string.substring(j+2, lb) + string.substring(lb+1);
            return rv;
        }
        
    }


    /** 
        Generates a random proof, rejects unsuitable ones, and prints
        the natural deduction diagram followed by a summary line
      */
    public static void main(String[] args) {
        if ((args.length != 5) && (args.length != 1)) {
            System.err.println("USAGE: numVars TND ->I ->E []");
            System.err.println("  or   numVars");
            System.exit(1);
        }
        Random initializer = new Random();
        long seed = initializer.nextLong();
        // With only numVars given, each of the four weights is Math.round(d*4)+1 for d in [0,1): 1
        // and 5 each with chance 1/8, 2 to 4 each 1/4.
        if(args.length == 1){
            String numVars = args[0];
            args = new String[5];
            args[0] = numVars;
            for(int i=1; i<=4; i++){
                args[i] = ""+(Math.round(initializer.nextDouble()*4.0)+1L);
            }
        }
        System.err.println("Random seed: " + seed + "  Params: " +
                           args[0] + " " + 
                           args[1] + " " + 
                           args[2] + " " + 
                           args[3] + " " + 
                           args[4]);
        // The generator draws only from this seeded Random, so seed and parameters together
        // determine the proof.
        Random r = new Random(seed);
        LevelGenerator lgen = new LevelGenerator(r);
        Vector params = new Vector();
        params.add(new Double(Double.parseDouble(args[1])));
        params.add(new Double(Double.parseDouble(args[2])));
        params.add(new Double(Double.parseDouble(args[3])));
        params.add(new Double(Double.parseDouble(args[4])));
        FormulaDominoTree randtree = 
            lgen.randomTautologyProof(Integer.parseInt(args[0]),
                                      params, true);
        FormulaDominoSquare statementSquare =
            ((FormulaDominoSquare)randtree.rootSquare());
        String answerText = statementSquare.toInfixRepresentation();
        String postFixStatement = statementSquare.toPostfixRepresentation();

        FormulaDominoTree innerProof = (FormulaDominoTree)randtree.cloneDT();
        int tooManyArrowIntros = 0;
        do{
            // Strips the top rule while the proof's top has exactly one subtree connection other
            // than _|_. A strip that leaves the open leaf count unchanged counts toward
            // MAX_UNNECESSARY_ARROW_INTROS, so a third such strip rejects the level.
            if(innerProof.numberOfSubtreeConnections() == 1){
                FormulaDominoSquare connectionSquare 
                    = (FormulaDominoSquare)innerProof.subtreeConnectionSquare(0);
                String connectionFormula = connectionSquare.toPrefixRepresentation();
                if (connectionFormula.equals("(_|_)")) break;
            } else break;
            {
                int openBeforeStrip = innerProof.numberOfOpenLeaves();
                innerProof = (FormulaDominoTree) innerProof.subtree(0);
                innerProof.detachFromParent();
                if(openBeforeStrip == innerProof.numberOfOpenLeaves()){
                    tooManyArrowIntros += 1;
                }
                if(tooManyArrowIntros > MAX_UNNECESSARY_ARROW_INTROS){
                    System.err.println("Rejecting ->I: "+answerText);
                    System.exit(1);
                }
            }
        }while(true);

        // Rejects statements whose last three postfix operators are all implications.
        if(postFixStatement.endsWith("->->->")){
            System.err.println("Rejecting ->->->: "+answerText);
            System.exit(1);
        }

        {
            // parenCount is the current nesting depth; the level is rejected as soon as it passes
            // MAX_PAREN_DEPTH, on the eighth nested '('.
            int parenCount = 0;
            for(int i=0; i<answerText.length(); i++){
                if(answerText.charAt(i) == '('){
                    if(++parenCount > MAX_PAREN_DEPTH) {
                        System.err.println("Rejecting (()): "+answerText);
                        System.exit(1);
                    }
                }
                else if(answerText.charAt(i) == ')'){
                    parenCount--;
                }
            }
        }

        // Only accepted levels reach stdout: the diagram, a blank line, then weights, seed and
        // statement. Rejections print to stderr and exit with status 1.
        String[] dgram = ProofFormatter.naturalDeductionDiagram(randtree);
        for(int i=0; i<dgram.length; i++){
            System.out.println(dgram[i]);
        }
        System.out.println();
        System.out.println(""+args[0] + "," +
                           args[1] + "," + 
                           args[2] + "," + 
                           args[3] + "," + 
                           args[4] + "," + 
                           seed + ": " + answerText);
    }
}
