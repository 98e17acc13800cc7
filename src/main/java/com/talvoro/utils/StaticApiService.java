/*
 * Declares the Retrofit GET endpoints for the serial, general and store read APIs, and each one
 * sends the fixed "User-Agent: Android" header. Each method returns a lazy Call that does nothing
 * until the caller runs execute or enqueue, and the body is parsed by the converter into a model
 * class or a raw Gson JsonObject. Every method takes a QueryMap whose entries become query
 * parameters, and some methods add their own named parameters after it. All paths start with "/",
 * so Retrofit resolves them against the host root of the base URL and drops any path the base URL
 * carries.
 */
package com.talvoro.utils;

import com.google.gson.JsonObject;
import com.talvoro.models.ComingSoonEpisode;
import com.talvoro.models.Comment;
import com.talvoro.models.FreeBookData;
import com.talvoro.models.FreeBookTitleList;
import com.talvoro.models.GenreItem;
import com.talvoro.models.LastEpisode;
import com.talvoro.models.Pickup;
import com.talvoro.models.Serial;
import com.talvoro.models.ShareText;
import com.talvoro.models.Store;
import com.talvoro.models.StoreHome;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface StaticApiService {
    @GET("/serial_api/v1/book_titles/{key}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Serial.BookTitle> getSerialBookTitle(
            @Path("key") String key,
            @QueryMap Map<String, String> query,
            @Query("all") String all
    );

    @GET("/serial_api/v1/book_titles/{key}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Serial.BookTitle> getBookTitle(
            @Path("key") String key,
            @QueryMap Map<String, String> query
    );

    /**
     * The int id is converted to its decimal text for the path, so id 15 requests
     * /serial_api/v1/episodes/15.json.
     */
    @GET("/serial_api/v1/episodes/{id}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Serial.BookTitle.Episode> getEpisode(
            @Path("id") int id,
            @QueryMap Map<String, String> query
    );

    /**
     * This is the same episode endpoint as getEpisode, with a viewer_mode parameter added to the
     * query string.
     */
    @GET("/serial_api/v1/episodes/{id}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Serial.BookTitle.Episode> getEpisodeInViewerMode(
            @Path("id") int id,
            @QueryMap Map<String, String> query,
            @Query("viewer_mode") String viewerMode
    );

    /**
     * The response must be a top-level JSON array, because Gson maps each element to one
     * LastEpisode in the list.
     */
    @GET("/serial_api/v1/latest_episodes.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<LastEpisode>> getLatestEpisodes(
            @QueryMap Map<String, String> query
    );

    @GET("/serial_api/v1/coming_soon_episodes.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<ComingSoonEpisode>> getComingSoonEpisodes(
            @QueryMap Map<String, String> query
    );

    /**
     * The body stays an untyped JsonObject, so callers read the time fields by name themselves.
     */
    @GET("/api/v1/home/current_time.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<JsonObject> getCurrentTime(
            @QueryMap Map<String, String> query
    );

    @GET("/api/v1/home/pickup.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Pickup> getPickup(
            @QueryMap Map<String, String> query
    );

    /**
     * This path shares its prefix with the book_titles/{key} endpoints below, but it has no key
     * and returns raw JSON rather than a model.
     */
    @GET("/api/v1/book_titles/ranking.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<JsonObject> getRanking(
            @QueryMap Map<String, String> query
    );

    @GET("/api/v1/genres.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<GenreItem>> getGenres(
            @QueryMap Map<String, String> query
    );

    /**
     * The free book title list is read from the plain book_titles collection, and any filtering
     * comes only from the query map.
     */
    @GET("/api/v1/book_titles.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<FreeBookTitleList> getFreeBookTitles(
            @QueryMap Map<String, String> query
    );

    @GET("/api/v1/book_titles/{key}/books.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<FreeBookData> getFreeBooks(
            @Path("key") String key,
            @QueryMap Map<String, String> query
    );

    /**
     * Both placeholders are filled from their own arguments, so key "abc" and bookId 7 give
     * /api/v1/book_titles/abc/books/7.json.
     */
    @GET("/api/v1/book_titles/{key}/books/{book_id}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<FreeBookData.Item> getBook(
            @Path("key") String key,
            @Path("book_id") int bookId,
            @QueryMap Map<String, String> query
    );

    @GET("/api/v1/book_titles/{key}/share_texts.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<ShareText>> getShareTexts(
            @Path("key") String key,
            @QueryMap Map<String, String> query
    );

    @GET("/api/v1/book_titles/{key}/comments.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<Comment>> getComments(
            @Path("key") String key,
            @QueryMap Map<String, String> query
    );

    /**
     * The name argument fills the {name} segment. Retrofit URL-encodes it as a path
     * segment, so a "/" in the value cannot add a path level.
     */
    @GET("/api/v1/spot_banners/{name}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<JsonObject> getSpotBanners(
            @Path("name") String name,
            @QueryMap Map<String, String> query
    );

    /**
     * Store home data is parsed as a single StoreHome object built from the query map alone.
     */
    @GET("/store_api/v1/home/index.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<StoreHome> getStoreHome(
            @QueryMap Map<String, String> query
    );

    /**
     * The category argument picks which ranking is fetched, and the response is a JSON array of
     * books.
     */
    @GET("/store_api/v1/rankings/{category}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<Store.Book>> getStoreRankings(
            @Path("category") String category,
            @QueryMap Map<String, String> query
    );

    /**
     * Retrofit binds the placeholder by the annotation value "mddcId", not by the Java parameter
     * name mddc_id, so the two names may differ.
     */
    @GET("/store_api/v1/books/{mddcId}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Store.BookDetailOthers> getStoreBookDetail(
            @Path("mddcId") String mddc_id,
            @QueryMap Map<String, String> query
    );

    /**
     * page is a boxed Integer so that null can leave it out; q="x", type=null and page=2 add
     * q=x&page=2 after the map entries.
     */
    @GET("/store_api/v1/search/index.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Store> searchStore(
            @QueryMap Map<String, String> query,
            @Query("q") String q,
            @Query("type") String type,
            @Query("page") Integer page
    );

    @GET("/store_api/v1/search/categories.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<Store.Category>> searchCategories(
            @QueryMap Map<String, String> query
    );

    /**
     * Magazines come back as plain strings, with no model wrapping each one.
     */
    @GET("/store_api/v1/search/magazines.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<String>> searchMagazines(
            @QueryMap Map<String, String> query
    );

    @GET("/store_api/v1/features/{feature_id}.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<Store.Features> getStoreFeatures(
            @Path("feature_id") String featureId,
            @QueryMap Map<String, String> query
    );

    /**
     * Each inner list holds the strings of one ranking category, in the order the server sends
     * them.
     */
    @GET("/store_api/v1/rankings.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<ArrayList<ArrayList<String>>> getRankingCategories(
            @QueryMap Map<String, String> query
    );

    /**
     * The book title id is passed as a query parameter rather than a path segment, and the result
     * stays raw JSON.
     */
    @GET("/store_api/v1/books.json")
    @Headers({
            "User-Agent: Android",
    })
    Call<JsonObject> getBooksByBookTitle(
            @QueryMap Map<String, String> query,
            @Query("book_title_id") String bookTitleId
    );
}
