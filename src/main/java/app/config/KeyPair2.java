package app.config;

public final class KeyPair2 {

    public static final class LongPair {
        public static final KeyPair2.LongPair EMPTY = new KeyPair2.LongPair(null, null);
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
            if (!(obj instanceof KeyPair2.LongPair)) {
                return false;
            }
            KeyPair2.LongPair longPair = (KeyPair2.LongPair) obj;
            Long l = this.first;
            Long l2 = longPair.first;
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

    public KeyPair2(Integer num, LongPair longPair) {
        this.value = num;
        this.pair = longPair;
    }

}
