/*
 * Orders library items in one of two ways chosen at construction. Mode 0 sorts by downloaded date
 * text, latest first, and any other mode sorts by title, then subtitle. Both use compareNullable,
 * which ranks null below any text.
 */
package app.offline2;

import java.util.Comparator;

public final class OfflineSortComparator implements Comparator {
    public final int mode;
    public final OfflineLibraryFragment owner;

    public OfflineSortComparator(OfflineLibraryFragment offlineLibraryFragment, int mode) {
        this.mode = mode;
        this.owner = offlineLibraryFragment;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                OfflineItem lhs = (OfflineItem) first;
                OfflineItem rhs = (OfflineItem) second;

                // Descending order
                int result = OfflineLibraryFragment.compareNullable(lhs.downloadedDateText, rhs.downloadedDateText);
                // Negation puts later text first and, since null ranks lowest, moves items with no
                // date to the end.
                return result == 0 ? result : -result;
            default:
                OfflineItem lhs2 = (OfflineItem) first;
                OfflineItem rhs2 = (OfflineItem) second;

                // By title, then by subtitle
                int titleResult = OfflineLibraryFragment.compareNullable(lhs2.title, rhs2.title);
                // Items with a null title come first, and the subtitle breaks ties between equal
                // titles.
                return titleResult == 0 ? OfflineLibraryFragment.compareNullable(lhs2.subtitle, rhs2.subtitle) : titleResult;
        }
    }
}
