package domino.core;

/**
   Global constants for controlling debugging output.
 */
public class Debugging {
    /** Turns debugging output on or off */
    public static final boolean enabled = false;

    /** If true, expensive tests will be run */
    public static final boolean expensiveTestsEnabled = true;
}
