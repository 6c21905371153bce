/*
 * Loads a JSON array from an app asset into a list once and serves it through one shared Single.
 * The constructor asks the subclass for the asset path and array class and builds the Single. The
 * first subscription reads and parses the asset on the io scheduler and keeps the list, and later
 * subscriptions get the kept list.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public abstract class JsonAssetLoader<T> {

    private final Context context;
    private final io.reactivex.Single<List<T>> items;

    protected JsonAssetLoader(Context context) {
        this.context = context;
        // getAssetPath and getItemClass run inside this constructor, before subclass fields are
        // assigned, so their results must not depend on those fields.
        items = loadCachedItems(getAssetPath(), getItemClass());
    }

    private io.reactivex.Single<List<T>> loadCachedItems(final String assetPath, final Class<T[]> itemClass) {
        return io.reactivex.Single.create(new io.reactivex.SingleOnSubscribe<List<T>>() {

            // One source object serves every subscription, so this field outlives each one;
            // volatile lets the unlocked check see a fully set list.
            private volatile List<T> cached;

            @Override
            public void subscribe(final io.reactivex.SingleEmitter<List<T>> emitter) throws Exception {
                //double check lock for performance.
                if (cached == null) {
                    synchronized (this) {
                        if (cached == null) {
                            // If reading throws, cached stays null, the Single reports the error,
                            // and the next subscription tries again.
                            cached = readAsset(assetPath, itemClass);
                        }
                    }
                }
                emitter.onSuccess(cached);
            }

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private List<T> readAsset(final String assetPath, final Class<T[]> itemClass) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(assetPath))) {
            return Arrays.asList(new Gson().fromJson(reader, itemClass));
        }
    }

    /**
     * 获取列表项目。
     */
    public io.reactivex.Single<List<T>> getItems() {
        return items;
    }

    protected abstract Class<T[]> getItemClass();

    protected abstract String getAssetPath();

}
