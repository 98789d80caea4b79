package std.hash;

import org.bouncycastle.jcajce.provider.digest.Skein;

/**
 * Skein-256-256, from Bouncy Castle.
 */
public class MessageDigestSkein extends Skein.Digest_256_256 {
}
