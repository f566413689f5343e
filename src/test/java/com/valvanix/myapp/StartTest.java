/*
 * Launches whatever activity the package manager reports as the launcher and checks its splash
 * behaviour. The register/login layout starts hidden, becomes visible after 1200 ms of main-looper
 * time, and its two buttons open Regsiter and Login.
 */
package com.valvanix.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valvanix.myapp.activity.Login;
import com.valvanix.myapp.activity.Regsiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void withoutLoginTheSplashShowsRegisterAndLogin() throws Exception {
        // Looking up the launch intent, rather than naming a class, tests the manifest's launcher
        // entry; the cast below is unchecked, hence the suppression.
        Intent launch = ExampleApplication.application.getPackageManager().getLaunchIntentForPackage("com.valvanix.myapp");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
        View buttons = welcome.findViewById(R.id.layout_reg);
        assertEquals(View.GONE, buttons.getVisibility());

        // Only main-looper time is advanced, so the buttons are shown by work posted with a delay
        // of at most 1200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, buttons.getVisibility());

        welcome.findViewById(R.id.btn_reg).performClick();
        assertEquals(Regsiter.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.btn_login).performClick();
        assertEquals(Login.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
