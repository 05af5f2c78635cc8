package app.stream;

import java.util.HashMap;
import java.util.Map;

public final class HeadersHolder {
    public final Map<String, String> headers;

    public HeadersHolder(HashMap headers) {
        this.headers = headers;
    }

    public final String getHeader(int header) {
        String name = android.support.v4.media.b_2.a(header);
        return this.headers.get(name);
    }
}
