/*
 * Builds one RoomRepository on the shared, lazily created Retrofit service when the container is
 * constructed.
 */
package com.cydatra.data

import com.cydatra.data.api.RetrofitClient
import com.cydatra.data.repository.RoomRepository

/** The app's shared data objects, created once by CydaTraApp. */
class AppContainer {
    val repository = RoomRepository(RetrofitClient.apiService)
}
