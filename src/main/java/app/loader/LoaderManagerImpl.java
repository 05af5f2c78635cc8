package app.loader;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import app.loader2.AsyncContentLoader;
import app.loader2.ContentLoader;

/**
 * Runs one loader at a time for its owner. The loader lives in the owner's view model store, so a
 * recreated owner that calls initLoader again gets the result of the load already running.
 */
public final class LoaderManagerImpl {
    public static final class LoaderHolder extends ViewModel implements ContentLoader.OnLoadCompleteListener {
        public ContentLoader loader = null;
        public LoaderFactory.LoaderCallbacks callbacks = null;

        @Override
        public final void onLoadComplete(ContentLoader loader, Object data) {
            if (null != callbacks) {
                callbacks.onLoadFinished(loader, data);
            }
        }

        @Override
        protected final void onCleared() {
            if (null != loader) {
                ((AsyncContentLoader) loader).reset();
                loader = null;
            }
        }
    }

    public final LifecycleOwner owner;
    public final LoaderHolder holder;

    public LoaderManagerImpl(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        this.holder = new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(LoaderHolder.class);
    }

    /** Starts a loader made by callbacks, or hands callbacks the one already running. */
    public final void initLoader(Bundle args, LoaderFactory.LoaderCallbacks callbacks) {
        holder.callbacks = callbacks;
        if (null == holder.loader) {
            AsyncContentLoader loader = callbacks.onCreateLoader(args);
            holder.loader = loader;
            loader.listener = holder;
            loader.startLoading();
        }
    }

    public final void destroyLoader(int id) {
        ContentLoader loader = holder.loader;
        if (null != loader && id == loader.loadId) {
            holder.loader = null;
            ((AsyncContentLoader) loader).reset();
            if (null != holder.callbacks) {
                holder.callbacks.onLoaderReset();
            }
        }
    }
}
