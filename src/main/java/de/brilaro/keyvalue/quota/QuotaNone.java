/*
 * Quota variant whose createPurgeMode hook hands the NONE purge mode to the AbsQuota base class.
 */
package de.brilaro.keyvalue.quota;

import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsQuota;

public class QuotaNone extends AbsQuota {

    @Override
    protected KeyspacePropertiesBuilder.PurgeMode createPurgeMode() {
        return KeyspacePropertiesBuilder.PurgeMode.NONE;
    }
}
