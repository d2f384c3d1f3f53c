/*
 * Runs a nearby-people radar and a Bluetooth messenger behind a three-page pager holding settings,
 * radar and messages. The device publishes its position, fix accuracy, status colour and status
 * message by padding its Bluetooth name and appending a Base64 payload. It decodes the same
 * payload from the names of discovered devices into radar blips, placed by distance and by bearing
 * corrected for the compass heading. Messages travel over RFCOMM sockets: a ServerThread accepts
 * one incoming socket and hands it to a MessagingThread, a ConnectorThread dials out, and each
 * MessagingThread reads in a loop whose flags route bytes to text, image or display-picture
 * handling. Location, sensor and broadcast callbacks keep shared fields such as accuracy,
 * coordinates and azimuth up to date, while the fragment references stay null until a delayed task
 * in onCreate fetches them from the pager adapter.
 */
package com.example.pricesmart.socialparty;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Registers itself as the listener for either the rotation-vector sensor or the accelerometer and
 * magnetometer pair. onCreate stores the running activity in instance, and other classes reach it
 * through getInstance.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    //Variables that uniquely  identifies bluetooth_the_b_n_app device.
    public final int ID_SIZE = 17;
    /**
     * Prefix at the start of every payload text that encodeString builds. decodeString drops any
     * discovered name whose decoded text does not begin with these characters, and
     * correctDuplicatedKey cuts a received status message at its first copy of them.
     */
    public final String KEY = "TheBN1";

    /**
     * Only the server started by runMessagingServer is stored here. Servers that manageMessaging
     * and manageMessagingClient start to replace an accepting server are not recorded. The
     * discovery-finished handler starts a new one when this is null or no longer alive, and
     * onDestroy cancels it.
     */
    ServerThread messagingServer = null ;
    public SettingsFragment setFragment = null;
    public RadarFragment radFragment = null ;
    public MessageFragment messageFragment = null;

    /**
     * Largest accuracy radius, in metres, at which this device still broadcasts its status and
     * decodes the names of others. A fix worse than this sends the radar offline in the location
     * listeners.
     */
    public static final double poorAccuracy = 15.0;

    /**
     * Request code for the location permission request, matched again in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSION_COARSE_LOCATION = 20;

    /**
     * Stays null until confirmation stores the chosen colour. Broadcasting, decoding and the
     * location listeners' online path all require it to be set.
     */
    public String statusColor = null;

    /**
     * True until the first switch to the connectable-only scan mode. That first switch asks for
     * discoverability directly, and every later one asks the user first with a dialog.
     */
    public static boolean startMessage = true ;

    String CHANNEL_ID = "MainChannel";

    /**
     * Null on a device without a Bluetooth adapter, which onCreate reports in a dialog whose only
     * button finishes the activity.
     */
    public static BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    /**
     * Captured when the class loads, before this code sets any encoded name. It is written back to
     * the adapter whenever broadcasting stops, and nameCheck can swap it for the name saved in
     * NameStorage.txt.
     */
    public static String bluetoothOriginalName = bluetooth == null ? null : bluetooth.getName();

    /**Marks display picture requests and responses. */
    public final String DISPLAY_PICTURE_KEY = "JMUdFKJmc4xFOw1cA3lVjyJ15";
    /**
     * readBytes accepts a text message whose body starts with the first 24 characters of this key,
     * and it does not pass that message to the message fragment.
     */
    public final String VERIFICATION_KEY = "8fPWnp3q8Hpp7mg2r6SVJIBZs";

    //Marks image messages and image hand shakes.
    private final String IMAGE_KEY = "NWCO7GkatuGnOHXiEA0sEb0fw";

    //Number of characters reserved for the original bluetooth name.
    private final int HIDDEN_SPACE = 98;

    /**
     * Set in onCreate and never cleared, so getInstance returns null only before the first
     * onCreate.
     */
    public static MainActivity instance ;

    /**
     * Set to -1 when the location provider is disabled, which the scanner treats as having no
     * usable fix. Otherwise it holds the accuracy of the latest accepted fix, in metres.
     */
    public static double currentAccuracy = -1.0 ;

    /**
     * While true, each discovered device is listed on the settings page instead of being decoded
     * onto the radar.
     */
    public static boolean searchScreen = false ;

    /**
     * Set by the delayed task in onCreate after the fragment fields are filled in. Sensor and
     * location callbacks touch the radar only once it is true.
     */
    public static boolean radarReady = false ;

    /**
     * Cleared by initiateSensors when the device has neither a rotation-vector sensor nor the
     * accelerometer and magnetometer pair. onResume then stops registering sensors, and
     * convertLocation keeps the raw bearing without heading correction.
     */
    public static boolean compassAvailable = true ;

    /**
     * The accelerometer and magnetometer are used only when the rotation-vector sensor is missing.
     * unregisterSensorListeners relies on these fields to remove exactly what was registered.
     */
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor rotationalVector;

    private SensorManager sensorManager ;

    public static boolean showAdvertisements = true ;

    /**
     * Raised in onCreate and onResume and lowered in onPause. The messaging threads check it to
     * decide whether a dialog can be shown on this activity.
     */
    public static boolean mainInFront = false;

    NotificationManager notificationManager;

    /**
     * Holds one entry per live socket, searched by remote address. A thread removes its own entry
     * when its read fails, and cleanThreads replaces the whole list.
     */
    ArrayList<MessagingThread> messagingThreads;

    /**
     * Copied from the latest accepted fix and read by encodeString when it builds the broadcast
     * payload.
     */
    public static double currentLatitude , currentLongitude ;

    /**
     * Assigned only once fine location permission is known to be granted, so onPause and onResume
     * skip the listener while it is null.
     */
    private LocationManager locationManager = null ;
    private LocationListener locationListener = null ;

    /**
     * Kept so the delayed onCreate task can fetch the three fragments through
     * getRegisteredFragment.
     */
    SmartFragmentStatePagerAdapter adapterViewPager;
    public ViewPager vpPager ;

    /**
     * Status text set by confirmation. encodeString leaves the message field empty when it is null
     * or empty.
     */
    public String statusMessage = null;

    /**
     * Written by a messaging thread before it posts the UI runnable. That runnable reads these
     * fields when it runs, not when it is posted.
     */
    public String currentMessage = null;
    public String currentID = null;

    /**
     * Points to the most recently created messaging thread only.
     */
    public MessagingThread messageListener ;

    /**
     * Raised when the radar reports it went offline because the fix was poor. The next good fix
     * clears it and recreates this device's blip.
     */
    public boolean isOffline = false;
    public boolean wasOnline;

    public static String notificationContent;

    /**
     * Heading in whole degrees in the range 0 to 360, written by onSensorChanged. convertLocation
     * subtracts it to turn true bearings into screen bearings.
     */
    public static double azimuth = 0.0;

    /**
     * When false, the next sensor event unregisters the listeners instead of updating the heading.
     */
    public static boolean sensorUpdate = true;

    /**
     * Set while a ConnectorThread is connecting and cleared by the next discovery-finished
     * broadcast. While it is set, that broadcast does not start a messaging server.
     */
    public boolean sendingMessage = false;

    /**
     * Discoverable duration, in seconds, sent with each discoverability request.
     */
    private final int discoverableValue = 3600;

    private static final UUID UNIVERSAL_ID = UUID.fromString("d412cad9-e5cd-4e6d-97da-d22cd238f797"); //Identifier of the app's RFCOMM service.

    /**
     * Returns null if no MainActivity has reached onCreate yet.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Page order is 0 settings, 1 radar and 2 messages. The same indices are passed to
     * getRegisteredFragment in onCreate, so they must stay in step.
     */
    public static class MyPageAdapter extends SmartFragmentStatePagerAdapter {
        /**
         * Must match the number of cases in getItem. A larger value would make the pager ask for a
         * page that getItem returns as null.
         */
        private static int NUM_ITEMS = 3;

        public MyPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Returns the fragment for the given page.
        */
        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 2 yields null, which the pager cannot show.
            switch (position) {
                case 0: // Fragment 0 : settings Fragment
                    return SettingsFragment.newInstance(0, "Settings Page");
                case 1: // Fragment 1 : Radar Fragment
                    return RadarFragment.newInstance(1, "Radar Page");
                case 2: // Fragment 2 : Message Fragment
                    return MessageFragment.newInstance(2, "Message Page");
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the page title
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are plain index labels, for example "Page1" for the radar.
            return "Page" + position;
        }

    }

    /**
     * The constructor runs setFile on the creating thread, which is the UI thread in onCreate, so
     * nameFile is settled before start. run then does the name comparison and file write off the
     * UI thread.
     */
    class FileThread extends Thread {
        public FileThread() {
            setFile();
        }

        //Method run when thread started.
        @Override
        public void run() {
            // nameCheck depends on nameFile, which the constructor has already set.
            nameCheck();
        }
    }


    /**
     * Opens a client socket to one address and, once connected, hands the socket and first message
     * to manageMessagingClient. callConnect joins this thread and reads success, so the whole
     * connect-and-send runs before callConnect returns.
     */
    private class ConnectorThread extends Thread {
        private final BluetoothSocket bluetoothSocket;
        private final BluetoothDevice bluetoothDevice;
        private final String enteredMessage ;
        private final String ID ;
        /**
         * Stays false unless the connect succeeded and the first write through the new messaging
         * thread returned true.
         */
        public boolean success = false;

        //Constructor takes in the address of the device that wants to be connected to.
        public ConnectorThread(String ID , String message) {
            // ID must be a valid hardware address, because getRemoteDevice rejects anything else
            // with an exception that this constructor does not catch.
            this.ID = ID;
            enteredMessage = message ;

            //Get Bluetooth device for the address specified.
            bluetoothDevice = bluetooth.getRemoteDevice(ID);

            // Use a temporary object that is later assigned to bluetoothSocket
            // because bluetoothSocket is final.
            BluetoothSocket tmp = null;

            // Uses the app's service UUID, so the connect only reaches a device whose ServerThread
            // is listening with the same UUID.
            try {
                //attempt opening bluetooth socket.
                tmp = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UNIVERSAL_ID);
            } catch (IOException ex) {
                //Socket stays null when opening fails.
                ex.printStackTrace();
            }

            bluetoothSocket = tmp;
        }

        public void run() {
            // A socket that could not be created ends the thread at once without touching
            // sendingMessage.
            if (bluetoothSocket == null) {
                success = false;
            } else {
                // Stops the discovery-finished handler from starting a new server while this
                // outgoing connection is in progress.
                sendingMessage = true;
                // Cancel discovery because it otherwise slows down the connection.
                bluetooth.cancelDiscovery();

                // connect blocks this thread, and therefore the caller waiting in callConnect,
                // until the link is up or fails.
                try {
                    // Connect to the remote device through the socket. This call blocks
                    // until it succeeds or throws an exception.
                    bluetoothSocket.connect();
                } catch (IOException connectException) {
                    // Unable to connect; close the socket and return.
                    connectException.printStackTrace();
                    try {
                        bluetoothSocket.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                    // The socket is closed before returning, so no messaging thread is created for
                    // a failed link.
                    success = false;
                    return;
                }

                // The connection attempt succeeded. Perform work associated with
                // the connection in a separate thread.
                success = manageMessagingClient(bluetoothSocket, enteredMessage , ID);
            }
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            // Closing the socket makes a blocked connect throw, which takes the failure path in
            // run.
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public boolean getSuccess() {
            return success;
        }
    }


    /**
     * Accepts at most one connection per instance. After an accept it closes its listening socket
     * and calls manageMessaging, which starts a fresh ServerThread, so listening continues through
     * a chain of servers.
     */
    public class ServerThread extends Thread {
        /**
         * Null when the listening socket could not be opened, in which case run ends immediately.
         */
        private final BluetoothServerSocket server;

        public ServerThread() {
            //Use a temporary object that later assignes to socket because socket is final.
            BluetoothServerSocket tmp = null;

            try {
                //Open a listening socket for incoming connections.
                tmp = bluetooth.listenUsingInsecureRfcommWithServiceRecord("The B.N.", UNIVERSAL_ID);
            } catch (IOException ex) {
                //Socket stays null when opening fails.
                ex.printStackTrace();
            }

            server = tmp;
        }

        public void run() {
            //Keep listening until exception occurs or a BluetoothSocket is returned.
            BluetoothSocket socket = null;
            // accept blocks until a peer connects or the server socket is closed from cancel or
            // onDestroy.
            while (true) {
                if (server == null)
                    break;
                try {
                    // Any failure, including the one caused by cancel closing the socket, ends the
                    // loop. The dialog below is shown only when Bluetooth is still on and the
                    // activity is alive.
                    socket = server.accept();
                } catch (IOException e) {
                    try {
                        server.close();
                    } catch (IOException closeExcept) {
                        closeExcept.printStackTrace();
                    }

                    // A dialog can only be built on the main thread, and this code runs on the
                    // server thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A server closed by onDestroy is no error.
                            if (bluetooth.isEnabled() && !isDestroyed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Messaging Server Error");
                                builder.setMessage("An error occurred when attempting to start messaging server.\nApplication will therefore be unable to receive some messages.\nRestarting the application or your device will fix this.");
                                builder.setCancelable(false);

                                builder.setPositiveButton(
                                        "OKAY",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                            }
                        }
                    });

                    e.printStackTrace();
                    break;
                }

                //if socket exists (bluetoothdevice accepts connection.)
                if (socket != null) {
                    //Do work to manage messaging in a separate thread.
                    try {
                        // The listener is closed before manageMessaging starts its own server, so
                        // each server in the chain has at most one open listening socket.
                        server.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    manageMessaging(socket);
                    break;
                }
            }
            return;
        }


        /**
         * Used by onDestroy. The accept that fails as a result takes the error branch, whose
         * dialog is suppressed once the activity is destroyed.
         */
        public void cancel() {
            //Close the connection socket.
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Owns one connected socket. Plain text messages start with the sender's 17-character address,
     * and an image or display-picture transfer is opened by a handshake made of that address plus
     * a 25-character key. The awaiting flags decide how readBytes treats the next read, and a
     * 3-second timer resets a transfer that stalls between reads. write runs on the caller's
     * thread while run reads on this thread, and interrupt lets the writer pause the read loop
     * around each exchange.
     */
    public class MessagingThread extends Thread {
        private byte[] messageBytes;
        private final InputStream inputStream;
        private final OutputStream outputStream; //Sending messages to out to other device.
        private final BluetoothSocket deviceSocket;
        /**
         * For a socket accepted by the server, this stays "N/A" until the first text message
         * supplies the sender's address.
         */
        private String id = "N/A"; //id can be set later only in the case that the socket is created from the connector
        private String displayPictureName = "N/A";
        /**
         * The awaiting flags are checked in this order in readBytes. HandShakeResponse waits for
         * the peer's key or NO_PERMISSION. DisplayPictureDetails waits for the peer's picture
         * path, Confirmation waits for the peer's Y or N, and Image and DisplayPicture collect a
         * length header followed by data.
         */
        private boolean awaitingHandShakeResponse = false;
        private boolean sucessfullyResponded = false;
        private  boolean awaitingImage = false;
        private boolean awaitingDisplayPicture = false ;
        private boolean awaitingDisplayPictureDetails = false;
        private boolean awaitingConfirmation = false;
        /**
         * -1 means the next read is a length header and not image data.
         */
        private int imageByteArrayLength  = -1;
        private int imageByteArrayCurrentLength = 0;
        /**
         * Built through runOnUiThread so it belongs to the main thread. Until that runnable runs
         * the field is null, which is why each use checks for null. When it finishes it drops any
         * partial transfer.
         */
        private CountDownTimer countDownTimer ;
        private int percentageSent = 0 ;
        private int percentageReceived = 0 ;
        /**
         * Starting at -4 means the first progress toast needs at least 2 percent, because a value
         * is shown only when it exceeds the previous one by more than 5. For example, 1 is not
         * greater than -4 + 5, but 2 is.
         */
        private int previousPercentageSent = -4;
        private int previousPercentageReceived = -4;
        private ByteArrayOutputStream imageByteArray;

        /**
         * While true, run skips reading and just loops. This leaves the next incoming bytes for
         * whichever exchange pauses and resumes around a write.
         */
        private boolean interrupt = false;
        /**
         * Written on the UI thread by the handshake acceptors and read on this thread after a 100
         * ms sleep.
         */
        private boolean hasPermission = false ;
        /**
         * Set when the reply to a handshake starts with NO_PERMISSION, so readBytes can show the
         * storage-permission toast.
         */
        private boolean receivedNoPermission = false;

        public MessagingThread(BluetoothSocket socket) {
            deviceSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final.
            try {
                // A stream that cannot be obtained stays null. A later read or write on it then
                // fails in that method's own handling.
                tmpIn = deviceSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                tmpOut = deviceSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;

            //set up countdown timer
            runOnUiThread(new Runnable() {
                public void run() {

                    countDownTimer = new CountDownTimer(3000, 1000){
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            // When no chunk arrives for 3 seconds, the transfer state is cleared,
                            // so the next read is again taken as a new message or header.
                            imageByteArrayLength = -1;
                            imageByteArrayCurrentLength = 0;
                            awaitingImage = false;
                            awaitingDisplayPicture = false;
                            displayPictureName = "N/A";
                            previousPercentageReceived = -24;
                        }
                    };
                }
            });
        }

        public void run() {
            // Each read is handled as one unit, so a message longer than 1024 bytes reaches
            // readBytes in several pieces.
            messageBytes = new byte[1024];
            int numBytes = 0; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs.
            while (true) {

                //Read from the InputStream.
                if (!interrupt) {
                    // A read failure, including the one caused by cancel or cleanThreads closing
                    // the streams, ends the thread. The thread also removes its own entry from
                    // messagingThreads by address.
                    try {
                        numBytes = inputStream.read(messageBytes);
                        readBytes(messageBytes, numBytes);
                    } catch (IOException e) {
                        //close this connection and remove it from the active threads
                        cancel();

                        // The lookup uses this thread's id, so a thread whose id is still "N/A"
                        // matches the first entry with that same id.
                        int locationThread = searchMessagingThreads(id);
                        if (locationThread != -1) {
                            if (locationThread < messagingThreads.size())
                                messagingThreads.remove(locationThread);
                        }
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        public boolean readBytes(byte[] messageBytes, int numBytes) {
            // Message verification behavior (make sure the connection is a valid Bluetooth The B.N. connection).

            if (awaitingHandShakeResponse) { // Awaiting response to see if other device is a valid bn. device.
                // The whole read is taken as the reply. sucessfullyResponded is read by
                // receiveHandShakeMessage when its 750 ms wait ends.
                sucessfullyResponded = verifyString(messageBytes, numBytes);
                if (!sucessfullyResponded && receivedNoPermission) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, "Recipient's Device does NOT have Permission to WRITE TO EXTERNAL STORAGE", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return true;
            }

            // The first read after a successful display-picture request carries the peer's picture
            // path or "null".
            if (awaitingDisplayPictureDetails)
                return receiveDisplayPictureDetails(messageBytes ,numBytes);

            // Sender side of a display-picture transfer: a Y reply starts sendDisplayPicture on
            // this thread, and anything else ends the exchange.
            if (awaitingConfirmation) {
                if (!displayPictureSendingIsConfirmed(messageBytes ,numBytes))
                    return false;
                if (!sendDisplayPicture(SettingsFragment.displayPictureAddress))
                    return false;
                return true;
            }

            // While an image transfer is open, every read is handed to receiveImage until its byte
            // count is reached or the transfer is abandoned.
            if (awaitingImage) {
                return receiveImage(messageBytes ,numBytes);
            }

            if (awaitingDisplayPicture) {
                return receiveDisplayPicture(messageBytes ,numBytes);
            }

            // Builds new local currentID and currentMessage values, which hide the activity fields
            // of the same names. The activity copies are written further down.
            StringBuilder IDBuilder = new StringBuilder();
            StringBuilder messageBuilder = new StringBuilder();
            String currentID = null;
            String currentMessage = null;

            // Only the bytes that this read filled are decoded. The rest of the shared buffer
            // still holds bytes from earlier reads.
            byte[] tmpBytes = new byte[numBytes];
            String text = null;

            for (int i = 0; i < numBytes; i++) {
                tmpBytes[i] = messageBytes[i];
            }

            try {
                text = new String(tmpBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            // The first ID_SIZE characters form the sender address and the rest form the body. For
            // example, "AA:BB:CC:DD:EE:FFhello" gives the address "AA:BB:CC:DD:EE:FF" and the body
            // "hello". A text of 17 characters or fewer never sets currentID, so readBytes returns
            // false for it.
            for (int i = 0; i < text.length(); i++) {
                if (i < ID_SIZE) {
                    IDBuilder.append(text.charAt(i)); //append the character to the ID message
                } else if (i == ID_SIZE) {
                    currentID = IDBuilder.toString();
                    IDBuilder.delete(0 , IDBuilder.length());
                    messageBuilder.append(text.charAt(i));
                } else {
                    messageBuilder.append(text.charAt(i));
                }
            }

            currentMessage = messageBuilder.toString();

            // Without an address prefix the read is not treated as a message at all.
            if (currentID != null) {
                // The first message on an accepted socket names the peer, which lets
                // searchMessagingThreads find this thread for replies.
                if (id.equals("N/A")) {//if the id has not been set yet
                    id = currentID;
                }

                //on UI thread notify the message fragment that a message has been received.
                MainActivity.this.currentMessage = currentMessage;
                MainActivity.this.currentID = currentID ;
                // Handshake requests are tested before the final check, so a body beginning with a
                // key never reaches the message fragment.
                if (isImage(MainActivity.this.currentMessage)) {
                    return acceptHandShake();
                }
                if (isDisplayRequestReceived(MainActivity.this.currentMessage)) {
                    return acceptDisplayPictureHandShake();
                }
                if (isJustVerificationCheck(MainActivity.this.currentMessage)) {
                    return true;
                }
                // A body that reaches here and passes finalCheck is shown as a chat message on the
                // UI thread.
                if (finalCheck(MainActivity.this.currentMessage)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (messageFragment != null)
                                messageFragment.onReceive(MainActivity.this.currentMessage, MainActivity.this.currentID);
                        }
                    });
                    return true;
                }
            }

            return false;
        }

        /**
         * Only the first 24 of the key's 25 characters are compared. A body shorter than 24
         * characters is not a verification check.
         */
        private boolean isJustVerificationCheck(String message) {
            if (message.length() < 24)
                return false;
            for (int i = 0; i < 24; i++) {
                if (message.charAt(i) != VERIFICATION_KEY.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares the 8 body characters with IMAGE_KEY characters 17 to 24, its last eight. A
         * bare 25-character IMAGE_KEY read at the wrong time is split into a 17-character address
         * and exactly this tail, which finalCheck then rejects.
         */
        private boolean isImageCodeError(String message) {
            for (int i = 0; i < 8; i++) {
                if (message.charAt(i) != IMAGE_KEY.charAt(i + ID_SIZE))
                    return false;
            }
            return true;
        }

        /**
         * Same test for the last eight characters of DISPLAY_PICTURE_KEY, the result of a bare
         * display-picture reply being split into address and body.
         */
        private boolean isDisplayImageError(String message) {
            for (int i = 0; i < 8; i++) {
                if (message.charAt(i) != DISPLAY_PICTURE_KEY.charAt(i + ID_SIZE))
                    return false;
            }
            return true;
        }

        /**
         * A body that does not start with IMAGE_KEY but contains three or more slashes is
         * rejected. For example, "/a/b/c.jpg" has three and is dropped, while "a/b" has one and is
         * kept.
         */
        private boolean isImagePathError(String message) {
            if (isImage(message))
                return false;

            int pathDividers = 0;

            for (int i = 0; i < message.length();i++) {
                if (message.charAt(i) == '/')
                    pathDividers++;
            }
            return pathDividers >= 3;
        }

        /**
         * Returns true only for a body that is neither a split-off key tail of exactly 8
         * characters nor a path-like string. A true result means readBytes delivers the body as a
         * chat message.
         */
        public boolean finalCheck(String message) {
            if (message.length() == 8) {
                if (isImageCodeError(message) || isDisplayImageError(message))
                    return false;
            }

            if (isImagePathError(message))
                return false;

            return true;
        }

        /**
         * Detects an incoming image handshake: the body, after the address is stripped, begins
         * with the full IMAGE_KEY.
         */
        public boolean isImage(String message) {
            if (message.length() < IMAGE_KEY.length())
                return false;
            for (int i = 0; i < IMAGE_KEY.length(); i++) {
                if (IMAGE_KEY.charAt(i) != message.charAt(i))
                    return false;
            }
            return true;
        }

        /**
         * Detects an outgoing image send. The caller's string is the 17-character address, then
         * IMAGE_KEY, then the local file path.
         */
        boolean isImageSend(String message) {
            if (message.length() < ID_SIZE + IMAGE_KEY.length())
                return false;
            for (int i = ID_SIZE; i < ID_SIZE + IMAGE_KEY.length(); i++) {
                if (IMAGE_KEY.charAt(i - ID_SIZE) != message.charAt(i))
                    return false;
            }
            return true;
        }

        /**
         * Returns everything after the 42-character address-plus-key prefix, which is the path of
         * the file to send.
         */
        String getFileName(String message) {
            StringBuilder file = new StringBuilder();
            for (int i = ID_SIZE + IMAGE_KEY.length(); i < message.length(); i++) {
                file.append(message.charAt(i));
            }
            return file.toString();
        }

        /**
         * Returns the first 42 characters, meaning the address plus a key. It reads only
         * IMAGE_KEY's length, which matches DISPLAY_PICTURE_KEY's, so display-picture requests use
         * the same helper.
         */
        String getImageSendRequest(String message) {
            StringBuilder handShakeRequest = new StringBuilder();
            for (int i = 0; i < ID_SIZE + IMAGE_KEY.length(); i++) {
                handShakeRequest.append(message.charAt(i));
            }
            return handShakeRequest.toString();
        }

        /**
         * Sends only the address-plus-key part, so the peer's readBytes sees a handshake body and
         * not a file path.
         */
        boolean sendHandShakeMessage(String message) {
            byte[] handShakeRequest;

            try {
                handShakeRequest = getImageSendRequest(message).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            try {
                outputStream.write(handShakeRequest);
            } catch (IOException err) {
                err.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Compares the leading characters of the reply against NO_PERMISSION.
         */
        boolean noPermissionReceived (String message) {
            for (int i = 0; i < NO_PERMISSION.length() ; i++) {
                if (message.charAt(i) != NO_PERMISSION.charAt(i))
                    return false;
            }

            return true ;
        }

        /**
         @return true if the response matches the image key or the display picture key.
         */
        boolean verifyString(byte[] originalByte, int numBytes) {
            // Also records in receivedNoPermission whether the reply began with NO_PERMISSION,
            // before checking for either key.
            byte[] tmpBytes = new byte[numBytes];

            for (int i = 0; i < numBytes; i++) {
                tmpBytes[i] = originalByte[i];
            }

            String text;
            try {
                text = new String(tmpBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            boolean sameImageString = true;
            receivedNoPermission = noPermissionReceived(text);
            // Tries IMAGE_KEY first. Only if that fails does it require a full DISPLAY_PICTURE_KEY
            // match, so either key counts as a successful reply.
            for (int i = 0; i < IMAGE_KEY.length() && sameImageString; i++) {
                if (text.charAt(i) != IMAGE_KEY.charAt(i))
                    sameImageString = false;
            }

            if (!sameImageString) {
                for (int i = 0; i < DISPLAY_PICTURE_KEY.length(); i++) {
                    if (text.charAt(i) != DISPLAY_PICTURE_KEY.charAt(i))
                        return false;
                }
            }

            return true;
        }

        /**
         * Called on the writer's thread. It re-enables the read loop, sleeps 750 ms so that run
         * can read the reply and set sucessfullyResponded through readBytes, then pauses reading
         * again. The result is whatever the flag holds when the sleep ends.
         */
        boolean receiveHandShakeMessage() {
            //turn in reception
            resumeRead();
            awaitingHandShakeResponse = true;
            sucessfullyResponded = false;

            try {
                Thread.sleep(750);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Reading stays paused after the wait. The caller's next step, sendImage or
            // prepareToAcceptDisplayPicture, decides when it resumes.
            interruptRead();
            awaitingHandShakeResponse = false;

            return sucessfullyResponded;
        }

        /**
         * Receiver side of an image handshake, run on the read thread from readBytes. It checks
         * storage permission, replies with IMAGE_KEY or NO_PERMISSION, and on IMAGE_KEY opens the
         * image transfer and starts the stall timer.
         */
        boolean acceptHandShake() {
            interruptRead();

            // The permission is checked on the UI thread. The 100 ms sleep below gives that
            // runnable time to store its answer before hasPermission is read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hasPermission  = ContextCompat.checkSelfPermission(MainActivity.this ,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }
            });

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // The sender's verifyString accepts IMAGE_KEY as success. NO_PERMISSION makes it fail
            // and show the storage-permission toast.
            String stringToSend = (hasPermission) ? IMAGE_KEY : NO_PERMISSION ;
            byte[] responseByte;

            try {
                responseByte = stringToSend.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                resumeRead();
                return false;
            }

            try {
                outputStream.write(responseByte);
            } catch (IOException e) {
                e.printStackTrace();
                resumeRead();
                return false;
            }

            // Only with permission does the next read get parsed as the image length header.
            if (hasPermission)
                awaitingImage = true;

            resumeRead();

            // If no length header arrives within 3 seconds, the timer's onFinish clears
            // awaitingImage again.
            if (countDownTimer != null)
                countDownTimer.start();

            return true;
        }

        /**
         * Sends the 42-character request and then waits for the peer's key. A failed write skips
         * the wait.
         */
        boolean handShakeSuccess(String message) {
            if (!sendHandShakeMessage(message)) {
                return false;
            } else if (!receiveHandShakeMessage()) {
                return false;
            }

            return true;
        }

        /**
         * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_". createTempFile adds a
         * unique part before ".jpg", so two images received in the same second still get separate
         * files in the public Pictures folder.
         */
        File createFile() throws IOException {
            // Create an image file name
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            return image ;
        }

        /**
         * Writes the complete received bytes in one go, replacing anything already in the file.
         */
        void setImage(byte[] imageByteArray , File image) throws IOException {
            FileOutputStream fos = new FileOutputStream(image);
            fos.write(imageByteArray);
            fos.flush();
            fos.close();
        }

        /**
         * Asks the media scanner to index the new file so it appears in gallery apps.
         */
        void addImageToGallery(File imageFile) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imageFile);
            mediaScanIntent.setData(contentUri);
            MainActivity.this.sendBroadcast(mediaScanIntent);
        }

        /**
         * Re-encodes the picture as JPEG at quality 100 and sends a 4-byte length, then the data
         * in 8192-byte pieces. Returns false if the file is missing or a write fails. Reading
         * stays paused from the handshake, so resuming it is left to the caller.
         */
        boolean sendImage (String path) {
            File sendingFile = new File(path);
            if (sendingFile.exists()) {

                Bitmap bitmap = BitmapFactory.decodeFile(sendingFile.getAbsolutePath());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();

                try {
                    // ByteBuffer writes the length big-endian. For example, 20000 bytes goes out
                    // as 00 00 4E 20, which the receiver's BigInteger turns back into 20000.
                    outputStream.write(ByteBuffer.allocate(4).putInt(imageBytes.length).array());
                } catch (IOException err) {
                    err.printStackTrace();
                    return false;
                }

                //wait a few milli seconds before continuing.
                try {
                    // The receiver treats its whole first read as the length, so the header has to
                    // arrive in a read of its own. The pause keeps it apart from the data that
                    // follows.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int writtenBytes = 0;
                while (writtenBytes < imageBytes.length) {
                    // For 20000 bytes the writes are 8192, 8192 and 3616. writtenBytes jumps to
                    // nextOffset, so after the last write it is 24576 and the percentage is 122,
                    // which is capped to 100 for the toast.
                    int nextOffset = writtenBytes + 8192;
                    int sendSize = (nextOffset > imageBytes.length) ? imageBytes.length - writtenBytes : 8192;

                    try {
                        outputStream.write(imageBytes, writtenBytes, sendSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                        previousPercentageSent = -4;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, "Image Sending FAILED ", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }

                    writtenBytes = nextOffset;
                    percentageSent = (int) (((double) writtenBytes / (double) imageBytes.length) * 100);

                    // With 20000 bytes, toasts show 40 (40 > 1), then 81 (81 > 45), then 100 (122
                    // > 86). previousPercentageSent stores the uncapped 122, and the reset after
                    // the loop puts it back to -4.
                    if (percentageSent > previousPercentageSent + 5) {
                        previousPercentageSent = percentageSent ;
                        if (percentageSent > 100)
                            percentageSent = 100;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, "Image Sending : " + percentageSent + "%", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
                previousPercentageSent = -4;
            } else {
                //if file does not exist return false
                return false;
            }

            return true;
        }

        /**
         * Runs on the read thread for each read while awaitingImage is set. The first read is the
         * length, and later reads are appended until exactly that many bytes are held. The file is
         * then saved, indexed, and passed to the message fragment tagged with IMAGE_KEY. Any
         * inconsistency clears the transfer and returns false.
         */
        boolean receiveImage (byte[] originalByte, int numBytes) {
            byte[] tmpBytes = new byte[numBytes];

            for (int i = 0; i < numBytes; i++) {
                tmpBytes[i] = originalByte[i];
            }

            // first notification indicates the number of bytes in the file.
            if (imageByteArrayLength == -1) {
                // BigInteger reads the whole read big-endian and signed. A 4-byte header 00 00 4E
                // 20 gives 20000, while a read that is not a header can give any value, and zero
                // or less abandons the transfer.
                BigInteger value = new BigInteger(tmpBytes);
                imageByteArrayLength = value.intValue();
                if (imageByteArrayLength <= 0) {
                    imageByteArrayLength = -1;
                    imageByteArrayCurrentLength = 0;
                    awaitingImage = false;
                    previousPercentageReceived = -4;
                    return false;
                }
                imageByteArray = new ByteArrayOutputStream();
                return true;
            } else {
                // The timer is stopped while a chunk is handled and restarted afterwards, so the
                // 3-second limit applies to the gap between reads.
                if (countDownTimer != null)
                    countDownTimer.cancel();

                // A read larger than the remaining byte count ends the transfer without saving.
                // For example, with 20000 expected and 18000 held, a 4096-byte read is rejected.
                if (numBytes > imageByteArrayLength - imageByteArrayCurrentLength) {
                    imageByteArrayLength = -1;
                    imageByteArrayCurrentLength = 0;
                    imageByteArray = null;
                    awaitingImage = false;
                    previousPercentageReceived = -4;
                    return false;
                }

                try {
                    imageByteArray.write(tmpBytes);
                    imageByteArrayCurrentLength += numBytes;

                    // The transfer is complete only when the counts match exactly, which the
                    // overflow check above makes possible.
                    if (imageByteArrayLength == imageByteArrayCurrentLength) {
                        final String filePath ;

                        try {
                            File image = createFile();
                            setImage( imageByteArray.toByteArray(),image);
                            addImageToGallery(image);

                            filePath = image.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            imageByteArrayLength = -1;
                            imageByteArrayCurrentLength = 0;
                            awaitingImage = false;
                            previousPercentageReceived = -4;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Error occurred while Receiving image.", Toast.LENGTH_LONG).show();
                                }
                            });
                            return false;
                        }

                        // The message fragment gets IMAGE_KEY followed by the saved path, and the
                        // stored sender address is used because the image data carries none.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (messageFragment != null) {
                                    messageFragment.onReceive(IMAGE_KEY + filePath, id);
                                }
                            }
                        });

                        //done with receiving image
                        imageByteArrayLength = -1;
                        imageByteArrayCurrentLength = 0;
                        awaitingImage = false;
                        previousPercentageReceived = -4 ;
                        return true;
                    } else {
                        // For example, 8192 of 20000 bytes gives 40 percent, and the next toast
                        // needs more than 45.
                        percentageReceived = (int) (((double) imageByteArrayCurrentLength / (double) imageByteArrayLength) * 100);
                        if (percentageReceived > previousPercentageReceived + 5) {
                            if (percentageReceived > 100) {
                                percentageReceived = 100 ;
                            }
                            previousPercentageReceived = percentageReceived;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    previousPercentageReceived = percentageReceived;
                                    Toast.makeText(MainActivity.this, "The Bluetooth Network\n Image Received : " +  percentageReceived + "%", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    // Restarted here rather than after a completed transfer, whose path has
                    // already returned.
                    if (countDownTimer != null)
                        countDownTimer.start();

                    return true;

                } catch (IOException e) {
                    e.printStackTrace();
                    imageByteArrayLength = -1;
                    imageByteArrayCurrentLength = 0;
                    awaitingImage = false;
                    previousPercentageReceived = -24;
                    return false;
                }
            }
        }

        //Other part of communication methods [ getting other device's display picture ]

        boolean isDisplayPictureRequest (String message) {
            // Detects an outgoing display-picture request: the 17-character address followed by
            // DISPLAY_PICTURE_KEY.
            if (message.length() < ID_SIZE + DISPLAY_PICTURE_KEY.length())
                return false;
            for (int i = ID_SIZE; i < ID_SIZE + DISPLAY_PICTURE_KEY.length(); i++) {
                if (DISPLAY_PICTURE_KEY.charAt(i - ID_SIZE) != message.charAt(i))
                    return false;
            }
            return true;
        }

        /**
         * Detects an incoming request for this device's display picture: the body begins with
         * DISPLAY_PICTURE_KEY.
         */
        boolean isDisplayRequestReceived (String message) {
            if (message.length() < DISPLAY_PICTURE_KEY.length())
                return false;
            for (int i = 0; i < DISPLAY_PICTURE_KEY.length(); i++) {
                if (DISPLAY_PICTURE_KEY.charAt(i) != message.charAt(i))
                    return false;
            }
            return true;
        }

        /**
         * Runs on the read thread on the device whose picture is requested. It replies with the
         * key or NO_PERMISSION and waits 500 ms. It then sends its picture path through
         * sendingDisplayPictureInformation, which sets awaitingConfirmation so that a Y from the
         * requester triggers sendDisplayPicture.
         */
        boolean acceptDisplayPictureHandShake() {
            interruptRead();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hasPermission  = ContextCompat.checkSelfPermission(MainActivity.this ,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }
            });

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // The requester's verifyString accepts DISPLAY_PICTURE_KEY as success and treats
            // NO_PERMISSION as failure.
            String stringToSend = (hasPermission) ? DISPLAY_PICTURE_KEY : NO_PERMISSION ;
            byte[] responseByte;

            try {
                responseByte = stringToSend.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                resumeRead();
                return false;
            }

            try {
                outputStream.write(responseByte);
            } catch (IOException e) {
                e.printStackTrace();
                resumeRead();
                return false;
            }

            // Without permission only the refusal is sent, and no path follows.
            if (!hasPermission) {
                resumeRead();
                return true ;
            }

            try {
                // Leaves the requester time to finish its handshake wait and set
                // awaitingDisplayPictureDetails before the path arrives.
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A static set on the settings page. A null value sends no details, while the string
            // "null" sends "null", which the requester reports as no picture.
            String displayPath = SettingsFragment.displayPictureAddress;

            if (displayPath != null) {
                return sendingDisplayPictureInformation(displayPath);
            }

            resumeRead();
            return true ;
        }

        /**
         * Requester side after a successful handshake. The next read is taken as the peer's
         * picture path.
         */
        boolean prepareToAcceptDisplayPicture() {
            resumeRead();
            awaitingDisplayPictureDetails = true ;
            return true;
        }

        /**
         * Requester side. The peer's path is compared with the original path stored for this peer
         * on the radar. An equal path, a missing radar fragment or a decode error replies N, and a
         * new path replies Y and waits for the image. The string "null" means the peer has no
         * picture, and in that case no reply is sent.
         */
        boolean receiveDisplayPictureDetails (byte[] originalByte, int numBytes) {
            byte[] tmpBytes = new byte[numBytes];

            for (int i = 0; i < numBytes; i++) {
                tmpBytes[i] = originalByte[i];
            }

            String receivedName ;

            try {
                // The whole read is taken as the path, so a path longer than the 1024-byte buffer
                // would be cut short.
                receivedName = new String(tmpBytes, "UTF-8");
                displayPictureName = receivedName;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (ImageViewActivity.imageViewInFront) {
                            ImageViewActivity.informationActivity.showNotification("ERROR" , "An error occurred while receiving the data. Please ensure the connection is still available and try again.");
                        } else if (ViewMessageActivity.messageViewInFront) {
                            ViewMessageActivity.notificationHandler.showNotification("ERROR" , "An error occurred while receiving the data. Please ensure the connection is still available and try again.");
                        } else if (MainActivity.mainInFront) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("ERROR");
                            builder.setMessage("An error occurred while receiving the data. Please ensure the connection is still available and try again. ");
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    }
                });

                sendConfirmation(false);
                awaitingDisplayPictureDetails = false ;
                displayPictureName = "N/A";
                return false;
            }

            // The peer sent the literal "null", meaning it uses the default picture. No
            // confirmation is sent back here.
            if (receivedName.equals("null")) {
                //there is no display picture available.

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (ImageViewActivity.imageViewInFront) {
                            ImageViewActivity.informationActivity.showNotification("DISPLAY PICTURE UNAVAILABLE" , "User's Device currently uses the Default Display Picture");
                        } else if (ViewMessageActivity.messageViewInFront) {
                            ViewMessageActivity.notificationHandler.showNotification("DISPLAY PICTURE UNAVAILABLE" , "User's Device currently uses the Default Display Picture");
                        } else if (MainActivity.mainInFront) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("DISPLAY PICTURE UNAVAILABLE");
                            builder.setMessage("User's Device currently uses the Default Display Picture");
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
                    }
                });
                awaitingDisplayPictureDetails = false ;
                displayPictureName = "N/A";
                return false;
            }

            // Without the radar fragment there is nowhere to store the picture, so the transfer is
            // refused with N.
            if (radFragment != null) {
                // The same original path as last time means the picture is unchanged, so N spares
                // the peer from sending it again.
                if (radFragment.displayPictureDatabase.getOriginalPath(id).equals(displayPictureName)) {
                    //same image already received.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (ImageViewActivity.imageViewInFront) {
                                ImageViewActivity.informationActivity.showNotification("DISPLAY PICTURE UNCHANGED" , "User's Display Picture has not been Updated.");
                            } else if (ViewMessageActivity.messageViewInFront) {
                                ViewMessageActivity.notificationHandler.showNotification("DISPLAY PICTURE UNCHANGED" , "User's Display Picture has not been Updated.");
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("DISPLAY PICTURE UNCHANGED");
                                builder.setMessage("User's Display Picture has not been Updated.");
                                builder.setCancelable(true);
                                builder.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                            }
                        }
                    });

                    sendConfirmation(false);
                    awaitingDisplayPictureDetails = false ;
                    displayPictureName = "N/A";
                    return false;
                }else {
                    // From here the next read is the 4-byte length. The timer clears the flag
                    // again if it does not arrive within 3 seconds.
                    awaitingDisplayPicture = true;
                    awaitingDisplayPictureDetails = false;
                    sendConfirmation(true);
                    if (countDownTimer != null)
                        countDownTimer.start();
                    return true;
                }
            } else {
                sendConfirmation(false);
                awaitingDisplayPictureDetails = false ;
                displayPictureName = "N/A";
                return false;
            }
        }

        /**
         * Pauses reading for 75 ms, sends a single "Y" or "N", then resumes reading. The peer's
         * displayPictureSendingIsConfirmed compares the whole read with "Y".
         */
        void sendConfirmation(boolean value) {
            interruptRead();
            String confirmation = (value) ? "Y" : "N" ;

            try {
                sleep(75);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                outputStream.write(confirmation.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                resumeRead();
            } catch (IOException e) {
                e.printStackTrace();
                resumeRead();
            }
            resumeRead();
            return;
        }

        /**
         * Responder side. It sends the literal "null", the path of an existing file, or "null" for
         * a missing file. Only the existing-file case sets awaitingConfirmation and returns true.
         * Reading is resumed on every path so the requester's reply can be read.
         */
        boolean sendingDisplayPictureInformation (String displayPicturePath) {
            if (displayPicturePath.equals("null")) {
                try {
                    sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                byte[] nodisplayByte;
                try {
                    nodisplayByte = displayPicturePath.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    resumeRead();
                    return false;
                }

                try {
                    outputStream.write(nodisplayByte);
                } catch (IOException e) {
                    e.printStackTrace();
                    resumeRead();
                    return false;
                }
                resumeRead();

                return true ;
            }

            // The path string itself goes to the requester, which stores it as the picture's
            // original path to detect unchanged pictures later.
            File picture = new File(displayPicturePath);
            if (picture.exists()) {

                try {
                    sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                byte[] fileNameByte ;

                try {
                    fileNameByte = displayPicturePath.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    resumeRead();
                    return false;
                }

                try {
                    outputStream.write(fileNameByte);
                } catch (IOException e) {
                    e.printStackTrace();
                    resumeRead();
                    return false;
                }

                // The next read is expected to be the requester's Y or N.
                awaitingConfirmation = true;
                resumeRead();

                return true ;
            } else {
                // A configured path whose file is gone is reported as "null", the same as having
                // no picture.
                try {
                    sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                byte[] nodisplayByte;
                try {
                    nodisplayByte = "null".getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    resumeRead();
                    return false;
                }

                try {
                    outputStream.write(nodisplayByte);
                } catch (IOException e) {
                    e.printStackTrace();
                    resumeRead();
                    return false;
                }
                resumeRead();

                return false ;
            }
        }


        /**
         * Only a read that decodes to exactly "Y" confirms. On Y, reading stays paused until
         * sendDisplayPicture resumes it. Any other reply clears awaitingConfirmation and ends the
         * exchange.
         */
        boolean displayPictureSendingIsConfirmed (byte[] originalByte, int numBytes) {
            byte[] tmpBytes = new byte[numBytes];

            for (int i = 0; i < numBytes; i++) {
                tmpBytes[i] = originalByte[i];
            }

            String confirmation ;

            try {
                confirmation = new String(tmpBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                awaitingConfirmation = false;
                return false;
            }

            if (confirmation.equals("Y")) {
                interruptRead();
                awaitingConfirmation = false ;
                return true ;
            } else {
                awaitingConfirmation = false;
                return false;
            }

        }

        /**
         * Same framing as receiveImage, but the bytes become the peer's display picture. On
         * success it updates the radar database, the message list and the image views instead of
         * posting a chat message. Unlike receiveImage it does not restart the stall timer after a
         * data chunk, so once the first chunk cancels it, the transfer no longer times out.
         */
        boolean receiveDisplayPicture (byte[] originalByte, int numBytes) {
            byte[] tmpBytes = new byte[numBytes];

            for (int i = 0; i < numBytes; i++) {
                tmpBytes[i] = originalByte[i];
            }

            // first notification indicates the number of bytes in the file.
            if (imageByteArrayLength == -1) {
                // Same big-endian length decoding as in receiveImage. Zero or less also clears the
                // details flag and the stored name.
                BigInteger value = new BigInteger(tmpBytes);
                imageByteArrayLength = value.intValue();
                if (imageByteArrayLength <= 0) {
                    imageByteArrayLength = -1;
                    imageByteArrayCurrentLength = 0;
                    awaitingDisplayPicture = false;
                    awaitingDisplayPictureDetails = false;
                    displayPictureName = "N/A";
                    previousPercentageReceived = -4;
                    return false;
                }
                imageByteArray = new ByteArrayOutputStream();
                // Tells the picture view that a transfer has begun. It is called without checks,
                // so that view's static field must already be set.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageViewActivity.informationActivity.updateIsSending();
                    }
                });
                return true;
            } else {
                if (countDownTimer != null)
                    countDownTimer.cancel();

                // An oversized read abandons the transfer exactly as in receiveImage and also
                // forgets the peer's path.
                if (numBytes > imageByteArrayLength - imageByteArrayCurrentLength) {
                    imageByteArrayLength = -1;
                    imageByteArrayCurrentLength = 0;
                    imageByteArray = null;
                    awaitingDisplayPicture = false;
                    awaitingDisplayPictureDetails = false;
                    displayPictureName = "N/A";
                    previousPercentageReceived = -4;
                    return false;
                }

                try {
                    imageByteArray.write(tmpBytes);
                    imageByteArrayCurrentLength += numBytes;

                    if (imageByteArrayLength == imageByteArrayCurrentLength) {
                        // Copied before the reset below clears displayPictureName, because the UI
                        // runnable runs later.
                        final String originalDisplayPictureName = displayPictureName;
                        final String filePath ;

                        try {
                            File image = createFile();
                            setImage( imageByteArray.toByteArray(),image);
                            addImageToGallery(image);

                            filePath = image.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            imageByteArrayLength = -1;
                            imageByteArrayCurrentLength = 0;
                            awaitingDisplayPictureDetails = false;
                            awaitingDisplayPicture = false;
                            displayPictureName = "N/A";
                            previousPercentageReceived = -4;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (ImageViewActivity.imageViewInFront) {
                                        ImageViewActivity.informationActivity.showNotification("FILE CREATION ERROR" , "Unable to create a File for the received Image");
                                    } else if (ViewMessageActivity.messageViewInFront) {
                                        ViewMessageActivity.notificationHandler.showNotification("FILE CREATION ERROR" , "Unable to create a File for the received Image");
                                    } else if (MainActivity.mainInFront) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle("FILE CREATION ERROR");
                                        builder.setMessage("Unable to create a File for the received Image");
                                        builder.setCancelable(true);

                                        builder.setPositiveButton(
                                                "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert11 = builder.create();
                                        alert11.show();
                                    }
                                }
                            });
                            return false;
                        }

                        // The radar stores the new file with the peer's original path, which
                        // receiveDisplayPictureDetails uses next time to detect an unchanged
                        // picture.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (radFragment != null) {
                                    radFragment.updateDisplayPicture(id, filePath, originalDisplayPictureName);
                                }
                                if (messageFragment != null) {
                                    messageFragment.messageListAdapter.notifyDataSetChanged();
                                }
                                // The message view is refreshed only when the picture view was
                                // opened from it.
                                if (ImageViewActivity.informationActivity.getIsSentFromMessageView()) {
                                    ViewMessageActivity.notificationHandler.updateDisplayPicture(filePath);
                                }
                                ImageViewActivity.informationActivity.updateDisplayPicture(filePath);
                            }
                        });
                        imageByteArrayLength = -1;
                        imageByteArrayCurrentLength = 0;
                        awaitingDisplayPicture = false;
                        awaitingDisplayPictureDetails = false;
                        displayPictureName = "N/A";
                        previousPercentageReceived = -4;
                        return true;
                    } else {
                        percentageReceived = (int) (((double) imageByteArrayCurrentLength / (double) imageByteArrayLength) * 100);
                        if (percentageReceived > previousPercentageReceived + 5) {
                            if (percentageReceived > 100) {
                                percentageReceived = 100 ;
                            }
                            previousPercentageReceived = percentageReceived;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    previousPercentageReceived = percentageReceived;
                                    Toast.makeText(MainActivity.this, "The Bluetooth Network\n Display Image Received : " +  percentageReceived + "%", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    return true;

                } catch (IOException e) {
                    e.printStackTrace();
                    imageByteArrayLength = -1;
                    imageByteArrayCurrentLength = 0;
                    awaitingDisplayPicture = false;
                    displayPictureName = "N/A";
                    previousPercentageReceived = -24;
                    return false;
                }
            }
        }

        /**
         * Responder side after a Y. It sends a 4-byte big-endian length and then 8192-byte pieces,
         * shrinking the last piece. For example, 20000 bytes goes out as 8192, 8192 and 3616. It
         * resumes reading and clears awaitingConfirmation on every exit, and on success increments
         * the settings page's view counter.
         */
        boolean sendDisplayPicture (String displayPath) {
            File sendingFile = new File(displayPath);
            if (sendingFile.exists()) {

                Bitmap bitmap = BitmapFactory.decodeFile(sendingFile.getAbsolutePath());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();

                try {
                    // Gives the requester's read loop time to finish handling the Y before the
                    // header arrives, so the header lands in a read of its own.
                    sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    outputStream.write(ByteBuffer.allocate(4).putInt(imageBytes.length).array());
                } catch (IOException e) {
                    e.printStackTrace();
                    awaitingConfirmation = false;
                    resumeRead();
                    return false;
                }

                //wait a few milli seconds before continuing.
                try {
                    // The header must not share a read with image data, because the receiver
                    // parses its entire first read as the length.
                    sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int writtenBytes = 0;
                int sendSize = 8192;
                while (writtenBytes < imageBytes.length) {
                    if (writtenBytes + sendSize > imageBytes.length) {
                        sendSize = imageBytes.length - writtenBytes;
                    }

                    try {
                        outputStream.write(imageBytes, writtenBytes, sendSize);
                        writtenBytes += sendSize;
                    } catch (IOException e) {
                        e.printStackTrace();
                        awaitingConfirmation = false;
                        resumeRead();
                        return false;
                    }
                }
                resumeRead();
                awaitingConfirmation = false;
                if (setFragment != null) {
                    setFragment.increaseNumberTimesViewed();
                }
                return true;
            } else {
                resumeRead();
                awaitingConfirmation = false;
                return false;
            }
        }

        //Call this from the main activity to send bytes to other device.
        public boolean write(String message) {
            // Tries to connect again if the link dropped. A failure returns false without sending
            // anything.
            if (!deviceSocket.isConnected()) {
                try {
                    deviceSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // Image sends take a handshake and then a binary transfer. The raw message, including
            // the file path, is never sent as text.
            if (isImageSend(message)) {
                if (!handShakeSuccess(message)) {
                    return false;
                } else {
                    if (!sendImage(getFileName(message))) {
                        return false;
                    }
                    return true;
                }
            }

            // A display-picture request only performs the handshake. The picture arrives later
            // through the read loop.
            if (isDisplayPictureRequest(message)) {
                if (!handShakeSuccess(message)) {
                    return false;
                } else {
                    if (!prepareToAcceptDisplayPicture())
                        return false;

                    return true;
                }
            }

            // A plain message is sent as one UTF-8 write. The peer splits it into address and body
            // by character position.
            byte[] bytes ;

            try {
                bytes = message.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        //ID set method is called from the connector thread
        public void setId(String ownerID) {
            // Called by manageMessagingClient with the dialed address, so an outgoing connection
            // is searchable before the peer sends anything.
            id = ownerID;
        }

        public String getID() {
            return id;
        }

        /**
         * A plain field shared between the writer's thread and this read thread.
         */
        public void interruptRead() {
            interrupt = true;
        }

        public void resumeRead() {
            interrupt = false;
        }

        // Call this method from the main activity to shut down the connection.
        public void cancel() {
            // Closes the streams and then the socket. A blocked read in run then fails and ends
            // the thread.
            try {
                inputStream.close();
                outputStream.close();
                deviceSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**Takes in a Bluetooth socket and creates a new thread that manages sending
     and receiving for that one connection.
     */
    public void manageMessaging(BluetoothSocket tmpSocket) {
        //Initialize the 2 threads and put the messaging thread in arraylist
        messageListener = new MessagingThread(tmpSocket);
        // Added before the thread starts, so a failing first read can already find and remove it.
        messagingThreads.add(messageListener);
        // The accepting server has exited, so a new one keeps the device reachable. It is not
        // stored in messagingServer.
        ServerThread runServer = new ServerThread();

        messageListener.start();
        runServer.start();

    }

    public boolean manageMessagingClient(BluetoothSocket tmpSocket, String message , String id) {
        //Initialize the 2 threads and put the messaging thread in arraylist
        messageListener = new MessagingThread(tmpSocket);
        // The dialed address is known here, unlike on the accepting side, so replies can find this
        // thread at once.
        messageListener.setId(id);
        messagingThreads.add(messageListener);

        ServerThread runServer = new ServerThread();

        messageListener.start();
        // Reading is paused during the first write. Its handshake steps resume and pause reading
        // themselves while they wait for the peer.
        messageListener.interruptRead();
        // Prefixes this device's own 17-character hardware address, read from the secure setting,
        // which is the sender address the peer's readBytes expects in the first ID_SIZE
        // characters.
        boolean sendingIsSuccessful = messageListener.write(Settings.Secure.getString(getApplicationContext().getContentResolver(), "bluetooth_address") + message);
        messageListener.resumeRead();
        // Started after the first send, so the device keeps accepting new connections while this
        // one is open.
        runServer.start();

        return sendingIsSuccessful;
    }

    /**
     * Returns the index of the first thread whose id equals targetID, or -1 for a null or empty
     * list or no match.
     */
    public int searchMessagingThreads(String targetID) {
        if (messagingThreads != null) {
            if (messagingThreads.size() > 0) {
                for (int i = 0; i < messagingThreads.size(); i++) {
                    if (messagingThreads.get(i).getID().equals(targetID)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reuses an open thread for ID when there is one and dials a new connection otherwise. Either
     * way the caller's thread blocks until the send finishes, including any handshake sleeps. The
     * return value reports whether the send succeeded, and an interrupted wait gives false.
     */
    public boolean callConnect(String ID , String enteredMessage) {
        int locationThread = searchMessagingThreads(ID);

        if ( locationThread == -1 ) {
            //the ID inputted is not in the active threads.
            //Connect to the other device.
            ConnectorThread connect = new ConnectorThread(ID, enteredMessage);
            // join waits for connect, thread setup and the first write, so getSuccess reflects the
            // final outcome.
            connect.start();

            try {
                connect.join();
                return connect.getSuccess();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            //ID already exists in messaging list.
            messagingThreads.get(locationThread).interruptRead();
            // Same sender-address prefix as manageMessagingClient. The pause around the write
            // keeps the read loop from taking the peer's handshake reply out of turn.
            boolean sendingIsSuccessful = messagingThreads.get(locationThread).write(Settings.Secure.getString(getApplicationContext().getContentResolver(), "bluetooth_address") + enteredMessage);
            messagingThreads.get(locationThread).resumeRead();
            return sendingIsSuccessful ;
        }
        return false;
    }

    //spawn Server.
    public void runMessagingServer() {
        //Call server bluetooth socket that is constantly looking for a connection.
        System.out.println("Server Start");
        // Stored so that onDestroy can cancel it and the discovery-finished handler can tell
        // whether it is still alive.
        ServerThread serverStart = new ServerThread();
        serverStart.start();
        messagingServer = serverStart;
    }

    /**
     * Pauses and closes every connection, then starts an empty list. Each thread's failing read
     * then looks itself up in the new list, finds nothing and exits.
     */
    public void cleanThreads() {
        if (messagingThreads != null) {
            if (!messagingThreads.isEmpty()) {
                for (int i = 0; i < messagingThreads.size(); i++) {
                    messagingThreads.get(i).interruptRead();
                    messagingThreads.get(i).cancel();
                }

                messagingThreads = new ArrayList<MessagingThread>();
            }
        }
    }

    /**Bluetooth Broadcast Receiver (Hidden Variable - Store the information of SCANNED DEVICES) */
    final BroadcastReceiver scannedDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context , Intent intent) {
            // Handles three broadcasts. Found devices are listed on the settings page or decoded
            // onto the radar, discovery start marks existing entries, and discovery finish removes
            // stale entries and restarts the messaging server if needed.
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name may be null for a device that reports none. decodeString returns early
                // for a null name.
                String deviceName = device.getName() ;
                String deviceHardwareAddress = device.getAddress(); // MAC ADDRESS

                // On the search screen, devices are only listed and never decoded.
                if (searchScreen) {
                    if (setFragment != null)
                        setFragment.addDevice(deviceName , deviceHardwareAddress);
                    return;
                }

                // -1 means no fix: the location is missing or stale.
                if (currentAccuracy >= 0 && currentAccuracy <= poorAccuracy && statusColor != null) {
                    try {
                        // Decoding needs this device's own good fix and a chosen status. With
                        // currentAccuracy at -1 or above poorAccuracy, nothing is placed on the
                        // radar.
                        decodeString(deviceName , deviceHardwareAddress);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restarting the server after discovery works together with the delayed onCreate
                // task, which cancels any running discovery so that this handler starts the first
                // server.
                if (bluetooth.isEnabled()) {
                    if (!sendingMessage && (messagingServer == null || !messagingServer.isAlive())) {
                        runMessagingServer();
                    }
                }

                // An outgoing connection's flag lasts at most until the end of the discovery it
                // interrupted.
                if (sendingMessage)
                    sendingMessage = false;

                // Between the start and finish broadcasts, decodeString clears toDelete on blips
                // whose data has not changed, and the fragment then removes offline entries.
                if (searchScreen) {
                    if (setFragment != null)
                        setFragment.deleteOfflineDevices();
                }
                else {
                    if (radFragment != null)
                        radFragment.deleteOfflineDevices();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (searchScreen) {
                    if (setFragment != null)
                        setFragment.resetDelete();
                } else {
                    if (radFragment != null)
                        radFragment.setDelete();
                }
            }
        }
    };

    /**Bluetooth Broadcast Receiver (Hidden Variable - Responsible for Discoverable motive) */
    final BroadcastReceiver discoverableReceiver = new BroadcastReceiver() {
        public void onReceive(Context context , Intent intent) {
            // Follows the adapter's scan mode. The plain name is restored whenever the device
            // stops being discoverable, so the payload is not shown while it cannot be found, and
            // the user is offered a new discoverability request.
            String action = intent.getAction();

            try {
                if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                    final int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

                    switch (mode) {
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: // discover able
                            break;
                        case BluetoothAdapter.SCAN_MODE_NONE: // Cannot be discovered. Cannot connect to other devices.
                            // A device that can neither be found nor connect to stops advertising
                            // by putting back its plain name.
                            bluetooth.setName(bluetoothOriginalName); // set back original bluetooth Name
                            break;
                        // Discoverability has lapsed while the device can still connect. On the
                        // first occurrence it is requested again directly, and on later ones the
                        // user is asked first.
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE: // no discoverable but still can connect.
                            bluetooth.setName(bluetoothOriginalName);

                            //ask the user whether visibility should be re-enabled.
                            if (!startMessage) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage("Your Device is no longer Discoverable,\nApplication will not discover other devices if left in current state.\nDo you wish to Re-enable visibility");
                                builder.setCancelable(true);
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        bluetooth.setName(bluetoothOriginalName);
                                        dialogInterface.cancel();
                                    }
                                });

                                builder.setPositiveButton("RE-ENABLE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The payload is written before asking, so the name
                                        // carries the status as soon as the device becomes
                                        // discoverable. It needs a chosen status and a fix with
                                        // accuracy above 0.
                                        if (statusColor != null && currentAccuracy > 0) { //user has set up a status !
                                            try {
                                                bluetooth.setName(encodeString(statusColor, statusMessage));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableValue);
                                        startActivityForResult(discoverableIntent, 0);
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                //REQUEST DISCOVERABLE.
                                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                // Request code 0 is handled in onActivityResult, which warns if
                                // the user declines.
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableValue);
                                startActivityForResult(discoverableIntent, 0);
                            }

                            // Once cleared, every later lapse goes through the confirmation
                            // dialog.
                            if (startMessage)
                                startMessage = false;
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Always uses notification id 1, so each call replaces the previous notification. For example,
     * 1 gives "You have 1 new message" and 3 gives "You have 3 new messages".
     */
    public void pushNotification(int newMessages) {
        if (newMessages == 1)
            notificationBuilder.setContentText("You have 1 new message");
        else
            notificationBuilder.setContentText("You have " + newMessages + " new messages");

        notificationManager.notify(1 , notificationBuilder.build());
    }

    public void updateDisplayPicture (String picturePath) {
        if (setFragment != null) {
            setFragment.updateDisplayPicture(picturePath);
        }
    }

    public void removeDisplayPicture() {
        if (setFragment != null) {
            setFragment.removeDisplayPicture();
        }
    }

    /**
     * Returns the literal "null" while the radar fragment is missing, the same marker the
     * messaging code uses for no picture.
     */
    public String getDisplayPictureAddress (String ID) {
        if (radFragment != null) {
            return radFragment.displayPictureDatabase.getFilePath(ID);
        }
        return "null" ;
    }

    public void updateDataSet() {
        if (messageFragment != null) {
            messageFragment.messageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares KEY.length() characters of name starting at m. The caller checks first that this
     * range fits inside name.
     */
    public boolean isDuplicatedKey(int m, String name) {
        for (int i = m; i < m + KEY.length(); i++) {
            if (name.charAt(i) != KEY.charAt(i - m))
                return false;
        }
        return true;
    }

    /**
     * Returns name up to, not including, its first full copy of KEY, or the whole name if there is
     * none. The first and last KEY characters are tested before the full comparison. For example,
     * "hi TheBN1 x" becomes "hi ", and "TheBN" has no full copy and comes back unchanged.
     */
    public String correctDuplicatedKey(String name) {
        StringBuilder correctKey = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == KEY.charAt(0)) {
                if (i + KEY.length() <= name.length())
                    if (name.charAt((i + KEY.length()) - 1) == KEY.charAt(KEY.length() - 1))
                        if (isDuplicatedKey(i, name)) {
                            return correctKey.toString();
                        }
            }
            correctKey.append(name.charAt(i));
        }
        return correctKey.toString();
    }

    /**
     * Builds the payload "KEY lat lon accuracy colour message" with single spaces and encodes it
     * as Base64. The original name is padded with spaces to HIDDEN_SPACE characters and the
     * payload appended. For example, a 5-character original name is followed by 93 spaces, so the
     * payload starts at index 98, where decodeString begins reading.
     */
    public String encodeString(String _colorChar, String _message) throws UnsupportedEncodingException {
        StringBuilder BLUETOOTH_NAME = new StringBuilder();

        String _latitude = String.valueOf(currentLatitude);
        String _longitude = String.valueOf(currentLongitude);
        // Accuracy is rounded to whole metres but still printed as a double. For example, 7.4
        // gives "7.0", which decodeString parses with parseDouble.
        String _accuracy = String.valueOf((double) Math.round(currentAccuracy));

        String real_string;
        // Without a message the text still ends in a space after the colour. decodeString relies
        // on that space to end the colour field.
        if (_message != null && !_message.equals("")) {
            real_string = KEY + " " + _latitude + " " + _longitude + " " + _accuracy + " " + _colorChar + " " + _message;
        } else {
            real_string = KEY + " " + _latitude + " " + _longitude + " " + _accuracy + " " + _colorChar + " ";
        }

        byte[] data = real_string.getBytes("UTF-8");
        // DEFAULT mode adds line breaks to the Base64 output, and Base64.decode in decodeString
        // skips them when reading.
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);

        BLUETOOTH_NAME.append(bluetoothOriginalName);

        // Pads only up to HIDDEN_SPACE. An original name of HIDDEN_SPACE characters or more gets
        // no padding, and the payload follows it directly.
        for (int i = bluetoothOriginalName.length(); i < HIDDEN_SPACE; i++) {
            BLUETOOTH_NAME.append(' ');
        }

        for (int i = HIDDEN_SPACE; i < HIDDEN_SPACE + base64.length(); i++) {
            BLUETOOTH_NAME.append(base64.charAt(i - HIDDEN_SPACE));
        }

        return BLUETOOTH_NAME.toString();
    }


    /**
     * Reads a discovered name from index HIDDEN_SPACE on, decodes the Base64 payload, checks the
     * KEY prefix and parses the space-separated fields. The device is then placed on the radar or
     * its existing blip refreshed. Every malformed step returns silently, so an ordinary device
     * name leaves the radar unchanged.
     */
    public void decodeString(String n, String deviceHardwareAddress) throws UnsupportedEncodingException {
        StringBuilder decodeString = new StringBuilder();

        // A name no longer than the padded area cannot carry a payload.
        if (n == null || n.length() <= HIDDEN_SPACE)
            return;

        for (int i = HIDDEN_SPACE; i < n.length(); i++) {
            decodeString.append(n.charAt(i));
        }

        String base64 = decodeString.toString();

        decodeString.delete(0,decodeString.length());

        byte[] data;

        // Text that is not valid Base64 makes decode throw IllegalArgumentException, which ends
        // decoding here.
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException err) {
            err.printStackTrace();
            return;
        }

        String text = new String(data, "UTF-8");

        for (int i = 0; i < KEY.length(); i++) {
            if (KEY.charAt(i) != text.charAt(i)) {
                return;
            }
        }

        // Starts right after KEY and its trailing space, at index 7.
        int incrementCharacterCount = KEY.length() + 1;
        int nextCharacter;
        double latitude;
        double longitude;
        double accuracy;
        char colorChar;
        String message = null;

        System.out.println("Device Name : " + text);

        // Each field ends at the next space; reading stops one character before the end of the text.
        while (true) {
            // Collects one field up to the next space. In "TheBN1 45.5 -73.6 8.0 G hi", the first
            // pass reads "45.5" from index 7, stops at the space at index 11, and sets
            // nextCharacter to 12, where the longitude starts.
            nextCharacter = incrementCharacterCount + 1;
            if (nextCharacter >= text.length() || text.charAt(incrementCharacterCount) == ' ')
                break;
            decodeString.append(text.charAt(incrementCharacterCount));
            incrementCharacterCount = nextCharacter;
        }

        // Running off the end before a space means the payload has no field after the latitude,
        // and it is dropped.
        if (nextCharacter >= text.length())
            return;

        try {
            latitude = Double.parseDouble(decodeString.toString());
        } catch (NumberFormatException invalidFormat) {
            return;
        }

        decodeString.delete(0 , decodeString.length());
        incrementCharacterCount = nextCharacter;

        while (true) {
            nextCharacter = incrementCharacterCount + 1;
            if (nextCharacter >= text.length() || text.charAt(incrementCharacterCount) == ' ')
                break;
            decodeString.append(text.charAt(incrementCharacterCount));
            incrementCharacterCount = nextCharacter;
        }

        if (nextCharacter >= text.length())
            return;

        try {
            longitude = Double.parseDouble(decodeString.toString());
        } catch (NumberFormatException invalidFormat) {
            return;
        }

        decodeString.delete(0 , decodeString.length());
        incrementCharacterCount = nextCharacter;

        while (true) {
            nextCharacter = incrementCharacterCount + 1;
            if (nextCharacter >= text.length() || text.charAt(incrementCharacterCount) == ' ')
                break;
            decodeString.append(text.charAt(incrementCharacterCount));
            incrementCharacterCount = nextCharacter;
        }

        if (nextCharacter >= text.length())
            return;

        try {
            accuracy = Double.parseDouble(decodeString.toString());
        } catch (NumberFormatException invalidFormat) {
            return;
        }

        decodeString.delete(0 , decodeString.length());
        incrementCharacterCount = nextCharacter;

        while (true) {
            nextCharacter = incrementCharacterCount + 1;
            if (nextCharacter >= text.length() || text.charAt(incrementCharacterCount) == ' ')
                break;
            decodeString.append(text.charAt(incrementCharacterCount));
            incrementCharacterCount = nextCharacter;
        }

        // The colour is the last required field. With no message the text ends in "G ", so the
        // loop ends at the end of the text with "G" collected and decoding continues.
        if (nextCharacter >= text.length() && decodeString.length() == 0)
            return;

        // Only the first character of the colour field is used.
        colorChar = decodeString.charAt(0);

        if (colorChar == 'I')
            return;

        decodeString.delete(0 , decodeString.length());

        // Anything after the colour's trailing space is the message. For "... G hi" it is "hi",
        // and for "... G " nothing is left, so message stays null.
        if (nextCharacter != text.length()) {
            for(int k = nextCharacter; k < text.length() ; k++) {
                decodeString.append(text.charAt(k));
            }
            // The message is cut at any copy of KEY inside it.
            message = correctDuplicatedKey(decodeString.toString());
        }

        // One shared Location is reused for every peer and reset after use.
        recipientLocation.setLatitude(latitude);
        recipientLocation.setLongitude(longitude);
        // currentLocation is the latest accepted fix. Decoding runs only while currentAccuracy
        // holds a good value, which is set from that same fix.
        ArrayList<Float> relativeOffset = convertLocation(currentLocation, recipientLocation);
        recipientLocation.reset();

        // Uses the radar fragment directly. The scanner only calls this after the delayed onCreate
        // task has run, since before that radarReady and the fields are unset.
        int blipIndex = radFragment.deviceExists(deviceHardwareAddress);
        if (blipIndex != -1) {

            // A blip with the same position, colour and message stays and is marked to survive the
            // next discovery-finished cleanup.
            if (radFragment.allDevices.get(blipIndex).isEqual(relativeOffset.get(0), relativeOffset.get(1), colorChar, message)) {
                radFragment.allDevices.get(blipIndex).toDelete = false;
                return;
            }

            // A blip whose data changed is destroyed and rebuilt below.
            radFragment.allDevices.get(blipIndex).destroy(blipIndex);
        }

        radFragment.makeRadarBlip(relativeOffset.get(0),relativeOffset.get(1), colorChar, deviceHardwareAddress, accuracy, message);
    }

    private Location currentLocation;
    private Location recipientLocation;

    /**
     * Maps a peer to radar coordinates in a 0 to 100 square centred on 50,50. Distance is plotted
     * 1 to 1 up to 50 m, and anything farther is pinned at radius 48. The bearing is measured
     * clockwise from the top of the screen after taking off the device heading and magnetic
     * declination.
     */
    public static ArrayList<Float> convertLocation(Location currentLocation, Location recipientLocation) {
        ArrayList<Float> relativeLocation = new ArrayList<Float>();

        double distanceInMeters = currentLocation.distanceTo(recipientLocation);
        // bearingTo returns -180 to 180 degrees. Adding 360 and taking the remainder maps it to 0
        // to 360, so -90 becomes 270.
        double bearing = (currentLocation.bearingTo(recipientLocation) + 360) % 360;
        distanceInMeters += 50.0;

        // After the +50 shift, this catches peers more than 50 m away. Their shifted distance
        // becomes 98, which gives radius 48 after the 50 is subtracted again.
        if (distanceInMeters > 100.0) {
            distanceInMeters = 98;
        }

        if (compassAvailable) {
            GeomagneticField geoField = new GeomagneticField(
                    Double.valueOf(currentLocation.getLatitude()).floatValue(),
                    Double.valueOf(currentLocation.getLongitude()).floatValue(),
                    Double.valueOf(currentLocation.getAltitude()).floatValue(),
                    System.currentTimeMillis() );
            double declination = geoField.getDeclination();
            // The device heading and the declination are subtracted so that straight ahead is 0.
            // For example, a peer at true bearing 90 with azimuth 90 and declination 0 ends up at
            // bearing 0.
            bearing = ( bearing - (azimuth + declination) + 360) % 360;
        }

        // The terms multiplied by 0.0 contribute nothing, so x is sin(bearing) times the radius
        // and y is cos(bearing) times the radius. For example, 30 m at bearing 90 gives x = 30 and
        // y = 0 before the centre offset.
        double x2 = ((Math.cos(Math.toRadians(bearing)) * 0.0) + (Math.sin(Math.toRadians(bearing)) * (distanceInMeters - 50)));
        double y2 = ((Math.sin(Math.toRadians(bearing)) * 0.0) + (Math.cos(Math.toRadians(bearing)) * (distanceInMeters - 50)));

        // Shifts the point to the square's centre. The example above becomes 80, 50.
        relativeLocation.add((float) (x2 + 50));
        relativeLocation.add((float) (y2 + 50));
        return relativeLocation;
    }

    /**
     * Saves the chosen status, writes the payload into the Bluetooth name at once, draws this
     * device's own blip, and after one second swings the pager to the radar page.
     */
    public void confirmation(String color, String message) throws UnsupportedEncodingException {
        statusColor = color;
        statusMessage = message;
        // Takes the colour and the message the user just chose. The caller handles the
        // UnsupportedEncodingException.
        bluetooth.setName(encodeString(color, message));

        char colorCode = color.charAt(0);

        // Only the first character of the colour string is drawn, matching the single character
        // that decodeString reads from others.
        radFragment.makeDeviceBlip(colorCode, statusMessage);

        // The page switch waits one second, and its runnable is handed to runOnUiThread again
        // before calling the pager.
        final Handler delayHandle = new Handler();
        delayHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vpPager.setCurrentItem(1, true);
                    }
                });

            }
        }, 1000);
    }

    public void clearAllBlips() {
        radFragment.clearAllBlips();
    }

    private final int ONE_MINUTE = 1000 * 60;

    /**
     * Decides whether a new fix replaces currentLocation. The first fix always does. A fix more
     * than a minute newer does, and one more than a minute older does not. Within a minute, a
     * smaller accuracy value wins, and a newer fix wins when its accuracy is not larger.
     */
    public boolean locationImproved(Location location) {
        if (currentLocation == null) {
            return true;
        }

        // For example, a fix 90 000 ms newer is accepted at once, and one 90 000 ms older is
        // rejected at once.
        long timeDelta = location.getTime() - currentLocation.getTime();

        boolean deltaIsSignificantlyLess = timeDelta < -ONE_MINUTE;
        boolean deltaIsSignificantlyMore = timeDelta > ONE_MINUTE;
        boolean deltaIsMorePositive = timeDelta > 0;

        if (deltaIsSignificantlyMore) {
            return true;
        } else if (deltaIsSignificantlyLess) {
            return false;
        }

        // The difference is cut to an integer before comparing. With 20 s newer, 10.6 m against
        // 10.0 m gives 0, counts as equal, and the newer fix is accepted, while 12 m against 10 m
        // gives 2 and is rejected.
        int accuracyDelta = (int) (location.getAccuracy()  - currentLocation.getAccuracy());

        boolean accuracyIsSignificantlyMore = accuracyDelta > 0 ;
        boolean accuracyIsSignificantlyLess = accuracyDelta < 0;

        if (accuracyIsSignificantlyLess) {
            return true;
        } else if (deltaIsMorePositive && !accuracyIsSignificantlyMore){
            return true;
        }

        return false;
    }


    /**
     * Reused on every sensor event. getOrientation fills only the first three slots, with slot 0
     * the azimuth in radians.
     */
    float[] rotationMatrix = new float[9];
    float[] orientation = new float[9];
    float[] accelerometerValues = new float[3];
    float[] magnetometerValues = new float[3];
    /**
     * The set flags record that each reading has arrived once, so a heading is computed only when
     * both are available. The have flags record which listeners registered, for
     * unregisterSensorListeners.
     */
    boolean accelerometerSet = false ;
    boolean magnetometerSet = false;
    boolean haveAccelerometer = false;
    boolean haveMagnetometer = false;
    boolean haveRotationalVector = false;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Listener calls that arrive after sensorUpdate is lowered unregister the listeners
        // instead of updating the heading.
        if (sensorUpdate) {
            // Rotation-vector events give the heading directly. initiateSensors registers this
            // sensor when it exists and uses the accelerometer and magnetometer pair only when it
            // is missing.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix,
                        sensorEvent.values);

                SensorManager.getOrientation(rotationMatrix, orientation);
                azimuth = (Math.toDegrees(orientation[0]) + 360) % 360;
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, sensorEvent.values.length);
                accelerometerSet = true ;
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(sensorEvent.values, 0, magnetometerValues, 0, sensorEvent.values.length);
                magnetometerSet = true;
            }

            // Both readings are needed. getRotationMatrix ignores the inclination matrix when it
            // is passed null.
            if (accelerometerSet && magnetometerSet) {
                SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
                SensorManager.getOrientation(rotationMatrix, orientation);
                azimuth = (Math.toDegrees(orientation[0]) + 360) % 360;
            }

            // Whole degrees keep the heading stable against tiny changes. For example, 123.6
            // becomes 124.
            azimuth = Math.round(azimuth);

            //update radar rotation.
            if (radarReady) {
                // The radar rotates with every accepted event once the fragments are ready.
                if (radFragment != null)
                    radFragment.rotateAll(azimuth);
            }
        } else {
            // Removes whichever listeners registered, as recorded in the have flags.
            unregisterSensorListeners();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called after requestPermission's dialog. onCreate builds its listener only when
        // permission is already granted, so this builds the same listener once the user grants it.
        switch (requestCode) {
            case MY_PERMISSION_COARSE_LOCATION:
                // Only the first entry is checked, and it belongs to ACCESS_COARSE_LOCATION, the
                // first permission in requestPermission's list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //call location manager method here to ensure that permission has been granted.
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    locationListener = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            // Same body as onCreate's listener. A change to one should be copied
                            // to the other.
                            if (locationImproved(location)) {
                                currentLocation = location ;
                                currentLatitude = location.getLatitude();
                                currentLongitude = location.getLongitude();
                                currentAccuracy = location.getAccuracy();

                                if (radarReady) {
                                    try {
                                        if (setFragment != null)
                                            setFragment.accuracyDisplay.setText(setFragment.getAccuracyText(currentAccuracy));
                                    } catch (IllegalStateException err) {
                                        return;
                                    }

                                    if (currentAccuracy <= poorAccuracy && statusColor != null) {
                                        if (isOffline) {
                                            wasOnline = false;
                                            isOffline = false;
                                            radFragment.pullUpText();
                                            if (bluetooth.isEnabled()) {
                                                if (radFragment != null) {
                                                    if ((statusColor != null)) {
                                                        char colorCode = statusColor.charAt(0);
                                                        radFragment.makeDeviceBlip(colorCode, statusMessage);
                                                    }
                                                }
                                            }
                                        }

                                        if (bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                            try {
                                                bluetooth.setName(encodeString(statusColor, statusMessage));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        if (bluetooth.isEnabled()) {
                                            wasOnline = radFragment.goOffline();
                                            if (wasOnline) {
                                                isOffline = true;
                                            }

                                            if (isOffline) {
                                                radFragment.pullDownText();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        public void onStatusChanged(String s, int i, Bundle bundle) {

                        }

                        public void onProviderEnabled(String s) {

                        }

                        public void onProviderDisabled(String s) {
                            //set the current accuracy to poor accuracy until the location services turns back on.
                            currentAccuracy = -1.0 ;
                            if (setFragment != null) {
                                if (setFragment.getActivity() instanceof MainActivity)
                                    setFragment.accuracyDisplay.setText(setFragment.getAccuracyText(currentAccuracy));
                            }

                            //lower your bluetooth visibility here
                            if (bluetooth.isDiscovering())
                                bluetooth.cancelDiscovery();

                            bluetooth.setName(bluetoothOriginalName);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("LOCATION SERVICE ERROR");
                            builder.setMessage("Location Service appears to be OFF.");
                            builder.setCancelable(true);

                            builder.setPositiveButton("TURN ON", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(gpsIntent);
                                }
                            });

                            builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    };

                    // requestLocationUpdates needs fine or coarse location granted, so without
                    // either this returns before registering.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // GPS updates with no minimum time and a minimum movement of 2 m. onPause
                    // removes them and onResume asks for them again.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, locationListener);
                }
        }
    }

    /**
     * Only fine location counts here, while the update requests also accept coarse alone.
     */
    public boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true ;
        }
        return false ;
    }

    public void requestPermission() {
        if (hasLocationPermission()) {
            return;
        } else {
            // All three share one request code. onRequestPermissionsResult reads the first result
            // only.
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.INTERNET}
                    ,MY_PERMISSION_COARSE_LOCATION);
        }
    }

    /**
     * Prefers the rotation-vector sensor and falls back to the accelerometer and magnetometer
     * pair. With neither, it clears compassAvailable and shows a dialog that the radar is not
     * aligned to heading. It runs from both onCreate and onResume.
     */
    public void initiateSensors() {
        sensorUpdate = true;
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            // Both sensors are required, because one alone cannot give a heading.
            if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) && (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

                // A listener registered already (onCreate, then onResume) is refused: it stays registered.
                haveAccelerometer |= sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                haveMagnetometer |= sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            } else {
                // Cleared permanently, so onResume stops calling this and the dialog appears once.
                compassAvailable = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("No Compass Detected");
                builder.setMessage("Your device does not support Compass functionality\nRADAR POSITIONS WILL NOT BE ACCURATE.");
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "OKAY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            // The |= keeps the flag true from a previous registration.
            rotationalVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            haveRotationalVector |= sensorManager.registerListener(this, rotationalVector, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Lowering sensorUpdate first also covers any event already queued, which unregisters again in
     * onSensorChanged.
     */
    public void unregisterSensorListeners() {
        sensorUpdate = false;
        // The have flags stay true after unregistering, which lets the same branch be taken on
        // every pause.
        if (haveAccelerometer && haveMagnetometer) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
        } else if (haveRotationalVector) {
            sensorManager.unregisterListener(this, rotationalVector);
        }
    }

    /**
     * File in app-private storage that holds the Bluetooth name from before any payload was added.
     */
    private final String NAME_OF_FILE = "NameStorage.txt";

    /**
     * Compares with the names in the app's private file directory.
     */
    boolean fileExists (String[] fileList) {
        for (String i : fileList) {
            if (i.equals(NAME_OF_FILE))
                return true;
        }
        return false;
    }

    /**
     * Non-null only when setFile created the file during this launch. nameCheck treats that as the
     * first run and saves the current name.
     */
    private File nameFile = null;
    /**
     * Cleared when the file could not be created or opened. saveName then does nothing.
     */
    public boolean canSave = true;

    /**
     * Runs in FileThread's constructor on the UI thread. It creates the file only if it is absent,
     * which is what marks the first run.
     */
    public void setFile() {
        if (!fileExists(fileList())) {
            //file does not exist and therefore should be created.
            nameFile = new File ( getFilesDir() , NAME_OF_FILE);
            try {
                // createNewFile returns false when the file already exists.
                if (!nameFile.createNewFile())
                    canSave = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the file's contents with the current original name.
     */
    public void saveName() {
        if (canSave) {
            FileOutputStream outputStream;
            try {
                outputStream = openFileOutput(NAME_OF_FILE, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                canSave = false;
                e.printStackTrace();
                return;
            }

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);

            try {
                // Writes the value of bluetoothOriginalName as it is at the time of the call.
                outputStreamWriter.write(bluetoothOriginalName);
                outputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sent in place of a key when the receiver lacks storage permission. The sender checks the
     * start of the reply against it.
     */
    public final String NO_PERMISSION = "NO_PERMISSION";
    public final String IMAGE_PATH_FAILED = "IMAGE_PATH_FAILED";

    /**
     * Returns the first line of the name file, or null if the file cannot be opened.
     */
    public String loadName() {
        FileInputStream inputStream;
        try {
            inputStream = openFileInput(NAME_OF_FILE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String receiveString = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // StringBuilder.append turns a null line from an empty file into the text "null", so
            // the result is "null" and not null.
            receiveString = stringBuilder.append(bufferedReader.readLine()).toString();
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        return receiveString;
    }

    /**
     * Runs on FileThread. On a first run it saves the current name. Otherwise, a name longer than
     * HIDDEN_SPACE is taken to still carry a payload, and the saved name is put back on the
     * adapter and passed to OnAppKillService. A shorter name that differs from the saved one
     * replaces it.
     */
    public void nameCheck () {
        if (nameFile != null) {//new file created
            saveName() ;
        } else {
            String previousName = loadName();
            // loadName returns null when the file cannot be opened, and the name is compared with
            // it directly.
            if (!previousName.equals(bluetoothOriginalName)) {
                // For example, a 5-character name followed by 93 spaces and a payload is over 98
                // characters, so the saved name is restored.
                if (bluetoothOriginalName.length() > HIDDEN_SPACE) {
                    //save pre-vious in bluetooth name.
                    bluetoothOriginalName = previousName;
                    bluetooth.setName(bluetoothOriginalName);
                    OnAppKillService.originalName = bluetoothOriginalName;
                } else {
                    saveName();
                }
            }
        }
    }

    /**
     * Built while the activity is being constructed and reused by every pushNotification.
     * CHANNEL_ID must match the channel that onCreate registers on newer platforms.
     */
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle("New Messages")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up, in order: the pager, system services, the singleton and kill service, the
        // adapter check, the thread list and FileThread, the notification channel, sensors,
        // location updates and the delayed fragment lookup. The broadcast receivers are registered
        // last.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        vpPager = (ViewPager) findViewById(R.id.vpPager);
        adapterViewPager = new MyPageAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        // Opens on the radar page first. The delayed task then scrolls to settings, which also
        // makes sure every page has been created.
        vpPager.setCurrentItem(1);
        // Keeps all three pages alive at once, so getRegisteredFragment can return every fragment.
        vpPager.setOffscreenPageLimit(2);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Shared scratch Location for decodeString. It must exist before the scanner decodes
        // anything.
        recipientLocation = new Location("recipient");
        mainInFront = true;

        instance = this;
        // Started with every onCreate.
        startService(new Intent(this, OnAppKillService.class));

        if (showAdvertisements)
            MobileAds.initialize(MainActivity.this);//prepare advertisements.

        // This dialog can only finish the activity. The rest of onCreate still runs with a null
        // adapter.
        if (bluetooth == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Bluetooth Error");
            builder.setMessage(getResources().getString(R.string.noBluetoothAvailable));
            builder.setCancelable(false);

            builder.setPositiveButton(
                    "Exit",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }

        // Created before FileThread and before any server, since manageMessaging adds to this
        // list.
        messagingThreads = new ArrayList<MessagingThread>();
        // Its constructor calls setFile here on the UI thread, while the file comparison waits
        // until start is called below.
        FileThread fileThread = new FileThread();

        // Notification channels exist only from API 26. Older platforms post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Message Counter";
            String description = "Alerts user when new messages are received.";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        // Skipped when an earlier run found no compass, because compassAvailable is static.
        if (compassAvailable) {
            initiateSensors();
        }

        // Registers location updates only if fine location is already granted. Otherwise
        // onRequestPermissionsResult builds the same listener after the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Only fixes accepted by locationImproved update the shared coordinates and
                    // accuracy.
                    if (locationImproved(location)) {
                        currentLocation = location ;
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();

                        currentAccuracy = location.getAccuracy();

                        if (radarReady) {
                            try {
                                if (setFragment != null)
                                    setFragment.accuracyDisplay.setText(setFragment.getAccuracyText(currentAccuracy));
                            } catch (IllegalStateException err) {
                                return;
                            }

                            // A good fix with a chosen status brings the radar back online if
                            // needed. It also rewrites the name with fresh coordinates, but only
                            // while the device is discoverable.
                            if (currentAccuracy <= poorAccuracy && statusColor != null) {
                                if (isOffline) {
                                    wasOnline = false;
                                    isOffline = false;
                                    radFragment.pullUpText();
                                    if (bluetooth.isEnabled()) {
                                        if (statusColor != null) {
                                            char colorCode = statusColor.charAt(0);
                                            radFragment.makeDeviceBlip(colorCode, statusMessage);
                                        }
                                    }
                                }

                                if (bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                    try {
                                        bluetooth.setName(encodeString(statusColor, statusMessage));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // A poor fix or no status sends the radar offline. isOffline is
                                // raised only when goOffline reports the radar was online.
                                if (bluetooth.isEnabled()) {
                                    wasOnline = radFragment.goOffline();
                                    if (wasOnline) {
                                        isOffline = true;
                                    }
                                    if (isOffline) {
                                        radFragment.pullDownText();
                                    }
                                }
                            }
                        }
                    }
                }

                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                public void onProviderEnabled(String s) {

                }

                // Marks the fix unusable so the scanner stops decoding. It stops discovery,
                // restores the plain name and offers the location settings screen.
                public void onProviderDisabled(String s) {
                    currentAccuracy = -1.0 ;
                    if (setFragment != null) {
                        if (setFragment.getActivity() instanceof MainActivity)
                            setFragment.accuracyDisplay.setText(setFragment.getAccuracyText(currentAccuracy));
                    }

                    if (bluetooth.isDiscovering())
                        bluetooth.cancelDiscovery();

                    bluetooth.setName(bluetoothOriginalName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("LOCATION SERVICE ERROR");
                    builder.setMessage("Location Service appears to be OFF.");
                    builder.setCancelable(true);

                    builder.setPositiveButton("TURN ON", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsIntent);
                        }
                    });

                    builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            };

            // Same GPS request as onRequestPermissionsResult and onResume.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, locationListener);
        }

        // The name comparison runs in the background while the fragments are still being created.
        fileThread.start();

        final Handler delayHandle = new Handler();
        // After 2550 ms the pager's fragments are expected to exist. This task fetches them,
        // raises radarReady and gets the first messaging server started.
        delayHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                vpPager.setCurrentItem(0 , true);
                // Indices match MyPageAdapter's page order. A page not yet created yields null,
                // and the later callbacks check for that.
                setFragment = (SettingsFragment) adapterViewPager.getRegisteredFragment(0);
                radFragment = (RadarFragment) adapterViewPager.getRegisteredFragment(1);
                messageFragment = (MessageFragment) adapterViewPager.getRegisteredFragment(2);
                radarReady = true;
                // If discovery is running, cancelling it fires the discovery-finished broadcast,
                // whose handler starts the server. Otherwise the server is started here.
                if (bluetooth.isEnabled()) {
                    if (bluetooth.isDiscovering())
                        bluetooth.cancelDiscovery();
                    else {
                        runMessagingServer();
                    }
                }
            }
        }, 2550);

        IntentFilter scanModeChanges = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        IntentFilter deviceScans = new IntentFilter();

        deviceScans.addAction(BluetoothDevice.ACTION_FOUND);
        deviceScans.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        deviceScans.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Both receivers stay registered until onDestroy, so scans are handled even while the
        // activity is paused.
        registerReceiver(discoverableReceiver, scanModeChanges);
        registerReceiver(scannedDevices, deviceScans);
    }

    @Override
    protected void onActivityResult(int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the discoverability request from the scan-mode receiver.
        if (requestCode == 0) {
            // RESULT_CANCELED means the user refused discoverability, so other devices cannot read
            // this device's payload.
            if (resultCode == RESULT_CANCELED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("By not allowing bluetooth visibility, other devices will not be able to detect your device.");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the message page's delete mode. Otherwise it moves the task to the
        // background instead of finishing, so connections and receivers stay alive.
        if (messageFragment != null && messageFragment.deleteShowing == true) {
            messageFragment.hideDelete();
        }
        else
        {
            // On two specific device brands a reminder to switch Bluetooth off is shown first, and
            // the task moves back only after OK.
            if (Build.BRAND.equalsIgnoreCase("xiaomi")) {//remind the user to turn off bluetooth on this brand.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth Reminder");
                builder.setMessage("Because of your device's brand, some features may behave unexpectedly if your bluetooth remains ON when application is closed.\nTherefore please ensure to turn OFF bluetooth before closing The Bluetooth Network.");
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                MainActivity.super.moveTaskToBack(true);
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (Build.BRAND.equalsIgnoreCase("lg")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth Reminder");
                builder.setMessage("Because of your device's brand, some features may behave unexpectedly if your bluetooth remains ON when application is closed.\nTherefore please ensure to turn OFF bluetooth before closing The Bluetooth Network.");
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                MainActivity.super.moveTaskToBack(true);
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                super.moveTaskToBack(true);
            }
        }
    }

    @Override
    public void onPause() {
        // Leaves the receivers and sockets running and stops only the sensors and location
        // updates.
        super.onPause();
        mainInFront = false;
        // Also lowers sensorUpdate, which onResume raises again through initiateSensors.
        unregisterSensorListeners();
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onResume() {
        // Re-registers what onPause removed. The compass check prevents showing the no-compass
        // dialog again.
        super.onResume();
        mainInFront = true;

        if (compassAvailable)
            initiateSensors();

        // A null locationManager means permission was never granted in onCreate or in the result
        // callback.
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, locationListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // With Bluetooth off the payload cannot be broadcast anyway, so the plain name is set
        // back.
        if (!bluetooth.isEnabled()) {
            bluetooth.setName(bluetoothOriginalName);
        }

        if (bluetooth.isDiscovering()) {
            bluetooth.cancelDiscovery();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts the plain name back so the payload does not outlive the app.
        bluetooth.setName(bluetoothOriginalName);

        if (bluetooth.isDiscovering()) {
            bluetooth.cancelDiscovery();
        }

        unregisterReceiver(discoverableReceiver);
        unregisterReceiver(scannedDevices);
        // Closes every connection. The messaging threads then exit through their failing reads.
        cleanThreads();
        // The resulting accept failure shows no dialog because the activity is already destroyed.
        if (messagingServer != null)
            messagingServer.cancel();
    }
}
