/*
 * Holds a licence's remaining uses and its validity period, a pair of nullable Longs; both are set
 * once in the constructor.
 */
package app.config;

/**
 * The rights of a stored WSDRM licence: value is the uses left, pair its period (start, end; epoch ms).
 */
public final class LicenseRights {

    public static final class LongPair {
        /**
         * Both ends null; it equals any pair whose two ends are null.
         */
        public static final LicenseRights.LongPair EMPTY = new LicenseRights.LongPair(null, null);
        public final Long first;
        public final Long second;

        public LongPair(Long l, Long l2) {
            this.first = l;
            this.second = l2;
        }

        @Override // java.lang.Object
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LicenseRights.LongPair)) {
                return false;
            }
            LicenseRights.LongPair longPair = (LicenseRights.LongPair) obj;
            Long l = this.first;
            Long l2 = longPair.first;
            // The ends match when both are non-null with the same value or both are null; one null
            // and one set, e.g. (null, 5) against (3, 5), never match.
            if ((l == null || l2 == null || l.longValue() != l2.longValue()) && l != l2) {
                return false;
            }
            Long l3 = this.second;
            Long l4 = longPair.second;
            return l3 != null && l4 != null ? l3.longValue() == l4.longValue() : l3 == l4;
        }
    }

    public final Integer value;
    public final LongPair pair;

    public LicenseRights(Integer num, LongPair longPair) {
        this.value = num;
        this.pair = longPair;
    }

}
