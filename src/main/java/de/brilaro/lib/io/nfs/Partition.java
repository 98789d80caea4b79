/*
 * Names a storage partition and exposes the Quota attached to it.
 */
package de.brilaro.lib.io.nfs;

public interface Partition {
    public String getName();

    public Quota getQuota();
}
