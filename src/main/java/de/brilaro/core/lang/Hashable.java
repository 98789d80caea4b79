package de.brilaro.core.lang;

/**
 * Types that feed their own state into a {@link HashCalculator}.
 */
public interface Hashable {

	void hash(HashCalculator hashCalc);
}
