package license;

import app.config.KeyPair2;

/**
 * Reads a stored WSDRM rights record into uses left and its period (epoch ms).
 */
public final class LicenseParser {
    /** The record's count and start/end, or null when there is no record. */
    public static KeyPair2 parse(LicenseStore.Record record) {
        if (record == null) {
            return null;
        }
        return new KeyPair2(record.count, new KeyPair2.LongPair(record.start, record.end));
    }
}
