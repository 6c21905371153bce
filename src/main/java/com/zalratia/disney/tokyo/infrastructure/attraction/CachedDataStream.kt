package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.util.Logger
import com.zalratia.disney.tokyo.infrastructure.gson.gson
import com.google.gson.stream.JsonReader
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * Data stream loaded from network and cached into a json file
 */
abstract class CachedDataStream<T>(
    private val context: Context,
    private val liveOnly: Boolean
) {
    /**
     * stream variants: model class, cache file name, and log tag
     */
    protected abstract fun getDataClass(): Class<T>
    protected abstract fun getCacheFileName(): String
    protected abstract fun getLogTag(): String

    /**
     * When true, observe() emits the cached value first and then a live load.
     */
    protected abstract fun shouldRefresh(): Boolean
    /**
     * load data from network
     */
    protected abstract fun loadFromNetwork(): Single<T>

    /**
     * A failed cache write is logged and swallowed, so a successful network load is still emitted
     * with fromCache=false.
     */
    fun live(): Single<CachedData<T>> {
        return loadFromNetwork()
            .doOnSuccess {
                // write loaded data into cache
                try {
                    // Prefers external cache storage and falls back to internal when it is
                    // unavailable.
                    val targetDir = context.externalCacheDir ?: context.cacheDir
                    if (targetDir != null && targetDir.exists()) {
                        val targetFile = File(targetDir, getCacheFileName())
                        writeCache(it, targetFile)
                    } else {
                        Logger.warn(getLogTag(), "failed to save cache: cache dir not exist")
                    }
                } catch (e: Throwable) {
                    Logger.debug(getLogTag(),"failed to save cache due to exception")
                    Logger.error(getLogTag(),e)
                }
            }
            .map {
                CachedData(it, false)
            }
    }

    /**
     * Emits the cached value; completes empty when the directory or file is missing, parses to
     * null or cannot be read, so observe() goes on to the live load, which rewrites the file.
     */
    fun cache(): Maybe<CachedData<T>> {
        return Maybe.create<CachedData<T>> { emitter ->
            try {
                val targetDir = context.externalCacheDir ?: context.cacheDir
                if (targetDir != null && targetDir.exists()) {
                    val targetFile = File(targetDir, getCacheFileName())
                    if (targetFile.exists()) {
                        Logger.info(getLogTag(), "loading from cache: %s", targetFile)
                        val cachedInfo = readCache(targetFile)
                        // Gson yields null for an empty document, which counts as no cache.
                        if (cachedInfo != null) {
                            emitter.onSuccess(CachedData(cachedInfo, true))
                            return@create
                        }
                    } else {
                        Logger.warn(getLogTag(),"cache not exist: %s", targetFile)
                    }
                } else {
                    Logger.warn(getLogTag(),"cache dir not exist")
                }
                emitter.onComplete()
            } catch (e: Throwable) {
                Logger.debug(getLogTag(),"failed to load cache due to exception")
                Logger.error(getLogTag(),e)
                emitter.onComplete()
            }
        }
    }

    fun observe(): Observable<CachedData<T>> {
        if (liveOnly) {
            return live()
                .toObservable()
        } else {
            // first read cached data, then fetch data from network if out of date
            return if (shouldRefresh()) {
                // out of date, emit cached data, and then live
                Maybe.concat(cache(), live().toMaybe()).toObservable()
            } else {
                // normal refresh, just load network data if cache is empty
                cache().switchIfEmpty(live()).toObservable()
            }
        }
    }

    private fun readCache(file: File): T? {
        return JsonReader(FileReader(file)).use { gson.fromJson<T>(it, getDataClass()) }
    }

    private fun writeCache(data: T, file: File) {
        // FileWriter truncates, so each save replaces the whole file.
        FileWriter(file).use { gson.toJson(data, it) }
    }

    /**
     * fromCache is true only for values read back from the file.
     */
    class CachedData<T>(val value: T, val fromCache: Boolean)
}
