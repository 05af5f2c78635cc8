package app.config;

import androidx.appcompat.app.z_2;

import app.stream.HeaderReader;
import app.stream.HeadersHolder;

import java.net.URISyntaxException;

public final class ServerConfig {
    public final String title;
    public final String subtitle;
    public final String code;
    public final String label;
    public final String region;
    public final String logoUrl;
    public final String iconUrl;
    public final String token;
    public final String host;
    public final String port;
    public final String path;

    public ServerConfig(HeaderReader headerReader) {
        String schema = headerReader.schema;
        String uri = headerReader.uri;
        HeadersHolder headers = new HeadersHolder(headerReader.headers);
        this.title = schema;
        this.subtitle = uri;
        this.code = headers.getHeader(1);
        this.label = headers.getHeader(2);
        this.region = headers.getHeader(3);
        String logo = headers.getHeader(5);
        if (logo != null) {
            try {
                logo = new z_2(6).b(logo);
            } catch (URISyntaxException unused) {
            }
        }
        this.logoUrl = logo;
        String icon = headers.getHeader(4);
        if (icon != null) {
            try {
                icon = new z_2(6).b(icon);
            } catch (URISyntaxException unused2) {
            }
        }
        this.iconUrl = icon;
        this.token = headers.getHeader(7);
        this.host = headers.getHeader(8);
        this.port = headers.getHeader(9);
        this.path = headers.getHeader(6);
    }
}
