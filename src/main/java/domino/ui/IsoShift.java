package domino.ui;

/**
 * Shift of IsoBlocks and IsoObjects.
 */


public class IsoShift {
	public static final double SHIFT_PRECISION = 0.001;
	public double x, y, z;
	
	// return -1 if a < b, 0 if a == b and 1 if a > b, within SHIFT_PRECISION
	public static int shiftCompare(double a, double b) {
		double diff = a - b;
		
		// Differences within SHIFT_PRECISION count as equal: shiftCompare(1.0, 1.0005) is 0,
		// shiftCompare(1.0, 1.002) is -1.
		if (diff + SHIFT_PRECISION < 0)
			return -1;
		else if (diff - SHIFT_PRECISION > 0)
			return 1;
		else
			return 0;
	}
	
	public IsoShift(double x, double y, double z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public IsoShift(IsoShift other) {
		super();
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}
	
	public IsoShift() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
}
