package com.example.pricesmart.socialparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String MEMBER = "11:22:33:44:55:66";

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void foundDeviceIsVerifiedAndItsConversationOpens() throws Exception {
        MainActivity main = Host.launch();
        main.setFragment.searchButton.performClick();
        BluetoothDevice member = device(MEMBER, "Nokia");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, member));
        Host.idle(10);

        LinearLayout row = (LinearLayout) main.setFragment.searchList.getChildAt(0);
        assertEquals("Nokia", ((TextView) row.getChildAt(0)).getText().toString());
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(member);
        row.getChildAt(2).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.call(main, MEMBER, listeningSide);

        assertTrue(Host.waitFor(() -> main.messageFragment.searchID(MEMBER) != -1, 3000));
        assertEquals(ViewMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(300);
        Host.idle(10);
        assertEquals("the verification key is a check only", 2, MessageFragment.allMessages.size());
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the conversation with the address from the message list, as a tap does. */
    private static ViewMessageActivity chat(MainActivity main, String address) {
        main.messageFragment.newMessage(address);
        Host.idle(10);
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ViewMessageActivity.class, opened).setup().get();
    }

    private static MessageFragment.MessageSet conversation(String address) {
        return MessageFragment.allMessages.get(MainActivity.getInstance().messageFragment.searchID(address));
    }

    private static String last(List<MessageFragment.Message> messages) {
        return messages.get(messages.size() - 1).getContent();
    }

    @Test
    public void textReachesTheOtherSideAsANewConversationAndAnOpenChatAtOnce() throws Exception {
        MainActivity main = Host.launch();
        BluetoothSocket listeningSide = shadowOf(Host.listening(main)).deviceConnected(device(MEMBER, "Nokia"));
        ViewMessageActivity chat = chat(main, MEMBER);
        chat.chatBox.setText("Hello there");
        chat.sendButton.performClick();
        Host.call(main, MEMBER, listeningSide);

        assertTrue(Host.waitFor(() -> main.messageFragment.searchID(Host.ADDRESS) != -1, 3000));
        assertEquals("Hello there", last(conversation(Host.ADDRESS).getContent()));
        assertEquals(1, conversation(Host.ADDRESS).getNewMessages());
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("You have 2 new messages", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Host.waitFor(() -> "Hello there".equals(last(conversation(MEMBER).getContent())), 2000));
        assertTrue(ShadowToast.showedToast("Message Sent"));

        ViewMessageActivity open = chat(main, Host.ADDRESS);
        open.chatBox.setText("Again");
        open.sendButton.performClick();
        assertTrue(Host.waitFor(() -> ViewMessageActivity.messages.size() == 3, 3000));
        assertTrue(ViewMessageActivity.messages.get(2).isReceived());
        assertEquals("Again", ViewMessageActivity.messages.get(2).getContent());
        assertEquals(500, shadowOf(ViewMessageActivity.vibrator).getMilliseconds());
    }

    @Test
    public void typedTextThatCannotGoIsKeptWithItsReason() throws Exception {
        MainActivity main = Host.launch();
        ViewMessageActivity chat = chat(main, MEMBER);

        chat.chatBox.setText("   ");
        chat.sendButton.performClick();
        assertEquals("an empty text sends nothing", null, ShadowToast.getLatestToast());

        chat.chatBox.setText("see a/b/c/d");
        chat.sendButton.performClick();
        assertTrue(message(dialog()).startsWith("Message contains too many /"));
        assertEquals("see a/b/c/d", chat.chatBox.getText().toString());

        shadowOf(MainActivity.bluetooth).setEnabled(false);
        chat.chatBox.setText("hi");
        chat.sendButton.performClick();
        assertEquals("Please turn ON Bluetooth.", ShadowToast.getTextOfLatestToast());
        assertEquals("hi", chat.chatBox.getText().toString());
    }
}
