package std.hash;

import org.bouncycastle.jcajce.provider.digest.Skein;

/**
 * Skein-512-512, from Bouncy Castle.
 */
public class MessageDigestSkein512 extends Skein.Digest_512_512 {
}
