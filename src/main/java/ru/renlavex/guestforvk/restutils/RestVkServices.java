package ru.renlavex.guestforvk.restutils;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Методы API ВКонтакте, которые вызываются через Retrofit.
 */
public interface RestVkServices {

    @GET("/friends.get")
    void getFriends(@Query("user_id") String userId, @Query("count") String count, Callback<Map<String, Object>> callback);
}
