/*
 * Robolectric tests that drive the conversation list in MainActivity's message fragment and the
 * ViewMessageActivity chat screen through real clicks and dialogs, then check the static lists
 * MessageFragment.allMessages and ViewMessageActivity.messages. Each test starts the app with
 * Host.launch, and some close and relaunch it to see what survives in storage. The helpers let the
 * main looper run 50 ms before they look up views, so that rebinds and layouts posted by the
 * adapters have already happened. DisplayPictureTest also calls row, so it is package-visible.
 */
package com.example.pricesmart.socialparty;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private static final String MEMBER = "11:22:33:44:55:66";

    /**
     * Returns the holder bound at an adapter position of the conversation list, or null when that
     * position is not laid out, as findViewHolderForAdapterPosition does.
     */
    static MessageFragment.MessageListAdapter.GroupMessageHolder row(MainActivity main, int position) {
        RecyclerView list = main.messageFragment.getView().findViewById(R.id.message_groups);
        Host.idle(50);
        return (MessageFragment.MessageListAdapter.GroupMessageHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null. Dialog widgets are reached this way because the tests know only their type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A long click on the row's name opens a rename dialog. The first EditText inside it gets the
     * new name, and the positive button confirms it.
     */
    private static void rename(MainActivity main, int position, String name) {
        row(main, position).messageName.performLongClick();
        find(Host.dialog().getWindow().getDecorView(), EditText.class).setText(name);
        Host.tap(BUTTON_POSITIVE);
    }

    /**
     * Only rows on screen have child views, so this scans the attached children for the given
     * layout position. It returns the inner view by id, or null when that row has scrolled away.
     */
    static View message(ViewMessageActivity chat, int position, int view) {
        Host.idle(50);
        for (int i = 0; i < chat.recyclerView.getChildCount(); i++)
            if (chat.recyclerView.getChildLayoutPosition(chat.recyclerView.getChildAt(i)) == position)
                return chat.recyclerView.getChildAt(i).findViewById(view);
        return null;
    }

    @Test
    public void conversationsAreKeptAcrossStartsRenamedAndDeleted() throws Exception {
        // A first launch seeds the tutorial conversation at index 0, and the help button opens its
        // chat under the identifier "Help".
        MainActivity main = Host.launch();
        assertEquals("TUTORIAL", MessageFragment.allMessages.get(0).getMessageName());
        main.setFragment.helpButton.performClick();
        assertEquals("Help", shadowOf(main).getNextStartedActivity().getStringExtra("MessageIdentification"));

        // A message from an unknown address adds a second conversation at index 1, which is then
        // renamed. A name of only spaces must be ignored.
        main.messageFragment.onReceive("Hi from afar", MEMBER);
        rename(main, 1, "Alice");
        rename(main, 1, "   ");
        assertEquals("a blank name keeps the old one", "Alice", row(main, 1).messageName.getText().toString());
        Host.close();

        // The relaunch reloads from storage, so the name, last text and unread count of 1 must all
        // have been written out.
        main = Host.launch();
        assertEquals(2, MessageFragment.allMessages.size());
        MessageFragment.MessageSet kept = MessageFragment.allMessages.get(1);
        assertEquals("Alice", kept.getMessageName());
        assertEquals("Hi from afar", kept.getLastMessage());
        assertEquals(1, kept.getNewMessages());

        // Keeps the latest dialog, so assertSame can show below that pressing delete with nothing
        // ticked opened no new one.
        AlertDialog before = Host.dialog();
        row(main, 1).message.performLongClick();
        assertEquals(View.VISIBLE, main.messageFragment.delete.getVisibility());
        main.messageFragment.delete.performClick();
        assertSame("nothing ticked, nothing asked", before, Host.dialog());
        main.onBackPressed();
        assertFalse(main.messageFragment.deleteShowing);
        assertEquals(View.GONE, main.messageFragment.delete.getVisibility());

        // Row 0 is ticked before a new message rebinds the rows. The tick must survive, and the
        // one-letter text is shown unchanged.
        row(main, 1).message.performLongClick();
        row(main, 0).selected.performClick();
        main.messageFragment.onReceive("N", MEMBER);
        assertEquals("a short text is shown as it is", "N", row(main, 1).message.getText().toString());
        assertTrue("a row bound again keeps its tick", row(main, 0).selected.isChecked());
        row(main, 1).selected.performClick();
        main.messageFragment.delete.performClick();
        // Two ticked rows give a plural prompt. Confirming removes both, the tutorial included, so
        // the list is empty and its empty-state view shows.
        assertEquals("Delete 2 Chats?", Host.message(Host.dialog()));
        Host.tap(BUTTON_POSITIVE);
        assertEquals(0, MessageFragment.allMessages.size());
        assertFalse("deleting leaves delete mode", main.messageFragment.deleteShowing);
        assertEquals(View.VISIBLE, main.messageFragment.noMessages.getVisibility());
    }

    @Test
    public void messageAndHelpOpenTheirOwnChatHoweverLongOrScrolledTheListIs() throws Exception {
        MainActivity main = Host.launch();
        main.confirmation("G", null);
        // Nine senders (01 to 09) plus the tutorial make ten rows. Scrolling to index 9 takes the
        // early rows off screen, so opening a chat cannot rely on their views.
        for (int i = 1; i <= 9; i++)
            main.messageFragment.onReceive("Hi", "11:22:33:44:55:0" + i);
        RecyclerView list = main.messageFragment.getView().findViewById(R.id.message_groups);
        list.scrollToPosition(9);
        String[] members = {"11:22:33:44:55:01", MEMBER};
        for (int i = 0; i < members.length; i++) {
            // Each member's blip is placed 0.0001 degrees further north so the two are distinct.
            // Tapping blip i and confirming must open the chat for that exact address and clear
            // its unread count.
            MessagingTest.found(main, members[i], RadarTest.memberName(main, -33.9246 + i * 0.0001, 18.4241, "G", null));
            main.radFragment.allDevices.get(i).getBlip().performClick();
            Host.tap(BUTTON_POSITIVE);
            Host.idle(50);
            assertEquals(members[i], shadowOf(main).getNextStartedActivity().getStringExtra("MessageIdentification"));
            assertEquals(0, MessageFragment.allMessages.get(main.messageFragment.searchID(members[i])).getNewMessages());
        }
        main.setFragment.helpButton.performClick();
        assertEquals("Help", shadowOf(main).getNextStartedActivity().getStringExtra("MessageIdentification"));
    }

    @Test
    public void aTickedMessageScrolledAwayAndBackIsStillTickedAndDeletedOnce() throws Exception {
        MainActivity main = Host.launch();
        // Twenty messages to one chat give enough rows that scrolling to 19 and back makes row 0's
        // view get rebound.
        for (int i = 0; i < 20; i++)
            main.messageFragment.onReceive("message " + i, MEMBER);
        ViewMessageActivity chat = MessagingTest.chat(main, MEMBER);
        chat.recyclerView.scrollToPosition(0);
        message(chat, 0, R.id.text_message_body).performLongClick();
        message(chat, 0, R.id.selected).performClick();
        chat.recyclerView.scrollToPosition(19);
        Host.idle(50);
        chat.recyclerView.scrollToPosition(0);
        assertTrue(((CheckBox) message(chat, 0, R.id.selected)).isChecked());

        // A single tick gives the singular prompt. Afterwards 19 messages are left and "message 1"
        // comes first, so only the ticked message went.
        chat.delete.performClick();
        assertEquals("Delete Message?", Host.message(Host.dialog()));
        Host.tap(BUTTON_POSITIVE);
        assertEquals(19, ViewMessageActivity.messages.size());
        assertEquals("message 1", ViewMessageActivity.messages.get(0).getContent());
    }

    @Test
    public void unreadableStorageIsResetToTheTutorial() throws Exception {
        Host.launch();
        Host.close();
        // Overwrites the saved conversation list between runs with text that cannot be parsed as
        // one.
        try (FileOutputStream out = new FileOutputStream(new File(MainActivity.getInstance().getFilesDir(), "MessageStorage.txt"))) {
            out.write("not a conversation list".getBytes());
        }
        MainActivity main = Host.launch();
        // The next launch must warn with the reset dialog and keep only the tutorial conversation.
        assertEquals("MESSAGES HAVE BEEN RESET", Host.title(Host.dialog()));
        assertEquals(1, MessageFragment.allMessages.size());
        assertEquals("Help", MessageFragment.allMessages.get(0).getIdentifier());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void messagesAreDeletedWithTheirImagesAndAnEmptiedChatLeavesTheList() throws Exception {
        MainActivity main = Host.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = MessagingTest.picture("received.jpg");
        for (int i = 1; i <= 9; i++)
            main.messageFragment.onReceive("Hi", "11:22:33:44:55:0" + i);
        main.messageFragment.onReceive("first", MEMBER);
        // The image message's content is the prefix followed by a file path. With the text "first"
        // before it, it sits at position 1.
        main.messageFragment.onReceive(ViewMessageActivity.prefix + picture.getPath(), MEMBER);
        ViewMessageActivity chat = MessagingTest.chat(main, MEMBER);

        chat.profileImage.performClick();
        Intent picture1 = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), picture1.getComponent().getClassName());
        assertEquals(MEMBER, picture1.getStringExtra("Address"));

        View image = message(chat, 1, R.id.received_image);
        // The click listener appears only once the image has loaded, so the test polls for up to 3
        // s. The viewer then gets a content URI rather than a file path.
        assertTrue(Host.waitFor(image::hasOnClickListeners, 3000));
        image.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());

        message(chat, 1, R.id.text_message_body).performLongClick();
        message(chat, 1, R.id.selected).performClick();
        chat.delete.performClick();
        // Ticking the dialog's checkbox asks for the image file to be deleted along with the
        // message. One message is left afterwards.
        CheckBox files = find(Host.dialog().getWindow().getDecorView(), CheckBox.class);
        files.performClick();
        Host.tap(BUTTON_POSITIVE);
        assertFalse(picture.exists());
        assertEquals(1, ViewMessageActivity.messages.size());

        message(chat, 0, R.id.selected).performClick();
        chat.delete.performClick();
        // Deleting a chat's last message finishes the screen and removes the conversation, while
        // the nine other senders and the tutorial stay.
        Host.tap(BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());
        assertEquals(-1, main.messageFragment.searchID(MEMBER));
        assertEquals("the other chats stay", 10, MessageFragment.allMessages.size());

        ViewMessageActivity tutorial = MessagingTest.chat(main, "Help");
        // The tutorial chat cannot be sent to, and deleting from it is refused with a message.
        assertFalse(tutorial.sendButton.isEnabled());
        message(tutorial, 0, R.id.text_message_body).performLongClick();
        message(tutorial, 0, R.id.selected).performClick();
        tutorial.delete.performClick();
        assertEquals("Unable to delete Tutorial Messages.", Host.message(Host.dialog()));
    }

    @Test
    public void theOriginalNameIsKeptAndPutBack() throws Exception {
        MainActivity main = Host.launch();
        File names = new File(main.getFilesDir(), "NameStorage.txt");
        // The first launch writes the adapter's own name to NameStorage.txt. The test waits for
        // that before closing.
        Host.waitFor(() -> names.length() > 0, 1000);
        Host.close();

        // Relaunches with the adapter carrying an encoded group name, as if a crash had left it.
        // The app must restore the stored name to the adapter, to bluetoothOriginalName and to the
        // file.
        String encoded = main.encodeString("G", "left by a crash");
        main = Host.launch(encoded);
        assertTrue(Host.waitFor(() -> Host.NAME.equals(MainActivity.bluetooth.getName()), 1000));
        assertEquals(Host.NAME, MainActivity.bluetoothOriginalName);
        assertEquals(Host.NAME, new String(Files.readAllBytes(names.toPath())));

        // Builds the OnAppKillService that MainActivity started. Removing the task and destroying
        // the service must each put the original name back on the adapter.
        ServiceController<OnAppKillService> service = Robolectric.buildService(OnAppKillService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        MainActivity.bluetooth.setName(encoded);
        service.get().onTaskRemoved(new Intent());
        assertEquals(Host.NAME, MainActivity.bluetooth.getName());
        MainActivity.bluetooth.setName(encoded);
        service.destroy();
        assertEquals(Host.NAME, MainActivity.bluetooth.getName());
    }
}
