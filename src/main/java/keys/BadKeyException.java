package keys;

/** A key that is not 32 bytes in the expected encoding. */
public final class BadKeyException extends Exception {
}
