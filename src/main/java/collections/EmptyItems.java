/*
 * One shared immutable empty collection for callers to reuse.
 */
package collections;

import java.util.Collection;
import java.util.Collections;

public final class EmptyItems {
    public static final Collection<Object> INSTANCE = Collections.emptyList();

    private EmptyItems() {
    }
}
