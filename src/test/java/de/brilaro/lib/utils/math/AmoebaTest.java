package de.brilaro.lib.utils.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AmoebaTest {

	/**
	 * A fitness function that never meets the tolerance makes the random restarts give up in the
	 * end, and the start point the caller passed stays as it was.
	 */
	@Test(timeout = 10000)
	public void minimizeWithRandomRestartsEndsAndKeepsTheCallersPoint() {
		float[] point = { 1f, 2f };
		Amoeba amoeba = new Amoeba(0f);
		try {
			amoeba.minimize(point, new float[] { 1f, 1f }, 10f, new Amoeba.FitnessFunction() {
				public float computeFitness(float[] p) {
					return p[0] * p[0] + p[1] * p[1];
				}
			});
			fail("no point meets a tolerance of 0");
		} catch (IllegalStateException e) {
		}
		assertArrayEquals(new float[] { 1f, 2f }, point, 0f);
	}
}
