/*
 * Declares the HTTP endpoints the app reaches through Retrofit, which builds an implementation
 * from these annotations; ApiKeyManager does so with GsonConverterFactory, so replies map to
 * JsonObject, JsonArray or the model classes. Every path starts with a slash, so Retrofit resolves
 * it from the host root of the base URL. Calls under /api/v1 send the User-Agent Android, as do
 * some /store_api/v1 calls, while the store download, license and purchase calls send a
 * browser-style User-Agent. Every call whose path goes below /user/ carries the key from
 * ApiKeyManager in the X-Api-Key header.
 */
package com.talvoro.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvoro.models.ApiUser;
import com.talvoro.models.PresentBox;
import com.talvoro.models.User;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiService {

    @Headers("User-Agent: Android")
    @GET("/api/v1/announcements.json")
    Call<JsonObject> getAnnouncements(
            @Query("last_access_time")String lastAccessTime);

    /**
     * Takes no key: the reply carries the api_key that ApiKeyManager caches for the other calls.
     */
    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @POST("/api/v1/user.json")
    Call<ApiUser> createUser(
            @Field("newcomer") boolean newcomer);

    @Headers("User-Agent: Android")
    @GET("/api/v1/user.json")
    Call<ApiUser> getUser(
            @Header("X-Api-Key") String apiKey);

    /**
     * Both this and useItemByRangeKey hit the same use_item endpoint; this one also sends book_id,
     * while the next sends only range_key.
     */
    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/user/use_item.json")
    Call<JsonObject> useItem(
            @Header("X-Api-Key") String apiKey,
            @Field("range_key") String rangeKey,
            @Field("book_id") int bookId);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/user/use_item.json")
    Call<JsonObject> useItemByRangeKey(
            @Header("X-Api-Key") String apiKey,
            @Field("range_key") String rangeKey);

    @Headers("User-Agent: Android")
    @GET("/api/v1/user/items.json")
    Call<ArrayList<PresentBox>> getItems(
            @Header("X-Api-Key") String apiKey);

    @Headers("User-Agent: Android")
    @GET("/api/v1/user/book_purchase_histories.json")
    Call<JsonArray> getBookPurchaseHistories(
            @Header("X-Api-Key") String apiKey);

    @Headers("User-Agent: Android")
    @GET("/api/v1/user/coin_histories.json")
    Call<JsonObject> getCoinHistories(
            @Header("X-Api-Key") String apiKey);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @POST("/api/v1/user/purchase_books.json")
    Call<JsonObject> purchaseBooks(
            @Header("X-Api-Key") String apiKey,
            @Field("book_ids") String bookIds);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/user/use_sp_medal.json")
    Call<JsonObject> useSpMedal(
            @Header("X-Api-Key") String apiKey,
            @Field("book_id") int bookId);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/user/receive_welcome_medal.json")
    Call<JsonObject> receiveWelcomeMedal(
            @Header("X-Api-Key") String apiKey,
            @Field("dummy") String dummy);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @POST("/api/v1/user/purchase_coin.json")
    Call<JsonObject> purchaseCoin(
            @Header("X-Api-Key") String apiKey,
            @Field("product_id") String productId,
            @Field("order_id") String orderId,
            @Field("token") String token);

    /**
     * Same resource name as getBookPurchaseHistories but under /store_api/v1, parsed into
     * PurchaseHistory models rather than raw JSON.
     */
    @Headers("User-Agent: Android")
    @GET("/store_api/v1/user/book_purchase_histories.json")
    Call<ArrayList<User.PurchaseHistory>> getPurchaseHistories(@Header("X-Api-Key") String apiKey);

    @Headers("User-Agent: Mozilla/5.0 (Android; Mobile; rv:30.0) Gecko/30.0 Firefox/30.0")
    @GET("/store_api/v1/user/download_sample_book.json")
    Call<User.DownloadBook> getSampleBook(@Header("X-Api-Key") String apiKey, @Query("book_id") String id);

    @Headers("User-Agent: Mozilla/5.0 (Android; Mobile; rv:30.0) Gecko/30.0 Firefox/30.0")
    @GET("/store_api/v1/user/download_book.json")
    Call<User.DownloadBook> getBookDownload(@Header("X-Api-Key") String apiKey, @Query("book_id") String id);

    @Headers("User-Agent: Mozilla/5.0 (Android; Mobile; rv:30.0) Gecko/30.0 Firefox/30.0")
    @GET("/store_api/v1/user/license_key.json")
    Call<User.LicenseKey> getLicenseKey(@Header("X-Api-Key") String apiKey, @Query("book_id") String id);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/book_titles/{key}/increment_view_count.json")
    Call<JsonObject> incrementViewCount(@Path("key") String bookTitleKey, @Field("Foo") String foo);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/user/purchase_one_shot_book.json")
    Call<JsonObject> purchaseOneShotBook(
            @Header("X-Api-Key") String apiKey,
            @Field("book_id") int bookId);

    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @PUT("/api/v1/user/purchase_serial_episode.json")
    Call<JsonObject> purchaseSerialEpisode(
            @Header("X-Api-Key") String apiKey,
            @Field("episode_id") int episodeId);

    /**
     * Store counterpart of purchaseBooks, returning a User model instead of a JsonObject.
     */
    @Headers("User-Agent: Mozilla/5.0 (Android; Mobile; rv:30.0) Gecko/30.0 Firefox/30.0")
    @FormUrlEncoded
    @POST("/store_api/v1/user/purchase_books.json")
    Call<User> purchaseStoreBooks(
            @Header("X-Api-Key") String apiKey,
            @Field("book_ids") String bookIds);

    /**
     * Call<Void> discards the reply body.
     */
    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @POST("/api/v1/user/handover.json")
    Call<Void> postHandover(
            @Header("X-Api-Key") String apiKey,
            @Field("handover_key") String handoverKey);

    @Headers("User-Agent: Android")
    @GET("/api/v1/user/handover_key.json")
    Call<JsonObject> getHandoverKey(
            @Header("X-Api-Key") String apiKey);

    /**
     * Bracketed field names such as comment[star] send the rating and message as nested keys of
     * comment.
     */
    @Headers("User-Agent: Android")
    @FormUrlEncoded
    @POST("/api/v1/book_titles/{key}/comments.json")
    Call<Void> postBookComment(
            @Path("key") String bookTitleKey,
            @Field("comment[star]") int star,
            @Field("comment[message]") String comment);

    /**
     * {key} and {book_id} fill the path, for example book_id 3 gives .../books/3/signed_url.json,
     * and each map entry is added as a query parameter.
     */
    @Headers("User-Agent: Android")
    @GET("/api/v1/book_titles/{key}/books/{book_id}/signed_url.json")
    Call<JsonObject> getSignedUrl(
            @Path("key") String bookTitleKey,
            @Path("book_id") int bookId,
            @QueryMap Map<String, String> query);

}
