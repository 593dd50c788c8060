package com.Renrivo.android.slitte

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.startup.InitializationProvider
import com.Renrivo.android.slitte.events.OnSlitteDataLoadedEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer

/** The app's androidx.startup initializers, which Android runs at process start and Robolectric leaves to the test. */
fun runAppInitializers() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.Renrivo.android.slitte.androidx-startup")
}

/** The main screen of the started app (initializers run), not yet created. */
fun mainScreen(): ActivityController<SlitteActivity> {
    runAppInitializers()
    return Robolectric.buildActivity(SlitteActivity::class.java)
}

/**
 * The main screen of the app started against the stand-in server, once the site's settings from that server are in
 * (the tapps of an earlier test's site may still be in the bottom bar before, and its late answers fail).
 */
fun mainScreenWithTapps(server: StubServer): SlitteActivity {
    System.setProperty(ServerSetting.PROPERTY, server.base())
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.Renrivo.android.slitte.lifecycle-process")
    val settings = object {
        var requested = false
        var loaded = false

        @Subscribe
        fun onLoaded(event: OnSlitteDataLoadedEvent) {
            loaded = loaded || requested && event.success
        }
    }
    EventBus.getInstance().register(settings)
    val main = mainScreen().setup().get()
    val app = RuntimeEnvironment.getApplication()
    repeat(500) {
        while (true) {
            val service = shadowOf(app).nextStartedService ?: break
            if (service.component?.className == SlitteDataService::class.java.name) {
                settings.requested = true
                Robolectric.buildService(SlitteDataService::class.java, service).create().startCommand(0, 1)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        if (settings.loaded) return main.also { EventBus.getInstance().unregister(settings) }
        Thread.sleep(30)
    }
    return main
}

/** The page fragment of the main screen, which shows the selected tapp's page. */
fun tappPageFragment(main: SlitteActivity): NewURLFragment =
    main.supportFragmentManager.fragments.single { it is NewURLFragment } as NewURLFragment
