package com.Renrivo.android.slitte

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The app's androidx.startup initializers, which Android runs at process start and Robolectric leaves to the test. */
fun runAppInitializers() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.Renrivo.android.slitte.androidx-startup")
}

/** The main screen of the started app (initializers run), not yet created. */
fun mainScreen(): ActivityController<SlitteActivity> {
    runAppInitializers()
    return Robolectric.buildActivity(SlitteActivity::class.java)
}
