package com.example.pricesmart.socialparty;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

// This is the Settings Fragment of the App
public class SettingsFragment extends Fragment {
    private String title;
    private int page;
    /**
     * -1 until a status has been sent. On GO ONLINE it takes choiceId, so CANCEL can re-check the
     * last status that was actually sent, not the last one tapped.
     */
    private int statusChoiceID = -1;// Variable being used to preserve Status Choice before Information is sent

    // These static variables can be accessed outside this Fragment
    public static String statusChoice, message;

    // The last Selected Color
    public static String selectedColor;

    // The current set address of the Display Picture
    public static String displayPictureAddress = "null";

    private int choiceId; // Variable being used to preserve Status Choice before Information is sent
    private int numberTimesViewed = 0; // The number of times own Display Picture has been viewed

    // Interface Objects
    TextView accuracyDisplay, turnOnBluetooth, statusHeader, instructions;
    TextView settings, privateHeading, displayPictureHeading;
    Button startSearch, confirmationButton;
    ImageView searchRefreshImage;
    Switch bluetoothSwitch;
    ImageView viewButton, searchButton, locationButton, helpButton;

    // Objects that hold reference to the displayed Layouts
    LinearLayout mainLayout, searchLayout, searchList;
    RadioGroup statusGroup;
    EditText statusMessage;
    ImageView displayPicture;
    ScrollView scrollView;

    // Animations used to animate appearance and loss of Views
    Animation slideLeft, slideRight, enterLeft, enterRight, rotate, fadeIn, fadeOut;

    public DeviceList deviceList;

    // Duration in seconds for which the device is discoverable to nearby devices.
    private final int discoverableValue = 30;

    private final String NAME_OF_DISPLAY_FILE = "DisplayPicture.txt";

    private File displayFile = null; // Set to reference the file holding the Display Picture name when it is created.

    // An alert used for Restricting User Interaction when Verifying or Connecting to Remote Device
    AlertDialog progressDialog;

    // A reference to the bluetooth adapter
    final BluetoothAdapter bluetooth = MainActivity.bluetooth;

    // A Definite Source of if the Class can save to file
    public boolean canSave = true;

    // A BroadcastReceiver used to handle Bluetooth State Changes (On, Off, Turning Off)
    private final BroadcastReceiver bluetoothState = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Local Variable defining which kind of Event has occurred
            String action = intent.getAction();

