package domino.ui;

/**
 * Thrown when an IsoObject collides with another object when attempting to move
 */
public class IsoObjectCollision extends RuntimeException {
	/**
	 * Unchecked, so move methods need not declare it.
	 */
	public IsoObjectCollision () {}
	
	public IsoObjectCollision(String message) {
		super(message);
	}
}
