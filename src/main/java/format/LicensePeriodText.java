/*
 * Turns a licence's validity state, its start and end times and its remaining count into display
 * strings through LicenseMessages. The times come from keyPair.pair as epoch milliseconds, and the
 * count from keyPair.value.
 */
package format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.config.LicenseRights;
import jp.co.rapidplayer.R;

/**
 * The period and count texts of a WSDRM licence, in the states that
 * ContentMetadataStore.getLicenseSummary works out.
 */
public final class LicensePeriodText {
    private final LicenseMessages messages;
    /** 1: no period, 2: not started, 3: within the period, 4: expired. */
    private final int validity;
    private final LicenseRights keyPair;
    /** 1: no count, 2: uses left, 3: none left. */
    private final int countState;

    public LicensePeriodText(LicenseMessages messages, int validity, LicenseRights keyPair, int countState) {
        this.messages = messages;
        this.validity = validity;
        this.keyPair = keyPair;
        this.countState = countState;
    }

    public String formatPeriod() {
        LicenseRights.LongPair times = keyPair.pair;
        // Not started: the text begins with the start time.
        if (validity == 2) {
            String from = messages.getString(R.string.wsdrm_period_from, format(times.first));
            // With no end time, only the start text is shown.
            return times.second == null ? from
                    : from + " " + messages.getString(R.string.wsdrm_period_until, format(times.second));
        }
        // Every validity other than 2 shows the end time, either as expired (4) or as until.
        return messages.getString(validity == 4 ? R.string.wsdrm_period_expired : R.string.wsdrm_period_until,
                format(times.second));
    }

    public String formatCount() {
        // Count states other than 2 all show the no-uses-left text.
        return countState == 2 ? messages.getString(R.string.wsdrm_count_left, keyPair.value)
                : messages.getString(R.string.wsdrm_count_none);
    }

    private static String format(Long time) {
        // A new formatter is made on each call in the default locale, so no formatter instance is
        // shared between calls.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
