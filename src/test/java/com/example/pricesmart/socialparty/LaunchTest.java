/*
 * Launches MainActivity under Robolectric and checks what start-up leaves behind: the pager on
 * page 0, the settings, radar and message fragments registered as pages 0 to 2, a listening
 * socket, OnAppKillService started and the name file written. A second test runs the lifecycle
 * step by step so that onResume's sensor registration can be refused, then checks that back
 * followed by pause leaves no sensor listener.
 */
package com.example.pricesmart.socialparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startUpRegistersThePagesStartsTheServerAndKeepsTheName() throws Exception {
        MainActivity main = Host.launch();

        assertEquals(0, main.vpPager.getCurrentItem());
        assertSame(main.adapterViewPager.getRegisteredFragment(0), main.setFragment);
        assertSame(main.adapterViewPager.getRegisteredFragment(1), main.radFragment);
        assertSame(main.adapterViewPager.getRegisteredFragment(2), main.messageFragment);
        assertNotNull(Host.listening(main));
        assertEquals(OnAppKillService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        File names = new File(main.getFilesDir(), "NameStorage.txt");
        // The name file can still be empty when launch returns, so this polls up to 50 times at 20
        // ms, one second in all, until it has content.
        for (int i = 0; i < 50 && names.length() == 0; i++)
            Thread.sleep(20);
        assertEquals(Host.NAME, new String(Files.readAllBytes(names.toPath())));
    }

    @Test
    public void backDuringTheStartUpAndThePauseAfterItLeaveNoSensorListening() {
        // Only create has run, so the sensor manager can be set up before start, postCreate and
        // resume.
        ActivityController<MainActivity> start = Host.prepare(Host.NAME).create();
        SensorManager sensors = (SensorManager) start.get().getSystemService(Context.SENSOR_SERVICE);
        // As on a phone, onResume's second registration of the listener is refused.
        shadowOf(sensors).setForceListenersToFail(true);
        start.start().postCreate(null).resume();
        shadowOf(sensors).setForceListenersToFail(false);

        start.get().onBackPressed();
        start.pause();
        assertFalse(shadowOf(sensors).hasListener(start.get()));
    }
}
