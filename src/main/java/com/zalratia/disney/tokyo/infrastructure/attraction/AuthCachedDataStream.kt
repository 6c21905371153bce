/*
 * Gives every subclass a guest id before its network load. The shared authStream first looks for
 * cached ids in prefs; on a hit it puts the cached device id back into ApiHeaderInterceptor. On a
 * miss it clears that header id, registers a device, stores the device id, then registers a guest
 * and stores the guest id with a timestamp. replay().refCount() lets subscribers that overlap
 * share one run of this chain, and loadFromNetwork chains each subclass's loadForAuth onto its
 * result.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.gson.server.app.DeviceRegisterResponse
import com.zalratia.disney.infrastructure.model.gson.server.app.GuestRegisterResponse
import com.zalratia.disney.infrastructure.network.ApiClient
import com.zalratia.disney.infrastructure.network.ApiHeaderInterceptor
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.infrastructure.util.Logger
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

abstract class AuthCachedDataStream<T> (context: Context, liveOnly: Boolean) : CachedDataStream<T>(context, liveOnly) {
    companion object {
        /**
         * Built once when the companion initialises, so all subclasses and instances share one
         * auth chain and its header state.
         */
        private val authStream = loadCachedAuth()

        private fun loadCachedAuth(): Single<String> {
            // source 1: guest id cached in session
            val cache = Maybe.create(GuestIdCacheSource())
                // restore cached device id
                .doOnSuccess(DeviceIdCacheSaver())
            // source 2: fresh auth from server
            return cache.switchIfEmpty(
                // 2a: register device to server
                ApiClient.getApiService().registerDevice()
                    // 2b: clean device id
                    .doOnSubscribe(ClearDeviceIdAction())
                    // 2c: save device id, then register guest
                    .flatMap(DeviceRegisterMapper())
            )
                .toObservable()
                .replay()
                .refCount()
                .singleOrError()
        }

        /**
         * Completes empty rather than failing when there is no usable cache, which is what lets
         * switchIfEmpty fall through to registration.
         */
        class GuestIdCacheSource : MaybeOnSubscribe<String> {
            override fun subscribe(emitter: MaybeEmitter<String>) {
                // load guest id from cache
                val cachedDeviceId = PrefsHolder.getStore().deviceId
                val cachedGuestId = PrefsHolder.getStore().guestId
                Logger.info("AuthCachedDataStream", "checking auth cache: device=%s guest=%s", cachedDeviceId, cachedGuestId)
                val deviceIdCached = cachedDeviceId != null && cachedDeviceId.isNotEmpty()
                val guestIdCached = cachedGuestId != null && cachedGuestId.isNotEmpty()
                if (deviceIdCached && guestIdCached) {
                    val guestIdTimestamp = PrefsHolder.getStore().guestIdRegisterTime
                    val nowTimestamp = (System.currentTimeMillis() / 1000L).toInt()
                    // Window is 900 seconds, inclusive: registered at 1000 and now 1900 gives 900,
                    // which is valid; at 1901 the cache is ignored.
                    if (nowTimestamp - guestIdTimestamp <= 60 * 15) {
                        // we have a valid cache, use it
                        Logger.info("AuthCachedDataStream", "guest id cache is valid, use it", cachedGuestId)
                        emitter.onSuccess(cachedGuestId)
                        return
                    }
                }
                Logger.info("AuthCachedDataStream", "guest id cache not avail", cachedGuestId)
                emitter.onComplete()
            }
        }

        /**
         * Hooked only on the cache Maybe, so it runs only on a cache hit; the registration path
         * sets the header id itself.
         */
        class DeviceIdCacheSaver: Consumer<String?> {
            override fun accept(t: String?) {
                // cached guest found, restore cached device id into network headers
                ApiHeaderInterceptor.deviceId = PrefsHolder.getStore().deviceId
            }
        }

        /**
         * Sets the header and stores the device id before calling registerGuest, so the guest
         * request is made after the interceptor already holds the new id.
         */
        class DeviceRegisterMapper: Function<DeviceRegisterResponse, Single<String>> {
            override fun apply(deviceResponse: DeviceRegisterResponse): Single<String> {
                // we need to register a new guest through API
                Logger.info("AuthCachedDataStream", "obtained device id: %s", deviceResponse.deviceId)
                ApiHeaderInterceptor.deviceId = deviceResponse.deviceId
                PrefsHolder.getStore().setDeviceId(deviceResponse.deviceId)
                PrefsHolder.getStore().setDeviceIdRegisterTime((System.currentTimeMillis() / 1000L).toInt())
                // The guest id and its timestamp are stored only if guest registration succeeds;
                // the device id above is kept either way.
                return ApiClient.getApiService().registerGuest()
                    .map(GuestIdMapper())
                    .doOnSuccess(GuestIdSaver())
            }

            class GuestIdMapper: Function<GuestRegisterResponse, String> {
                override fun apply(registerResponse: GuestRegisterResponse): String {
                    return registerResponse.cid
                }
            }

            /**
             * The timestamp written here starts the 15-minute window that GuestIdCacheSource
             * checks.
             */
            class GuestIdSaver: Consumer<String?> {
                override fun accept(guestId: String?) {
                    Logger.info("AuthCachedDataStream", "obtained guest id: %s", guestId)

                    PrefsHolder.getStore().setGuestId(guestId)
                    PrefsHolder.getStore().setGuestIdRegisterTime((System.currentTimeMillis() / 1000L).toInt())
                }
            }

        }

        /**
         * Runs when the registration chain is subscribed, so a device id left over from an expired
         * cache is not still in the header.
         */
        class ClearDeviceIdAction : Consumer<Disposable?> {
            override fun accept(t: Disposable?) {
                // clear device id before registering a new device
                ApiHeaderInterceptor.deviceId = null
            }

        }
    }

    abstract fun loadForAuth(authId: String): Single<T>

    /**
     * Every network load waits for the shared auth id first, and an auth failure fails this
     * Single.
     */
    override fun loadFromNetwork(): Single<T> {
        return authStream.flatMap { loadForAuth(it) }
    }
}
