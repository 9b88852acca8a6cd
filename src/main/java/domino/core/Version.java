package domino.core;

/**
   Version of Domino.
*/
public class Version {
    /**
     * Compile-time constant: other classes copy this value when compiled, so they need recompiling
     * when it changes.
     */
    public static final String VERSION="1.1";
}
