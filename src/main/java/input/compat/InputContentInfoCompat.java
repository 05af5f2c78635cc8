/*
 * Holds a content URI, its description and an optional link URI for content sent by an input
 * method, behind one interface whatever the platform level. The first constructor picks Api25Impl
 * on API 25 and later, which keeps the values inside a platform InputContentInfo. Below that it
 * picks BaseImpl, which just stores the three values. Callers use mImpl, so the same calls work on
 * both paths.
 */
package input.compat;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoCompat {
    public final Impl mImpl;

    public interface Impl {
        ClipDescription getDescription();

        Object getInputContentInfo();

        Uri getContentUri();

        void requestPermission();

        Uri getLinkUri();
    }

    public InputContentInfoCompat(Uri contentUri, ClipDescription clipDescription, Uri linkUri) {
        // Example: with SDK_INT 24 a BaseImpl is built, so getInputContentInfo returns null and
        // requestPermission does nothing.
        this.mImpl = Build.VERSION.SDK_INT >= 25 ? new Api25Impl(contentUri, clipDescription, linkUri) : new BaseImpl(contentUri, clipDescription, linkUri);
    }

    /**
     * Wraps an existing Api25Impl as it is, with no SDK check.
     */
    public InputContentInfoCompat(Api25Impl api25Impl) {
        this.mImpl = api25Impl;
    }

    public static final class BaseImpl implements Impl {
        public final Uri mContentUri;
        public final ClipDescription mDescription;
        public final Uri mLinkUri;

        public BaseImpl(Uri contentUri, ClipDescription clipDescription, Uri linkUri) {
            this.mContentUri = contentUri;
            this.mDescription = clipDescription;
            this.mLinkUri = linkUri;
        }

        @Override
        public final Uri getContentUri() {
            return this.mContentUri;
        }

        @Override
        public final ClipDescription getDescription() {
            return this.mDescription;
        }

        @Override
        public final Uri getLinkUri() {
            return this.mLinkUri;
        }

        /**
         * Below API 25 there is no platform object to ask for a permission grant, so this does
         * nothing.
         */
        @Override
        public final void requestPermission() {
        }

        @Override
        public final Object getInputContentInfo() {
            return null;
        }
    }

    public static final class Api25Impl implements Impl {
        public final InputContentInfo mObject;

        /**
         * The argument must be an InputContentInfo; anything else fails the cast with a
         * ClassCastException.
         */
        public Api25Impl(Object obj) {
            this.mObject = (InputContentInfo) obj;
        }

        public Api25Impl(Uri contentUri, ClipDescription clipDescription, Uri linkUri) {
            this.mObject = new InputContentInfo(contentUri, clipDescription, linkUri);
        }

        @Override
        public final Uri getContentUri() {
            return this.mObject.getContentUri();
        }

        @Override
        public final ClipDescription getDescription() {
            return this.mObject.getDescription();
        }

        @Override
        public final Uri getLinkUri() {
            return this.mObject.getLinkUri();
        }

        @Override
        public final void requestPermission() {
            this.mObject.requestPermission();
        }

        @Override
        public final Object getInputContentInfo() {
            return this.mObject;
        }
    }
}
