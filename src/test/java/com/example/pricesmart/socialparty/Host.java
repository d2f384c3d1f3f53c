package com.example.pricesmart.socialparty;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The phone that Robolectric stands in for: its Bluetooth adapter, location, and the manifest's providers. */
public class Host {
    public static final String NAME = "Pixel";
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    private static ActivityController<MainActivity> controller;

    /** Prepares the phone, starts MainActivity as Android does and lets its 2.55 s start-up pass. */
    public static MainActivity launch() {
        return launch(NAME);
    }

    /** As launch(), with the adapter carrying the given name when the app starts. */
    public static MainActivity launch(String adapterName) {
        prepare(adapterName).setup();
        idle(2600);
        fix(-33.9249, 18.4241, 4);
        return controller.get();
    }

    /** Prepares the phone as launch() does; MainActivity is not created yet. */
    public static ActivityController<MainActivity> prepare(String adapterName) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().setName(adapterName);
        // One adapter for the phone: the one the app took when its class was first loaded.
        BluetoothAdapter adapter = MainActivity.bluetooth;
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        adapter.setName(adapterName);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        MainActivity.bluetoothOriginalName = adapterName;
        // A new process: the app's static state as it starts.
        MainActivity.compassAvailable = true;
        MainActivity.searchScreen = false;
        MainActivity.startMessage = true;
        MainActivity.currentAccuracy = -1.0;
        MainActivity.azimuth = 0.0;
        MessageFragment.currentIdViewing = null;
        SettingsFragment.displayPictureAddress = "null";
        SettingsFragment.statusChoice = null;
        SettingsFragment.message = null;
        ImageViewActivity.isSending = false;
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", ADDRESS);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Shared storage as on a phone: Pictures inside the external storage that FileProvider serves.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        Robolectric.buildContentProvider(FileProvider.class).create();

        return controller = Robolectric.buildActivity(MainActivity.class);
    }

    /** Closes the app, as leaving it does. */
    public static void close() {
        controller.pause().stop().destroy();
    }

    private static long clock = System.currentTimeMillis();

    /** A GPS fix, each a minute after the last, with the given accuracy in metres. */
    public static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(clock += 61_000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(10);
    }

    /** The server sockets on which the app's messaging servers (ServerThreads of this activity) listen. */
    public static List<BluetoothServerSocket> servers(MainActivity main) throws Exception {
        List<BluetoothServerSocket> servers = new ArrayList<>();
        Field server = MainActivity.ServerThread.class.getDeclaredField("server");
        server.setAccessible(true);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MainActivity.ServerThread && thread.isAlive() && outer(thread) == main)
                servers.add((BluetoothServerSocket) server.get(thread));
        return servers;
    }

    public static BluetoothServerSocket listening(MainActivity main) throws Exception {
        return servers(main).get(0);
    }

    /**
     * Waits for the app to open a connection to the given address, then joins its socket to the
     * listening side's socket through the radio, which carries the bytes both ways.
     */
    public static void call(MainActivity main, String address, BluetoothSocket listeningSide) throws Exception {
        Field socket = MainActivity.MessagingThread.class.getDeclaredField("deviceSocket");
        socket.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            for (MainActivity.MessagingThread thread : new ArrayList<>(main.messagingThreads)) {
                BluetoothSocket callingSide = (BluetoothSocket) socket.get(thread);
                if (thread.getID().equals(address) && callingSide != listeningSide) {
                    carry(callingSide, listeningSide);
                    carry(listeningSide, callingSide);
                    return;
                }
            }
            waitFor(() -> false, 10);
        }
        throw new AssertionError("no connection to " + address);
    }

    // Piped streams wake a reader only on flush or after a second; the app never flushes, so the
    // radio polls what has arrived and flushes what it hands on. As over the air, bytes arrive some
    // tens of milliseconds after they are sent: the app's handshakes are timed for that.
    private static final long AIR_MILLIS = 25;

    private static void carry(BluetoothSocket from, BluetoothSocket to) {
        Thread radio = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                while (true) {
                    PipedInputStream in = shadowOf(from).getOutputStreamSink();
                    int count = in.available() > 0 ? in.read(buffer, 0, Math.min(in.available(), buffer.length)) : 0;
                    if (count > 0) {
                        Thread.sleep(AIR_MILLIS);
                        shadowOf(to).getInputStreamFeeder().write(buffer, 0, count);
                        shadowOf(to).getInputStreamFeeder().flush();
                    } else {
                        Thread.sleep(2);
                    }
                }
            } catch (IOException | InterruptedException closed) {
                // one end closed its socket
            }
        });
        radio.setDaemon(true);
        radio.start();
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        for (long end = last + millis; last < end; ) {
            Thread.sleep(5);
            long now = System.currentTimeMillis();
            idle(now - last);
            last = now;
            if (condition.getAsBoolean())
                return true;
        }
        return condition.getAsBoolean();
    }

    private static Object outer(Object inner) throws Exception {
        Field outer = inner.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        return outer.get(inner);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the latest dialog. */
    public static void tap(int button) {
        dialog().getButton(button).performClick();
        idle(10);
    }

    /** Lets the main looper's clock run on, so posted work and animations happen. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
