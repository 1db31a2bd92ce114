/*
 * Holds the tracking state decoded from a frame body: an active flag, an angle and four orbit
 * strings. parseFrame fills them from fixed offsets, and the setters allow manual assignment.
 */
package satellitedata;

import comm.frame.Frame;

public class TrackingStatus {

	/**
	 * Stored as an int. isActive is true only for exactly 1, so a parsed "2" reads as inactive.
	 */
	private int active = 0;
	/**
	 * -1 marks an angle that has never been set or could not be parsed.
	 */
	private int angle = -1;
	private String orbitA = "";
	private String orbitB = "";
	private String orbitC = "";
	private String orbitD = "";
	
	public TrackingStatus() {}
	
	public int getAngle() {
		return this.angle;
	}

	public String getOrbitA() {
		return this.orbitA;
	}

	public String getOrbitB() {
		return this.orbitB;
	}

	public String getOrbitC() {
		return this.orbitC;
	}

	public String getOrbitD() {
		return this.orbitD;
	}

	public boolean isActive() {
		return this.active == 1;
	}

	public void setAngle(final int angle) {
		this.angle = angle;
	}

	public void setActive(final boolean flag) {
		this.active = flag ? 1 : 0;
	}

	public void setOrbitA(final String orbit) {
		this.orbitA = orbit;
	}

	public void setOrbitB(final String orbit) {
		this.orbitB = orbit;
	}

	public void setOrbitC(final String orbit) {
		this.orbitC = orbit;
	}
	
	public void setOrbitD(final String orbit) {
		this.orbitD = orbit;
	}
	
	/**
	 * Layout: active at 0, a two-digit angle at 1–2, and four 6-character orbit fields at 3, 9, 15
	 * and 21 with every '#' removed. For example, "145AB####..." gives active 1, angle 45 and
	 * orbitA "AB". Each field fails independently and falls back to its default.
	 */
	public void parseFrame(final Frame message) {

		try {
			this.active = Integer.parseInt(new String(message.bodyBytes(), 0, 1));
		}
		catch(Exception e) {
			this.active = 0;
		}
		
		try {
			this.angle = Integer.parseInt(new String(message.bodyBytes(), 1, 2));
		}
		catch(Exception e) {
			this.angle = -1;
		}
		
		try {
			this.orbitA = new String(message.bodyBytes(), 3, 6);
			this.orbitA = this.orbitA.replace("#", "");
		}
		catch(Exception e) {
			this.orbitA = "";
		}
		
		try {
			this.orbitB = new String(message.bodyBytes(), 9, 6);
			this.orbitB = this.orbitB.replace("#", "");
		}
		catch(Exception e) {
			this.orbitB = "";
		}
		
		try {
			this.orbitC = new String(message.bodyBytes(), 15, 6);
			this.orbitC = this.orbitC.replace("#", "");
		}
		catch(Exception e) {
			this.orbitC = "";
		}
		
		try {
			this.orbitD = new String(message.bodyBytes(), 21, 6);
			this.orbitD = this.orbitD.replace("#", "");
		}
		catch(Exception e) {
			this.orbitD = "";
		}
	}
}
