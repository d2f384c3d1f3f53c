/*
 * Shows one display picture as a circular 400 by 400 image and lets the user change or remove it,
 * in one of two modes chosen by the "ScreenNumber" extra. In mode 0 the edit button offers an
 * album pick or a camera shot, each gated by the external-storage permission. That result comes
 * back through onActivityResult into updateDisplayPicture, which passes the new path to
 * MainActivity. In mode 1 the edit button runs a DisplayPictureUpdater thread that calls
 * MainActivity.callConnect with the stored address, and removal goes to MainActivity's
 * radFragment. The field path holds the shown file, with the literal string "null" meaning no
 * picture is set, and the click and remove handlers check it; the static flags and the static
 * informationActivity handle expose this screen's state outside the activity.
 */
package com.example.pricesmart.socialparty;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
INTENTS:
0 -> Main Activity
1 -> Rad Fragment
- IMPORTANT:
- Screen Number :
    0 -> Display
    1 -> Rad Fragment
 */

public class ImageViewActivity extends AppCompatActivity {

    /**
     * The circular picture; a click listener that opens the file in an external viewer is attached
     * to it only after a file load succeeds.
     */
    ImageView currentView;
    /**
     * Spinner shown while an update runs; its visibility, GONE or VISIBLE, is also the on/off
     * state that startRefreshAnimation and stopRefreshAnimation test.
     */
    ImageView refreshImage;
    Button editButton;
    Button removeButton;
    Animation refreshAnimation;
    Animation fadeIn, fadeOut;

    /**
     * 0 or 1 selects the mode; -1 when the extra is missing, which sends onCreate to its error
     * dialog.
     */
    int screenNumber;
    /**
     * Path of the picture on screen, or the string "null" when none is set; handlers compare
     * against that string, not against a Java null.
     */
    String path;
    /**
     * From the "Address" extra; mode 1 compares it with "Help" and passes it to
     * DisplayPictureUpdater and radFragment.removeDisplayPicture.
     */
    String macAddress=null;

    /**
     * Request codes 2 and 3 tell onRequestPermissionsResult whether to continue with the album or
     * the camera.
     */
    public final int IMAGEVIEWER_PERMISSION=2;
    public final int CAMERA_PERMISSION=3;
    /**
     * Request codes 1 and 4 tell onActivityResult whether the result is a picked image or a
     * captured photo.
     */
    public static final int IMAGE_PICKED=1;
    public static final int IMAGE_TAKEN=4;

    /**
     * Set by createFile just before the camera is launched and read back in onActivityResult once
     * IMAGE_TAKEN returns, since the photo is written to this file.
     */
    private String createdFilePath;

    /**
     * True while this screen is in the foreground: set in onCreate when the extras are valid and
     * in onResume, cleared in onPause.
     */
    public static boolean imageViewInFront=false;
    /**
     * Static copy of ActivityInformation's sending flag; it outlives an activity instance, and
     * onCreate seeds each new ActivityInformation from it.
     */
    public static boolean isSending=false;
    /**
     * Passed as the second argument to MainActivity.callConnect by DisplayPictureUpdater.
     */
    public final String DISPLAY_PICTURE_KEY="JMUdFKJmc4xFOw1cA3lVjyJ15";

    /**
     * Static handle replaced on each valid onCreate; its methods act on the views of the activity
     * instance that created it.
     */
    public static ActivityInformation informationActivity;
    /**
     * Created in onCreate only in mode 1, so it stays null in mode 0.
     */
    DisplayPictureUpdater displayPictureUpdater=null;

    /**
     * Inner helper holding the sending state and whether the screen was opened from the message
     * view; its methods change this activity's picture, spinner and dialogs.
     */
    public class ActivityInformation
    {
        private boolean isSending;
        private boolean sentFromMessageView;
        public ActivityInformation(boolean isSending)
        {
            this.isSending=isSending;
        }

        public boolean getIsSending()
        {
            return this.isSending;
        }

        /**
         * 1 means true and any other value false; onCreate passes the "SentFromMessageView" extra,
         * which defaults to 0.
         */
        public void setSentFromMessageView(int sentFromInt)
        {
            if(sentFromInt==1)
                this.sentFromMessageView=true;
            else
                this.sentFromMessageView=false;
        }

        public boolean getIsSentFromMessageView()
        {
            return this.sentFromMessageView;
        }