            // If the Action is not null and No Exceptions are encountered carry on.
            if(action != null) {
                try {
                    if (action.equals(bluetooth.ACTION_STATE_CHANGED)) { // If the Action is a State Change Event.
                        // Returns the Present State of the Adapter
                        int state = intent.getIntExtra(bluetooth.EXTRA_STATE, bluetooth.ERROR);
                        switch (state) {
                            // The Adapter is Off
                            case BluetoothAdapter.STATE_OFF:
                                // Ensure Name of Adapter is Reset to Original name
                                bluetooth.setName(MainActivity.bluetoothOriginalName);

                                FragmentActivity activity = getActivity(); // Stores the Current Activity of the Fragment

                                // If the Activity is the MainActivity, it is referenced.
                                if(activity instanceof MainActivity)
                                    ((MainActivity) activity).clearAllBlips(); // Eliminated all Blips Present in Both Radars

                                // If the Accuracy Preview Text View is Visible
                                if (accuracyDisplay.getVisibility() == View.VISIBLE) {
                                    // Animate and then Dismiss the TextView
                                    accuracyDisplay.startAnimation(slideRight);
                                    accuracyDisplay.setVisibility(View.INVISIBLE);
                                }

                                // Set turn Bluetooth on Text View to Visible and Animate
                                turnOnBluetooth.setVisibility(View.VISIBLE);
                                turnOnBluetooth.startAnimation(enterLeft);

                                // If the Bluetooth Switch is still set to On, reset to Off.
                                if (bluetoothSwitch.isChecked())
                                    bluetoothSwitch.setChecked(false);

                                // If the Status Header Text View is still visible, Animate and set to Invisible.
                                if (statusHeader.getVisibility() == View.VISIBLE) {
                                    statusHeader.startAnimation(slideLeft);
                                    instructions.startAnimation(slideRight);
                                    statusHeader.setVisibility(View.INVISIBLE);
                                    instructions.setVisibility(View.INVISIBLE);
                                }

                                // If the Radio Group is Visible, Animate and Set to Invisible
                                if (statusGroup.getVisibility() == View.VISIBLE) {
                                    statusGroup.startAnimation(slideLeft);
                                    statusGroup.setVisibility(View.INVISIBLE);
                                }

                                // If the Private Header Text View is Visible
                                // (Same as checking if Display Picture Heading, Status Message and Orb are Visible)
                                if (privateHeading.getVisibility() == View.VISIBLE) {
                                    // Animate and Set Visibility of Display Picture Heading, Status Message and Orb to Invisible
                                    displayPictureHeading.startAnimation(slideLeft);
                                    displayPicture.startAnimation(slideRight);
                                    privateHeading.startAnimation(slideLeft);
                                    statusMessage.startAnimation(slideRight);
                                    confirmationButton.startAnimation(slideLeft);

                                    // If the Confirmation Button is still Visible set to Invisible.
                                    privateHeading.setVisibility(View.INVISIBLE);
                                    statusMessage.setVisibility(View.INVISIBLE);

                                    confirmationButton.setVisibility(View.INVISIBLE);
                                    displayPictureHeading.setVisibility(View.INVISIBLE);
                                    displayPicture.setVisibility(View.INVISIBLE);
                                }
                                break;
                            // The Adapter is On and The Fragment returns to Default State.
                            case BluetoothAdapter.STATE_ON:
                                // Runs the Following Code with a 1 Second Delay
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if(bluetooth.isDiscovering()){
                                            // If the Adapter is discovering cancel and exit.
                                            bluetooth.cancelDiscovery();
                                        } else if (!MainActivity.bluetooth.isEnabled()) {
                                            return;
                                        } else {
                                            // The messaging server is started.
                                            MainActivity.getInstance().runMessagingServer();
                                        }
                                    }
                                }, 1000);

                                // If the Turn on Bluetooth Text View is Visible, Animate and set to Invisible
                                if (turnOnBluetooth.getVisibility() == View.VISIBLE) {
                                    turnOnBluetooth.startAnimation(slideLeft);
                                    turnOnBluetooth.setVisibility(View.INVISIBLE);
                                }

                                // If the Accuracy Text View isn't visible, Set text and Animate
                                if(accuracyDisplay.getVisibility() == View.INVISIBLE){
                                    accuracyDisplay.setText(getAccuracyText(MainActivity.currentAccuracy));
                                    accuracyDisplay.setVisibility(View.VISIBLE);
                                    accuracyDisplay.startAnimation(enterRight);
                                }

                                // If the Bluetooth Switch isn't checked, set it to checked.
                                if (!bluetoothSwitch.isChecked())
                                    bluetoothSwitch.setChecked(true);

                                // If the Status Header Text View isn't Visible, Set to Visible and Animate
                                if (statusHeader.getVisibility() == View.INVISIBLE) {
                                    statusHeader.setVisibility(View.VISIBLE);
                                    instructions.setVisibility(View.VISIBLE);
                                    statusHeader.startAnimation(enterLeft);
                                    instructions.startAnimation(enterRight);
                                }

                                // If the Radio Group isn't visible, Set it to Visible and Animate it.
                                if (statusGroup.getVisibility() == View.INVISIBLE) {
                                    statusGroup.setVisibility(View.VISIBLE);
                                    statusGroup.startAnimation(enterLeft);
                                    // If A Radio Button is still checked and the Private Heading is still invisible
                                    if (statusGroup.getCheckedRadioButtonId() != -1) {
                                        if(privateHeading.getVisibility() == View.INVISIBLE) {
                                            // Make the Private Header Text View visible to Indicate that Orb and
                                            // Status Message configuration Events are being carried out.
                                            privateHeading.setVisibility(View.VISIBLE);

                                            // Set Visibilities to Visible and Animate
                                            statusMessage.setVisibility(View.VISIBLE);
                                            displayPictureHeading.setVisibility(View.VISIBLE);
                                            displayPicture.setVisibility(View.VISIBLE);
                                            displayPictureHeading.startAnimation(enterLeft);
                                            displayPicture.startAnimation(enterRight);
                                            // Set Visibility to Visible and Animate
                                            confirmationButton.setVisibility(View.VISIBLE);
                                            privateHeading.startAnimation(enterLeft);
                                            statusMessage.startAnimation(enterRight);
                                            confirmationButton.startAnimation(enterLeft);
                                        }
                                    }
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                // Cancel and Clear all Threads and reset Bluetooth name
                                MainActivity.getInstance().cleanThreads();
                                bluetooth.setName(MainActivity.bluetoothOriginalName);
                                break;
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    // Return a string to be placed in the Accuracy Display depending on the Accuracy of the current location Fix
    public String getAccuracyText(double accuracy){
        // If accuracy is Higher than poorAccuracy or is not displaying, Display Poor Accuracy Text.
        if (accuracy > MainActivity.poorAccuracy || accuracy < 0)
            return getResources().getString(R.string.poorAccuracy);
        else if (accuracy > 6 && accuracy <= MainActivity.poorAccuracy)
            return getResources().getString(R.string.lowAccuracy);
        else if (accuracy > 5 && accuracy <= 6)
            return getResources().getString(R.string.mediumAccuracy);
        else if(accuracy > 1 &&  accuracy <= 5)
            return getResources().getString(R.string.highAccuracy);
        else
            return getResources().getString(R.string.excellentAccuracy);
    }

    // If the Parameter is a valid File, Change the Address and Image viewed by the Device
    public void updateDisplayPicture(String newURL){
        File newFile = new File(newURL);
        if(newFile.exists()){
            displayPictureAddress = newURL;
            // A new picture restarts the view count at 0 and is persisted immediately.
            Picasso.get().load(newFile).resize(155,155).transform(new CircleTransformation()).into(displayPicture);
            numberTimesViewed = 0;
            saveDisplayPictureName();
        } else {
            Picasso.get().load(R.drawable.addimage).resize(155,155).transform(new CircleTransformation()).into(displayPicture);
        }
    }

    /**
     * Clears the picture back to the "null" marker, zeroes the view count, and persists both.
     */
    public void removeDisplayPicture(){
        displayPictureAddress = "null";
        Picasso.get().load(R.drawable.addimage).resize(155,155).transform(new CircleTransformation()).into(displayPicture);
        numberTimesViewed = 0;
        saveDisplayPictureName();
    }

    // Searches list of files returned by Application for File containing the Display Picture name
    boolean fileExists(String[] files) {
        for(String file : files){
            if(file.equals(NAME_OF_DISPLAY_FILE)){
                return true;
            }
        }
        return false;
    }

    // Creates a File to Hold Name of Display Picture if it doesn't already exists
    public void setFile(){
        FragmentActivity parentActivity = getActivity(); // The activity of the Fragment

        if (parentActivity != null) { // The Parent Activity exists
            // The file is only created when the app's private file list doesn't already contain
            // it. Otherwise the existing contents are left for loadDisplayName.
            if (!fileExists(parentActivity.fileList()))
            {   // If the File containing Display Picture Name doesn't exist.
                // Create a reference to the nonexistent file.
                displayFile = new File(parentActivity.getFilesDir(), NAME_OF_DISPLAY_FILE);

                try
                {
                    // Creates a new File in Memory, if File is already Existing file is Available for Reading
                    if (!displayFile.createNewFile())
                    {
                        // Could Not Create File in Memory.
                        canSave = false;
                    } else{
                        saveDisplayPictureName();
                    }
                } catch (IOException ex){ex.printStackTrace();}
            }
        }
    }

    // Writes the Display Picture Address and number of times viewed to File
    public void saveDisplayPictureName() {
        FragmentActivity parentActivity = getActivity(); // The Hosting Activity of the Fragment
        if (parentActivity != null && canSave) // If the canSave Flag is Not Cleared
        {
            try
            {
                // Opens File, Creating if Inexistent, and editing.
                FileOutputStream fos = parentActivity.openFileOutput(NAME_OF_DISPLAY_FILE, Context.MODE_PRIVATE);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);

                try
                {
                    // New Display Address is Written to File
                    String toFile = displayPictureAddress + " " + numberTimesViewed;
                    outputStreamWriter.write(toFile);

                    outputStreamWriter.close();
                } catch (IOException ex){ex.printStackTrace();}

                finally {
                    try
                    {
                        fos.close();
                    } catch (IOException ex) {ex.printStackTrace();}
                }
            } catch (FileNotFoundException ex){ex.printStackTrace();canSave = false;}
        }
    }

    // Splits the loaded line at its last space into the Display Picture name and the number of
    // times viewed, setting the number of times viewed and returning the Display Picture name
    public String getLoadedName(String loadedDisplayName){
        StringBuilder builtName = new StringBuilder(), builtTotal = new StringBuilder();

        // The scan starts at length - 2, so a space in the last position is never taken as the
        // split. The first space found walking left is the last one in the line, so a path that
        // itself contains spaces stays whole. Example: "pic.jpg 12" has length 10; the scan starts
        // at index 8, finds the space at index 7, and gives name "pic.jpg" and count 12.
        for (int i = loadedDisplayName.length() - 2; i >= 0; i--) {
            if (loadedDisplayName.charAt(i) == ' ') {
                for (int j = 0; j < loadedDisplayName.length(); j++) {
                    if (j < i) {
                        builtName.append(loadedDisplayName.charAt(j));
                    }
                    if (j > i) {
                        builtTotal.append(loadedDisplayName.charAt(j));
                    }
                }numberTimesViewed = Integer.parseInt(builtTotal.toString());
                return builtName.toString();
            }
        }
        // With no space before the last character, the whole line is returned as the name and
        // numberTimesViewed keeps its current value.
        return loadedDisplayName;
    }

    //  Load Display Picture name from Location at File Destination
    public String loadDisplayName(){
        Activity parentActivity = getActivity(); // Hosting Activity of Fragment
        String loadedDisplayName = null;

        if (parentActivity != null)
        {
            try
            {
                FileInputStream fis = getActivity().openFileInput(NAME_OF_DISPLAY_FILE); // Opens File Input Stream for reading
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder temp = new StringBuilder();

                // Attempts to Read the first line of the File to Store and return Display Name
                try
                {
                    // If the file is empty, readLine returns null and StringBuilder appends the
                    // text "null". That equals the no-picture marker, so an empty file loads as
                    // "no display picture".
                    temp.append(bufferedReader.readLine());

                    inputStreamReader.close();

                    // temp now holds the line currently in the File.
                    loadedDisplayName = getLoadedName(temp.toString());
                } catch (IOException ex){ex.printStackTrace();}
                finally {
                    try
                    {
                        fis.close();
                    } catch (IOException ex){ex.printStackTrace();}
                }
            } catch (FileNotFoundException ex){ex.printStackTrace();}
        }
        return loadedDisplayName;
    }

    public void setDisplayName(){
        // displayFile is only set when setFile created the file during this session. The new file
        // holds only the in-memory address, so reading it back is skipped.
        if(displayFile == null){ // If a file was Not Created for Current Application Session.
            String loadedDisplayName = loadDisplayName();
            if (loadedDisplayName != null) {
                displayPictureAddress = loadedDisplayName;
            }
        }
    }

    public void increaseNumberTimesViewed(){
        numberTimesViewed++;
        saveDisplayPictureName();
    }

    /**
     * 0, 1 and 2 get worded messages. Any other count is written as a number, e.g. 5 gives "viewed
     * 5 times.".
     */
    public String getViewedMessage(){
        switch (numberTimesViewed){
            case 0: return "Your Display Picture has not been viewed.";
            case 1: return "Your Display Picture has been viewed once.";
            case 2: return "Your Display Picture has been viewed twice.";
            default: return "Your Display Picture has been viewed " + numberTimesViewed + " times.";
        }
    }

    /**
     * Shows the view count and offers to go offline. Going offline needs a second confirmation,
     * and it only runs when the radar fragment exists.
     */
    public void viewNumberTimesViewed(){
        final Context context = getActivity();
        if(context != null){
            // Sets the Title, Message and Buttons of The Alert.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("DISPLAY PICTURE VIEWS");
            alert.setMessage(getViewedMessage() + "\n\nWould you like to go OFFLINE now?");

            alert.setCancelable(true);
            alert.setPositiveButton("GO OFFLINE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AlertDialog.Builder confirm = new AlertDialog.Builder(context);
                    confirm.setTitle("CONFIRMATION");
                    confirm.setMessage("Are you sure you want to go OFFLINE? Going OFFLINE will render you unable to exchange locations " +
                            "with other members of The B.N.\nYou will, however, still be able to send and receive messages.");

                    confirm.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (MainActivity.getInstance().radFragment != null)
                                MainActivity.getInstance().radFragment.goFullyOffline();
                        }
                    });
                    confirm.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    confirm.create().show();
                }
            });
            alert.setNegativeButton("NO", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();// Cancels the Alert
                }
            });

            // Creates the Dialog and displays it onscreen
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    // If the View Button isn't Visible, Display and Animate.
    public void showViewButton(){
        // Each show method is guarded by the current visibility, so repeated taps are no-ops, and
        // the paired button is faded out in the same step.
        if(viewButton.getVisibility() == View.GONE){
            viewButton.setVisibility(View.VISIBLE);
            viewButton.startAnimation(fadeIn);
            if(searchButton.getVisibility() == View.VISIBLE){
                searchButton.startAnimation(fadeOut);
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    // If the Search Button isn't Visible, Display and Animate.
    public void showSearchButton(){
        if(searchButton.getVisibility() == View.GONE){
            searchButton.setVisibility(View.VISIBLE);
            searchButton.startAnimation(fadeIn);
            if(viewButton.getVisibility() == View.VISIBLE){
                viewButton.startAnimation(fadeOut);
                viewButton.setVisibility(View.GONE);
            }
        }
    }

    // If the Location Button isn't Visible, Display and Animate.
    public void showLocationButton(){
        // Switches to the search screen: search controls shown, settings hidden, and the static
        // searchScreen flag set so other classes can tell which screen is up.
        if(locationButton.getVisibility() == View.GONE) {
            locationButton.setVisibility(View.VISIBLE);
            locationButton.startAnimation(fadeIn);

            if(searchButton.getVisibility() == View.VISIBLE){
                searchButton.startAnimation(fadeOut);
                searchButton.setVisibility(View.GONE);
            }

            if(settings.getVisibility() == View.VISIBLE){
                settings.startAnimation(fadeOut);
                settings.setVisibility(View.INVISIBLE);
            }

            if(mainLayout.getVisibility() == View.VISIBLE){
                mainLayout.startAnimation(fadeOut);
                mainLayout.setVisibility(View.GONE);
            }

            if(searchLayout.getVisibility() == View.GONE){
                searchLayout.setVisibility(View.VISIBLE);
                searchLayout.startAnimation(fadeIn);
            }

            MainActivity.searchScreen = true;
        }
    }

    public void removeLocationButton(){
        // Reverses showLocationButton: back to the settings screen, with searchScreen cleared.
        if(searchButton.getVisibility() == View.GONE) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.startAnimation(fadeIn);

            if(locationButton.getVisibility() == View.VISIBLE){
                locationButton.startAnimation(fadeOut);
                locationButton.setVisibility(View.GONE);
            }

            if(settings.getVisibility() == View.INVISIBLE){
                settings.setVisibility(View.VISIBLE);
                settings.startAnimation(fadeIn);
            }

            if(mainLayout.getVisibility() == View.GONE){
                mainLayout.setVisibility(View.VISIBLE);
                mainLayout.startAnimation(fadeIn);
            }

            if(searchLayout.getVisibility() == View.VISIBLE){
                searchLayout.startAnimation(fadeOut);
                searchLayout.setVisibility(View.GONE);
            }

            MainActivity.searchScreen = false;
        }
    }

    public void addDevice(String deviceName, String deviceMACAddress){
        // A device only matches when both the MAC and the name are equal. The same MAC under a new
        // name gets a new entry.
        int index = deviceList.searchDeviceList(deviceName, deviceMACAddress);
        // Find Position of Device fulfilling all searched criteria.
        if(index != -1){
            // An instance of the device is on the list, therefore do not delete.
            deviceList.deviceList.get(index).setDelete(false);
        } else {
            // DeviceList.addDevice takes the MAC first, the reverse of this method's parameters.
            deviceList.addDevice(deviceMACAddress, deviceName);
        }
    }

    /**
     * Starts a sweep by marking every listed device. Devices seen again are unmarked by addDevice,
     * and deleteOfflineDevices then removes the rest.
     */
    public void resetDelete(){
        if(deviceList.getSize() > 0){
            // All Devices are marked for deletion until they are found again
            for(int i = 0; i < deviceList.getSize(); i++){
                deviceList.deviceList.get(i).setDelete(true);
            }
        }
    }

    // Removes all Devices Marked for Deletion and removes them from List
    public void deleteOfflineDevices(){
        if(deviceList.getSize() > 0){
            // Walks backwards so removing index i doesn't shift the entries still to be checked.
            // Walking forwards would skip the element after each removal.
            for(int i = deviceList.getSize() - 1; i >= 0; i--){
                if(deviceList.deviceList.get(i).getToDelete()){
                    deviceList.removeDeviceWithIndex(i);
                }
            }
        }
    }

    // Creates a New AlertDialog to Prevent changes in Fragment and displays it onscreen
    public void showProgressAlert(){
        // Retrieves Host Activity of Current Fragment
        Activity parentActivity = getActivity();
        if(parentActivity != null) {
            // Creates a Dialog Builder Reference for Alert Creation
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

            LinearLayout frame = new LinearLayout(parentActivity); // Layout which houses the Progress Bar and Message
            frame.setOrientation(LinearLayout.VERTICAL); // Set to Display all Views Vertically

            ProgressBar progressBar = new ProgressBar(parentActivity, null, android.R.attr.progressBarStyleLarge);
            TextView info = new TextView(parentActivity); // The Message shown below the Progress Bar

            // Set Parameters for Heading
            info.setText(getResources().getString(R.string.verifyingText));
            info.setGravity(Gravity.CENTER_HORIZONTAL); // Ensures Text is Placed At Center
            info.setTextSize(20f); // Size of text
            info.setPadding(10, 10, 10, 10); // Padding of Text
            info.setTextColor(getResources().getColor(R.color.colorAccent));

            frame.addView(progressBar); // Add Progress Bar to Alert
            frame.addView(info); // Add Heading to Alert

            // Not cancellable, so only Verifier.onPostExecute closes it through progressDialog.
            builder.setCancelable(false); // Prevent Alert from being canceled without Completion
            builder.setView(frame); //Set the Content of the Layout

            // Creates Alert from Builder and displays it onscreen.
            progressDialog = builder.create();
            progressDialog.show();
        }
    }

    /**
     * Arguments go in a Bundle so page and title survive the fragment being recreated. onCreate
     * reads them back with the same keys.
     */
    public static SettingsFragment newInstance(int page, String title) {
        // Create Fragment Instance and set Parameters
        SettingsFragment fragmentFirst = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // page falls back to 0 when no "someInt" argument was set.
            page = getArguments().getInt("someInt", 0);
            title = getArguments().getString("someTitle");
        }
    }

    // This Method runs upon the Creation of Fragment, thus is works as the Fragments Constructor.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final Context context = getActivity(); // Retrieve the Host Context for using Resource Builders

        // setFile must run before setDisplayName. A file created here sets displayFile, and that
        // tells setDisplayName not to load it.
        setFile(); // If File does not yet exist create and set canSave to false if Creation Fails
        setDisplayName(); // If Able Load Name of Display Picture from File

        // The Interface Elements are bound to their respective counterparts in the generated layout.
        helpButton = (ImageView) view.findViewById(R.id.help_button);
        viewButton = (ImageView) view.findViewById(R.id.viewButton);
        searchButton = (ImageView) view.findViewById(R.id.searchButton);
        locationButton = (ImageView) view.findViewById(R.id.locationButton);
        searchRefreshImage = (ImageView) view.findViewById(R.id.searchRefreshImage);
        turnOnBluetooth = (TextView) view.findViewById(R.id.turnOnBluetooth);
        settings = (TextView) view.findViewById(R.id.setting);
        statusHeader = (TextView) view.findViewById(R.id.statusTitle);
        instructions = (TextView) view.findViewById(R.id.instructions);
        privateHeading = (TextView) view.findViewById(R.id.privateHeading);
        accuracyDisplay = (TextView) view.findViewById(R.id.accuracy);
        displayPictureHeading = (TextView) view.findViewById(R.id.displayPictureHeading);
        statusGroup = (RadioGroup) view.findViewById(R.id.statusGroup);
        statusMessage = (EditText) view.findViewById(R.id.statusMessage);
        confirmationButton = (Button)view.findViewById(R.id.confirmation);
        startSearch = (Button) view.findViewById(R.id.startSearch);
        bluetoothSwitch = (Switch)view.findViewById(R.id.bluetoothSwitch);
        displayPicture = view.findViewById(R.id.displayPicture);

        // Textview size is dependent on Screen density, therefore the sizes must be adjusted based on the
        // Screen Properties of the Device.

        // Get the Device Density
        float dpiScale = getResources().getDisplayMetrics().density;

        // Scale the Font of the Views by the Screen Density.
        settings.setTextSize(11f * dpiScale);
        turnOnBluetooth.setTextSize(6f * dpiScale);
        statusHeader.setTextSize(7f * dpiScale);

        // All of The Animations used in the Fragment are loaded to their respective Animation Objects
        slideRight = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        slideLeft = AnimationUtils.loadAnimation(context, R.anim.slide_left);
        enterRight = AnimationUtils.loadAnimation(context, R.anim.enter_right);
        enterLeft = AnimationUtils.loadAnimation(context, R.anim.enter_left);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.properfadein);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.properfadeout);
        rotate = AnimationUtils.loadAnimation(context, R.anim.search_refresh);

        mainLayout = view.findViewById(R.id.main_layout);
        searchLayout = view.findViewById(R.id.searchLayout);
        searchList = view.findViewById(R.id.searchList);
        scrollView = view.findViewById(R.id.scrollView);

        // If Device's Android is past api 16.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            // Set the Border around the ScrollView
            scrollView.setBackground(getResources().getDrawable(R.drawable.border));
        }

        // Specifies the Type of IntentFilters to be watched by the BroadCastReceiver (bluetoothState)
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        deviceList = new DeviceList(); // Initialize the Device List Containing all devices Seen in Active Scan

        if(context != null){
            // Registers the BroadcastReceiver to receive the Bluetooth Events and handle them appropriately
            context.registerReceiver(bluetoothState, filter);

            // The saved address is checked before loading. A missing file, or a Picasso load
            // error, resets the address to "null" and persists it, so the next start doesn't retry
            // the same path.
            if(displayPictureAddress.equals("null")){
                Picasso.get().load(R.drawable.addimage).resize(155,155).transform(new CircleTransformation()).into(displayPicture); } else {
                File image = new File(displayPictureAddress);
                if(image.exists()){
                    Picasso.get().load(image).resize(155,155).transform(new CircleTransformation()).into(displayPicture, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Do Nothing
                        }

                        @Override
                        public void onError(Exception e) {
                            // Cannot load saved Display Picture Therefore Display Add Photo.
                            Picasso.get().load(R.drawable.addimage).resize(155,155).transform(new CircleTransformation()).into(displayPicture);
                            displayPictureAddress = "null";
                            saveDisplayPictureName();
                        }
                    });
                } else {
                    Picasso.get().load(R.drawable.addimage).resize(155,155).transform(new CircleTransformation()).into(displayPicture);
                    displayPictureAddress = "null";
                    saveDisplayPictureName();
                }
            }
        }

        // Invisible = 4, Visible = 0, Gone = 8

        if (!bluetooth.isEnabled()) {  // Bluetooth is not enabled.
            turnOnBluetooth.setVisibility(View.VISIBLE);
            turnOnBluetooth.startAnimation(enterLeft);
        } else {
            // Adapter is already enabled and discovery is canceled.
            if (bluetooth.isDiscovering()) {
                bluetooth.cancelDiscovery();
            }

            if(accuracyDisplay.getVisibility() == View.INVISIBLE){
                accuracyDisplay.setVisibility(View.VISIBLE);
                accuracyDisplay.startAnimation(enterRight);
            }

            if (turnOnBluetooth.getVisibility() == View.VISIBLE) {
                turnOnBluetooth.startAnimation(slideLeft);
                turnOnBluetooth.setVisibility(View.INVISIBLE);
            }

            if (!bluetoothSwitch.isChecked()){
                bluetoothSwitch.setChecked(true);
            }

            if (statusHeader.getVisibility() == View.INVISIBLE) {
                statusHeader.setVisibility(View.VISIBLE);
                instructions.setVisibility(View.VISIBLE);
                statusHeader.startAnimation(enterLeft);
                instructions.startAnimation(enterRight);
            }

            if (statusGroup.getVisibility() == View.INVISIBLE) {
                statusGroup.setVisibility(View.VISIBLE);
                statusGroup.startAnimation(enterLeft);
                if (statusGroup.getCheckedRadioButtonId() != -1) {
                    if(privateHeading.getVisibility() == View.INVISIBLE){
                        privateHeading.setVisibility(View.VISIBLE);
                        statusMessage.setVisibility(View.VISIBLE);
                        displayPictureHeading.setVisibility(View.VISIBLE);
                        displayPicture.setVisibility(View.VISIBLE);
                        displayPictureHeading.startAnimation(enterLeft);
                        displayPicture.startAnimation(enterRight);
                        confirmationButton.setVisibility(View.VISIBLE);
                        privateHeading.startAnimation(enterLeft);
                        statusMessage.startAnimation(enterRight);
                        confirmationButton.startAnimation(enterLeft);
                    }
                }
            }
        }

        // Sets Listener for When Status Switch Changes
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton bluetoothButton, boolean isChecked) {
                if (isChecked) {
                    // The value of the Switch is On or True
                    if(bluetooth != null && !(bluetooth.isEnabled())){
                        bluetooth.enable();
                    }
                } else {
                    // The value of the Switch is Off or False
                    if(bluetooth != null && bluetooth.isEnabled()){
                        // startMessage is set only when the switch actually turns off an adapter
                        // that was on.
                        MainActivity.startMessage = true;
                    }
                    bluetooth.disable();
                }
            }
        });

        // Listener of Radio Group to Identify Which Button was selected from the Hard Coded Set.
        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // This method is an override of a Radio Group method which captures the ID of the selected Button.
                // The CheckID is then used to find the Button holding the choice String
                RadioButton cb = (RadioButton) rg.findViewById(checkedId);
                // The listener fires with the new checked id. Only a checked button updates
                // statusChoice and choiceId.
                if(cb.isChecked()) {
                    //On Clicking, the Value of the radio button click represents the User's Choice
                    statusChoice = cb.getText().toString();

                    // Preserve Last Selected Choice incase Data is not Sent.
                    choiceId = checkedId;

                    // Make Views Responsible for Setting Status Message and Display Picture Name Visible
                    if(privateHeading.getVisibility() == View.INVISIBLE){
                        privateHeading.setVisibility(View.VISIBLE);
                        statusMessage.setVisibility(View.VISIBLE);
                        confirmationButton.setVisibility(View.VISIBLE);
                        displayPictureHeading.setVisibility(View.VISIBLE);
                        displayPicture.setVisibility(View.VISIBLE);
                        displayPictureHeading.startAnimation(enterLeft);
                        displayPicture.startAnimation(enterRight);
                        privateHeading.startAnimation(enterLeft);
                        statusMessage.startAnimation(enterRight);
                        confirmationButton.startAnimation(enterLeft);
                    }
                }
            }
        });

        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation message is being displayed, therefore, the status choice must be shown

                String confirmationMessage = "Status : "+ statusChoice;

                accuracyDisplay.setText(getAccuracyText(MainActivity.currentAccuracy));

                // The Message is only appended if it isn't empty and the Status isn't Invisible.
                if(statusMessage.getText().toString().isEmpty() || statusChoice.equals("Invisible")){
                    // Do Not Concatenate message
                } else {
                    confirmationMessage = confirmationMessage.concat("\nMessage : "+statusMessage.getText().toString());
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("PROFILE CREATION");
                alert.setMessage(confirmationMessage);

                alert.setCancelable(true);
                alert.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // message is only updated on CONTINUE, so the preview below and the CANCEL
                        // rollback both see the text the user confirmed.
                        message = statusMessage.getText().toString();

                        dialog.cancel();

                        // Location Permission is required before the Profile can be created
                        if (!MainActivity.getInstance().hasLocationPermission() && getActivity() != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle("LOCATION PERMISSION ERROR");
                            alert.setMessage("Cannot determine LOCATION without PERMISSION to access LOCATION.");
                            alert.setCancelable(true);
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MainActivity.getInstance().requestPermission();
                                }
                            });
                            alert.create().show();
                        } else if (getAccuracyText(MainActivity.currentAccuracy).equals(getResources().getString(R.string.poorAccuracy))
                                && getActivity() != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle("Unable to Create Profile.");
                            alert.setMessage("GPS Accuracy is Poor.\nPlease try again when accuracy improves.");

                            alert.setCancelable(true);
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.create().show();
                        } else {
                            // The Alert informing user regarding profile upload.
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            TextView heading = new TextView(context);

                            heading.setText("Profile Preview");
                            heading.setTextColor(Color.BLACK);
                            heading.setTextSize(20f);
                            heading.setPadding(10,10,10,10);
                            heading.setGravity(Gravity.CENTER_HORIZONTAL);

                            layout.addView(heading);

                            // ScrollView to accommodate status message changes.
                            ScrollView scrollView = new ScrollView(context);
                            scrollView.setLayoutParams(new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));

                            layout.addView(scrollView);

                            // Holds all Elements of the Layout to be Displayed.
                            LinearLayout scrollLayout = new LinearLayout(context);
                            scrollLayout.setOrientation(LinearLayout.VERTICAL);
                            scrollView.addView(scrollLayout);

                            ImageView displayImage = new ImageView(context);
                            if(!displayPictureAddress.equals("null")) {
                                File image = new File(displayPictureAddress);
                                if (image.exists()) {
                                    // Loads the Display Picture at a larger Size.
                                    Picasso.get().load(image).resize(400, 400).transform(new CircleTransformation()).into(displayImage);
                                } else {
                                    Picasso.get().load(R.drawable.loadfail).resize(400, 400).transform(new CircleTransformation()).into(displayImage);
                                }
                            } else {
                                Picasso.get().load(R.drawable.addimage).resize(400, 400).transform(new CircleTransformation()).into(displayImage);
                            }

                            scrollLayout.addView(displayImage);

                            final AlertDialog.Builder details = new AlertDialog.Builder(context);

                            // An invisible status shows only a notice. Otherwise the accuracy text
                            // is shown, plus the message when it isn't empty.
                            if (!statusChoice.equals("Invisible")) {
                                if (!message.equals("")){
                                    TextView rangeAndStatus = new TextView(context);
                                    rangeAndStatus.setText("\n"+getAccuracyText(MainActivity.currentAccuracy)+"\n\nStatus\n"+message);
                                    rangeAndStatus.setTextColor(Color.BLACK);
                                    rangeAndStatus.setGravity(Gravity.CENTER_HORIZONTAL);
                                    scrollLayout.addView(rangeAndStatus);
                                } else {
                                    TextView rangeAndStatus = new TextView(context);
                                    rangeAndStatus.setText("\n"+getAccuracyText(MainActivity.currentAccuracy));
                                    rangeAndStatus.setTextColor(Color.BLACK);
                                    rangeAndStatus.setGravity(Gravity.CENTER_HORIZONTAL);
                                    scrollLayout.addView(rangeAndStatus);
                                }
                            } else {
                                TextView invisible = new TextView(context);
                                invisible.setText("\nCreated profile will not be visible to other devices.");
                                invisible.setTextColor(Color.BLACK);
                                invisible.setGravity(Gravity.CENTER_HORIZONTAL);
                                scrollLayout.addView(invisible);
                            }

                            details.setCancelable(true);
                            details.setView(layout);
                            details.setPositiveButton("GO ONLINE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    final Activity activity = getActivity();

                                    showViewButton();

                                    if (activity instanceof MainActivity) {
                                        try {
                                            // The chosen Status is mapped to its Color code and sent.
                                            statusChoiceID = choiceId;
                                            // The default branch sits first but runs only when no
                                            // case matches. "Red" sends R, "Green" sends G, and
                                            // any other text, including "Invisible", sends I.
                                            switch (statusChoice){
                                                default:
                                                    selectedColor = "I";
                                                    break;
                                                case "Red":
                                                    selectedColor = "R";
                                                    break;
                                                case "Green":
                                                    selectedColor = "G";
                                                    break;
                                            }
                                            ((MainActivity) activity).confirmation(selectedColor, message);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            details.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            // Creates the Alert Dialog from the Builder Alert Specified.
                            AlertDialog send = details.create();

                            // Displays AlertDialog Onscreen
                            send.show();
                        }
                    }
                });
                alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        // CANCEL rolls the inputs back to what was last sent: the saved message,
                        // or empty if nothing was ever sent, and the last sent radio button.
                        if(message != null){
                            statusMessage.setText(message);
                        } else {
                            statusMessage.setText("");
                        }

                        if(statusChoiceID != -1){
                            statusGroup.check(statusChoiceID);
                        }

                        dialog.cancel();// Cancels the Alert
                    }
                });

                // Creates the Dialog and displays it onscreen
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial opens only once the radar is ready. Taps before that do nothing.
                if(MainActivity.radarReady){
                    MainActivity.getInstance().messageFragment.showTutorial();
                }
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewNumberTimesViewed();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationButton();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLocationButton();
            }
        });

        displayPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context != null){
                    if(getActivity() != null){
                        // Allows the ImageView to be ShareElement and be repeated in the Transition Animations.
                        Intent intent = new Intent(context, ImageViewActivity.class);
                        intent.putExtra("DisplayPath", displayPictureAddress);
                        intent.putExtra("Address", "null");
                        intent.putExtra("ScreenNumber", 0);

                        ImageView displayPicture = (ImageView)v;

                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(getActivity(), displayPicture, "viewTransition");

                        // If the Application is running on a Device with a api level of 21
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            context.startActivity(intent, options.toBundle());
                        else
                            context.startActivity(intent);
                    }
                }
            }
        });

        startSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(bluetooth.isEnabled()){
                    // Responsible for Informing the User and Beginning Device discovery.
                    if(bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        if(bluetooth.isDiscovering()){
                            bluetooth.cancelDiscovery();
                            startSearch.setText(getResources().getString(R.string.searchText));
                            searchRefreshImage.clearAnimation();
                        } else {
                            bluetooth.startDiscovery();
                            startSearch.setText(getResources().getString(R.string.stopText));
                            if(searchRefreshImage.getVisibility() == View.INVISIBLE)
                                searchRefreshImage.setVisibility(View.VISIBLE);
                            // When the rotate animation ends, the spinner is hidden and the label
                            // goes back to the search text, whether or not discovery has finished.
                            rotate.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if(searchRefreshImage.getVisibility() == View.VISIBLE)
                                        searchRefreshImage.setVisibility(View.INVISIBLE);
                                    startSearch.setText(getResources().getString(R.string.searchText));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            searchRefreshImage.startAnimation(rotate);
                        }
                    }
                } else {
                    // Bluetooth is not on.
                    if(getActivity() != null)
                        Toast.makeText(getActivity(), "Please Turn ON Bluetooth", Toast.LENGTH_SHORT).show();
                    // Without Bluetooth there is no point checking discoverability, so the method
                    // returns here.
                    return;
                }

                // Checked after the toggle, so a device that isn't discoverable gets the prompt
                // instead of a search.
                if( bluetooth.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
                    if(getActivity() != null){
                        // Device is not in discoverable mode and alerts user
                        AlertDialog.Builder discovering = new AlertDialog.Builder(getActivity());
                        discovering.setMessage("Your Device is no longer Discoverable,\nApplication will not discover other devices.\nDo you wish to Enable Discoverability");
                        discovering.setCancelable(true);
                        discovering.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets the name of the adapter and cancels the dialog.
                                bluetooth.setName(MainActivity.bluetoothOriginalName);
                                dialog.cancel();
                            }
                        });

                        discovering.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Prompts User to Make Device Discoverable.
                                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                // Time for  which device is discoverable
                                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableValue);
                                // Request code 0 is matched in onActivityResult. The system dialog
                                // asks for discoverable mode lasting discoverableValue seconds
                                // (30).
                                startActivityForResult(discoverableIntent, 0);
                            }
                        });

                        AlertDialog alert = discovering.create();
                        alert.show();
                    }
                }
            }
        });
        return view;
    }

    // This calls Upon the Return of the Discoverability Request
    public void onActivityResult(int request, int result, Intent data) {
        // When accepted, the discoverable request returns the granted duration, so only a refusal
        // shows this alert.
        if ((request == 0) && (result == Activity.RESULT_CANCELED)) {
            if(getActivity() != null){
                // User declined discoverability and is alerted
                AlertDialog.Builder discovering = new AlertDialog.Builder(getActivity());
                discovering.setMessage("By not allowing bluetooth visibility, other devices will not be able to detect your device " +
                        "and vice versa.");
                discovering.setCancelable(true);
                discovering.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = discovering.create();
                alert.show();
            }
        }
    }

    // Resets the Adapter name, cancels discovery and unregisters the Bluetooth State Receiver.
    public void onDestroy(){
        // Restores the adapter name and stops discovery even after the view is gone. The receiver
        // is only unregistered while an activity is still attached.
        super.onDestroy();
        bluetooth.setName(MainActivity.bluetoothOriginalName);
        if(bluetooth.isDiscovering()){
            bluetooth.cancelDiscovery();
        }

        if(getActivity() != null){
            getActivity().unregisterReceiver(bluetoothState);
        }
    }

    // Used for Storing all Devices discovered during that Instance
    public class DeviceList {
        // All Devices are stored In the Array List
        ArrayList<SettingsFragment.Device> deviceList;

        public DeviceList(){
            deviceList =  new ArrayList<Device>();
        }

        // Identifies Index of a Device, -1 if no index is Retrieved.
        public int searchDeviceList(String deviceName, String macAddress){
            if(deviceList.size() > 0){
                for(int i = 0; i < deviceList.size(); i++){
                    if(deviceList.get(i).getMacAddress().equals(macAddress))
                        if(deviceList.get(i).getDeviceName().equals(deviceName)){
                            // The Current Index is Returned.
                            return i;
                        }
                }
            }

            return -1;
        }

        public void addDevice(String macAddress, String deviceName){
            Device device = new Device(macAddress, deviceName);
            deviceList.add(device);
        }

        public void removeDeviceWithIndex(int index){
            // The row view is detached before the list entry is dropped, so the list and the
            // on-screen rows stay the same length.
            deviceList.get(index).remove();
            deviceList.remove(index);
        }

        public int getSize(){
            return deviceList.size();
        }
    }


    // Used to hold all Elements present in each Device
    public class Device {
        LinearLayout viewLayout;
        String deviceName, macAddress;
        boolean toDelete;

        public Device(String macAddress, String deviceName){
            Activity activity = getActivity();

            if(activity != null){
                viewLayout = new LinearLayout(activity);

                viewLayout.setOrientation(LinearLayout.HORIZONTAL); // Arrangement of heading and Button
                this.macAddress = macAddress;
                this.deviceName = deviceName;
                // A new entry was found in this cycle, so it starts unmarked.
                toDelete = false;

                // Make the Layout Responsible for Holding a LinearLayout.LayoutParams
                viewLayout.setWeightSum(10); // Layout is now responsible for Weights
                viewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                viewLayout.setPadding(0,5,0,5);

                // Description of the Heading View
                TextView device = new TextView(activity);

                device.setText(deviceName); // The name of Device is the Text of the Heading
                // One line keeps every row the same height, so long names don't push the button
                // down.
                device.setMaxLines(1); // Name Must Always be on a Single Line
                device.setTextColor(getResources().getColor(R.color.white));

                // To ensure that Button doesn't overlap Heading Set weight parameter used in Linear Layout
                device.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7));

                // Other View Added to ensure proper spacing between heading and Button
                View space = new View(activity);
                space.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));

                TextView messageButton = new TextView(activity);

                messageButton.setGravity(Gravity.CENTER_HORIZONTAL);
                messageButton.setText(getResources().getString(R.string.messageButtonText)); // Text of Button shown onscreen
                messageButton.setTextColor(getResources().getColor(R.color.colorAccent));

                // Ensure Button doesn't Interfere with Heading
                messageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2));

                // Set the background of the button depending on the Build Version
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    messageButton.setBackground(getResources().getDrawable(R.drawable.rounded_border));
                }

                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Activity activity = getActivity();
                        if(activity != null){
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle("CONFIRMATION");
                            // At most the first 25 characters of the name are shown. A
                            // 40-character name shows 25 characters, and a 10-character name shows
                            // all 10.
                            alert.setMessage("Attempt to send message to " + deviceName.substring(0, Math.min(25, deviceName.length())));
                            alert.setCancelable(true);
                            alert.setPositiveButton("MESSAGE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Method is run to Verify that the Current DeviceName is connectable
                                    new Verifier(macAddress, MainActivity.getInstance().VERIFICATION_KEY).execute();
                                }
                            });

                            alert.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            // Creates the Alert and displays it onscreen
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                        }
                    }
                });

                // Add Elements to Overall View
                viewLayout.addView(device);
                viewLayout.addView(space);
                viewLayout.addView(messageButton);

                searchList.addView(viewLayout); // Adds Parameters to Main Layout
                viewLayout.startAnimation(fadeIn);
            }
        }

        public String getMacAddress(){
            return macAddress;
        }

        public String getDeviceName(){
            return deviceName;
        }

        public boolean getToDelete(){
            return toDelete;
        }

        public void setDelete(boolean status){
            toDelete = status;
        }

        public void remove(){
            // The fade starts, but the view is detached at once, so the animation isn't seen to
            // finish.
            viewLayout.startAnimation(fadeOut);
            ((ViewGroup)viewLayout.getParent()).removeView(viewLayout);
        }
    }

    private class Verifier extends AsyncTask<Void, Integer, Boolean> {
        String macAddress;
        String enteredMessage;

        public Verifier(String macAddress, String enteredMessage){
            this.macAddress = macAddress;
            this.enteredMessage = enteredMessage;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog can't be cancelled, so the user can't touch the fragment until
            // onPostExecute dismisses it.
            showProgressAlert();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // callConnect runs off the main thread here. Only onPreExecute and onPostExecute touch
            // views.
            return MainActivity.getInstance().callConnect(macAddress, enteredMessage);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressDialog.dismiss(); // Dismisses the progress Dialog

            // On success the conversation opens only if the message fragment exists. On failure an
            // error alert is shown when an activity is attached.
            if(success) {
                // Connection has been established therefore open conversation
                if(MainActivity.getInstance().messageFragment != null)
                    MainActivity.getInstance().messageFragment.newMessage(macAddress);
            } else {
                final Activity activity = getActivity();
                if(activity != null){
                    // Error Messages are displayed onscreen
                    AlertDialog.Builder failedConnect = new AlertDialog.Builder(activity);
                    failedConnect.setTitle("CONNECTION ERROR");
                    failedConnect.setMessage("Error occurred because recipient's device is either NOT a member of The B.N. "
                            + "or out of your device's bluetooth range.");
                    failedConnect.setCancelable(true);
                    failedConnect.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertService = failedConnect.create();
                    alertService.show();
                }
            }
        }
    }

}
