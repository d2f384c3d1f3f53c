package com.example.pricesmart.socialparty;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fragment showing the radar with this device
 * and the nearby devices as blips.
 *
 */

public class RadarFragment extends Fragment implements Serializable {

    /**
     * Serializable matters because DisplayPictureDatabase and DisplayPicture are inner classes,
     * and Java serialization writes each one's enclosing RadarFragment along with it. Every field
     * here is transient, so writing the enclosing fragment stores none of its state.
     */
    public transient ConstraintLayout radar = null;     //radar layout
    public transient Context publicContext = null;

    private transient AdView radarAd;        //advertisement for radar

    transient ImageView center = null;   //radar center image
    transient ImageView inner = null;    //radar inner layer
    transient ImageView second = null;   //second radar layer
    transient ImageView outer = null;    //radar outer layer


    /**
     * This is read from MainActivity when the fragment object is built, so MainActivity.bluetooth
     * must already be set by then.
     */
    final transient BluetoothAdapter bluetooth = MainActivity.bluetooth;   //bluetooth adapter
    transient TextView gpsAlert = null;   //textview showing that device is offline

    //animations for radar and gps alert
    transient Animation centerAnimation = null;   //center animation
    transient Animation innerAnimation = null;    //inner animation
    transient Animation secondAnimation = null;   //second animation
    transient Animation outerAnimation = null;    //outer animation
    transient Animation pulldown = null;          //gps alert pulling down animation
    transient Animation pullup = null;            //gps alert pulling up animation

    //variables holding the page and page title
    private transient int page;
    private transient String title;


    /**
     * The value is in seconds, the unit of EXTRA_DISCOVERABLE_DURATION; 3600 is one hour.
     */
    private final transient int discoverableValue = 3600;   //Sets the duration for discoverability
    /**
     * All blips and scanners share this counter for their view ids. It is never reset, so ids keep
     * rising across clears.
     */
    private transient int counter = 1;               //counter for keeping track of blip ids
    /**
     * This is cleared only when setFile fails to create the file. Saves are then skipped for the
     * rest of this fragment's life.
     */
    private transient boolean canSave = true;        //whether the display picture database can be saved


    private transient RadarBlip myDevice = null;                                                        //device represented as a blip
    /**
     * A blip's position in this list is the index destroy(int) removes. deviceExists returns the
     * first match by address.
     */
    public transient ArrayList<RadarBlip> allDevices = new ArrayList<>();                             //other devices represented as blips

    private final transient String FILE_NAME = "displayDatabase.txt";                                   //name of display picture database
    public final transient String DISPLAY_PICTURE_KEY = "JMUdFKJmc4xFOw1cA3lVjyJ15";

    /**
     * This is non-null only when setFile has just created the file, and onCreateView reads that as
     * nothing saved yet.
     */
    public transient File databaseFile = null;                                                //display picture database file, set when newly created
    public transient DisplayPictureDatabase displayPictureDatabase;                           //display picture database

    /**
     * These streams are shared by save and load, and each call reopens them.
     */
    transient FileOutputStream fileOutputStream = null;
    transient FileInputStream fileInputStream = null;

    /**
     * The following method calculates the
     * accuracy tag of the application based
     * on the passed double value
     *
     * @param accuracy  Accuracy received from
     *                  beacon
     *
     * @return          Text representation of
     *                  beacon's accuracy
     */

    public String getAccuracyText(double accuracy){

        // Bands, each including its upper bound: below 0 or above 6 is low, above 5 up to 6 is
        // medium, above 1 up to 5 is high, and 0 to 1 is excellent. Example: 5.5 gives medium and
        // 1.0 gives excellent. NaN fails every comparison and lands in excellent.
        String accuracyText = "";

        if (accuracy > 7 || accuracy < 0) {

            accuracyText = getResources().getString(R.string.lowAccuracy);

        } else if (accuracy > 6 && accuracy <= 7) {

            accuracyText = getResources().getString(R.string.lowAccuracy);

        } else if (accuracy > 5 && accuracy <= 6) {

            accuracyText = getResources().getString(R.string.mediumAccuracy);

        } else if (accuracy > 1 && accuracy <= 5) {

            accuracyText = getResources().getString(R.string.highAccuracy);

        } else {

            accuracyText = getResources().getString(R.string.excellentAccuracy);
        }

        return accuracyText;
    }

    /**
     * The following method makes this class
     * compatible with the viewpager
     *
     * @param page  interger containing the
     *              page index
     * @param title string containing the page
     *              title
     * @return      new RadarFragment
     */

    public static RadarFragment newInstance(int page, String title) {

        RadarFragment fragmentFirst = new RadarFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * The following method is called when
     * fragment is first made
     *
     * @param savedInstanceState    bundle containing
     *                              the instance of the
     *                              previous fragment
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get arguments from previous instance
        if (getArguments() != null) {

            // These keys must match newInstance. publicContext, which RadarBlip uses to build its
            // views, is assigned only when arguments exist. A fragment made without newInstance
            // therefore leaves it null.
            page = getArguments().getInt("someInt", 0);
            title = getArguments().getString("someTitle");

            //get context
            publicContext = getActivity();
        }
    }

    /**
     * The following method creates a radar blip
     * for another device and adds it to the
     * list of devices
     *
     * @param x             distance between the device and
     *                      the left side of the radar screen
     *                      as a percentage
     *
     * @param y             distance between the device and
     *                      the bottom side of the radar
     *                      screen as a percentage
     *
     * @param colorCode     status character selecting the
     *                      blip image
     *
     * @param macAddress    The device mac address
     *
     * @param accuracy      The accuracy of the received
     *                      beacon
     *
     * @param status        status of the device, may be null
     */

    public void makeRadarBlip(float x, float y, char colorCode, String macAddress, double accuracy, String status){

        RadarBlip blip;

        if(status == null) {

            //create new blip
            blip = new RadarBlip(x/100, y/100, colorCode, macAddress, accuracy);

        } else {

            //create new blip
            blip = new RadarBlip(x/100, y/100, colorCode, macAddress, accuracy, status);
        }

        //add blip to array
        allDevices.add(blip);
    }

    /**
     * The following method creates this
     * device as a blip on the radar
     *
     * @param colorCode     status character selecting the
     *                      blip image
     *
     */

    public void makeDeviceBlip(char colorCode, String status){

        // An empty status counts as no status, which picks the images without the status marker.
        if(myDevice == null){

            if(status != null)
                if(status.equals(""))
                    status = null;

            myDevice = new RadarBlip(colorCode, status);

        } else {

            // The old device blip and its scanner are removed first, so only one device blip is on
            // the radar.
            myDevice.destroy();
            myDevice = null;

            if(status != null)
                if(status.equals(""))
                    status = null;

            myDevice = new RadarBlip(colorCode, status);
        }
    }

