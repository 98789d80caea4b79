/*
 * Declares one destroy call that implementing types carry out on request.
 */
package std;

public interface Destroyable {
    void destroy();
}
