package online.sybevo.rooms;

import java.security.SecureRandom;

/** Pure Ed25519 (RFC 8032) over a 32-byte seed; the math is BouncyCastle's. */
public final class Ed25519 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Ed25519() {
    }

    /** 32 random bytes from SecureRandom. */
    public static byte[] newSeed() {
        byte[] seed = new byte[32];
        RANDOM.nextBytes(seed);
        return seed;
    }

    /** 32-byte public key of the seed. */
    public static byte[] publicKey(byte[] seed) {
        checkSeed(seed);
        byte[] pk = new byte[org.bouncycastle.math.ec.rfc8032.Ed25519.PUBLIC_KEY_SIZE];
        org.bouncycastle.math.ec.rfc8032.Ed25519.generatePublicKey(seed, 0, pk, 0);
        return pk;
    }

    /** 64-byte signature of the whole message. */
    public static byte[] sign(byte[] seed, byte[] msg) {
        checkSeed(seed);
        byte[] sig = new byte[org.bouncycastle.math.ec.rfc8032.Ed25519.SIGNATURE_SIZE];
        org.bouncycastle.math.ec.rfc8032.Ed25519.sign(seed, 0, msg, 0, msg.length, sig, 0);
        return sig;
    }

    private static void checkSeed(byte[] seed) {
        if (seed == null || seed.length != 32)
            throw new IllegalArgumentException("семя Ed25519: нужно 32 байта");
    }
}
