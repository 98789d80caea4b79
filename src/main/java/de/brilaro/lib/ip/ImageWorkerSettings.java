/*
 * Worker settings that can be copied and expose a name and a hash key.
 */
package de.brilaro.lib.ip;

import de.brilaro.lib.io.nfs.Key;

import java.io.Serializable;

public interface ImageWorkerSettings extends Serializable {
    String getName();
    ImageWorkerSettings copy();
    Key getHash();
}