        /**
         * Like the activity's updateDisplayPicture, but it does not pass the path to MainActivity.
         * It always ends by flipping the sending flag, so a call made while sending is true leaves
         * it false and stops the spinner.
         */
        public void updateDisplayPicture(String newDisplayPicturePath)
        {
            final String filePath=newDisplayPicturePath;
            final File imageFile=new File(filePath);
                if(imageFile.exists())
                {
                    // Picasso loads asynchronously; path and the click listener change only in
                    // onSuccess, so a failed load keeps the previous path.
                    Picasso.get().load(imageFile).resize(400,400).transform(new CircleTransformation()).into(currentView, new Callback() {
                        @Override
                        public void onSuccess() {
                            path=filePath;
                            currentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Rechecked at click time because a later removal sets path to
                                    // "null" without removing this listener.
                                    if(!path.equals("null")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // getUriForFile needs an authority that matches a
                                        // FileProvider the app declares, otherwise it throws
                                        // IllegalArgumentException; the same authority is used at
                                        // every call in this class.
                                        Uri uri = FileProvider.getUriForFile(ImageViewActivity.this,
                                                "com.example.android.fileprovider",
                                                imageFile);
                                        intent.setDataAndType(uri, "image/*");
                                        // Lets the receiving viewer read the content URI that
                                        // points into this app's files.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        ImageViewActivity.this.startActivity(intent);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            Picasso.get().load(R.drawable.loadfail).resize(400,400).transform(new CircleTransformation()).into(currentView);
                        }
                    });
                }
                else
                {
                    // A missing file shows the failure image, except for the "null" sentinel,
                    // which leaves the current image in place.
                    if(!newDisplayPicturePath.equals("null"))
                        Picasso.get().load(R.drawable.loadfail).resize(400,400).transform(new CircleTransformation()).into(currentView);
                }

            // Runs whether or not the file exists, and before Picasso's callback fires.
            updateIsSending();
        }

        /**
         * Toggles instead of setting, so calls must come in pairs: false becomes true and starts
         * the spinner, and the next call turns it back to false and stops it.
         */
        public void updateIsSending()
        {
            this.isSending=!this.isSending;
            ImageViewActivity.isSending=this.isSending;
            if(isSending)
                startRefreshAnimation();
            else
                stopRefreshAnimation();
        }

        /**
         * Shows a cancelable dialog with one OK button and stops the spinner, but does not change
         * the sending flag.
         */
        public void showNotification(String title,String message)
        {
            final AlertDialog.Builder alertDialog=new AlertDialog.Builder(ImageViewActivity.this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.create().show();
            stopRefreshAnimation();
        }
    }

    /**
     * Runs the blocking callConnect off the UI thread; every view change is posted back with
     * runOnUiThread.
     */
    public class DisplayPictureUpdater extends Thread
    {
        private String address;
        public DisplayPictureUpdater(String address)
        {
            this.address=address;
        }

        public void run()
        {
            // Both buttons are disabled first, so the user cannot start a second run or remove the
            // picture while the connection is in progress.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editButton.setEnabled(false);
                    removeButton.setEnabled(false);
                    startRefreshAnimation();
                }
            });

