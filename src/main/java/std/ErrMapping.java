/*
 * Single-method hook that takes an Err and returns another Err or null.
 */
package std;

import javax.annotation.Nullable;

@Proposal
public interface ErrMapping {
  @Nullable Err<?> map(Err<?> err);
}
