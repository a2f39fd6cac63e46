/*
 * Null-tolerant helpers for object arrays: an emptiness test, a membership test that compares with
 * equals, and a merge that drops duplicates.
 */
package base.common.shared.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(Object[] array, Object value) {
        if (array != null) {
            for (Object item : array) {
                if (Objects.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The items of both arrays, each once, in order; either array may be null. */
    public static <T> T[] merge(T[] first, T[] second) {
        // When either input is null the other is returned unchanged, with its own duplicates kept.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // The LinkedHashSet keeps first-seen order and drops repeats by equals, so merging [a, b]
        // with [b, c] gives [a, b, c].
        final Set<T> merged = new LinkedHashSet<>(Arrays.asList(first));
        merged.addAll(Arrays.asList(second));
        // The zero-length copy of first gives the result first's runtime component type.
        return merged.toArray(Arrays.copyOf(first, 0));
    }
}
