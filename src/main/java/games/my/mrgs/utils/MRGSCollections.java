/*
 * Linear search over a list. A null list yields empty, and a matching null item makes Optional.of
 * throw NullPointerException.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;
import java.util.List;
import java.util.function.BiPredicate;

public final class MRGSCollections {
    private MRGSCollections() {
    }

    /** The first item for which the predicate holds with the given value. */
    public static <T, V> Optional<T> find(List<T> list, V value, BiPredicate<T, V> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item, value)) {
                    return Optional.of(item);
                }
            }
        }
        return Optional.empty();
    }
}
