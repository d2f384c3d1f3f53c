/*
 * Tests the radar and the online profile under Robolectric. Going online sets the device name to
 * the plain name padded to 98 characters, then Base64 of a TheBN1 line with latitude, longitude,
 * accuracy, colour letter and optional message. memberName builds such a name for another place
 * with the app's own encoder, then restores the own fix. found broadcasts it under one member
 * address, so discovery places, replaces or removes that member's blip. offset reads a blip's
 * place from its constraint biases, and compass feeds rotation-vector events, so places and turns
 * are checked as angles around the radar's centre.
 */
package com.example.pricesmart.socialparty;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * The own fix used throughout; memberName always returns the fix here at accuracy 4.
     */
    private static final double LAT = -33.9249, LON = 18.4241;
    /**
     * Every found member shares this address, so a new name replaces the earlier entry instead of
     * adding one.
     */
    private static final String MEMBER = "11:22:33:44:55:66";

    /** The name another member's device sets: the app's own encoding at that member's place. */
    static String memberName(MainActivity main, double latitude, double longitude, String colour, String message) throws Exception {
        // The encoder reads the current fix, so the fix moves to the member's place at accuracy 4
        // and then back to LAT and LON.
        Host.fix(latitude, longitude, 4);
        String name = main.encodeString(colour, message);
        Host.fix(LAT, LON, 4);
        return name;
    }

    static void found(MainActivity main, String name) {
        MessagingTest.found(main, MEMBER, name);
    }

    static void discovery(MainActivity main, String action) {
        // Sends a bare discovery-state broadcast; STARTED and FINISHED bracket one cycle of found
        // devices.
        main.sendBroadcast(new Intent(action));
        Host.idle(10);
    }

    /** A blip's offset from the radar's centre, as fractions of the radar, y upward. */
    private static double[] offset(View blip) {
        ConstraintLayout.LayoutParams place = (ConstraintLayout.LayoutParams) blip.getLayoutParams();
        // Bias 0.5 is the centre, and vertical bias grows downward, so it is subtracted from 0.5
        // to make y point up. Biases 0.5 and 0.17, for example, give 0 and 0.33: a blip straight
        // above the centre.
        return new double[]{place.horizontalBias - 0.5, 0.5 - place.verticalBias};
    }

    /** The own device's blip: the first of the views the radar adds for it (ids from 1000000). */
    private static View ownBlip(MainActivity main) {
        // Among the visible children with ids from 1000000 up to but not including 2000000, the
        // lowest id wins; the result is null when none is shown.
        View own = null;
        for (int i = 0; i < main.radFragment.radar.getChildCount(); i++) {
            View child = main.radFragment.radar.getChildAt(i);
            if (child.getId() >= 1000000 && child.getId() < 2000000 && child.getVisibility() != View.GONE && (own == null || child.getId() < own.getId()))
                own = child;
        }
        return own;
    }

    /** The rotation-vector sensor reports the phone facing the given compass heading. */
    private static void compass(MainActivity main, double heading) {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // A rotation by minus the heading about the z axis, given as x, y, z, w. For 90 degrees,
        // half is -45 degrees in radians and the values are 0, 0, -0.707, 0.707. The app's azimuth
        // must then read the heading within half a degree.
        double half = Math.toRadians(-heading) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).setTimestamp(System.nanoTime()).build());
        assertEquals(heading, MainActivity.azimuth, 0.5);
    }

    private static void goOnline(SettingsFragment settings, int choice, String message) {
        // Picks a colour and message, confirms, then taps positive twice, one tap per dialog
        // shown.
        settings.statusGroup.check(choice);
        settings.statusMessage.setText(message);
        settings.confirmationButton.performClick();
        Host.tap(BUTTON_POSITIVE);
        Host.tap(BUTTON_POSITIVE);
    }

    @Test
    public void bluetoothSwitchHidesAndShowsTheStatusChoicesAndRestartsTheServer() throws Exception {
        MainActivity main = Host.launch();
        SettingsFragment settings = main.setFragment;
        // Going online first gives the switch-off a profile name and a blip to clear.
        main.confirmation("G", "Hi");

        settings.bluetoothSwitch.setChecked(false);
        assertFalse(MainActivity.bluetooth.isEnabled());
        // The test itself sends the state broadcasts, TURNING_OFF then OFF, as an adapter reports
        // a switch-off.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF})
            main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Host.idle(10);
        assertEquals(View.INVISIBLE, settings.statusGroup.getVisibility());
        assertEquals(View.VISIBLE, settings.turnOnBluetooth.getVisibility());
        // Switching off restores the plain name and removes the own blip.
        assertEquals(Host.NAME, MainActivity.bluetooth.getName());
        assertEquals(null, ownBlip(main));

        // The server count before switching on; after STATE_ON and an idle of 1100 ms, exactly one
        // more server must exist and the status choices must be back.
        int servers = Host.servers(main).size();
        settings.bluetoothSwitch.setChecked(true);
        assertTrue(MainActivity.bluetooth.isEnabled());
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle(1100);
        assertEquals(View.VISIBLE, settings.statusGroup.getVisibility());
        assertEquals(servers + 1, Host.servers(main).size());
    }

    @Test
    public void goingOnlineEncodesTheProfileInTheNameAndShowsTheOwnBlip() throws Exception {
        MainActivity main = Host.launch();
        goOnline(main.setFragment, R.id.green, "At the bar");

        String name = MainActivity.bluetooth.getName();
        // The first 98 characters are the plain name left-aligned in spaces. The rest is Base64 of
        // TheBN1, the own fix with accuracy 4.0, the colour letter and the message, separated by
        // single spaces.
        assertEquals(String.format("%-98s", Host.NAME), name.substring(0, 98));
        assertEquals("TheBN1 " + LAT + " " + LON + " 4.0 G At the bar", new String(Base64.decode(name.substring(98), Base64.DEFAULT), "UTF-8"));
        assertTrue(ownBlip(main) != null);
        // After 1100 ms the pager has moved to page 1.
        Host.idle(1100);
        assertEquals(1, main.vpPager.getCurrentItem());
    }

    @Test
    public void profileIsRefusedWithoutPermissionOrAccuracyAndCancelRestoresTheLastSent() throws Exception {
        MainActivity main = Host.launch();
        SettingsFragment settings = main.setFragment;
        goOnline(settings, R.id.red, "One");

        // A second choice is cancelled at the first dialog, and the last sent choice, red with
        // One, comes back.
        settings.statusGroup.check(R.id.green);
        settings.statusMessage.setText("Two");
        settings.confirmationButton.performClick();
        Host.tap(BUTTON_NEGATIVE);
        assertEquals("One", settings.statusMessage.getText().toString());
        assertEquals(R.id.red, settings.statusGroup.getCheckedRadioButtonId());

        // Accuracy 30 is too poor to build a profile, so confirming ends in the failure dialog;
        // once fine location is denied, confirming fails on the permission instead.
        Host.fix(LAT + 0.0001, LON, 30);
        settings.confirmationButton.performClick();
        Host.tap(BUTTON_POSITIVE);
        assertEquals("Unable to Create Profile.", Host.title(Host.dialog()));

        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.confirmationButton.performClick();
        Host.tap(BUTTON_POSITIVE);
        assertEquals("LOCATION PERMISSION ERROR", Host.title(Host.dialog()));
    }

    @Test
    public void membersFoundByDiscoveryArePlacedReplacedRemovedTurnedAndOpened() throws Exception {
        MainActivity main = Host.launch();
        RadarFragment radar = main.radFragment;
        // Online with red and no message, so members are placed relative to the own fix.
        main.confirmation("R", null);
        // Two places for the one member address: 0.0003 degrees north and 0.0004 degrees east of
        // the own fix.
        String north = memberName(main, LAT + 0.0003, LON, "G", "Dancing");
        String east = memberName(main, LAT, LON + 0.0004, "G", null);

        discovery(main, BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // The same name found twice stays one entry; the north name then replaces it with a new
        // blip.
        found(main, east);
        found(main, east);
        assertEquals(1, radar.allDevices.size());
        View first = radar.allDevices.get(0).getBlip();
        found(main, north);
        assertEquals(1, radar.allDevices.size());
        View blip = radar.allDevices.get(0).getBlip();
        assertNotSame(first, blip);
        // 0.0003 degrees of latitude is about 33 m. With 50 m reaching offset 0.5, that gives 0.33
        // from the centre, checked within 0.02.
        double[] place = offset(blip);
        assertEquals("about 33 m of the radar's 50 m", 0.33, Math.hypot(place[0], place[1]), 0.02);
        // Finding the unchanged name again must keep the same blip object.
        found(main, north);
        assertSame("an unmoved member keeps its blip", blip, radar.allDevices.get(0).getBlip());

        // Headings 20 then 50 turn the phone 30 degrees right, so the blip must turn 30 degrees
        // counterclockwise. The difference is folded into [-180, 180) by adding 540, taking mod
        // 360 and subtracting 180: -330 becomes 30.
        compass(main, 20);
        compass(main, 50);
        double[] turned = offset(blip);
        double angle = Math.toDegrees(Math.atan2(turned[1], turned[0]) - Math.atan2(place[1], place[0]));
        assertEquals("turning right by 30 turns the radar left by 30", 30, (angle + 540) % 360 - 180, 1);

        // Tapping a member's blip and confirming opens a chat and creates the conversation for
        // MEMBER.
        blip.performClick();
        Host.tap(BUTTON_POSITIVE);
        assertEquals(ViewMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.messageFragment.searchID(MEMBER) != -1);

        // A cycle without an ACTION_FOUND for the member removes it.
        discovery(main, BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        discovery(main, BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertEquals("a member not seen in a cycle is removed", 0, radar.allDevices.size());
    }

    @Test
    public void memberWhoClearedTheMessageIsRedrawnWithoutTheMarkerAndThenKeepsItsBlip() throws Exception {
        MainActivity main = Host.launch();
        RadarFragment radar = main.radFragment;
        main.confirmation("G", "At the bar");
        // The same place twice, first with a message and then without. The second name redraws the
        // blip with notdenial, and finding that name once more keeps the blip.
        found(main, memberName(main, LAT + 0.0001, LON, "G", "Hi from north"));
        String cleared = memberName(main, LAT + 0.0001, LON, "G", null);
        found(main, cleared);
        assertEquals(1, radar.allDevices.size());
        ImageView blip = (ImageView) radar.allDevices.get(0).getBlip();
        assertEquals(R.drawable.notdenial, shadowOf(blip.getDrawable()).getCreatedFromResId());
        found(main, cleared);
        assertSame("an unmoved member keeps its blip", blip, radar.allDevices.get(0).getBlip());
    }

    @Test
    public void membersAreDrawnOnTheirSideAndStayWhereTheTurnPutThemWhenFoundAgain() throws Exception {
        MainActivity main = Host.launch();
        RadarFragment radar = main.radFragment;
        main.confirmation("R", null);
        // 0.0003 degrees east must land right of centre, x above 0.1. The member at 0.00025
        // degrees north then replaces it and must land above centre, y above 0.1.
        found(main, memberName(main, LAT, LON + 0.0003, "G", null));
        assertTrue("east is on the right", offset(radar.allDevices.get(0).getBlip())[0] > 0.1);
        String north = memberName(main, LAT + 0.00025, LON, "G", null);
        found(main, north);
        assertTrue("north is on the top", offset(radar.allDevices.get(0).getBlip())[1] > 0.1);

        // Facing 90 degrees puts north on the left. Finding the same name again must draw it at
        // the turned place, within 0.02, not at the unturned one.
        compass(main, 0);
        compass(main, 90);
        double[] turned = offset(radar.allDevices.get(0).getBlip());
        assertTrue("facing east, north is on the left", turned[0] < -0.1);
        found(main, north);
        double[] again = offset(radar.allDevices.get(0).getBlip());
        assertEquals(turned[0], again[0], 0.02);
        assertEquals(turned[1], again[1], 0.02);
    }

    @Test
    public void tappingTheOwnBlipTogglesDiscoveryOrAsksForDiscoverability() throws Exception {
        MainActivity main = Host.launch();
        main.confirmation("G", null);
        View own = ownBlip(main);

        // Each tap switches discovery on, then off.
        own.performClick();
        assertTrue(MainActivity.bluetooth.isDiscovering());
        own.performClick();
        assertFalse(MainActivity.bluetooth.isDiscovering());

        // With scan mode only connectable, a tap asks to become discoverable instead, and
        // confirming starts ACTION_REQUEST_DISCOVERABLE for result.
        shadowOf(MainActivity.bluetooth).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        own.performClick();
        assertTrue(Host.message(Host.dialog()).startsWith("Your Device is no longer Discoverable"));
        Host.tap(BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void poorFixesTakeTheDeviceOfflineGoodOnesBringItBackAndNoProviderRestoresTheName() throws Exception {
        MainActivity main = Host.launch();
        RadarFragment radar = main.radFragment;
        main.confirmation("G", null);
        // Encoded at the good fix, before the fixes below change it.
        String member = memberName(main, LAT + 0.0003, LON, "G", null);

        // Accuracy 30 reads as poor: the own blip goes, the GPS alert shows and the plain name
        // returns.
        Host.fix(LAT + 0.0001, LON, 30);
        assertEquals(main.getString(R.string.poorAccuracy), main.setFragment.accuracyDisplay.getText().toString());
        assertEquals(null, ownBlip(main));
        assertEquals(View.VISIBLE, radar.gpsAlert.getVisibility());
        assertEquals(Host.NAME, MainActivity.bluetooth.getName());

        // Accuracy 3 reads as high and brings the profile back; the expected name is encoded now,
        // at this fix.
        Host.fix(LAT, LON, 3);
        assertEquals(main.getString(R.string.highAccuracy), main.setFragment.accuracyDisplay.getText().toString());
        assertTrue(ownBlip(main) != null);
        assertEquals(View.GONE, radar.gpsAlert.getVisibility());
        assertEquals(main.encodeString("G", null), MainActivity.bluetooth.getName());

        // Disabling the GPS provider restores the plain name and shows the service error; without
        // a fix, a found member is not placed.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle(10);
        assertEquals(Host.NAME, MainActivity.bluetooth.getName());
        assertEquals("LOCATION SERVICE ERROR", Host.title(Host.dialog()));
        found(main, member);
        assertEquals("without a fix no member is placed", 0, radar.allDevices.size());
    }

    @Test
    public void goingOfflineFromTheOwnBlipOrTheViewsDialogClearsTheRadarAndLasts() throws Exception {
        MainActivity main = Host.launch();
        SettingsFragment settings = main.setFragment;
        // In pass 0 the device goes offline by a long click on the own blip. In pass 1 it goes
        // through the view button's dialog, which needs one more positive tap before the shared
        // tap below.
        for (int way = 0; way < 2; way++) {
            goOnline(settings, R.id.green, "");
            found(main, memberName(main, LAT + 0.0003, LON, "R", null));
            assertEquals(View.VISIBLE, settings.viewButton.getVisibility());
            if (way == 0) {
                ownBlip(main).performLongClick();
            } else {
                settings.viewButton.performClick();
                assertTrue(Host.message(Host.dialog()).startsWith("Your Display Picture has not been viewed."));
                Host.tap(BUTTON_POSITIVE);
            }
            Host.tap(BUTTON_POSITIVE);
            assertEquals(0, main.radFragment.allDevices.size());
            assertEquals(null, ownBlip(main));
            assertEquals(Host.NAME, MainActivity.bluetooth.getName());
            assertEquals(View.VISIBLE, settings.searchButton.getVisibility());
            // Each pass gets a new good fix, 0.00003 then 0.00006 degrees north at accuracy 4, and
            // the device must stay offline.
            Host.fix(LAT + 0.00003 * (way + 1), LON, 4);
            assertEquals("a good fix leaves the device offline", Host.NAME, MainActivity.bluetooth.getName());
        }
    }

    @Test
    public void namesOfNonMembersAreIgnoredAccuracyHasItsBandsAndTurnsTakeTheShortWay() throws Exception {
        MainActivity main = Host.launch();
        main.confirmation("G", null);
        String padding = String.format("%-98s", Host.NAME);
        // Each name must be ignored: a plain name, text that is not Base64, Base64 without the
        // TheBN1 marker, the marker with non-numeric coordinates, and a real encoding with colour
        // letter I.
        for (String name : new String[]{"Nokia", padding + "%%% not base64 %%%",
                padding + Base64.encodeToString("Hello there, world".getBytes("UTF-8"), Base64.DEFAULT),
                padding + Base64.encodeToString("TheBN1 x y 4.0 G".getBytes("UTF-8"), Base64.DEFAULT),
                memberName(main, LAT + 0.0003, LON, "I", null)})
            found(main, name);
        assertEquals(0, main.radFragment.allDevices.size());

        SettingsFragment settings = main.setFragment;
        // The bands meet at 15 and 5: each of those values belongs to the better band, while 15.5
        // and 5.5 fall to the worse one; 1 is excellent.
        assertEquals(main.getString(R.string.poorAccuracy), settings.getAccuracyText(15.5));
        assertEquals(main.getString(R.string.lowAccuracy), settings.getAccuracyText(15));
        assertEquals(main.getString(R.string.mediumAccuracy), settings.getAccuracyText(5.5));
        assertEquals(main.getString(R.string.highAccuracy), settings.getAccuracyText(5));
        assertEquals(main.getString(R.string.excellentAccuracy), settings.getAccuracyText(1));

        found(main, memberName(main, LAT + 0.0003, LON, "G", null));
        View blip = main.radFragment.allDevices.get(0).getBlip();
        // rotateAll from 350 to 10 must turn the blip by +20, and from 10 to 350 by -20: the short
        // way across north, not 340 degrees round.
        double[][] turns = {{350, 10, 20}, {10, 350, -20}};
        for (double[] turn : turns) {
            main.radFragment.rotateAll(turn[0]);
            double[] before = offset(blip);
            main.radFragment.rotateAll(turn[1]);
            double[] after = offset(blip);
            double angle = Math.toDegrees(Math.atan2(after[1], after[0]) - Math.atan2(before[1], before[0]));
            assertEquals(turn[2], (angle + 540) % 360 - 180, 0.5);
        }
    }
}