            // callConnect's boolean result picks the branch: false shows the failure toast and
            // stops the spinner.
            if(!MainActivity.getInstance().callConnect(this.address,DISPLAY_PICTURE_KEY))
            {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRefreshAnimation();
                        Toast.makeText(ImageViewActivity.this, "Failed to update Display Picture", Toast.LENGTH_LONG).show();
                        editButton.setEnabled(true);
                        removeButton.setEnabled(true);
                    }
                });
            }
            else
            {
                // On success only the buttons are re-enabled; the spinner keeps running until a
                // stopRefreshAnimation call, such as from updateIsSending or showNotification,
                // hides it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editButton.setEnabled(true);
                        removeButton.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Called from onActivityResult with a picked or captured path. On a successful load it records
     * the path, attaches the viewer click and hands the path to MainActivity.updateDisplayPicture.
     * A path that does not exist, including the " " placeholder from onActivityResult, shows the
     * failure image and leaves path and MainActivity unchanged.
     */
    public void updateDisplayPicture(String newDisplayPicturePath)
    {
        final String filePath=newDisplayPicturePath;
        final File imageFile=new File(filePath);
        if(imageFile.exists())
        {
            Picasso.get().load(imageFile).resize(400,400).transform(new CircleTransformation()).into(currentView, new Callback() {
                @Override
                public void onSuccess() {
                    path=filePath;
                    currentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!path.equals("null")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = FileProvider.getUriForFile(ImageViewActivity.this,
                                        "com.example.android.fileprovider",
                                        imageFile);
                                intent.setDataAndType(uri, "image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                ImageViewActivity.this.startActivity(intent);
                            }
                        }
                    });
                    MainActivity.getInstance().updateDisplayPicture(path);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Picasso.get().load(R.drawable.loadfail).resize(400,400).transform(new CircleTransformation()).into(currentView);
                }
            });
        }
        else
            Picasso.get().load(R.drawable.loadfail).resize(400,400).transform(new CircleTransformation()).into(currentView);
    }

    /**
     * Resets to the "null" sentinel and the add-image placeholder, then tells MainActivity; in
     * mode 0 it runs only from the YES button of the confirmation dialog.
     */
    public void removeDisplayPicture()
    {
        path="null";
        Picasso.get().load(R.drawable.addimage).resize(400,400).transform(new CircleTransformation()).into(currentView);
        MainActivity.getInstance().removeDisplayPicture();
    }

    /**
     * Builds a name such as JPEG_<yyyyMMdd_HHmmss>_ and lets createTempFile append generated
     * characters and ".jpg", so two shots taken in the same second still get different files.
     * Throws IOException when the file cannot be created; both callers catch it and then skip
     * launching the camera.
     */
    private File createFile() throws IOException
    {
        String timestamp=new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName="JPEG_"+timestamp+"_";
        File storageDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image=File.createTempFile(imageFileName,".jpg",storageDir);
        // Stored here so onActivityResult can find the photo; the camera result itself is not read
        // for a path.
        createdFilePath=image.getAbsolutePath();
        return image;
    }

    /**
     * Asks the media scanner to index the captured photo so it shows up in the gallery; it relies
     * on createdFilePath already being set by createFile.
     */
    private void addImageToGallery()
    {
        Intent mediaScanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f=new File(createdFilePath);
        Uri contentUri=Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    /**
     * The visibility check makes repeated calls harmless: a second start while visible changes
     * nothing.
     */
    public void startRefreshAnimation()
    {
        if(refreshImage.getVisibility()==View.GONE)
        {
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setAnimation(refreshAnimation);
        }
    }

    /**
     * Likewise a no-op when the spinner is already GONE, so stop can be called on any path.
     */
    public void stopRefreshAnimation()
    {
        if(refreshImage.getVisibility()==View.VISIBLE)
        {
            refreshImage.clearAnimation();
            refreshImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        currentView=(ImageView)findViewById(R.id.currentImage);
        refreshImage=(ImageView) findViewById(R.id.refreshImage);
        editButton=(Button)findViewById(R.id.editButton);
        removeButton=(Button)findViewById(R.id.removeButton);
        refreshAnimation= AnimationUtils.loadAnimation(this,R.anim.refreshanimation);
        fadeIn=AnimationUtils.loadAnimation(this,R.anim.properfadein);
        fadeOut=AnimationUtils.loadAnimation(this,R.anim.properfadeout);
        path=getIntent().getStringExtra("DisplayPath");
        macAddress=getIntent().getStringExtra("Address");
        // Defaults to -1 so that a missing extra fails the check below.
        screenNumber=getIntent().getIntExtra("ScreenNumber",-1);

        // Both the path and the mode are required; otherwise the else branch shows a
        // non-cancelable error dialog whose OK leaves the screen.
        if(path!=null && screenNumber!=-1) {

            imageViewInFront=true;
            // Seeded from the static flag, so if an earlier instance left a send running, this
            // screen opens with the spinner on and the buttons disabled.
            informationActivity=new ActivityInformation(isSending);
            informationActivity.setSentFromMessageView(getIntent().getIntExtra("SentFromMessageView",0));

            if(screenNumber==1) {
                editButton.setText(getResources().getString(R.string.updateTextButton));
                // The edit button for screen 1 starts this instance.
                displayPictureUpdater=new DisplayPictureUpdater(macAddress);
            }

            if(informationActivity.getIsSending())
            {
                startRefreshAnimation();
                editButton.setEnabled(false);
                removeButton.setEnabled(false);
            }

            // The sentinel shows the add-image placeholder and attaches no click listener.
            if(path.equals("null"))
            {
                Picasso.get().load(R.drawable.addimage).resize(400,400).transform(new CircleTransformation()).into(currentView);

            }
            else {
                // Captured for the viewer; the listener opens this file, and the path check keeps
                // it from doing so after a removal.
                final File displayPictureFile=new File(path);
                if(displayPictureFile.exists())
                    Picasso.get().load(new File(path)).resize(400,400).transform(new CircleTransformation()).into(currentView, new Callback() {
                    @Override
                    public void onSuccess() {
                        currentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(!path.equals("null")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                            "com.example.android.fileprovider",
                                            displayPictureFile);
                                    intent.setDataAndType(uri, "image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    ImageViewActivity.this.startActivity(intent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(R.drawable.loadfail).resize(400,400).transform(new CircleTransformation()).into(currentView);
                    }
                });
                else
                    Picasso.get().load(R.drawable.loadfail).resize(400,400).transform(new CircleTransformation()).into(currentView);
            }

            if(screenNumber==0) {

                // Mode 0 edit shows a two-way choice: the positive button picks from the album and
                // the negative button takes a photo.
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(ImageViewActivity.this);
                        choiceDialog.setTitle("Edit Display Picture");
                        choiceDialog.setCancelable(true);
                        choiceDialog.setPositiveButton("ALBUM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without storage permission the request is made with
                                // IMAGEVIEWER_PERMISSION, and a grant resumes the album pick in
                                // onRequestPermissionsResult.
                                if (ActivityCompat.checkSelfPermission(ImageViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    //Need to request permission
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(ImageViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        // The explanation dialog appears only when the system
                                        // reports a rationale should be shown; its OK then makes
                                        // the same request.
                                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(ImageViewActivity.this);
                                        permissionDialog.setMessage("Application will be unable to send or receive Images without the permission to read and write to EXTERNAL STORAGE");
                                        permissionDialog.setCancelable(true);
                                        permissionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGEVIEWER_PERMISSION);
                                            }
                                        });
                                        permissionDialog.create().show();
                                    } else {
                                        ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGEVIEWER_PERMISSION);
                                    }
                                } else {
                                    // Picks from MediaStore images; the result returns to
                                    // onActivityResult as IMAGE_PICKED.
                                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(i, IMAGE_PICKED);
                                }
                            }
                        });
                        choiceDialog.setNegativeButton("CAMERA", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same permission gate as the album branch, but with
                                // CAMERA_PERMISSION, so a grant resumes the camera.
                                if (ActivityCompat.checkSelfPermission(ImageViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    //Need to request permission
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(ImageViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(ImageViewActivity.this);
                                        permissionDialog.setMessage("Application will be unable to send or receive Images without the permission to read and write to EXTERNAL STORAGE");
                                        permissionDialog.setCancelable(true);
                                        permissionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION);
                                            }
                                        });
                                        permissionDialog.create().show();
                                    } else {
                                        ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION);
                                    }
                                } else {
                                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // resolveActivity returns null when no app handles image
                                    // capture, and then nothing happens.
                                    if (i.resolveActivity(getPackageManager()) != null) {
                                        File imageFile = null;
                                        try {
                                            imageFile = createFile();
                                        } catch (IOException ioEx) {
                                            ioEx.printStackTrace();
                                        }
                                        if (imageFile != null) {
                                            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                                    "com.example.android.fileprovider",
                                                    imageFile);
                                            // EXTRA_OUTPUT makes the camera app write the full
                                            // photo into the created file, which is why
                                            // onActivityResult reads createdFilePath.
                                            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            startActivityForResult(i, IMAGE_TAKEN);
                                        }
                                    }
                                }
                            }
                        });
                        choiceDialog.create().show();
                    }
                });
            }
            else if(screenNumber==1)
            {
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The "Help" entry is rejected before the Bluetooth check, so its picture
                        // cannot be requested even when Bluetooth is on.
                        if(macAddress.equals("Help"))
                            Toast.makeText(ImageViewActivity.this, "Cannot update the TUTORIAL's picture", Toast.LENGTH_LONG).show();
                        else if(!MainActivity.bluetooth.isEnabled())
                            Toast.makeText(ImageViewActivity.this, "Please turn ON Bluetooth", Toast.LENGTH_LONG).show();
                        else
                        {
                            if(displayPictureUpdater!=null)
                            {
                                // A thread runs once, so a finished update is replaced for the next tap.
                                if(displayPictureUpdater.getState()==Thread.State.TERMINATED)
                                    displayPictureUpdater=new DisplayPictureUpdater(macAddress);
                                displayPictureUpdater.start();
                            }
                        }
                    }
                });
            }

            if(screenNumber==0) {


                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sentinel means only the default placeholder is showing, so there is
                        // nothing to remove.
                        if (path.equals("null")) {
                            Toast.makeText(ImageViewActivity.this, "Cannot remove Default Display Picture", Toast.LENGTH_SHORT).show();
                        } else
                        {
                            AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(ImageViewActivity.this);
                            confirmationDialog.setTitle("CONFIRMATION");
                            confirmationDialog.setMessage("Are you sure you want to remove current Display Picture?");
                            confirmationDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeDisplayPicture();
                                }
                            });
                            confirmationDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            confirmationDialog.create().show();
                        }
                    }
                });
            }
            else if(screenNumber==1)
            {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (path.equals("null")) {
                            Toast.makeText(ImageViewActivity.this, "Cannot remove User's Default Display Picture", Toast.LENGTH_SHORT).show();
                        } else
                        {
                            AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(ImageViewActivity.this);
                            confirmationDialog.setTitle("CONFIRMATION");
                            confirmationDialog.setMessage("Are you sure you want to remove this User's current Display Picture?");

                            // The checkbox is the dialog's content view; its state is read only
                            // when YES is pressed.
                            final CheckBox imageDeleteOption=new CheckBox(ImageViewActivity.this);
                            imageDeleteOption.setText(getResources().getText(R.string.deleteDisplayPicture));
                            imageDeleteOption.setChecked(false);
                            confirmationDialog.setView(imageDeleteOption);

                            confirmationDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The local reset happens first and runs even when radFragment
                                    // is null.
                                    path="null";
                                    Picasso.get().load(R.drawable.addimage).resize(400,400).transform(new CircleTransformation()).into(currentView);


                                    // The checkbox state becomes the boolean second argument to
                                    // radFragment.removeDisplayPicture.
                                    if(imageDeleteOption.isChecked())
                                    {
                                        if(MainActivity.getInstance().radFragment!=null)
                                        {
                                            MainActivity.getInstance().radFragment.removeDisplayPicture(macAddress,true);
                                        }
                                    }
                                    else
                                    {
                                        if(MainActivity.getInstance().radFragment!=null)
                                        {
                                            MainActivity.getInstance().radFragment.removeDisplayPicture(macAddress,false);
                                        }
                                    }
                                }
                            });
                            confirmationDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            confirmationDialog.create().show();
                        }
                    }
                });
            }
        }
        else
        {
            // Non-cancelable, so the user has to press OK, which calls onBackPressed and leaves
            // this screen.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Error Loading Image");
            alertDialog.setMessage("Unable to Load Image. Please try again later.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    onBackPressed();
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * Resumes the action that asked for permission; only the first result is checked because each
     * request names one permission, and a denial or an empty result does nothing.
     */
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        if(requestCode==IMAGEVIEWER_PERMISSION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, IMAGE_PICKED);
            }
        }
        else if(requestCode==CAMERA_PERMISSION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (i.resolveActivity(getPackageManager()) != null)
                {
                    File imageFile = null;
                    try {
                        imageFile = createFile();
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                    if (imageFile != null)
                    {
                        Uri uri = FileProvider.getUriForFile(this,
                                "com.example.android.fileprovider",
                                imageFile);
                        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(i, IMAGE_TAKEN);
                    }
                }
            }
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled pick or shot, fall through both branches
     * and change nothing.
     */
    public void onActivityResult(int requestCode,int responseCode,Intent data)
    {
        super.onActivityResult(requestCode, responseCode, data);

        if (requestCode == IMAGE_PICKED && responseCode==RESULT_OK)
        {

            final Uri result = data.getData();
            // A result with no URI returns at once, leaving the current picture.
            if(result==null)
            {
                return;
            }
            // The " " placeholder remains when the cursor is null or empty, and it later fails the
            // existence check in updateDisplayPicture.
            String filePath = " ";
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getContentResolver().query(result,filePathColumn,null,null,null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Index 0 because the projection holds only the DATA column.
                    int columnIndex = 0;
                    filePath = cursor.getString(columnIndex);
                    if(filePath==null)
                        filePath=" "; // no file behind the pick: the failure image
                    System.out.println("File Path : " + filePath);
                    File file=new File(filePath);
                    if(file.exists())
                    {
                        System.out.println("File Exists");
                    }
                    else
                    {
                        System.out.println("File not found");
                    }
                }
                else
                {
                    System.out.println("URI okay but no entry found");
                }
                cursor.close();
            }
            else
            {
                System.out.println("URI Invalid");
            }

            // Called whatever the checks above printed; the existence test there is only logged,
            // and updateDisplayPicture repeats it.
            updateDisplayPicture(filePath);
        }

        else if(requestCode==IMAGE_TAKEN && responseCode==RESULT_OK)
        {
            // Set by createFile before the camera was launched.
            if(createdFilePath!=null) {
                addImageToGallery();
                updateDisplayPicture(createdFilePath);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        imageViewInFront=false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        imageViewInFront=true;
    }

    @Override
    public void onBackPressed()
    {
        supportFinishAfterTransition();
        // Marks MainActivity as foreground before this screen finishes.
        MainActivity.mainInFront=true;
        super.onBackPressed();
    }
}
