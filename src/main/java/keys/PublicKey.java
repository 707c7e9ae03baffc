package keys;

import java.util.Arrays;

/** A peer's public key: two keys with the same bytes are equal. */
public final class PublicKey {
    private final byte[] bytes;

    public PublicKey(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PublicKey && Arrays.equals(bytes, ((PublicKey) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
