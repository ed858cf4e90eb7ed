/*
 * Builds the shared ApiService on first use. Its base URL is normalised to end in exactly one
 * slash, as Retrofit requires, and Gson converts the bodies.
 */
package com.cydatra.data.api

import com.cydatra.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.SERVER_URL.trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
