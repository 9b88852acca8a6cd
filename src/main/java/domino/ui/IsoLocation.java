/*
 * Integer grid coordinate with value equality, a matching hash for use as a map or set key, and
 * in-place addition.
 */
package domino.ui;

public class IsoLocation {
	public int x, y, z;
	
	public boolean equals(Object other) {
		try {
			IsoLocation otherLoc = (IsoLocation) other;
			return  (x == otherLoc.x &&
					 y == otherLoc.y &&
					 z == otherLoc.z);
		} catch (Exception e) {
			return false;
		}
	}
	
	public int hashCode() {
		// Rotates x left by 10 bits and y by 20 so swapped coordinates usually differ: (1,0,0)
		// hashes to 1024, (0,1,0) to 1048576.
		return (x << 10) ^ (x >>> 22) ^ (y << 20) ^ (y >>> 12) ^ z;
	}
	
	
	public IsoLocation(int x, int y, int z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public IsoLocation(IsoLocation other) {
		super();
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}
	
	/**
	 * Mutates this location; callers needing the old value copy it first.
	 */
	public void add(IsoLocation other) {
		x += other.x;
		y += other.y;
		z += other.z;
	}
	
}
