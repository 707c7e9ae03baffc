package text;

public final class StringUtil {
    private StringUtil() {
    }

    /** True when the text holds only whitespace. */
    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
