/*
 * Drives the app's Bluetooth messaging under Robolectric with one app instance at both ends. A
 * test connects a shadow device to the app's own listening socket and passes that socket, with the
 * member's address, to Host.call after sending. Tests cover the discovery list, the verification
 * that opens a conversation, and sending text and pictures. They also check the receiver's new
 * conversation, notification and vibration, and the refusals for bad text, Bluetooth off and no
 * storage permission. Gallery picks are answered by MediaStoreProvider, which reports a chosen
 * file path for the picked Uri.
 */
package com.example.pricesmart.socialparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The member device's address in these tests; the sender's conversation is looked up by it.
     */
    private static final String MEMBER = "11:22:33:44:55:66";

    /**
     * Builds a shadow device without broadcasting it, so a test can connect it to the listening
     * socket without going through discovery.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Discovery reports the device, as the adapter's ACTION_FOUND broadcast does. */
    static BluetoothDevice found(MainActivity main, String address, String name) {
        BluetoothDevice device = device(address, name);
        // The device travels in EXTRA_DEVICE, where an ACTION_FOUND receiver reads it.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle(10);
        return device;
    }

    @Test
    public void foundDeviceIsVerifiedAndItsConversationOpens() throws Exception {
        MainActivity main = Host.launch();
        main.setFragment.searchButton.performClick();
        BluetoothDevice member = found(main, MEMBER, "Nokia");

        // Each row is a LinearLayout whose first child shows the device name; its third child,
        // clicked below, starts the verification, and the dialog it raises is confirmed.
        LinearLayout row = (LinearLayout) main.setFragment.searchList.getChildAt(0);
        assertEquals("Nokia", ((TextView) row.getChildAt(0)).getText().toString());
        // The member's shadow connects to the app's listening socket; the socket returned is the
        // one Host.call receives with the member's address.
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(member);
        row.getChildAt(2).performClick();
        Host.tap(DialogInterface.BUTTON_POSITIVE);
        Host.call(main, MEMBER, listeningSide);

        // searchID returns -1 until a conversation with MEMBER exists; the wait lasts up to 3000
        // ms.
        assertTrue(Host.waitFor(() -> main.messageFragment.searchID(MEMBER) != -1, 3000));
        assertEquals(ViewMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The fixed sleep and idle let the rest of the exchange finish before counting; two
        // message sets must exist, so the verification key adds no further entry.
        Thread.sleep(300);
        Host.idle(10);
        assertEquals("the verification key is a check only", 2, MessageFragment.allMessages.size());
    }

    @Test
    public void searchKeepsTheDevicesFoundInACycleAndDropsThoseMissingFromTheNext() throws Exception {
        MainActivity main = Host.launch();
        main.setFragment.searchButton.performClick();
        // startSearch begins the discovery cycles, which the STARTED and FINISHED broadcasts below
        // bracket.
        main.setFragment.startSearch.performClick();
        // The first cycle finds two devices and the second only the first, so the second device's
        // row must drop out; the device named with Bob uses MEMBER and the other a separate
        // address.
        String[][] cycles = {{"Alice's Phone", "Bob Tablet"}, {"Alice's Phone"}};
        for (String[] found : cycles) {
            RadarTest.discovery(main, BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            for (String name : found)
                found(main, name.startsWith("Bob") ? MEMBER : "AA:BB:CC:DD:EE:01", name);
            RadarTest.discovery(main, BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // After each FINISHED broadcast the list holds exactly that cycle's devices, in the
            // order they were found.
            assertEquals(found.length, main.setFragment.searchList.getChildCount());
            for (int i = 0; i < found.length; i++)
                assertEquals(found[i], ((TextView) ((LinearLayout) main.setFragment.searchList.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        assertEquals("one server listens however many discoveries end", 1, Host.servers(main).size());
    }

    /** Opens the conversation with the address from the message list, as a tap does. */
    static ViewMessageActivity chat(MainActivity main, String address) {
        // Idling before and after newMessage lets the start request be recorded. Robolectric does
        // not start activities itself, so the recorded intent is built into a fully set-up
        // ViewMessageActivity.
        Host.idle(10);
        main.messageFragment.newMessage(address);
        Host.idle(10);
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ViewMessageActivity.class, opened).setup().get();
    }

    /**
     * searchID gives the conversation's index in the static allMessages list, so the conversation
     * must already exist.
     */
    private static MessageFragment.MessageSet conversation(String address) {
        return MessageFragment.allMessages.get(MainActivity.getInstance().messageFragment.searchID(address));
    }

    /**
     * Content of the newest message; the list must not be empty.
     */
    private static String last(List<MessageFragment.Message> messages) {
        return messages.get(messages.size() - 1).getContent();
    }

    @Test
    public void textReachesTheOtherSideAsANewConversationAndAnOpenChatAtOnce() throws Exception {
        MainActivity main = Host.launch();
        // The app's own listening socket takes the member's connection, so the text sent to MEMBER
        // arrives back at the same app as an incoming message.
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(device(MEMBER, "Nokia"));
        ViewMessageActivity chat = chat(main, MEMBER);
        chat.chatBox.setText("Hello there");
        chat.sendButton.performClick();
        Host.call(main, MEMBER, listeningSide);

        // The receiving end files the text under Host.ADDRESS, not MEMBER, as a new conversation
        // with one new message.
        assertTrue(Host.waitFor(() -> main.messageFragment.searchID(Host.ADDRESS) != -1, 3000));
        assertEquals("Hello there", last(conversation(Host.ADDRESS).getContent()));
        assertEquals(1, conversation(Host.ADDRESS).getNewMessages());
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("You have 2 new messages", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sender's own conversation with MEMBER is updated separately, so it is awaited on its
        // own.
        assertTrue(Host.waitFor(() -> "Hello there".equals(last(conversation(MEMBER).getContent())), 2000));
        assertTrue(ShadowToast.showedToast("Message Sent"));

        // Opening the received conversation and sending "N" checks two things: a one-character
        // text is accepted, and a reply reaches an open chat at once. The open chat's third entry
        // is received, and the vibrator ran for 500 ms.
        ViewMessageActivity open = chat(main, Host.ADDRESS);
        open.chatBox.setText("N");
        open.sendButton.performClick();
        assertTrue(Host.waitFor(() -> ViewMessageActivity.messages.size() == 3, 3000));
        assertTrue(ViewMessageActivity.messages.get(2).isReceived());
        assertEquals("a one-letter text goes too", "N", ViewMessageActivity.messages.get(2).getContent());
        assertEquals(500, shadowOf(ViewMessageActivity.vibrator).getMilliseconds());
    }

    @Test
    public void typedTextThatCannotGoIsKeptWithItsReason() throws Exception {
        MainActivity main = Host.launch();
        ViewMessageActivity chat = chat(main, MEMBER);

        // Whitespace alone counts as empty text: nothing is sent and no toast appears.
        chat.chatBox.setText("   ");
        chat.sendButton.performClick();
        assertEquals("an empty text sends nothing", null, ShadowToast.getLatestToast());

        // Three slashes are refused with a dialog whose message starts with the reason, and the
        // typed text stays in the box.
        chat.chatBox.setText("see a/b/c/d");
        chat.sendButton.performClick();
        assertTrue(Host.message(Host.dialog()).startsWith("Message contains too many /"));
        assertEquals("see a/b/c/d", chat.chatBox.getText().toString());

        // With storage permission granted, pick(chat, null) leaves the provider's path null, and
        // the message count must not change.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = ViewMessageActivity.messages.size();
        pick(chat, null);
        assertEquals("a pick with no file behind it sends nothing", before, ViewMessageActivity.messages.size());

        // With the adapter switched off, the send is refused by toast and the text is kept in the
        // box.
        shadowOf(MainActivity.bluetooth).setEnabled(false);
        chat.chatBox.setText("hi");
        chat.sendButton.performClick();
        assertEquals("Please turn ON Bluetooth.", ShadowToast.getTextOfLatestToast());
        assertEquals("hi", chat.chatBox.getText().toString());
    }

    /** The media store's answer to the gallery's pick: the file behind the picked Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance; query reads it each time, so
         * the latest value set by answerPick is the one returned.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets one row whose DATA column holds path, whatever Uri, projection or
            // selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Any Uri is typed image/jpeg; insert returns null, and delete and update report 0 rows.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** A JPEG in the Pictures folder, as a camera or gallery would have left it. */
    static File picture(String name) throws Exception {
        // Writes a 64 by 48 magenta bitmap as a JPEG at quality 90; FileOutputStream replaces any
        // file of the same name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the gallery button and answers the pick with the file, as the gallery does. */
    private static void pick(ViewMessageActivity chat, File picture) {
        // The click must start an activity for result, since answerPick replies to the next one
        // started.
        chat.gallery.performClick();
        answerPick(chat, picture);
    }

    /** Answers the activity's pending gallery pick with the file (null: no file behind the Uri). */
    static void answerPick(Activity activity, File picture) {
        // The provider is registered under the media store authority, so the resolver's query on
        // the result Uri reaches it; the provider never reads the Uri, so its item number has no
        // effect.
        MediaStoreProvider.path = picture == null ? null : picture.getPath();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // Consumes the pending pick request, and its intent is paired with the RESULT_OK reply
        // carrying a media Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    /**
     * Native graphics mode gives the JPEG written by picture real pixel data.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureGoesThroughTheImageHandshakeIsSavedForTheOtherSideAndOpensWhenTapped() throws Exception {
        MainActivity main = Host.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture is moved into DCIM/Camera so that the path sent differs from Pictures, where
        // the receiver saves its copy; renameTo must succeed.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        assertTrue(picture("IMG_0001.jpg").renameTo(picture));
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(device(MEMBER, "Nokia"));
        ViewMessageActivity chat = chat(main, MEMBER);
        pick(chat, picture);
        Host.call(main, MEMBER, listeningSide);

        // The picture exchange gets a longer wait, 6000 ms, for the receiver's conversation.
        assertTrue(Host.waitFor(() -> main.messageFragment.searchID(Host.ADDRESS) != -1, 6000));
        // Received content is ViewMessageActivity.prefix followed by a path. Stripping the prefix
        // must give a non-empty file in Pictures whose name starts with JPEG_.
        String received = last(conversation(Host.ADDRESS).getContent());
        assertTrue(received.startsWith(ViewMessageActivity.prefix));
        File saved = new File(received.substring(ViewMessageActivity.prefix.length()));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertTrue(saved.getName().startsWith("JPEG_") && saved.length() > 0);
        // The sender's conversation keeps the prefix with the original DCIM path.
        assertTrue(Host.waitFor(() -> (ViewMessageActivity.prefix + picture.getPath()).equals(last(conversation(MEMBER).getContent())), 3000));

        // The last row of the open chat holds the sent image. Once its click listener is set, a
        // click must open a viewer whose data Uri reads back as many bytes as the original file.
        View sent = ConversationTest.message(chat, ViewMessageActivity.messages.size() - 1, R.id.sent_image);
        assertTrue(Host.waitFor(sent::hasOnClickListeners, 3000));
        sent.performClick();
        Uri opened = shadowOf(chat).getNextStartedActivity().getData();
        try (InputStream in = main.getContentResolver().openInputStream(opened)) {
            assertEquals(picture.length(), in.readAllBytes().length);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureToADeviceWithoutStoragePermissionIsRefused() throws Exception {
        MainActivity main = Host.launch();
        // Permission is granted for the pick and denied before the call. Both ends run in one app,
        // so the denial applies to the receiving side, which refuses the picture.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(device(MEMBER, "Nokia"));
        ViewMessageActivity chat = chat(main, MEMBER);
        pick(chat, picture("holiday.jpg"));
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.call(main, MEMBER, listeningSide);

        // The sender shows the failure and its reason as two toasts, and the receiver creates no
        // conversation for Host.ADDRESS.
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Failed to Send Message"), 4000));
        assertTrue(ShadowToast.showedToast("Recipient's Device does NOT have Permission to WRITE TO EXTERNAL STORAGE"));
        assertEquals(-1, main.messageFragment.searchID(Host.ADDRESS));
    }
}
