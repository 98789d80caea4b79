package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

/**
 * One device in the benchmark ranking: its speed in mega pixels per second and its name. A marked
 * ranking is the user's own device.
 */
public class Ranking {
	/**
	 * All fields are final and set once in the constructor, so a Ranking never changes; mValue is
	 * the speed in mega pixels per second.
	 */
	private final double mValue;
	private final String mName;
	private final boolean mMarked;

	public Ranking(double value, String name, boolean marked) {
		mValue = value;
		mName = name;
		mMarked = marked;
	}

	public double getValue() {
		return mValue;
	}

	public String getName() {
		return mName;
	}

	public boolean isMarked() {
		return mMarked;
	}
}
