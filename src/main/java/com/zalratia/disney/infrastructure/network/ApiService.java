package com.zalratia.disney.infrastructure.network;

import com.zalratia.disney.infrastructure.model.gson.server.app.DeviceRegisterResponse;
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesConditionsResponse;
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesResponse;
import com.zalratia.disney.infrastructure.model.gson.server.app.GuestRegisterResponse;
import com.zalratia.disney.infrastructure.model.gson.server.app.ParksConditionsResponse;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The wait-time API. Paths are relative to the base URL of ApiClient. Every call carries the
 * device id header set by ApiHeaderInterceptor; the data calls also take the guest id (cid).
 */
public interface ApiService {

    /**
     * Sent without a device id header; the response holds a fresh device id.
     */
    @POST("device/register")
    Single<DeviceRegisterResponse> registerDevice();

    /**
     * Needs the device id header of a registered device, otherwise the server answers 401.
     */
    @POST("guest/register")
    Single<GuestRegisterResponse> registerGuest();

    @GET("facilities")
    Single<FacilitiesResponse> getFacilities(@Query("cid") String cid);

    @GET("facilities/conditions")
    Single<FacilitiesConditionsResponse> getFacilitiesConditions(@Query("cid") String cid);

    @GET("parks/conditions")
    Single<ParksConditionsResponse> getParksConditions(@Query("cid") String cid);
}
