package app.stream;

import android.content.Context;
import android.net.Uri;

import useragent.HeaderResolver;
import useragent.UserAgentProvider;
import app.config.ServerConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import util.LinkHelper;

public final class StreamLoader {
    public final ServerConfig open(Context context, Uri uri) throws IOException {
        ServerConfig mComplaint = null;
        if ("file".equals(uri.getScheme())) {
            URI fileURI = URI.create(uri.toString());
            File file = new File(fileURI);
            FileInputStream audio = new FileInputStream(file);
            HeaderReader complaintLoadedAudioStream;
            try {
                BufferedInputStream remote = new BufferedInputStream(audio);
                complaintLoadedAudioStream = new HeaderReader(remote, false);
            } finally {
                try {
                    audio.close();
                } catch (Throwable ignored) {
                }
            }
            mComplaint = new ServerConfig(complaintLoadedAudioStream);
        }
        if (mComplaint != null) {
            return mComplaint;
        }
        UserAgentProvider provider = UserAgentProvider.getInstance(context);
        String userAgent = provider.getConfig();
        HeaderResolver headerResolver = new HeaderResolver(context, userAgent);
        String userAgentHeader = headerResolver.resolve(null, "header");
        HttpGet remoteget = new HttpGet(uri.toString());
        remoteget.addHeader("Range", "bytes=" + 0 + "-" + ((1 << 16) - 1));
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpRequestParameters = client.getParams();
            if (userAgentHeader != null) {
                httpRequestParameters.setParameter("http.useragent", userAgentHeader);
            }
            LinkHelper.tag(this);
            Objects.toString(httpRequestParameters.getParameter("http.useragent"));
            HttpConnectionParams.setConnectionTimeout(httpRequestParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpRequestParameters, 30000);
            HttpEntity entity = client.execute(remoteget).getEntity();
            InputStream remoteAudioStream = entity.getContent();

            HeaderReader headerReader = new HeaderReader(remoteAudioStream, true);
            return new ServerConfig(headerReader);
        } finally {
            try {
                remoteget.abort();
            } catch (Throwable ignored) {
            }
        }
    }
}
