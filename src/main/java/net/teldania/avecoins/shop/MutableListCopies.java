package net.teldania.avecoins.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Copy and restore helpers for mutable lists. */
final class MutableListCopies {
    /**
     * The copy is only as independent of the source as copyValue makes each element.
     */
    static <T> List<T> copy(List<T> source, UnaryOperator<T> copyValue) {
        List<T> copy = new ArrayList<>(source.size());
        for (T value : source) copy.add(copyValue.apply(value));
        return copy;
    }

    /** Restores the target list in place from copies of the backup entries. */
    static <T> void restore(List<T> target, List<T> source, UnaryOperator<T> copyValue) {
        // Restore replaces entries by index and cannot add or remove any, so the sizes must match.
        // The target list object is kept, so other holders of it see the restored entries.
        if (target.size() != source.size()) {
            throw new IllegalArgumentException("Rollback target and backup sizes differ");
        }
        for (int index = 0; index < source.size(); index++) {
            // Each restore copies the backup again, so one backup can serve repeated rollbacks.
            target.set(index, copyValue.apply(source.get(index)));
        }
    }

    private MutableListCopies() {}
}
