/*
 * Quota that puts no limit on a partition: every hook is empty, so reads, writes and deletes pass
 * through without tracking or checks.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;

import java.io.IOException;

public class QuotaUnlimited extends AbsQuota {
    public QuotaUnlimited() {
        super(0);
    }

    @Override
    public void beforeRead(Key hc, long bytes) throws Quota.QuotaException, IOException {
    }

    @Override
    public void beforeWrite(Key hc, long bytes) throws Quota.QuotaException, IOException {
    }

    @Override
    public void beforeDelete(Key hc, long bytes) throws Quota.QuotaException, IOException {
    }

    @Override
    public void onCreate(PersistenceConnection persistence, String partition) throws Quota.QuotaException, IOException {
    }

    @Override
    public void onDestroy() throws Quota.QuotaException, IOException {
    }
}
