/*
 * Creates a LoaderManagerImpl bound to a lifecycle owner and its ViewModelStore. It also declares
 * the three callbacks a client supplies: build an IdRequest from a Bundle, receive finished data,
 * and react to a reset.
 */
package app.loader;

import android.os.Bundle;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.LifecycleOwner;

import app.loader2.ContentLoader;
import app.offline.IdRequest;

public abstract class LoaderFactory
{
    public static LoaderManagerImpl create(LifecycleOwner context)
    {
        // The cast requires the lifecycle owner to also be a ViewModelStoreOwner; if it is not, a
        // ClassCastException is thrown here.
        return new LoaderManagerImpl(context, ((ViewModelStoreOwner)context).getViewModelStore());
    }

    public interface LoaderCallbacks<D>
    {
        IdRequest onCreateLoader(Bundle args);

        void onLoadFinished(ContentLoader<D> loader, D data);

        void onLoaderReset();
    }
}
