// Stand-in for the fused location provider of play-services-location, which needs Google Play
// services and a device: it serves the platform LocationManager's GPS fixes to the app's callback.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    internal val listeners = HashMap<LocationCallback, LocationListener>()

    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        LocationServices.listeners.put(callback, listener)?.let(manager::removeUpdates)
        // Serves only GPS fixes, with fastestInterval as the minimum time and priority ignored.
        // The real fused provider combines location sources and weighs the request's priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        LocationServices.listeners.remove(callback)?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationResult internal constructor(val locations: List<Location>)
