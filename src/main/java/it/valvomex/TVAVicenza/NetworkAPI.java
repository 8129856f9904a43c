/*
 * Declares the Retrofit POST that asks the services endpoint for categories, returning JSON
 * through a callback.
 */
package it.valvomex.TVAVicenza;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface NetworkAPI {

    @POST("/services.php?method=jsonMapper.getCategories")
    void getCategories(@Body JsonObject category, Callback<JsonObject> serviceResult);
}
