/*
 * Implemented by objects that feed their own state into a HashCalculator.
 */
package std;

public interface Hashable {

    public void hash(HashCalculator hashCalc);
}