    /**
     * The following method changes the bluetooth name
     * of the current device, stops discovery of bluetooth
     * and eliminates this device
     *
     * @return      boolean value.
     *              true if device was online
     *              false if device was already offline
     */

    public boolean goOffline(){

        boolean wasOnline = true;

        // Discovery is cancelled only when a device blip exists, but the name is restored either
        // way.
        if(myDevice != null){

            if(bluetooth.isDiscovering())
                bluetooth.cancelDiscovery();

            myDevice.destroy();
            myDevice = null;

        } else {

            wasOnline = false;
        }

        bluetooth.setName(MainActivity.bluetoothOriginalName);
        return wasOnline;
    }

    /**
     * The following method clears all the blips
     * from the radar
     *
     */

    public void clearAllBlips(){

        if(allDevices.size() > 0){

            // destroy() leaves the list alone, so every blip is destroyed first and then removed
            // in a second pass.
            for(int x = 0; x < allDevices.size(); x++){

                allDevices.get(x).destroy();
            }

            // Length is read once because each remove(0) shrinks the list. Removing index 0 length
            // times empties it.
            for(int x = 0, length = allDevices.size(); x < length; x++){

                allDevices.remove(0);
            }
        }

        if(myDevice != null){

            myDevice.destroy();
            myDevice = null;
        }
    }

    /**
     * The following method stops discovery of devices,
     * removes all other devices from the the radar,
     * goes offline and removes self from the radar
     *
     */

    public void goFullyOffline(){

        // Destroying the device blip here leaves nothing for clearAllBlips to do with it.
        if(myDevice != null){

            if(bluetooth.isDiscovering())
                bluetooth.cancelDiscovery();

            myDevice.destroy();
            myDevice = null;
        }

        clearAllBlips();

        bluetooth.setName(MainActivity.bluetoothOriginalName);
        MainActivity.getInstance().wasOnline = false;
        MainActivity.getInstance().isOffline = false;
        MainActivity.getInstance().statusColor = null;

        // pullUpText reads gpsAlert, so onCreateView must have run before this.
        pullUpText();

        if(MainActivity.getInstance().setFragment != null)
            MainActivity.getInstance().setFragment.showSearchButton();
    }

    /**
     * The following method iterates through the all
     * devices arraylist and rotates every blip it
     * contains
     *
     * @param degrees       double value indicating the
     *                      new degrees. Ranges from 0
     *                      to 360
     */

    public void rotateAll(double degrees){

        if(allDevices.size() > 0){

            for (int x = 0; x < allDevices.size(); x++){

                allDevices.get(x).rotateBlip(degrees);
            }
        }
    }

    /**
     * The following method checks if a radar blip with
     * the given address exists in the arraylist
     *
     * @param macAddress    macAddress of the radar blip
     *
     * @return              index of the blip, else -1
     */

    public int deviceExists(String macAddress){

        if(allDevices.size() != 0){

            for(int x = 0; x < allDevices.size(); x++){

                if (allDevices.get(x).getAddress().equals(macAddress)){

                    return x;
                }
            }
        }

        return -1;
    }

    /**
     * The following method goes through every blip in
     * the alldevice arraylist and sets their boolean
     * delete to true
     *
     */

    public void setDelete(){

        // This marks every blip. Blips still marked when deleteOfflineDevices runs are removed, so
        // a blip must be unmarked in between to survive.
        if(allDevices.size() > 0){

            for(int x = 0, length = allDevices.size(); x < length; x++){

                allDevices.get(x).toDelete = true;
            }
        }
    }

    /**
     * The following method deletes all the blips in
     * the alldevices array list whose delete value
     * is set to true
     *
     */

    public void deleteOfflineDevices(){

        if(allDevices.size() > 0){

            // This walks backwards because destroy(x) removes index x from allDevices. A forward
            // walk would skip the entry that slides into x after each removal.
            for(int x = allDevices.size() - 1; x >= 0; x--){

                if(allDevices.get(x).toDelete){

                    allDevices.get(x).destroy(x);
                }
            }
        }
    }

    /**
     * The following method updates the path
     * of the display picture of a specific
     * blip.
     *
     * @param macAddress    address of device
     */

    public void updateDisplayPicture(String macAddress, String yourFilePath, String ownerFilePath){

        // The on-screen blip is updated only if present, but the entry is stored and saved either
        // way. A blip made later for this address reads the path in its constructor.
        int index = deviceExists(macAddress);

        if(index != -1)
            allDevices.get(index).updateDisplayPicture(yourFilePath);


        displayPictureDatabase.addDisplayPicture(macAddress, ownerFilePath, yourFilePath);
        saveDisplayPictures();
    }

    /**
     * The following function updates the display picture
     * of a specific device blip with a placeholder
     * display picture
     *
     * @param macAddress        address of device
     * @param permanentDelete   permanently deletes all
     *                          pertaining display picture
     */

    public void removeDisplayPicture(String macAddress, boolean permanentDelete){

        // The blip is reset only if present, while the database change and save happen regardless.
        // With permanentDelete, the entry survives if the file could not be deleted.
        int index = deviceExists(macAddress);

        if(index != -1)
            allDevices.get(index).removeDisplayPicture();

        displayPictureDatabase.removeDisplayPicture(macAddress, permanentDelete);
        saveDisplayPictures();
        MainActivity.getInstance().updateDataSet();

        if(ImageViewActivity.informationActivity.getIsSentFromMessageView())
            ViewMessageActivity.notificationHandler.removeDisplayPicture();
    }

    /**
     * The following method pulls the gps alert
     * from above the top of the screen to the
     * visible layout
     *
     */

    public void pullDownText(){

        // This only acts when the alert is GONE, so repeated calls do not restart the slide. The
        // view is made visible first so the animation is drawn.
        if(gpsAlert.getVisibility() == View.GONE){

            gpsAlert.setVisibility(View.VISIBLE);
            gpsAlert.startAnimation(pulldown);
        }
    }

    /**
     * The following method pulls the gps alert
     * from the visible layout to above the top
     * of the screen
     *
     */

    public void pullUpText(){

        // The animation starts before the view goes GONE. Acting only when VISIBLE stops a hidden
        // alert from replaying it.
        if(gpsAlert.getVisibility() == View.VISIBLE){

            gpsAlert.startAnimation(pullup);
            gpsAlert.setVisibility(View.GONE);
        }
    }

