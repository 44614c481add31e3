// Part of the Firebase stand-ins: the real SDK takes the app's context from its own start-up
// provider; the stand-ins take the running application's.
package com.google.firebase

import android.content.Context

internal val applicationContext: Context
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
