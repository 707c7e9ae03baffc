package lang;

public final class Checks {
    private Checks() {
    }

    /** Throws an IllegalStateException saying that {@code name} has not been initialised. */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException(name + " has not been initialized");
    }
}
