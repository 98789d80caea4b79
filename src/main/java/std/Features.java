/*
 * Global on/off registry for features, held in a static WeakHashMap keyed by Feature; only true
 * entries are ever stored, so a missing entry means inactive.
 */
package std;

import java.util.Map;
import java.util.WeakHashMap;

public class Features {

    private Features() {
        throw new InternalError();
    }

    private static final Map<Feature, Boolean> sFeatures = new WeakHashMap<Feature, Boolean>();

    public static boolean isActive(final Feature feature) {
        final Boolean is = sFeatures.get(feature);
        if (is == null) {
            return false;
        }
        return is;
    }

    /**
     * Turning a feature off removes its entry instead of storing false, so the null check in
     * isActive is the only path to inactive.
     */
    public static void setActive(final Feature feature, final boolean active) {
        if (active) {
            sFeatures.put(feature, true);
        }
        else {
            sFeatures.remove(feature);
        }
    }

    public interface Feature {
        boolean isActive();

        String name();
    }
}
