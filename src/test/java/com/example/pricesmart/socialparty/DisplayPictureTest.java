/*
 * Robolectric tests, with native graphics, of the display picture flows. The user's own picture is
 * picked from a file or taken with the camera and saved in DisplayPicture.txt as a path followed
 * by a view count. A member's picture is fetched over a simulated Bluetooth link and kept in the
 * radar's DisplayPictureDatabase. ImageViewActivity is built by hand from the intent that
 * MainActivity or a chat recorded, because Robolectric records started activities without running
 * them. Relaunches check which pictures, entries and counts persist.
 */
package com.example.pricesmart.socialparty;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayPictureTest {
    private static final String MEMBER = "11:22:33:44:55:66";

    /**
     * Runs the full create-start-resume setup on the given intent and returns the activity.
     */
    private static ImageViewActivity open(Intent intent) {
        return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    }

    private static String kept(MainActivity main) throws Exception {
        return new String(Files.readAllBytes(new File(main.getFilesDir(), "DisplayPicture.txt").toPath()));
    }

    @Test
    public void ownPictureIsEditedKeptWithItsViewCountAndRemoved() throws Exception {
        MainActivity main = Host.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = MessagingTest.picture("at the beach.jpg");

        main.setFragment.displayPicture.performClick();
        ImageViewActivity screen = open(shadowOf(main).getNextStartedActivity());
        // The default picture cannot be removed and only shows a toast.
        screen.removeButton.performClick();
        assertEquals("Cannot remove Default Display Picture", ShadowToast.getTextOfLatestToast());
        screen.editButton.performClick();
        // The positive button takes the file-pick route, whereas the camera test uses the negative
        // one. A pick that returns no file must leave the address as "null".
        Host.tap(BUTTON_POSITIVE);
        MessagingTest.answerPick(screen, null);
        assertEquals("a pick with no file behind it changes nothing", "null", SettingsFragment.displayPictureAddress);
        screen.editButton.performClick();
        Host.tap(BUTTON_POSITIVE);
        MessagingTest.answerPick(screen, picture);
        assertTrue(Host.waitFor(() -> picture.getPath().equals(SettingsFragment.displayPictureAddress), 3000));
        // A new own picture is saved with a view count of 0.
        assertEquals(picture.getPath() + " 0", kept(main));
        Host.close();

        try (FileOutputStream out = main.openFileOutput("DisplayPicture.txt", 0)) {
            // This path contains spaces ("at the beach.jpg"), so the relaunch must split the path
            // from the count 12 at the last space.
            out.write((picture.getPath() + " 12").getBytes());
        }
        main = Host.launch();
        assertEquals("the last space splits path and count", picture.getPath(), SettingsFragment.displayPictureAddress);
        main.setFragment.viewButton.performClick();
        assertTrue(Host.message(Host.dialog()).startsWith("Your Display Picture has been viewed 12 times."));

        main.setFragment.displayPicture.performClick();
        screen = open(shadowOf(main).getNextStartedActivity());
        screen.removeButton.performClick();
        Host.tap(BUTTON_POSITIVE);
        // Removing resets the file to the "null" path and a count of 0.
        assertEquals("null 0", kept(main));
    }

    @Test
    public void ownPictureFromTheCameraIsTakenThroughTheFileProvider() throws Exception {
        MainActivity main = Host.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a fake camera activity so that the capture intent resolves.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        main.setFragment.displayPicture.performClick();
        ImageViewActivity screen = open(shadowOf(main).getNextStartedActivity());
        screen.editButton.performClick();
        Host.tap(BUTTON_NEGATIVE);
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera by writing a real JPEG to the EXTRA_OUTPUT URI the app provided. It
        // then returns RESULT_OK, and the app must store a non-empty JPEG_ file as the picture.
        try (OutputStream out = main.getContentResolver().openOutputStream(photo)) {
            Files.copy(MessagingTest.picture("taken.jpg").toPath(), out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);

        assertTrue(Host.waitFor(() -> !SettingsFragment.displayPictureAddress.equals("null"), 3000));
        File taken = new File(SettingsFragment.displayPictureAddress);
        assertTrue(taken.getName().startsWith("JPEG_") && taken.length() > 0);
    }

    @Test
    public void membersPictureComesOverBluetoothWhileOnTheRadarAndTheViewItCountsIsKept() throws Exception {
        MainActivity main = Host.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.confirmation("G", null);
        RadarTest.found(main, RadarTest.memberName(main, -33.9246, 18.4241, "R", null));
        assertEquals("the member is on the radar, its blip never tapped", 1, main.radFragment.allDevices.size());
        // The app's own server accepts a connection from MEMBER, which gives a socket that plays
        // the member's side.
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(ShadowBluetoothDevice.newInstance(MEMBER));
        main.messageFragment.onReceive("hi", MEMBER);
        ConversationTest.row(main, 1).profileImage.performClick();
        ImageViewActivity screen = open(shadowOf(main).getNextStartedActivity());

        screen.editButton.performClick();
        // Joins the app's outgoing connection to that socket, so the app's own server answers as
        // the member. With no own picture set yet, the answer is UNAVAILABLE.
        Host.call(main, MEMBER, listeningSide);
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.title(Host.dialog()).equals("DISPLAY PICTURE UNAVAILABLE"), 3000));

        File mine = MessagingTest.picture("mine.jpg");
        // Once the app has a picture of its own, the next fetch saves a JPEG_ copy and records the
        // sender's original path. Because the app served its own picture, its own view count also
        // becomes one.
        main.updateDisplayPicture(mine.getPath());
        assertTrue(Host.waitFor(() -> screen.editButton.isEnabled(), 3000));
        screen.editButton.performClick();
        RadarFragment.DisplayPictureDatabase database = main.radFragment.displayPictureDatabase;
        assertTrue(Host.waitFor(() -> !database.getFilePath(MEMBER).equals("null") && screen.path.equals(database.getFilePath(MEMBER)), 5000));
        File received = new File(database.getFilePath(MEMBER));
        assertTrue(received.getName().startsWith("JPEG_") && received.length() > 0);
        assertEquals(mine.getPath(), database.getOriginalPath(MEMBER));
        assertEquals("Your Display Picture has been viewed once.", main.setFragment.getViewedMessage());

        assertTrue(Host.waitFor(() -> screen.editButton.isEnabled(), 3000));
        screen.editButton.performClick();
        // Asking again with nothing changed gives the UNCHANGED dialog.
        assertTrue(Host.waitFor(() -> Host.title(Host.dialog()).equals("DISPLAY PICTURE UNCHANGED"), 3000));

        // Removing without the checkbox ticked clears the database entry but keeps the file. After
        // a relaunch the cleared entry and the counted view are both still there.
        screen.removeButton.performClick();
        Host.tap(BUTTON_POSITIVE);
        assertEquals("null", database.getFilePath(MEMBER));
        assertTrue("without the box the file stays", received.exists());
        Host.close();
        main = Host.launch();
        assertEquals("null", main.radFragment.displayPictureDatabase.getFilePath(MEMBER));
        assertEquals("the counted view is kept", "Your Display Picture has been viewed once.", main.setFragment.getViewedMessage());
    }

    @Test
    public void aMemberThatDoesNotAnswerFailsAndRemoveCanDeleteTheFile() throws Exception {
        MainActivity main = Host.launch();
        String other = "66:55:44:33:22:11";
        ViewMessageActivity chat = MessagingTest.chat(main, other);
        chat.profileImage.performClick();
        ImageViewActivity screen = open(shadowOf(chat).getNextStartedActivity());

        // Nothing answers for this address, so the fetch fails with a toast within 3 s and both
        // buttons are enabled again.
        screen.editButton.performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Failed to update Display Picture"), 3000));
        assertTrue(screen.editButton.isEnabled() && screen.removeButton.isEnabled());

        File received = MessagingTest.picture("received.jpg");
        // Sets the entry directly. Detaching and re-attaching the radar fragment rebuilds its
        // view, and the entry must survive that.
        main.radFragment.updateDisplayPicture(other, received.getPath(), "/their/picture.jpg");
        FragmentManager pages = main.getSupportFragmentManager();
        pages.beginTransaction().detach(main.radFragment).commitNow();
        pages.beginTransaction().attach(main.radFragment).commitNow();
        assertEquals("the radar's view built again keeps the pictures", received.getPath(), main.radFragment.displayPictureDatabase.getFilePath(other));
        // Opens the screen with the extras a chat would send, for an existing received picture.
        screen = open(new Intent(chat, ImageViewActivity.class).putExtra("DisplayPath", received.getPath())
                .putExtra("Address", other).putExtra("ScreenNumber", 1).putExtra("SentFromMessageView", 1));
        screen.removeButton.performClick();
        // Ticking the box makes remove delete the file as well as clear the entry.
        box(Host.dialog()).setChecked(true);
        Host.tap(BUTTON_POSITIVE);
        assertFalse(received.exists());
        assertEquals("null", main.radFragment.displayPictureDatabase.getFilePath(other));
    }

    /**
     * Finds the dialog's checkbox by its label text and returns the first match. It throws when
     * the dialog has no such box.
     */
    private static CheckBox box(AlertDialog dialog) {
        ArrayList<View> boxes = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(boxes, dialog.getContext().getString(R.string.deleteDisplayPicture), View.FIND_VIEWS_WITH_TEXT);
        return (CheckBox) boxes.get(0);
    }
}
