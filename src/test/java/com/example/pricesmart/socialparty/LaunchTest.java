package com.example.pricesmart.socialparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        for (int i = 0; i < 50 && names.length() == 0; i++)
            Thread.sleep(20);
        assertEquals(Host.NAME, new String(Files.readAllBytes(names.toPath())));
    }
}
