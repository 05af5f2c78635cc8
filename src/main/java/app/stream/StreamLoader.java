/*
 * Opens a stream header from a Uri. A file Uri is parsed straight from the local file with plain
 * blocking reads; any other Uri is fetched with a ranged HTTP GET and parsed with sleepOnShort
 * set. HeaderReader consumes the whole header in its constructor, so the stream or request can be
 * closed before the DcfHeader is returned.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;

import useragent.HeaderResolver;
import useragent.UserAgentProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class StreamLoader {
    public final DcfHeader open(Context context, Uri uri) throws IOException {
        DcfHeader header = null;
        if ("file".equals(uri.getScheme())) {
            URI fileURI = URI.create(uri.toString());
            File file = new File(fileURI);
            FileInputStream audio = new FileInputStream(file);
            HeaderReader fileReader;
            try {
                BufferedInputStream remote = new BufferedInputStream(audio);
                fileReader = new HeaderReader(remote, false);
            } finally {
                try {
                    // The header was already read during construction, so the file can be closed
                    // before DcfHeader is built.
                    audio.close();
                } catch (Throwable ignored) {
                }
            }
            header = new DcfHeader(fileReader);
        }
        if (header != null) {
            return header;
        }
        UserAgentProvider provider = UserAgentProvider.getInstance(context);
        String userAgent = provider.getConfig();
        HeaderResolver headerResolver = new HeaderResolver(context, userAgent);
        String userAgentHeader = headerResolver.resolve(null, "header");
        HttpGet remoteget = new HttpGet(uri.toString());
        // Asks for bytes 0 to 65535, the first 64 KiB; if the server honours it, a longer header
        // ends in Unexpected EOF.
        remoteget.addHeader("Range", "bytes=" + 0 + "-" + ((1 << 16) - 1));
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpRequestParameters = client.getParams();
            // Without a resolved value the client's default user agent stays.
            if (userAgentHeader != null) {
                httpRequestParameters.setParameter("http.useragent", userAgentHeader);
            }
            // 3 s to connect, 30 s without data on the socket.
            HttpConnectionParams.setConnectionTimeout(httpRequestParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpRequestParameters, 30000);
            HttpEntity entity = client.execute(remoteget).getEntity();
            InputStream remoteStream = entity.getContent();

            HeaderReader headerReader = new HeaderReader(remoteStream, true);
            return new DcfHeader(headerReader);
        } finally {
            try {
                // Abort releases the connection whether the header parsed or parsing failed.
                remoteget.abort();
            } catch (Throwable ignored) {
            }
        }
    }
}
