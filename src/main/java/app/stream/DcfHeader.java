/*
 * Builds a fixed set of final content headers from a HeaderReader. The schema and URI are copied
 * as they are, and every other field is read from the reader's header list by a fixed index
 * through HeadersHolder. The link and icon values are passed through LinkHelper when they are
 * present.
 */
package app.stream;

import java.net.URISyntaxException;

import util.LinkHelper;

/** The headers of a DCF (OMA DRM v1) file, as HeaderReader reads them. */
public final class DcfHeader {
    public final String contentType;
    public final String contentUri;
    public final String bitRate;
    public final String contentName;
    public final String description;
    public final String linkUri;
    public final String iconUri;
    public final String rightsIssuer;
    public final String split;
    public final String vendor;
    public final String packageUrn;

    public DcfHeader(HeaderReader headerReader) {
        String schema = headerReader.schema;
        String uri = headerReader.uri;
        HeadersHolder headers = new HeadersHolder(headerReader.headers);
        this.contentType = schema;
        this.contentUri = uri;
        this.bitRate = headers.getHeader(1);
        this.contentName = headers.getHeader(2);
        this.description = headers.getHeader(3);
        // Index 5 becomes linkUri and index 4 becomes iconUri. A missing header stays null and is
        // not normalized.
        String logo = headers.getHeader(5);
        if (logo != null) {
            try {
                // If the text is not a valid URI, the exception is swallowed and the raw value is
                // kept.
                logo = LinkHelper.normalize(logo);
            } catch (URISyntaxException unused) {
            }
        }
        this.linkUri = logo;
        String icon = headers.getHeader(4);
        if (icon != null) {
            try {
                icon = LinkHelper.normalize(icon);
            } catch (URISyntaxException unused2) {
            }
        }
        this.iconUri = icon;
        this.rightsIssuer = headers.getHeader(7);
        this.split = headers.getHeader(8);
        this.vendor = headers.getHeader(9);
        this.packageUrn = headers.getHeader(6);
    }
}
