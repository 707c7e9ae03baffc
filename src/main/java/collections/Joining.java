package collections;

import java.util.function.Function;

import support.MetadataLoader;

public final class Joining {
    private Joining() {
    }

    /**
     * Joins the items into one string. Each set bit of mask leaves an argument at its default,
     * whatever was passed: 1 the separator (", "), 2 the prefix (""), 4 the postfix (""), 8 the
     * transform (none).
     */
    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function<Object, ? extends CharSequence> transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            transform = null;
        }
        StringBuilder builder = new StringBuilder(prefix);
        int count = 0;
        for (Object item : items) {
            if (++count > 1) {
                builder.append(separator);
            }
            MetadataLoader.appendElement(builder, item, transform);
        }
        return builder.append(postfix).toString();
    }
}