    /**
     * The following method checks if internal storage
     * file exists or not.
     *
     * @param fileList  String[] containing all the files
     *                  related to the application
     *
     * @return boolean  true if it exists
     *                  false if it doesn't
     */

    boolean fileExists(String[] fileList){

        // fileList() names only the files in the app's private storage, so matching by bare name
        // is enough.
        for (String file : fileList) {
            if (file.equals(FILE_NAME))
                return true;
        }

        return false;
    }

    /**
     * The following method creates the display picture
     * database file in internal storage if it doesn't
     * exist yet
     *
     */

    public void setFile(){

        if(getActivity() != null) {

            // The file is created only when absent, and databaseFile stays null when it already
            // existed.
            if(!fileExists(getActivity().fileList())){

                //internal storage directory
                File directory = getActivity().getFilesDir();

                databaseFile = new File(directory, FILE_NAME);

                try {

                    // createNewFile returns false when the file cannot be made. Saving is then
                    // switched off for this fragment and the user is told. An IOException only
                    // prints, leaving canSave true and databaseFile set.
                    if(!databaseFile.createNewFile()){

                        //file could not be created
                        canSave = false;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("ERROR STORING DISPLAY PICTURES");
                        builder.setMessage("An error occurred when attempting to create a display picture storage system.\nThe display pictures received will therefore not be saved.");
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }});
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The following method saves this fragment's
     * display picture database to internal
     * storage
     *
     */

    public void saveDisplayPictures(){

        if(getActivity() != null && canSave) {

            try {
                // MODE_PRIVATE replaces the file, so every save writes the whole database.
                fileOutputStream = getActivity().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {

                // Writing the database also writes its enclosing fragment and each entry's, which
                // is why those classes are Serializable. Closing the object stream closes the file
                // stream too; the close in finally covers a write that throws.
                ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream);
                oos.writeObject(displayPictureDatabase);
                oos.close();

            } catch (IOException e) {

                e.printStackTrace();

            } finally {

                if(fileOutputStream != null){

                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The following method reads in display picture
     * database
     *
     */

    public void loadDisplayPicture(){

        if(getActivity() != null) {

            try {
                fileInputStream = getActivity().openFileInput(FILE_NAME);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try{

                // On IO or class errors the user is told, and the database is replaced by an empty
                // one.
                ObjectInputStream ois = new ObjectInputStream(fileInputStream);
                displayPictureDatabase = (DisplayPictureDatabase) ois.readObject();
                ois.close();

            }catch (IOException e){

                e.printStackTrace();

                if(getActivity() != null){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("DISPLAY PICTURE STORAGE ERROR");
                    builder.setMessage("There was an error loading the display picture database. To avoid unexpected behavior and crashes, the database will be reset.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // The reset database is saved at once, overwriting the unreadable file so the next
                // launch reads the empty one.
                displayPictureDatabase = new DisplayPictureDatabase();

                saveDisplayPictures();

            } catch (ClassNotFoundException e) {

                e.printStackTrace();

                if(getActivity() != null){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("DISPLAY PICTURE STORAGE ERROR");
                    builder.setMessage("There was an error loading the display picture database. To avoid unexpected behavior and crashes, the database will be reset.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                displayPictureDatabase = new DisplayPictureDatabase();

                saveDisplayPictures();

            } finally {

                if(fileInputStream != null){

                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The following method copies the entries of
     * a loaded display picture database into a
     * new database instance.
     *
     * @param database  display picture file path database
     * @return          new database holding the copied entries
     */

    private DisplayPictureDatabase makeDatabaseReadable(DisplayPictureDatabase database){

        // This always returns a new instance. A null or empty input gives an empty database;
        // otherwise the result holds copies of every entry. The local name shadows the field, so
        // the field is untouched here and the caller assigns the result.
        DisplayPictureDatabase displayPictureDatabase = new DisplayPictureDatabase();

        if(database != null){

            if(!database.isEmpty()){

                displayPictureDatabase.populateDatabase(database);
            }
        }

        return displayPictureDatabase;
    }

    /**
     * The following method causes the fragment
     * graphic and string content to be initiated.
     *
     * @param inflater              layout inflater
     * @param container             container to hold
     *                              fragment
     * @param savedInstanceState    fragment's instance
     *
     * @return                      initiated fragment
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_radar, container, false);

        //get radar layout and context
        radar = view.findViewById(R.id.radarPage);
        Context context = getActivity();

        //create database file if it doesn't exist yet
        setFile();

        //find views
        center = view.findViewById(R.id.center);
        inner = view.findViewById(R.id.inner);
        second = view.findViewById(R.id.second);
        outer = view.findViewById(R.id.outer);
        gpsAlert = view.findViewById(R.id.textalert);

        //load animations
        centerAnimation = AnimationUtils.loadAnimation(context, R.anim.center);
        innerAnimation = AnimationUtils.loadAnimation(context, R.anim.inner);
        secondAnimation = AnimationUtils.loadAnimation(context, R.anim.second);
        outerAnimation = AnimationUtils.loadAnimation(context, R.anim.outer);

        pulldown = AnimationUtils.loadAnimation(context, R.anim.pulldown);
        pullup = AnimationUtils.loadAnimation(context, R.anim.pullup);

        //set the animation on the images
        center.setAnimation(centerAnimation);
        inner.setAnimation(innerAnimation);
        second.setAnimation(secondAnimation);
        outer.setAnimation(outerAnimation);

        // setFile above must run first, because it is what sets databaseFile. A new file is empty,
        // so an empty database is written before anything reads it.
        if(databaseFile != null){ //analogous to saying, if there was no database saved

            displayPictureDatabase = new DisplayPictureDatabase();
            saveDisplayPictures();
            // The file holds the database now: a view rebuilt later loads it.
            databaseFile = null;

        } else {

            // loadDisplayPicture may already have reset to an empty database; makeDatabaseReadable
            // copes with both null and empty.
            loadDisplayPicture();
            // Entries read back from the file belong to a fragment rebuilt by deserialization. Its
            // transient fields all hold defaults: nulls, zero and false. Copying rebuilds the
            // entries bound to this fragment, so calls such as getActivity() in
            // removeDisplayPicture reach the live fragment.
            displayPictureDatabase = makeDatabaseReadable(displayPictureDatabase);
        }

        if(MainActivity.showAdvertisements) {

            //get ad view
            radarAd = view.findViewById(R.id.radaradd);

            //initialize admob ad
            AdRequest adRequest = new AdRequest.Builder().build();
            radarAd.loadAd(adRequest);
        }

        // Discoverability is requested only when Bluetooth is on and not already discoverable.
        // Request code 0 is what onActivityResult checks.
        if(bluetooth.isEnabled())
            if(bluetooth.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){

                //request bluetooth discoverability
                Intent discoverable_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverable_intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableValue);
                startActivityForResult(discoverable_intent, 0);
                MainActivity.startMessage = false;
            }

        return view;
    }

    /**
     * The following method finds out if user allowed
     * bluetooth visibility or not and performs the
     * appropriate action.
     *
     * @param requestCode   int value containing
     *                      request code
     * @param resultCode    int value containing
     *                      result code
     * @param data          intent containing result data
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if(requestCode == 0){

            // A declined discoverability request returns RESULT_CANCELED. Accepting returns the
            // granted duration.
            if(resultCode == Activity.RESULT_CANCELED){

                if(getActivity() != null){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("By not allowing bluetooth visibility, other devices will not be able to detect your device.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }});
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * The following method restores the application
     * bluetooth adapter name when the fragment is
     * destroyed.
     *
     * Also cancels bluetooth discovery
     */

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The adapter name is restored whether or not the device was online.
        bluetooth.setName(MainActivity.bluetoothOriginalName);
        if(bluetooth.isDiscovering())
            bluetooth.cancelDiscovery();
    }

    /**
     * The following class creates the graphics
     * and string content of radar blips
     * representing other devices on the radar
     * and device blip representation
     */

    public class RadarBlip{

        /**
         * This inner class reads radar, publicContext, counter and displayPictureDatabase from the
         * fragment. It may only be built after onCreate and onCreateView have set them.
         */
        private String status = null;           //the status of this device
        private String macAddress = null;       //the mac address of this blip
        /**
         * The string "null" marks "no picture". getFilePath returns the same string, and the click
         * dialog tests for it with equals.
         */
        private String displayPictureAddress = "null";  //the display picture address
        private ImageView scanner = null;       //scanner
        public boolean toDelete = false;        //declares if this blip should be deleted
        /**
         * Headings are in degrees; -1 means no heading has been seen yet.
         */
        double previous = -1, current = -1;     //for rotating the blips

        private float xCoordinate;              //x coordinate of the radar blip
        private float yCoordinate;              //y coordinate of the radar blip

        private double accuracy;                //accuracy of the received signal

        private char colorCode;                 //status character selecting the blip image

        private ImageView profile;              //profile image

        /**
         * The following constructor creates the radar
         * blip of another device without a status
         *
         * @param x             horizontal position on the
         *                      radar screen between 0 and 1
         *
         * @param y             vertical position from the
         *                      bottom of the radar screen
         *                      between 0 and 1
         *
         * @param colorCode     status character selecting the
         *                      blip image
         *
         * @param macAddress    The mac address of the corresponding
         *                      bluetooth device. Retrieved from
         *                      bluetooth device
         *
         * @param accuracy      The accuracy of the received
         *                      beacon
         */

        public RadarBlip(float x, float y, char colorCode, String macAddress, double accuracy){

            // Callers pass 0..1 biases, but coordinates are kept as percentages so rotateBlip can
            // turn around a centre of 50. Example: makeRadarBlip(25, ...) passes 0.25 and stores
            // 25. Unlike the status constructor, this one stores no status, only colorCode.
            this.colorCode = colorCode;
            xCoordinate = x * 100;
            yCoordinate = y * 100;

            this.macAddress = macAddress;
            this.accuracy = accuracy;

            displayPictureAddress = displayPictureDatabase.getFilePath(this.macAddress);

            //create new blip
            blip = new ImageView(publicContext);

            //set image
            if(colorCode == 'R')
                blip.setImageResource(R.drawable.denial);
            else
                blip.setImageResource(R.drawable.notdenial);
            // Ids are needed because ConstraintSet keys constraints by view id. Blips of other
            // devices use counter + 100000, while device blips and scanners use counter + 1000000.
            // counter is shared and grows with every view, so ids stay unique within a range, and
            // the ranges stay apart while counter is below 900000. Example: with counter 1, the
            // first other-device blip gets 100001.
            blip.setId(counter + 100000);

            counter++;

            //create new constraint set
            ConstraintSet blipConstraintSet = new ConstraintSet();
            blipConstraintSet.clone(radar);

            //add blip to screen
            radar.addView(blip);
            blipConstraintSet.constrainWidth(blip.getId(), ConstraintSet.WRAP_CONTENT);
            blipConstraintSet.constrainHeight(blip.getId(), ConstraintSet.WRAP_CONTENT);

            //set placement
            blipConstraintSet.centerHorizontally(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0, x);
            // Horizontal bias is x itself, from 0 at the left edge to 1 at the right. Vertical
            // bias runs from the top, so y measured from the bottom becomes 1 - y. Example: y 0.2
            // gives bias 0.8, near the bottom.
            blipConstraintSet.centerVertically(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0, 1 - y);

            //apply constraints
            blipConstraintSet.applyTo(radar);

            //animate blip
            blipAnimation = AnimationUtils.loadAnimation(publicContext, R.anim.blip);
            blip.startAnimation(blipAnimation);

            //set on click
            blip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(getActivity() != null){

                        final Context context = getActivity();
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        TextView titletextView = new TextView(context);
                        titletextView.setText("The Bluetooth Network");
                        titletextView.setTextColor(Color.BLACK);
                        titletextView.setTextSize(20);
                        titletextView.setPadding(10, 10, 10, 10);
                        titletextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        linearLayout.addView(titletextView);

                        ScrollView scrollView = new ScrollView(context);
                        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        linearLayout.addView(scrollView);

                        LinearLayout appLayout = new LinearLayout(context);
                        appLayout.setOrientation(LinearLayout.VERTICAL);
                        scrollView.addView(appLayout);

                        // profile is replaced every time the dialog opens. updateDisplayPicture
                        // and removeDisplayPicture draw into the one from the latest dialog.
                        profile = new ImageView(context);

                        // With no entry the add-image placeholder is shown; an entry whose file is
                        // gone shows loadfail.
                        if(!displayPictureAddress.equals("null")){

                            File imgFile = new  File(displayPictureAddress);

                            if(imgFile.exists()){

                                Picasso.get().load(imgFile).resize(400, 400).transform(new CircleTransformation()).into(profile);

                            } else {

                                Picasso.get().load(R.drawable.loadfail).resize(400, 400).transform(new CircleTransformation()).into(profile);
                            }

                        } else {

                            Picasso.get().load(R.drawable.addimage).resize(400, 400).transform(new CircleTransformation()).into(profile);
                        }

                        appLayout.addView(profile);

                        // Transition names and scene transitions are used only from API 21. Older
                        // versions start the activity without the shared-element bundle.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            profile.setTransitionName("viewTransition");

                        profile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(context != null) {

                                    if (getActivity() != null) {

                                        Intent intent = new Intent(context, ImageViewActivity.class);
                                        intent.putExtra("DisplayPath", displayPictureAddress);
                                        intent.putExtra("Address", macAddress);
                                        intent.putExtra("ScreenNumber", 1);

                                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                                makeSceneTransitionAnimation(getActivity(),
                                                        profile,   // Starting view
                                                        "viewTransition");

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            context.startActivity(intent, options.toBundle());
                                        else
                                            context.startActivity(intent);
                                    }

                                }
                            }
                        });

                        // Accuracy text is always shown; the status block is added only for a
                        // non-empty status.
                        if(status != null && !status.equals("")) {

                            TextView statustextView = new TextView(context);
                            statustextView.setText("\n" + getAccuracyText(accuracy) + "\n\nStatus\n" + status);
                            statustextView.setTextColor(Color.BLACK);
                            statustextView.setGravity(Gravity.CENTER_HORIZONTAL);
                            appLayout.addView(statustextView);

                        } else {

                            TextView statustextView = new TextView(context);
                            statustextView.setText("\n" + getAccuracyText(accuracy));
                            statustextView.setTextColor(Color.BLACK);
                            statustextView.setGravity(Gravity.CENTER_HORIZONTAL);
                            appLayout.addView(statustextView);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(true);
                        builder.setView(linearLayout);
                        builder.setPositiveButton("MESSAGE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // macAddress is read when the button is pressed.
                                arg0.cancel();

                                //message user
                                MainActivity.getInstance().messageFragment.newMessage(macAddress);
                            }});
                        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }});
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

        /**
         * The following constructor creates the radar
         * blip of another device with a status
         *
         * @param x             horizontal position on the
         *                      radar screen between 0 and 1
         *
         * @param y             vertical position from the
         *                      bottom of the radar screen
         *                      between 0 and 1
         *
         * @param colorCode     status character selecting the
         *                      blip image
         *
         * @param macAddress    The mac address of the corresponding
         *                      bluetooth device. Retrieved from
         *                      bluetooth device
         *
         * @param accuracy      The accuracy of the received
         *                      beacon
         *
         * @param status        status of the device
         */

        public RadarBlip(float x, float y, char colorCode, String macAddress, double accuracy, String status){

            // The view setup matches the constructor above but uses the status images; only this
            // constructor stores status.
            this.status = status;

            this.colorCode = colorCode;

            xCoordinate = x * 100;
            yCoordinate = y * 100;

            this.macAddress = macAddress;
            this.accuracy = accuracy;

            displayPictureAddress = displayPictureDatabase.getFilePath(this.macAddress);

            //create new blip
            blip = new ImageView(publicContext);

            //set image
            if(colorCode == 'R')
                blip.setImageResource(R.drawable.denialstatus);
            else
                blip.setImageResource(R.drawable.notdenialstatus);
            blip.setId(counter + 100000);

            counter++;

            //create new constraint set
            ConstraintSet blipConstraintSet = new ConstraintSet();
            blipConstraintSet.clone(radar);

            //add blip to screen
            radar.addView(blip);
            blipConstraintSet.constrainWidth(blip.getId(), ConstraintSet.WRAP_CONTENT);
            blipConstraintSet.constrainHeight(blip.getId(), ConstraintSet.WRAP_CONTENT);

            //set placement
            blipConstraintSet.centerHorizontally(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0, x);
            blipConstraintSet.centerVertically(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0, 1 - y);

            //apply constraints
            blipConstraintSet.applyTo(radar);

            //animate blip
            blipAnimation = AnimationUtils.loadAnimation(publicContext, R.anim.blip);
            blip.startAnimation(blipAnimation);

            //set on click
            blip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(getActivity() != null){

                        final Context context = getActivity();
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        TextView titletextView = new TextView(context);
                        titletextView.setText("The Bluetooth Network");
                        titletextView.setTextColor(Color.BLACK);
                        titletextView.setTextSize(20);
                        titletextView.setPadding(10, 10, 10, 10);
                        titletextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        linearLayout.addView(titletextView);

                        ScrollView scrollView = new ScrollView(context);
                        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        linearLayout.addView(scrollView);

                        LinearLayout appLayout = new LinearLayout(context);
                        appLayout.setOrientation(LinearLayout.VERTICAL);
                        scrollView.addView(appLayout);

                        profile = new ImageView(context);

                        if(!displayPictureAddress.equals("null")){

                            File imgFile = new  File(displayPictureAddress);

                            if(imgFile.exists()){

                                Picasso.get().load(imgFile).resize(400, 400).transform(new CircleTransformation()).into(profile);

                            } else {

                                Picasso.get().load(R.drawable.loadfail).resize(400, 400).transform(new CircleTransformation()).into(profile);
                            }

                        } else {

                            Picasso.get().load(R.drawable.addimage).resize(400, 400).transform(new CircleTransformation()).into(profile);
                        }

                        appLayout.addView(profile);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            profile.setTransitionName("viewTransition");

                        profile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(context != null) {

                                    if (getActivity() != null) {

                                        Intent intent = new Intent(context, ImageViewActivity.class);
                                        intent.putExtra("DisplayPath", displayPictureAddress);
                                        intent.putExtra("Address", macAddress);
                                        intent.putExtra("ScreenNumber", 1);

                                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                                makeSceneTransitionAnimation(getActivity(),
                                                        profile,   // Starting view
                                                        "viewTransition");

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            context.startActivity(intent, options.toBundle());
                                        else
                                            context.startActivity(intent);
                                    }

                                }
                            }
                        });

                        if(status != null && !status.equals("")) {

                            TextView statustextView = new TextView(context);
                            statustextView.setText("\n" + getAccuracyText(accuracy) + "\n\nStatus\n" + status);
                            statustextView.setTextColor(Color.BLACK);
                            statustextView.setGravity(Gravity.CENTER_HORIZONTAL);
                            appLayout.addView(statustextView);

                        } else {

                            TextView statustextView = new TextView(context);
                            statustextView.setText("\n" + getAccuracyText(accuracy));
                            statustextView.setTextColor(Color.BLACK);
                            statustextView.setGravity(Gravity.CENTER_HORIZONTAL);
                            appLayout.addView(statustextView);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(true);
                        builder.setView(linearLayout);
                        builder.setPositiveButton("MESSAGE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();

                                //message user
                                MainActivity.getInstance().messageFragment.newMessage(macAddress);
                            }});
                        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }});
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

        /**
         * The following constructor creates
         * this device blip on the radar
         *
         * @param colorCode     status character selecting the
         *                      blip image
         *
         */

        public RadarBlip(char colorCode, String status){

            //create new blip
            blip = new ImageView(publicContext);

            if(status == null) {

                //set image
                switch (colorCode) {
                    case 'R':
                        blip.setImageResource(R.drawable.denial);
                        break;
                    case 'G':
                        blip.setImageResource(R.drawable.notdenial);
                        break;
                    case 'I':
                        blip.setImageResource(R.drawable.radarcenter);
                        blip.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {

                switch (colorCode) {
                    case 'R':
                        blip.setImageResource(R.drawable.denialstatus);
                        break;
                    case 'G':
                        blip.setImageResource(R.drawable.notdenialstatus);
                        break;
                    case 'I':
                        blip.setImageResource(R.drawable.radarcenter);
                        blip.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            // This uses the same shared counter. A device blip made right after that example gets
            // 1000002 and its scanner 1000003.
            blip.setId(counter + 1000000);

            counter++;

            //create new constraint set
            ConstraintSet blipConstraintSet = new ConstraintSet();
            blipConstraintSet.clone(radar);

            //add blip to screen
            radar.addView(blip);
            blipConstraintSet.constrainWidth(blip.getId(), ConstraintSet.WRAP_CONTENT);
            blipConstraintSet.constrainHeight(blip.getId(), ConstraintSet.WRAP_CONTENT);

            //set placement
            blipConstraintSet.centerHorizontally(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0, 0.5f);
            blipConstraintSet.centerVertically(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0, 0.488995f);

            //set scale and apply constraints
            blipConstraintSet.setScaleX(blip.getId(), 1.075f);
            blipConstraintSet.setScaleY(blip.getId(), 1.2f);
            blipConstraintSet.applyTo(radar);

            //animate blip
            if(colorCode != 'I'){

                // 'I' blips stay invisible, so no fade-in is run for them.
                blipAnimation = AnimationUtils.loadAnimation(publicContext, R.anim.fadein);
                blip.startAnimation(blipAnimation);
            }

            // The scanner is added after the blip and so is drawn above it. It stays invisible
            // until a scan starts.
            scanner = new ImageView(publicContext);

            //set image
            scanner.setImageResource(R.drawable.radarinnermost);
            // The scanner needs its own id, so counter advances again; each device blip consumes
            // two ids.
            scanner.setId(counter + 1000000);

            counter++;

            //create new constraint set
            ConstraintSet scannerConstraintSet = new ConstraintSet();
            scannerConstraintSet.clone(radar);

            //add scanner to screen
            radar.addView(scanner);
            scannerConstraintSet.constrainWidth(scanner.getId(), ConstraintSet.WRAP_CONTENT);
            scannerConstraintSet.constrainHeight(scanner.getId(), ConstraintSet.WRAP_CONTENT);

            //set placement
            scannerConstraintSet.centerHorizontally(scanner.getId(), ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0, 0.5f);
            scannerConstraintSet.centerVertically(scanner.getId(), ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0, 0.5f);

            //apply constraints
            scannerConstraintSet.applyTo(radar);
            scanner.setVisibility(View.INVISIBLE);

            //load scanner animation
            scanAnimation = AnimationUtils.loadAnimation(publicContext, R.anim.scanneranim);

            //set on click
            blip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Scan mode is checked twice, independently. When discoverable, a tap toggles
                    // discovery; when not, only the dialog appears.
                    if(bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){

                        if(bluetooth.isDiscovering()){

                            bluetooth.cancelDiscovery();
                            scanner.clearAnimation();

                        } else {

                            bluetooth.startDiscovery();

                            scanner.setVisibility(View.VISIBLE);

                            scanAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                    // destroy nulls both blip and scanner. Testing blip keeps a
                                    // late animation end from touching a cleared scanner.
                                    if(blip != null)
                                        scanner.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            scanner.startAnimation(scanAnimation);

                        }
                    }

                    if(bluetooth.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

                        if(getActivity() != null){

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("Your Device is no longer Discoverable,\nApplication will not discover other devices.\nDo you wish to Enable Discoverability");
                            builder.setCancelable(true);
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    // Declining restores the original adapter name.
                                    bluetooth.setName(MainActivity.bluetoothOriginalName);
                                    arg0.cancel();
                                }});
                            builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    //request bluetooth discoverability
                                    Intent discoverable_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                    discoverable_intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableValue);
                                    // This uses the same request code 0 as onCreateView, so the
                                    // result reaches onActivityResult.
                                    startActivityForResult(discoverable_intent, 0);
                                }});
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }

                }
            });

            blip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    FragmentActivity fragmentActivity = getActivity();

                    if(fragmentActivity != null){

                        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                        builder.setTitle("CONFIRMATION");
                        builder.setMessage("Are you sure you want to go OFFLINE? Going OFFLINE will render you unable to exchange locations with other members of The B.N.\nYou will, however, still be able to send and receive messages.");
                        builder.setCancelable(true);
                        builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                goFullyOffline();

                            }});
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }});
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        /**
         * The following method updates the display picture
         * of this device blip.
         *
         * @param displayPictureAddress     new address of the new
         *                                  display picture
         */

        public void updateDisplayPicture(String displayPictureAddress){

            // The path is stored first so the next dialog opened shows the new picture.
            this.displayPictureAddress = displayPictureAddress;
            if(profile == null) return; // no dialog opened yet: nothing to load into

            File imgFile = new  File(this.displayPictureAddress);

            if(imgFile.exists()){

                Picasso.get().load(imgFile).resize(400, 400).transform(new CircleTransformation()).into(profile);

            } else {

                Picasso.get().load(R.drawable.loadfail).resize(400, 400).transform(new CircleTransformation()).into(profile);
            }
        }

        /**
         * Make display picture of this blip a
         * placeholder picture
         */

        public void removeDisplayPicture(){

            // With the "null" marker, the next dialog opened shows the add-image placeholder.
            displayPictureAddress = "null";
            if(profile == null) return;
            Picasso.get().load(R.drawable.addimage).resize(400, 400).transform(new CircleTransformation()).into(profile);

        }

        /**
         * The following method returns the address
         * of this radar blip
         *
         * @return      address of the radar blip
         */

        public String getAddress(){

            return macAddress;
        }

        /**
         * The following method returns the image
         * view of this radar blip
         *
         * @return      image view of the radar blip
         */

        public ImageView getBlip(){

            return blip;
        }

        /**
         * destroy sets this to null, after which getBlip returns null. Each blip is therefore
         * destroyed only once.
         */
        private  ImageView blip = null;          //image view containing radar blip

        private Animation blipAnimation = null;   //animation for blip
        private Animation scanAnimation = null;   //animation for scanner

        /**
         * The following method checks if an instance of
         * a radarblip is exactly equivalent to another
         *
         * @param xCoordinate   x coordinate of the radar blip
         * @param yCoordinate   y coordinate of the radar blip
         * @param colorCode     status character of the blip
         * @param status        status of the blip
         *
         * @return              true if the blips are the same
         *                      else false
         */

        public boolean isEqual(float xCoordinate, float yCoordinate, char colorCode, String status){

            // Arguments are in percent units, not 0..1 biases. makeRadarBlip stored them divided
            // and multiplied by 100 in floats, so they go the same way before the exact comparison.
            if(xCoordinate / 100 * 100 != this.xCoordinate)
                return false;

            if(yCoordinate / 100 * 100 != this.yCoordinate)
                return false;

            if(colorCode != this.colorCode)
                return false;

            if(status == null ? this.status != null : !status.equals(this.status))
                return false;

            return true;
        }

        /**
         * The following method rotates this blip around
         * the radar center by the change in degrees
         *
         * @param degrees   current heading in degrees
         */

        public void rotateBlip(double degrees){

            // Each blip keeps its own previous heading. A blip created after the radar has turned
            // starts from the heading at its first call.
            current = degrees;

            // On the first call there is no earlier heading. Recording the current one makes the
            // change zero, so nothing moves.
            if(previous == -1){
                previous = degrees;
            }

            double change = current - previous;
            // Crossing exactly between 360 and 0 is counted as a one-degree step rather than a
            // full turn.
            if(previous == 360 && current == 0){

                change = 1;

            } else if (previous == 0 && current == 360){

                change = -1;
            }

            // This folds wrap-around jumps into the short way round. Previous 350 and current 10
            // gives -340, corrected to +20. Previous 10 and current 350 gives 340, corrected to
            // -20.
            if(change > 270){

                change = change - 360;

            } else if (change < -270){

                change = change + 360;
            }

            // Changes of 180 or more are not applied, and previous is then left as it was. The
            // next call therefore measures from the last applied heading.
            if(previous != current && change < 180){

                ConstraintSet blipConstraintSet = new ConstraintSet();
                blipConstraintSet.clone(radar);

                double xPos = xCoordinate;
                double yPos = yCoordinate;

                // Coordinates are percentages with the radar centre at (50, 50). Shifting puts the
                // centre at the origin for the rotation.
                xPos = xPos - 50;
                yPos = yPos - 50;

                // This is a rotation by change degrees in a frame where y grows upward, shifted
                // back to the centre. Example: xPos 50, yPos 0 (right edge, middle) rotated by 90
                // gives (50, 100), the top centre.
                double new_xPos = ((xPos)*Math.cos(Math.toRadians(change)) - (yPos)*Math.sin(Math.toRadians(change)) + (50));
                double new_yPos = ((xPos)*Math.sin(Math.toRadians(change)) + (yPos)*Math.cos(Math.toRadians(change)) + (50));

                // Coordinates are stored back as floats, so repeated rotations accumulate
                // rounding. isEqual against the original coordinates no longer matches after any
                // applied rotation.
                xCoordinate = (float) new_xPos;
                yCoordinate = (float) new_yPos;

                blipConstraintSet.constrainWidth(blip.getId(), ConstraintSet.WRAP_CONTENT);
                blipConstraintSet.constrainHeight(blip.getId(), ConstraintSet.WRAP_CONTENT);

                //set placement
                blipConstraintSet.centerHorizontally(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0, (xCoordinate/100));
                // Bias runs from the top while yCoordinate runs from the bottom, hence 1 - y/100.
                blipConstraintSet.centerVertically(blip.getId(), ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0, 1 - (yCoordinate/100));

                //apply constraints
                blipConstraintSet.applyTo(radar);

                // previous is only updated when a rotation was applied.
                previous = current;
            }
        }

        /**
         * The following method destroys this radar
         * blip and removes it from the device list
         *
         * @param index     index of the blip in the
         *                  array
         */

        public void destroy(int index){

            Animation deleteAnimation;
            deleteAnimation = AnimationUtils.loadAnimation(publicContext, R.anim.delete);
            blip.setAnimation(deleteAnimation);

            // Clicks are detached so the hidden blip cannot open a dialog.
            blip.setOnClickListener(null);
            blip.setVisibility(View.GONE);

            status = null;
            colorCode = ' ';
            macAddress = null;
            blip = null;
            blipAnimation = null;

            // This removes by position, so index must be this blip's current place in allDevices.
            // The caller's backward loop keeps it valid.
            allDevices.remove(index);
        }

        /**
         * The following method destroys this radar
         * blip and its scanner
         *
         */

        public void destroy(){

            // Unlike destroy(int), this leaves allDevices unchanged, so callers remove the blip or
            // drop the reference themselves.
            Animation deleteAnimation;
            deleteAnimation = AnimationUtils.loadAnimation(publicContext, R.anim.delete);

            // Only device blips have a scanner.
            if(scanner != null){

                scanner.clearAnimation();
                scanner.setVisibility(View.GONE);

                scanner = null;
                scanAnimation = null;
            }

            blip.setAnimation(deleteAnimation);
            blip.setOnClickListener(null);
            blip.setVisibility(View.GONE);

            status = null;
            colorCode = ' ';
            macAddress = null;
            blip = null;
            blipAnimation = null;
        }

    }

    /**
     * The following class is a database of
     * all display pictures associated to
     * the section on the online radar.
     *
     * The class holds a database of all
     * display pictures.
     */

    public class DisplayPictureDatabase implements Serializable {

        /**
         * This is a list of entries keyed by address, and addDisplayPicture keeps one entry per
         * address. As an inner class, its serialized form carries the fragment; see
         * makeDatabaseReadable.
         */
        private ArrayList<DisplayPicture> database = new ArrayList<>();

        public DisplayPictureDatabase(){ }

        /**
         * The following method checks if the display
         * database is empty
         *
         * @return      true if it is empty, else false
         */

        public boolean isEmpty(){

            return database.isEmpty();
        }

        /**
         * The following method returns the size of the
         * arraylist object
         *
         * @return      size of the arraylist
         */

        public int getSize(){

            return database.size();
        }

        /**
         * The following method returns the display
         * picture at position i of the array
         *
         * @param i     index of the display picture
         *              should range from 0 to size -1
         *
         * @return      display picture at i
         */

        public DisplayPicture getDisplayPicture(int i){

            return database.get(i);
        }

        /**
         * The following method makes a copy of a database
         * and populates the database of this instance
         *
         * @param database  copy of database to populate
         *                  current instance with
         */

        public void populateDatabase(DisplayPictureDatabase database){

            // This appends without clearing and is used on a fresh instance. Each entry is rebuilt
            // so that its enclosing instance is this fragment.
            for (int i = 0; i < database.getSize(); i++){

                DisplayPicture displayPicture = database.getDisplayPicture(i);
                DisplayPicture readableDisplayPicture = new DisplayPicture(displayPicture.getAddress(),
                        displayPicture.getOwnerFilePath(), displayPicture.getYourFilePath());

                //add to database
                this.database.add(readableDisplayPicture);
            }
        }

        /**
         * The following method adds a display picture
         * to the database; check if it exists first
         * and replaces it if it does
         *
         * @param address       address belonging to the user
         *                      associated with the display
         *                      picture
         *
         * @param ownerFilePath address belonging to the owner
         *                      of the display picture
         *
         * @param yourFilePath  address belonging to the local
         *                      device that is using the display
         *                      picture
         *
         */

        public void addDisplayPicture(String address, String ownerFilePath, String yourFilePath) {

            //check if the user already has a display picture in database
            int position = searchDatabase(address);

            // New addresses are appended; known ones keep their slot and have both paths replaced.
            if(position == -1){ //no display picture associated with user

                //make display picture object
                DisplayPicture displayPicture = new DisplayPicture(address, ownerFilePath, yourFilePath);
                database.add(displayPicture);

            } else { //display picture already exists, replace with this one

                database.get(position).updateOwnerFilePath(ownerFilePath);
                database.get(position).updateYourFilePath(yourFilePath);
            }
        }

        /**
         * The following method checks to see if a display
         * picture with the address alrealy exists in the database
         *
         * @param address   address of the user
         *
         * @return          index of existence if it exists
         *                  else -1
         */

        public int searchDatabase(String address){

            // This is a linear scan that returns the first exact address match.
            if(!database.isEmpty()){

                for(int x = 0; x < database.size(); x++){

                    if(database.get(x).getAddress().equals(address))
                        return x;
                }

            }

            return -1;
        }

        /**
         * remove display picture from the database
         *
         * @param address           address of the user of the display
         *                          picture that is to be removed
         *
         * @param permanentDelete   whether to pernamently erase the
         *                          file associated with the delete
         *                          picture
         */

        public void removeDisplayPicture(String address, boolean permanentDelete){

            //check if the user already has a display picture in database
            int position = searchDatabase(address);

            if(position != -1){ //display picture associated with user exists

                // Non-permanent removal drops only the entry, and the image file stays.
                if(!permanentDelete){

                    database.remove(position);

                } else {

                    String yourFilePath = database.get(position).getYourFilePath();
                    File imgFile = new File(yourFilePath);
                    Uri uri = Uri.fromFile(imgFile);
                    Context context = getActivity();

                    boolean deleted = false;
                    // The entry is removed only when the file existed, an activity was available
                    // and the delete succeeded. A missing file or absent activity keeps the entry
                    // silently; a failed delete shows a toast and keeps it.
                    if(imgFile.exists() && context != null){

                        deleted = imgFile.delete();

                        if(!deleted){

                            Toast.makeText(context, "Unable to PERMANENTLY delete image", Toast.LENGTH_LONG).show();

                        } else {

                            database.remove(position);

                            // This tells the media scanner the file is gone, so gallery listings
                            // drop it.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(uri);
                            context.sendBroadcast(intent);
                        }
                    }

                }
            }
        }

        /**
         * The following method retrieves the path
         * associated with a display picture that
         * belongs to another user's address
         *
         * @param address       address of another user
         *
         * @return              path containing display
         *                      picture that belongs to
         *                      another user, else "null"
         */

        public String getFilePath(String address){

            // When absent, this returns the string "null", not a Java null.
            int position = searchDatabase(address);

            if(position != -1)
                return database.get(position).getYourFilePath();
            else
                return "null";
        }

        /**
         * The following method retrieves the path
         * associated with a display picture that
         * belongs to another user's address on their
         * device
         *
         * @param address       address of another user
         *
         * @return              path containing display
         *                      picture that belongs to
         *                      another user, else "null"
         */

        public String getOriginalPath(String address){

            int position = searchDatabase(address);

            if(position != -1)
                return database.get(position).getOwnerFilePath();
            else
                return "null";
        }
    }

    /**
     * The following class is a representation
     * of a display picture obtained from one
     * of the registered users on the online
     * radar section.
     *
     * The object contains information such as
     * the user's mac address, the file path
     * on the phone belonging to the owner of
     * the display picture and the file path on
     * your phone representing the display picture
     */

    public class DisplayPicture implements Serializable {

        /**
         * "null" strings mark unset values, matching the marker getFilePath returns.
         */
        private String macAddress = "null";       //mac address of the user associated with of the display picture
        private String ownerFilePath = "null";    //path to display picture on phone of owner
        private String yourFilePath = "null";     //path to display picture on their phone

        /**
         * Class constructor taking the address of
         * the user and both file paths
         *
         * @param address       address of the user
         *                      associate with the
         *                      display picture
         *
         * @param ownerFilePath address belonging to the owner
         *                      of the display picture
         *
         * @param yourFilePath  address belonging to the local
         *                      device that is using the display
         *                      picture
         */

        public DisplayPicture(String address, String ownerFilePath, String yourFilePath){

            macAddress = address;

            this.ownerFilePath = ownerFilePath;
            this.yourFilePath = yourFilePath;
        }

        /**
         * The following method returns the address
         * belonging display picture
         *
         * @return      address of the user
         */

        public String getAddress(){ return macAddress; }

        /**
         * The following method returns the path to the owner
         *
         * @return      file path of display picture on
         *              phone belonging to the owner
         */

        public String getOwnerFilePath() { return ownerFilePath; }

        /**
         * The following method returns the path to the display picture
         *
         * @return      file path of display picture on
         *              the phone
         */

        public String getYourFilePath(){ return yourFilePath; }

        /**
         * The following method updates the owners file path
         *
         * @param ownerFilePath the new file path of the owner,
         *                      replaces the old
         */

        public void updateOwnerFilePath(String ownerFilePath){ this.ownerFilePath = ownerFilePath; }

        /**
         * The following method updates the your picture file path
         *
         * @param yourFilePath  the new file path to the saved picture,
         *                      replaces the old
         */

        public void updateYourFilePath(String yourFilePath){ this.yourFilePath = yourFilePath; }
    }
}
