package license;

import app.config.LicenseRights;

/**
 * Reads a stored WSDRM rights record into uses left and its period (epoch ms).
 */
public final class LicenseParser {
    /** The record's count and start/end, or null when there is no record. */
    public static LicenseRights parse(LicenseStore.Record record) {
        if (record == null) {
            return null;
        }
        return new LicenseRights(record.count, new LicenseRights.LongPair(record.start, record.end));
    }
}
