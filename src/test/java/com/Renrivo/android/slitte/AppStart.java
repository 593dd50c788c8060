package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.util.ServerSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.StubServer;

/**
 * The app's start (the README's start command; not part of the test run): Robolectric plays Android and starts the
 * app from its manifest, with the stand-in server running. Then the launcher is opened, the main screen loads the
 * site, and a picture of its window is written to target/start/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (StubServer server = new StubServer(0).start()) {
            System.setProperty(ServerSetting.PROPERTY, server.base());
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.Renrivo.android.slitte.lifecycle-process");
            Robolectric.setupContentProvider(InitializationProvider.class, "com.Renrivo.android.slitte.androidx-startup");
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<SlitteSplashScreenActivity> splash = Robolectric.buildActivity(SlitteSplashScreenActivity.class, launcher).setup();
            Intent forward = shadowOf(splash.get()).getNextStartedActivity();
            splash.pause().stop().destroy();
            SlitteActivity main = Robolectric.buildActivity(SlitteActivity.class, forward).setup().get();
            for (int i = 0; i < 250 && TabManager.getINSTANCE().getTabs().isEmpty(); i++) {
                Intent service;
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    if (service.getComponent().getClassName().equals(SlitteDataService.class.getName())) {
                        Robolectric.buildService(SlitteDataService.class, service).create().startCommand(0, 1);
                    }
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            View window = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File out = new File("target/start/main-screen.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("start: main screen with " + TabManager.getINSTANCE().getTabs().size() + " tapps, picture "
                    + out.getAbsolutePath());
        }
    }
}
