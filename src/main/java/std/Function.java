/*
 * Single-argument function contract whose argument and result are both annotated as not null.
 */
package std;

import org.jetbrains.annotations.NotNull;

public interface Function<RES, VALUE> {
    @NotNull
    abstract RES apply(@NotNull VALUE value);
}
