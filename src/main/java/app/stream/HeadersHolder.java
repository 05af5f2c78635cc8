/*
 * Wraps the parsed header map and looks up a value by numeric id, mapped to a name through
 * TextHelper; absent names give null.
 */
package app.stream;

import java.util.HashMap;
import java.util.Map;

import util.TextHelper;

public final class HeadersHolder {
    public final Map<String, String> headers;

    public HeadersHolder(HashMap headers) {
        this.headers = headers;
    }

    public final String getHeader(int header) {
        String name = TextHelper.dcfHeaderName(header);
        return this.headers.get(name);
    }
}
