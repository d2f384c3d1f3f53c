/*
 * Shows one conversation from MessageFragment.allMessages, chosen by the MessageSetPosition extra,
 * in a RecyclerView. New text or image messages go to the peer's Bluetooth address on a background
 * MessageSender thread. An image message is an ordinary string: the 25-character prefix followed
 * by a local file path. The adapter's holders test for that prefix to decide whether to show the
 * text or load the file with Picasso. Long-pressing a message enters a delete mode that swaps the
 * camera and gallery buttons for a delete button and shows checkboxes whose positions collect in
 * toBeDeleted. Static fields such as messages, messageListAdapter, vibrator and
 * notificationHandler are only set once onCreate gets past its position check, and sends and
 * deletions are written back through updateContent on the allMessages entry.
 */
package com.example.pricesmart.socialparty;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pricesmart.socialparty.MessageFragment.Message;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewMessageActivity extends AppCompatActivity {

    Button sendButton;
    EditText chatBox;//chatBox->the box where you can write messages
    String toSend;//This String will be sent over bluetooth
    String messageName;//The heading of the message displayed near top of the screen

    TextView heading;

    /**
     * Assigned a new handler in each onCreate that passes the position check; because it is
     * static, it always refers to the most recently created screen.
     */
    public static NotificationHandler notificationHandler;

    /**
     * Set true in onResume and at the end of onCreate's setup, and cleared in onPause, so it
     * reflects whether this screen is in the foreground.
     */
    public static boolean messageViewInFront = false;

    public static MessageListAdapter messageListAdapter;//Handles the view of the messages
    /**
     * In onCreate this becomes the very list held by the allMessages entry at position, so adding
     * or removing here changes that entry directly.
     */
    public static ArrayList<Message> messages;//Contents of the message being viewed
    public RecyclerView recyclerView;//Will hold the contents of the messages
    /**
     * The value "Help" marks the tutorial conversation: sending is disabled, image replies are
     * refused and any deletion is blocked for it.
     */
    public static String id;//The identification of the device we're talking to. Read from the intent that started this activity
    public Animation enterRight;
    public Animation fadeIn;
    public Animation fadeOut;
    /**
     * Index of this conversation in MessageFragment.allMessages. It stays -1 when the
     * MessageSetPosition extra is missing, which makes onCreate stop early.
     */
    public int position;

    private String createdFilePath;//stores path of image taken from camera

    public final int IMAGEVIEWER_PERMISSION=2;//2 for the case of external storage writing permission
    public final int CAMERA_PERMISSION=3;//3 for the case of external storage writing permission requested from the camera button
    public static final int IMAGE_PICKED=1;//1 for uniquely identifying images picked from gallery
    public static final int IMAGE_TAKEN=4;//4 for uniquely identifying images taken from camera

    /**
     * The prefix is 25 characters long, which is why the holders, messageIsImage and removeAt
     * compare and strip exactly 25 characters.
     */
    public static final String prefix="NWCO7GkatuGnOHXiEA0sEb0fw";//This prefix is prepended to every message that contains the picture path so that we know that this string references a picture path
    public boolean deleteShowing=false;//We will not show the option to delete a message on longclick if the option already showing
    public ArrayList<Integer> toBeDeleted;//Will contain the positions of all the messages that must be deleted
    public ArrayList<Boolean> isAnImage;///Will contain the boolean values in accordance with the toBeDeleted array indicating whether or not the corresponding element is an image of not
    /**
     * Set from the checkbox in the delete confirmation dialog. When true, removeAt also deletes
     * the image files of removed image messages. It is not reset after a deletion, so the last
     * choice becomes the checkbox's starting state next time.
     */
    public boolean deleteImages=false;

    /**
     * sendString sets this false when the typed text must stay in the chat box (the slash warning
     * or Bluetooth being off). The send button handler reads it and sets it back to true.
     */
    public boolean clearMessage=true;

    ImageView delete;
    ImageView gallery;
    ImageView camera;

    ImageView profileImage;//Holds the person you're talking to's image

    /**
     * Path of the peer's display picture, or the literal string "null" when there is none;
     * loadTopImage treats that string as "no picture".
     */
    private String topPictureAddress;

    public ViewMessageActivity instance;//So that we can pass activity to the MessageListAdapter

    /**
     * Set in onCreate and used by the static setReceivedString for a 500 ms buzz on each received
     * message.
     */
    public static Vibrator vibrator;

    /**
     * Counts '/' characters and returns true once there are three or more. For example "a/b/c" has
     * two and returns false, while "a/b/c/d" has three and returns true, which sendString refuses.
     */
    boolean checkSlashes(String toSend)
    {
        int count=0;
        for(int i=0;i<toSend.length();i++)
        {
            if(toSend.charAt(i)=='/')
                count++;
        }
        if(count<3)
            return false;
        else
            return true;
    }

    /**
     * Checks the text and, if it passes, starts a MessageSender. It never adds the message to the
     * list itself; that happens only when the thread reports success. Every early return that
     * should keep the typed text sets clearMessage to false first.
     */
    void sendString(String toSend)
    {
        // Strings that start with the prefix are image messages and skip the slash limit, since
        // the file path after the prefix normally holds several slashes.
        if(!toSend.startsWith(prefix) && checkSlashes(toSend))
        {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage("Message contains too many /(forward slash) characters(3 max). Please consider removing or replacing some /(forward slash) characters with \\ (backward slash) characters.");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();                }
            });

            AlertDialog cancelAlert=builder.create();
            cancelAlert.show();

            clearMessage=false;
            return;
        }
        // Blank or whitespace-only text is dropped without a message. Unlike the refusals above,
        // this leaves clearMessage true, so the box is still emptied.
        if(toSend!=null && !toSend.trim().isEmpty())
        {
            //Setting the content of the message
            if(!MainActivity.bluetooth.isEnabled()) {
                Toast.makeText(this,"Please turn ON Bluetooth.",Toast.LENGTH_LONG).show();
                clearMessage=false;
                return;
            }
            Toast.makeText(this,"Sending Message.....",Toast.LENGTH_SHORT).show();

            // The connection call runs on its own thread; its outcome comes back to the UI through
            // runOnUiThread in MessageSender.run.
            MessageSender sender=new MessageSender(toSend);
            sender.start();
        }

    }
    /**
     * Static entry point for incoming text. It appends a message built with true (sent messages
     * are built with false) and notifies the adapter, so the scrollDown observer scrolls to it,
     * then vibrates for 500 ms. Because messages is the allMessages entry's own list, the new
     * message also lands in that entry. It needs messages, messageListAdapter and vibrator to have
     * been set by onCreate.
     */
    public static void setReceivedString(String toAdd)
    {
        //Setting the content of the message
        if(toAdd!=null && !toAdd.trim().isEmpty())
        {
            Message message=new Message(toAdd,true);
            messages.add(message);

            messageListAdapter.notifyItemInserted(messages.size()-1);
            vibrator.vibrate(500);
        }

    }


    /**
     * Inner, non-static class, so each instance is tied to the activity that created it. onCreate
     * publishes one through the static notificationHandler field.
     */
    public class NotificationHandler
    {
        /**
         * Shows a cancelable dialog with one OK button, using the given title and text, on this
         * activity.
         */
        public void showNotification(String heading,String message)
        {
            AlertDialog.Builder builder=new AlertDialog.Builder(ViewMessageActivity.this);
            builder.setTitle(heading);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();                }
            });

            AlertDialog notif=builder.create();
            notif.show();
        }

        /**
         * Stores the new path and reloads the picture. The reload also re-registers the click
         * listener, so the listener opens the new path rather than the old one.
         */
        public void updateDisplayPicture(String path)
        {
            topPictureAddress=path;
            loadTopImage();
        }

        public void removeDisplayPicture()
        {
            // Uses the "null" sentinel, which loadTopImage maps to the addimage placeholder.
            topPictureAddress="null";
            loadTopImage();
        }
    }

    /**
     * Background thread for one outgoing message. It disables the send button, makes the blocking
     * callConnect call off the UI thread, then on the UI thread either appends the message or
     * shows a failure toast. The send button is re-enabled in both cases.
     */
    public class MessageSender extends Thread
    {
        private String toSend;

        /**
         * Stays false unless the radar is ready, id is a valid Bluetooth address and callConnect
         * reports success; any of these failing leads to the failure toast.
         */
        private boolean isSent;

        public MessageSender(String toSend)
        {
            isSent=false;
            this.toSend=toSend;
        }

        public void run()
        {


            // View changes must run on the UI thread, hence runOnUiThread. Disabling the button
            // means a second click cannot start another send while this one is pending.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendButton.setEnabled(false);
                }
            });


            if(MainActivity.radarReady)
            {
                // "Help" is not in Bluetooth address form, so for the tutorial conversation this
                // check fails and isSent stays false.
                if(BluetoothAdapter.checkBluetoothAddress(id))
                    isSent=MainActivity.getInstance().callConnect(id,toSend);
            }


            if(isSent)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        Toast.makeText(instance,"Message Sent",Toast.LENGTH_SHORT).show();
                        // Only a successful send adds the message, built with false to mark it as
                        // sent. updateContent then stores the list back into the allMessages entry
                        // at position.
                        Message message=new Message(toSend,false);
                        messages.add(message);

                        messageListAdapter.notifyItemInserted(messages.size()-1);
                        MessageFragment.allMessages.get(position).updateContent(messages,position);
                    }
                });


            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        sendButton.setEnabled(true);
                        Toast.makeText(instance,"Failed to Send Message",Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

    }

    /**
     * Binds the conversation to two row layouts, sent and received, chosen by Message.isReceived.
     * Both holders share the delete-mode logic: while the activity's deleteShowing is true, every
     * row shows a checkbox. Checking one records the row's position and whether the row shows an
     * image.
     */
    public static class MessageListAdapter extends RecyclerView.Adapter{
        private static final int VIEW_TYPE_MESSAGE_SENT=1;
        private static final int VIEW_TYPE_MESSAGE_RECEIVED=2;

        /**
         * Built in onCreate from the static messages list, so this is the same list that removeAt
         * edits through messages.
         */
        private List<Message> messageList;
        ViewMessageActivity context;

        public MessageListAdapter(List<Message> messageList,ViewMessageActivity context)
        {
            this.messageList=messageList;
            this.context=context;
        }

        /**
         * Holder for item_message_sent. It shows either the text or, for prefixed content, the
         * image stored at the path after the prefix.
         */
        private class SentMessageHolder extends RecyclerView.ViewHolder
        {
            TextView message;
            CheckBox selected;
            ImageView imageView;
            ConstraintLayout sentView;
            SentMessageHolder(View view)
            {
                super(view);

                message=(TextView)view.findViewById(R.id.text_message_body);
                selected=(CheckBox)view.findViewById(R.id.selected);
                imageView=(ImageView)view.findViewById(R.id.sent_image);
                sentView=(ConstraintLayout)view.findViewById(R.id.sent_view);
            }

            /**
             * Compares the first 25 characters with the prefix one by one and stops at the first
             * mismatch; a string shorter than 25 can never match.
             */
            boolean containsPrefix(String toCheck)
            {
                if(toCheck.length()<25)
                    return false;
                boolean contains=true;
                for(int i=0;i<25;i++)
                {
                    if(toCheck.charAt(i)!=prefix.charAt(i))
                    {
                        contains=false;
                        break;
                    }
                }


                return contains;
            }

            /**
             * Puts a recycled row back into text mode. A holder that last showed an image would
             * otherwise keep the image visible and the text hidden.
             */
            void hideImage()
            {
                if(this.message.getVisibility()==View.GONE)
                    this.message.setVisibility(View.VISIBLE);
                if(this.imageView.getVisibility()==View.VISIBLE)
                    imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(null);
            }
            /**
             * Strips the 25-character prefix to get the file path, switches the row to image mode,
             * re-anchors the checkbox to the image and loads the file with Picasso at 240x240. For
             * example, the prefix followed by /storage/Pictures/a.jpg gives the path
             * /storage/Pictures/a.jpg.
             */
            void setImage(String withPrefix)
            {
                StringBuilder sb=new StringBuilder();
                for(int i=25;i<withPrefix.length();i++)
                    sb.append(withPrefix.charAt(i));
                String path=sb.toString();

                File imageFile = new File(path);

                if(message.getVisibility()==View.VISIBLE)
                    message.setVisibility(View.GONE);
                if(imageView.getVisibility()==View.GONE)
                    imageView.setVisibility(View.VISIBLE);

                // Copies the row's current constraints, connects the checkbox to sent_image
                // instead of the text, and applies the result back to sent_view.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(sentView);
                constraintSet.connect(R.id.selected, ConstraintSet.BOTTOM, R.id.sent_image, ConstraintSet.TOP);
                constraintSet.connect(R.id.selected, ConstraintSet.TOP, R.id.sent_image, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.selected, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID ,ConstraintSet.RIGHT );
                constraintSet.applyTo(sentView);


                // A file that does not exist shows the loadfail drawable. The tap-to-open listener
                // is attached only after Picasso reports a successful load.
                if (imageFile.exists()) {

                    //Just a regular image~ load and display normally

                    Picasso.get()
                            .load(imageFile)
                            .resize(240,240)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // The file is handed to a viewer as a FileProvider
                                            // content URI under the
                                            // com.example.android.fileprovider authority. The
                                            // read-grant flag lets the receiving app open that
                                            // URI.
                                            intent.setDataAndType(FileProvider.getUriForFile(context, "com.example.android.fileprovider", imageFile), "image/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            context.startActivity(intent);
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception e) {

                                    imageView.setImageResource(R.drawable.loadfail);
                                }
                            });
                } else {
                    //Show the error cloud
                    Picasso.get()
                            .load(R.drawable.loadfail)
                            .into(imageView);
                }
                // Long-pressing an image enters delete mode: the delete button appears, camera and
                // gallery fade out, deleteShowing is set, and every row is rebound so all
                // checkboxes appear. Returning false leaves the event unconsumed.
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!context.deleteShowing) {
                            if (context.delete.getVisibility() == View.GONE) {
                                context.delete.setVisibility(View.VISIBLE);
                                context.delete.startAnimation(context.fadeIn);
                            }
                            if (context.camera.getVisibility() == View.VISIBLE) {
                                context.camera.startAnimation(context.fadeOut);
                                context.camera.setVisibility(View.GONE);
                            }
                            if (context.gallery.getVisibility() == View.VISIBLE) {
                                context.gallery.startAnimation(context.fadeOut);
                                context.gallery.setVisibility(View.GONE);
                            }
                            context.deleteShowing = true;
                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });

            }
            /**
             * Animates only when the checkbox actually goes from hidden to visible, so rebinding a
             * row that is already in delete mode does not replay the animation.
             */
            void showSelector()
            {
                if(selected.getVisibility()==View.GONE)
                {
                    selected.setVisibility(View.VISIBLE);
                    selected.startAnimation(context.enterRight);
                }
            }

            void hideSelector()
            {
                if(selected.getVisibility()==View.VISIBLE)
                {
                    selected.startAnimation(context.fadeOut);
                    selected.setVisibility(View.GONE);
                }
            }
            boolean isChecked()
            {
                return selected.isChecked();
            }
            /**
             * The content decides between image and text mode, and deleteShowing decides whether
             * the checkbox shows. The checked state is restored from toBeDeleted because a
             * recycled view keeps whatever state its checkbox last had.
             */
            void bind(Message message,int thisPosition)
            {

                if(containsPrefix(message.getContent()))
                {
                    setImage(message.getContent());

                }
                else
                {
                    this.message.setText(message.getContent());
                    hideImage();
                }

                if(context.deleteShowing==true)
                {
                    showSelector();
                    // isToBeDeleted returns an index into toBeDeleted, or -1 when absent, so any
                    // value other than -1 means this position is selected.
                    selected.setChecked(context.isToBeDeleted(thisPosition)!=-1);
                }
                else
                {
                    hideSelector();
                }

                this.message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(context.deleteShowing==false)
                        {
                            if(context.delete.getVisibility()==View.GONE)
                            {
                                context.delete.setVisibility(View.VISIBLE);
                                context.delete.startAnimation(context.fadeIn);
                            }
                            if(context.camera.getVisibility()==View.VISIBLE)
                            {
                                context.camera.startAnimation(context.fadeOut);
                                context.camera.setVisibility(View.GONE);
                            }
                            if(context.gallery.getVisibility()==View.VISIBLE)
                            {
                                context.gallery.startAnimation(context.fadeOut);
                                context.gallery.setVisibility(View.GONE);
                            }

                            context.deleteShowing=true;

                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });

                // thisPosition is captured at bind time. After a removal, removeAt's range
                // notification rebinds the later rows, so their listeners get updated positions.
                selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selected.isChecked())
                        {
                            // toBeDeleted and isAnImage grow together, so the same index describes
                            // one selection. The image flag comes from whether this row is
                            // currently showing its image.
                            context.toBeDeleted.add(thisPosition);

                            if(imageView.getVisibility()==View.VISIBLE)
                                context.isAnImage.add(true);
                            else
                                context.isAnImage.add(false);
                        }
                        else
                        {
                            // Unchecking removes the entry at the same index from both lists,
                            // keeping them aligned. With an int argument, remove works by index,
                            // not by value.
                            int index=context.isToBeDeleted(thisPosition);
                            if(index!=-1)
                            {
                                context.toBeDeleted.remove(index);
                                context.isAnImage.remove(index);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Holder for item_message_received. It goes through the same steps as SentMessageHolder,
         * using received_image and receive_view.
         */
        private class ReceiveMessageHolder extends RecyclerView.ViewHolder
        {
            CheckBox selected;
            TextView message;
            ImageView imageView;
            ConstraintLayout receiveView;
            ReceiveMessageHolder(View view)
            {
                super(view);

                message=(TextView)view.findViewById(R.id.text_message_body);
                selected=(CheckBox)view.findViewById(R.id.selected);
                imageView=(ImageView)view.findViewById(R.id.received_image);
                receiveView=(ConstraintLayout)view.findViewById(R.id.receive_view);
            }
            /**
             * Same 25-character prefix test as the sent holder's containsPrefix.
             */
            boolean containsPrefix(String toCheck)
            {
                if(toCheck.length()<25)
                    return false;
                boolean contains=true;
                for(int i=0;i<25;i++)
                {
                    if(toCheck.charAt(i)!=prefix.charAt(i))
                    {
                        contains=false;
                        break;
                    }
                }
                return contains;
            }
            void hideImage()
            {
                if(this.message.getVisibility()==View.GONE)
                    this.message.setVisibility(View.VISIBLE);
                if(this.imageView.getVisibility()==View.VISIBLE)
                    imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(null);
            }
            /**
             * Same steps as the sent holder's setImage, with the checkbox constraints tied to
             * received_image inside receive_view.
             */
            void setImage(String withPrefix)
            {
                StringBuilder sb=new StringBuilder();
                for(int i=25;i<withPrefix.length();i++)
                    sb.append(withPrefix.charAt(i));
                final String path=sb.toString();

                File imageFile = new File(path);

                if(message.getVisibility()==View.VISIBLE)
                    message.setVisibility(View.GONE);
                if(imageView.getVisibility()==View.GONE)
                    imageView.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(receiveView);
                constraintSet.connect(R.id.selected, ConstraintSet.BOTTOM, R.id.received_image, ConstraintSet.TOP);
                constraintSet.connect(R.id.selected, ConstraintSet.TOP, R.id.received_image, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.selected, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID ,ConstraintSet.RIGHT );
                constraintSet.applyTo(receiveView);

                // A missing file shows the loadfail drawable, and only a successful load attaches
                // the listener that opens the image in a viewer.
                if (imageFile.exists()) {

                    //Just a regular image~ display normally
                    Picasso.get()
                            .load(imageFile)
                            .resize(240,240)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(FileProvider.getUriForFile(context, "com.example.android.fileprovider", imageFile), "image/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            context.startActivity(intent);
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception e) {

                                    imageView.setImageResource(R.drawable.loadfail);
                                }
                            });
                }
                else {
                    //Show red cloud

                    Picasso.get()
                            .load(R.drawable.loadfail)
                            .into(imageView);

                }
                // Same long-press entry into delete mode as for sent images, rebinding all rows so
                // their checkboxes appear.
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (context.deleteShowing == false) {
                            if (context.delete.getVisibility() == View.GONE) {
                                context.delete.setVisibility(View.VISIBLE);
                                context.delete.startAnimation(context.fadeIn);
                            }
                            if (context.camera.getVisibility() == View.VISIBLE) {
                                context.camera.startAnimation(context.fadeOut);
                                context.camera.setVisibility(View.GONE);
                            }
                            if (context.gallery.getVisibility() == View.VISIBLE) {
                                context.gallery.startAnimation(context.fadeOut);
                                context.gallery.setVisibility(View.GONE);
                            }
                            context.deleteShowing = true;
                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });



            }
            void showSelector()
            {
                if(selected.getVisibility()==View.GONE)
                {
                    selected.setVisibility(View.VISIBLE);
                    selected.startAnimation(context.enterRight);
                }
            }
            void hideSelector()
            {
                if(selected.getVisibility()==View.VISIBLE)
                {
                    selected.startAnimation(context.fadeOut);
                    selected.setVisibility(View.GONE);
                }
            }
            boolean isChecked()
            {
                return selected.isChecked();
            }
            /**
             * Same binding as the sent holder: the content decides text or image, and
             * deleteShowing decides the checkbox and restores its checked state.
             */
            void bind(Message message,int thisPosition)
            {
                if(containsPrefix(message.getContent()))
                {
                    setImage(message.getContent());

                }
                else
                {
                    this.message.setText(message.getContent());
                    hideImage();
                }

                if(context.deleteShowing==true)
                {
                    showSelector();
                    selected.setChecked(context.isToBeDeleted(thisPosition)!=-1);
                }
                else
                {
                    hideSelector();

                }

                this.message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(context.deleteShowing==false)
                        {
                            if(context.delete.getVisibility()==View.GONE)
                            {
                                context.delete.setVisibility(View.VISIBLE);
                                context.delete.startAnimation(context.fadeIn);
                            }
                            if(context.camera.getVisibility()==View.VISIBLE)
                            {
                                context.camera.startAnimation(context.fadeOut);
                                context.camera.setVisibility(View.GONE);
                            }
                            if(context.gallery.getVisibility()==View.VISIBLE)
                            {
                                context.gallery.startAnimation(context.fadeOut);
                                context.gallery.setVisibility(View.GONE);
                            }
                            context.deleteShowing=true;
                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });

                // Adds or drops this position together with its image flag, keeping toBeDeleted
                // and isAnImage index-aligned.
                selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selected.isChecked())
                        {
                            context.toBeDeleted.add(thisPosition);
                            if(imageView.getVisibility()==View.VISIBLE)
                                context.isAnImage.add(true);
                            else
                                context.isAnImage.add(false);
                        }
                        else
                        {
                            int index=context.isToBeDeleted(thisPosition);
                            if(index!=-1)
                            {
                                context.toBeDeleted.remove(index);
                                context.isAnImage.remove(index);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Same prefix test the holders use, available to removeAt without a holder.
         */
        boolean messageIsImage(String message)
        {
            if(message.length()<25)
                return false;
            boolean contains=true;
            for(int i=0;i<25;i++)
            {
                if(message.charAt(i)!=prefix.charAt(i))
                {
                    contains=false;
                    break;
                }
            }
            return contains;
        }
        /**
         * Removes one message at its current position, optionally deleting its image file first.
         * It then notifies the RecyclerView and stores the shortened list back into the
         * allMessages entry. A caller removing several rows must allow for the shift after each
         * removal; the delete button's handler does this by subtracting the number of rows already
         * removed.
         */
        public void removeAt(int position)
        {
            String content=messages.get(position).getContent();
            // The file is touched only when the user ticked the delete-images box and the content
            // carries the prefix.
            if(context.deleteImages && messageIsImage(content))
            {

                StringBuilder sb=new StringBuilder();
                for(int i=25;i<content.length();i++)
                {
                    sb.append(content.charAt(i));
                }
                String imagePath=sb.toString();
                File imageFile=new File(imagePath);
                Uri imageUri=Uri.fromFile(imageFile);


                if (imageFile.exists()) {
                    // After a successful delete, a media-scanner broadcast for the file's URI
                    // updates the device's media index. A failed delete only shows a toast; the
                    // message is still removed below.
                    if(imageFile.delete())
                    {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(imageUri);
                        context.sendBroadcast(mediaScanIntent);
                    }
                    else
                        Toast.makeText(context,"Unable to delete images.",Toast.LENGTH_LONG).show();
                }

            }


            // messages and messageList are one list here, so removing through messages changes
            // what getItemCount reports.
            messages.remove(position);
            notifyItemRemoved(position);
            // Rebinds every row after the removed one so their captured positions move down by
            // one. For example, removing position 3 from 10 messages leaves size 9, and the range
            // from 3 with count 6 covers rows 3 to 8.
            notifyItemRangeChanged(position,messageList.size()-position);
            MessageFragment.allMessages.get(context.position).updateContent(messages,context.position);
        }

        @Override
        public int getItemCount()
        {
            return messageList.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Received messages map to VIEW_TYPE_MESSAGE_RECEIVED (2) and all others to
            // VIEW_TYPE_MESSAGE_SENT (1); onCreateViewHolder and onBindViewHolder switch on
            // exactly these two values.
            if(messageList.get(position).isReceived())
                return VIEW_TYPE_MESSAGE_RECEIVED;
            else
                return VIEW_TYPE_MESSAGE_SENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view;
            if(viewType==VIEW_TYPE_MESSAGE_SENT)
            {
                view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent,parent,false);
                return new ViewMessageActivity.MessageListAdapter.SentMessageHolder(view);
            }
            else if(viewType==VIEW_TYPE_MESSAGE_RECEIVED)
            {
                view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received,parent,false);
                return new ViewMessageActivity.MessageListAdapter.ReceiveMessageHolder(view);
            }

            // Reached only for a view type other than the two that getItemViewType returns.
            return null;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position)
        {
            Message message=messageList.get(position);

            // The holder's own view type picks the cast, and it matches the holder class
            // onCreateViewHolder built for that type.
            switch(holder.getItemViewType())
            {
                case VIEW_TYPE_MESSAGE_RECEIVED:
                    ((ViewMessageActivity.MessageListAdapter.ReceiveMessageHolder)holder).bind(message,position);
                    break;
                case VIEW_TYPE_MESSAGE_SENT:
                    ((ViewMessageActivity.MessageListAdapter.SentMessageHolder)holder).bind(message,position);
                    break;
            }

        }
    }

    /**
     * Scrolls smoothly to the last message whenever items are inserted. Both sent and received
     * messages use notifyItemInserted, so both trigger it. It is registered in onCreate and
     * unregistered when leaving through onBackPressed.
     */
    final RecyclerView.AdapterDataObserver scrollDown= new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {

            super.onItemRangeInserted(positionStart, itemCount);

            recyclerView.smoothScrollToPosition(messages.size()-1);
        }
    };

    /**
     * Linear search that returns the index of position in toBeDeleted, or -1 when it is absent or
     * the list is null or empty. Comparing an Integer with an int unboxes it, so values are
     * compared, not references.
     */
    public int isToBeDeleted(int position)
    {
        if(toBeDeleted==null || toBeDeleted.size()<=0)
            return -1;
        for(int i=0;i<toBeDeleted.size();i++)
        {
            if(toBeDeleted.get(i)==position)
                return i;
        }
        return -1;
    }
    /**
     * True if any selected message was flagged as an image. Only the presence of a true entry
     * matters here, not the order of the list.
     */
    public boolean toBeDeletedContainsImage()
    {
        for(int i=0;i<isAnImage.size();i++)
        {
            if(isAnImage.get(i)==true)
                return true;
        }
        return false;
    }

    /**
     * Reads the conversation index and aborts with a dialog if it is missing. Otherwise it wires
     * the views, buttons and animations, points the static messages list at the allMessages entry,
     * attaches the adapter and loads the top picture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_message);
        vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Created before the position check, so isToBeDeleted and onBackPressed find empty lists
        // even on the error path.
        toBeDeleted=new ArrayList<>();
        isAnImage=new ArrayList<>();
        position= getIntent().getIntExtra("MessageSetPosition",-1);

        // Without a valid index there is nothing to show. OK on the dialog goes back, and the
        // early return leaves the views and static fields unset.
        if(position==-1)
        {
            //Handle error

            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Error Receiving Messages");
            builder.setMessage("Unable to Load Messages. Please try again later.");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // deleteShowing is still false here, so onBackPressed takes its leaving
                    // branch; with position -1, it skips unregistering the observer.
                    onBackPressed();                }
            });
            builder.create().show();
            return;
        }
        messageViewInFront=true;
        this.instance=this;
        notificationHandler=new NotificationHandler();
        sendButton=(Button)findViewById(R.id.button_chatbox_send);
        chatBox=(EditText)findViewById(R.id.edittext_chatbox);
        delete=(ImageView)findViewById(R.id.delete_button);
        gallery=(ImageView)findViewById(R.id.gallery_button);//The gallery image is meant for image picking
        camera=(ImageView)findViewById(R.id.camera_button);//The camera image is meant for picture taking


        profileImage=(ImageView)findViewById(R.id.topPicture);



        heading=(TextView)findViewById(R.id.heading);

        fadeIn = AnimationUtils.loadAnimation(this,R.anim.properfadein);
        fadeOut = AnimationUtils.loadAnimation(this,R.anim.properfadeout);
        enterRight = AnimationUtils.loadAnimation(this,R.anim.enter_right);

        // May be null, in which case the heading keeps its layout default (see below).
        messageName=getIntent().getStringExtra("MessageName");


        //sendButton listener for when the message is actually sent
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toSend=chatBox.getText().toString();
                // The field toSend is overwritten on each click with the current box text, which
                // sendString then checks.
                sendString(toSend);

                if(clearMessage)//If there was an error sending message, clearMessage will be false
                    chatBox.setText("");
                else
                    clearMessage=true;
            }
        });

        // Deletes the selected messages after a confirmation dialog. An empty selection does
        // nothing, and the Help conversation refuses any deletion with a message.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //information about deletion not applying to Help message

                if(id.equals("Help") && toBeDeleted!=null && toBeDeleted.size()>0)
                {


                    AlertDialog.Builder builder=new AlertDialog.Builder(ViewMessageActivity.this);
                    builder.setMessage("Unable to delete Tutorial Messages.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();                }
                    });

                    AlertDialog cancelAlert=builder.create();
                    cancelAlert.show();
                    return;
                }

                if(toBeDeleted!=null && toBeDeleted.size()>0)
                {
                    String message;
                    // The dialog text counts the selection, for example "Delete 3 Messages?", and
                    // uses the singular form for exactly one.
                    if(toBeDeleted.size()==1)
                        message="Delete Message?";
                    else
                        message="Delete "+toBeDeleted.size()+" Messages?";



                    AlertDialog.Builder builder=new AlertDialog.Builder(ViewMessageActivity.this);
                    builder.setTitle("CONFIRMATION");
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    // The delete-images checkbox appears only when some selected message is an
                    // image. It starts from the last deleteImages choice and updates that field on
                    // every click.
                    if(toBeDeletedContainsImage())
                    {
                        final CheckBox imageDeleteOption=new CheckBox(ViewMessageActivity.this);
                        imageDeleteOption.setText(getResources().getText(R.string.deleteImages));
                        imageDeleteOption.setChecked(deleteImages);

                        builder.setView(imageDeleteOption);

                        imageDeleteOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteImages=imageDeleteOption.isChecked();
                            }
                        });
                    }
                    builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Sorts positions ascending, so each earlier removal shifts every
                            // later selected row down by exactly one.
                            Collections.sort(toBeDeleted, new Comparator<Integer>() {
                                @Override
                                public int compare(Integer o1, Integer o2)
                                {

                                    return o1-o2;
                                }
                            });

                            for(int i=0;i<toBeDeleted.size();i++)
                            {
                                // Subtracting i allows for the i rows already removed, all of
                                // which were above this one. For selections 2, 5 and 7, it removes
                                // 2, then 5-1=4 (the old 5), then 7-2=5 (the old 7).
                                messageListAdapter.removeAt(toBeDeleted.get(i)-i);//to account for the changing positions
                            }

                            // Clearing both lists ends the selection. deleteShowing stays true, so
                            // the checkboxes remain until back is pressed.
                            toBeDeleted.clear();
                            isAnImage.clear();

                            // An emptied conversation is removed from allMessages and the screen
                            // closes through finish, without going through onBackPressed.
                            if(messageListAdapter.getItemCount()==0) {
                                //Uh oh messages no longer exist so we have to start back with the options view screen

                                MessageFragment.allMessages.get(position).removeOne(position);//Removing the now empty message set
                                finish();
                            }

                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();                }
                    });

                    AlertDialog cancelAlert=builder.create();
                    cancelAlert.show();


                }
            }
        });

        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//Image picking from gallery

                // The gallery picker needs WRITE_EXTERNAL_STORAGE. If it is not granted, the
                // request carries IMAGEVIEWER_PERMISSION so onRequestPermissionsResult can open
                // the picker once granted. The explanation dialog comes first when the system
                // reports that the user declined before.
                if(ContextCompat.checkSelfPermission(ViewMessageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(ViewMessageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {

                        AlertDialog.Builder builder=new AlertDialog.Builder(ViewMessageActivity.this);
                        builder.setMessage("Application will be unable to send or receive Images without the permission to read and write to EXTERNAL STORAGE");
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                ActivityCompat.requestPermissions(ViewMessageActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},IMAGEVIEWER_PERMISSION);

                            }
                        });

                        AlertDialog cancelAlert=builder.create();
                        cancelAlert.show();
                    }
                    else
                    {
                        //request permission
                        ActivityCompat.requestPermissions(ViewMessageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},IMAGEVIEWER_PERMISSION);
                    }

                }
                else
                {
                    // The picked image's content URI comes back in onActivityResult under
                    // IMAGE_PICKED.
                    Intent imageViewerIntent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                    startActivityForResult(imageViewerIntent,IMAGE_PICKED);


                }
            }
        });
        // Same permission flow as the gallery button, but it uses CAMERA_PERMISSION so the result
        // handler launches the camera instead.
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//Picture taking from camera

                if(ActivityCompat.checkSelfPermission(ViewMessageActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(ViewMessageActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        AlertDialog.Builder builder=new AlertDialog.Builder(ViewMessageActivity.this);
                        builder.setMessage("Application will be unable to send or receive Images without the permission to read and write to EXTERNAL STORAGE");
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                ActivityCompat.requestPermissions(ViewMessageActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},CAMERA_PERMISSION);
                            }
                        });
                        AlertDialog cancelAlert=builder.create();
                        cancelAlert.show();
                    }
                    else
                        ActivityCompat.requestPermissions(ViewMessageActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},CAMERA_PERMISSION);
                }
                else
                {
                    // The camera is launched only if an app can handle the capture intent and
                    // createFile succeeded. The camera writes into that file through the
                    // FileProvider URI passed as EXTRA_OUTPUT.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // Besides returning the file, createFile stores its path in
                            // createdFilePath, which onActivityResult needs when the photo comes
                            // back.
                            photoFile = createFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            ex.printStackTrace();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                    "com.example.android.fileprovider",
                                    photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, IMAGE_TAKEN);
                        }
                    }

                }


            }
        });

        if(messageName!=null)
        {
            // The heading is only set when the name is non-null; otherwise the layout's default
            // heading text stays.
            heading.setText(messageName);
            heading.setTextSize(25);
            heading.setGravity(Gravity.BOTTOM);
        }

        id=getIntent().getStringExtra("MessageIdentification");//messages will be matched by this id if the user receives messages


        messages=MessageFragment.allMessages.get(position).getContent();//since the actual object will need to be edited, otherwise changes will not be saved

        recyclerView=(RecyclerView)findViewById(R.id.message_list);
        // instance was set above to this activity; the adapter reaches the activity's views,
        // animations and selection lists through it.
        messageListAdapter=new MessageListAdapter(messages,instance);
        // Registered before any insert, so later sends and receipts scroll into view. The
        // scrollToPosition below jumps straight to the newest message when the screen opens.
        messageListAdapter.registerAdapterDataObserver(scrollDown);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));//Decides how the list is laid out
        recyclerView.setAdapter(messageListAdapter);
        recyclerView.scrollToPosition(messages.size()-1);


        // A missing extra becomes the "null" sentinel, which loadTopImage maps to the placeholder.
        topPictureAddress=getIntent().getStringExtra("DisplayPictureName");
        if(topPictureAddress==null)
            topPictureAddress="null";

        loadTopImage();


        if(id.equals("Help"))//If the message being viewed is the Help Guide message
        {
            sendButton.setEnabled(false);//Replies to the Help Guide message are disabled
        }


    }

    /**
     * Finishes the action that was waiting for permission: request code 2 opens the gallery picker
     * and code 3 launches the camera. A denied result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode==IMAGEVIEWER_PERMISSION)
        {
            // An empty grantResults array means the request was interrupted, hence the length
            // check before reading the first result.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Intent imageViewerIntent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                startActivityForResult(imageViewerIntent,IMAGE_PICKED);

            }
        }
        else if(requestCode==CAMERA_PERMISSION)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Same camera launch as the camera button's granted branch, including createFile
                // storing createdFilePath.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(this,
                                "com.example.android.fileprovider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, IMAGE_TAKEN);
                    }
                }

            }
        }

    }

    /**
     * Creates an empty .jpg in the public Pictures directory. Its name is JPEG_ plus the current
     * time in yyyyMMdd_HHmmss form and an underscore, followed by the unique part that
     * createTempFile adds. Its absolute path is saved in createdFilePath. An IOException
     * propagates, and the caller then skips the camera launch.
     */
    private File createFile()throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path so the taken image can be scanned and sent
        createdFilePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Broadcasts a media scan for the photo at createdFilePath so it shows up in the device
     * gallery. It must run after createFile has set that path.
     */
    private void addImageToGallery() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(createdFilePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }
    /**
     * Handles the two image results. A gallery pick is turned into a file path through MediaStore,
     * while a camera capture already has its path in createdFilePath. Either way, the path gets
     * the prefix and goes through sendString like text.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_PICKED && resultCode == RESULT_OK) {//Image picked from GALLERY

                if(this.id.equals("Help"))//Image messages cannot be sent to tutorial messages
                {
                    Toast.makeText(this, "Cannot Respond to TUTORIAL Message", Toast.LENGTH_LONG).show();
                    return;
                }
                Uri imageUri = data.getData();
                // A single space means "no usable path". It stays that way when the cursor is null
                // or empty, or when the DATA value is null.
                String picturePath=" ";
                if (null == imageUri) {
                    return;
                }
                // Queries the DATA column, which holds the file system path behind the picked
                // image's content URI.
                Cursor cursor = getContentResolver().query(imageUri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                if (cursor == null) {
                    System.out.println("URI Invalid");
                } else if (!cursor.moveToFirst()) {
                    System.out.println("URI okay but no entry found");
                    cursor.close();
                } else {
                    picturePath = cursor.getString(0);
                    if (picturePath == null)
                        picturePath = " ";
                    System.out.println("File Path : " + picturePath);
                    File imageFile = new File(picturePath);
                    // The existence check only logs. A path to a missing file is still sent, and
                    // the sent holder then shows loadfail for it.
                    if (imageFile.exists()) {
                        System.out.println("File Exists");

                    } else {
                        System.out.println("File not found");
                    }
                    cursor.close();
                }

                if(picturePath.equals(" "))//no file was found behind the pick: nothing to send
                    return;
                // Prefixing marks the string as an image, so sendString skips the slash limit and
                // the holders show it as a picture.
                picturePath=prefix+picturePath;
                sendString(picturePath);


        }
        else if (requestCode==IMAGE_TAKEN && resultCode==RESULT_OK && createdFilePath!=null)//Image taken from CAMERA
        {

            // The photo is scanned into the gallery before the Help check, so it is kept even when
            // sending is refused.
            addImageToGallery();
            if(this.id.equals("Help"))//Image messages cannot be sent to tutorial messages
            {
                Toast.makeText(this, "Cannot Respond to TUTORIAL Message", Toast.LENGTH_LONG).show();
                return;
            }


            sendString(prefix+createdFilePath);
        }
    }
    /**
     * Draws the peer's picture into profileImage as a 155x155 circle. The addimage drawable is
     * used when the path is the "null" sentinel or the file does not exist. It then sets a click
     * listener that opens ImageViewActivity with a shared-element transition.
     */
    private void loadTopImage()
    {
        // The listener captures this final copy, so each new path needs another call to
        // re-register it, which updateDisplayPicture and removeDisplayPicture make.
        final String filePath=topPictureAddress;
        if(!filePath.equals("null"))
        {
            File file=new File(filePath);
            if(file.exists())
            {
                Picasso.get()
                        .load(file)
                        .resize(155,155)
                        .transform(new CircleTransformation())
                        .into(profileImage);
            }
            else
            {
                Picasso.get()
                        .load(R.drawable.addimage)
                        .resize(155,155)
                        .transform(new CircleTransformation())
                        .into(profileImage);
            }
        }
        else
        {
            Picasso.get()
                    .load(R.drawable.addimage)
                    .resize(155,155)
                    .transform(new CircleTransformation())
                    .into(profileImage);
        }
        
        // Shared-element transitions exist from Lollipop on. The name must match the
        // "viewTransition" string passed to makeSceneTransitionAnimation below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The key which is used here is "viewTransition"
            profileImage.setTransitionName("viewTransition");
            }
            final Context context=this;
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent picIntent=new Intent(context,ImageViewActivity.class);
                // Passes the picture path and the peer id, plus the SentFromMessageView and
                // ScreenNumber extras, both set to 1.
                picIntent.putExtra("SentFromMessageView",1);
                picIntent.putExtra("DisplayPath",filePath);
                picIntent.putExtra("Address",id);
                picIntent.putExtra("ScreenNumber",1);

                ActivityOptionsCompat options=ActivityOptionsCompat.makeSceneTransitionAnimation(ViewMessageActivity.this,profileImage,"viewTransition");

                // Older versions start the activity without the transition options bundle.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    context.startActivity(picIntent,options.toBundle());

                }
                else
                    context.startActivity(picIntent);

            }
        });
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so the flag is false whenever another screen
        // covers this one.
        messageViewInFront=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        messageViewInFront=true;
    }

    /**
     * Back has two meanings. In delete mode it leaves that mode: camera and gallery come back, the
     * selection is dropped and all rows are rebound. Otherwise it clears currentIdViewing,
     * unregisters scrollDown and closes the screen.
     */
    @Override
    public void onBackPressed() {
        if(deleteShowing)//We are in the middle of deleting messages, so this back press is meant to undo stuff
        {
            if(delete.getVisibility()==View.VISIBLE)
            {
                delete.startAnimation(fadeOut);
                delete.setVisibility(View.GONE);
            }
            if(camera.getVisibility()==View.GONE)
            {
                camera.setVisibility(View.VISIBLE);
                camera.startAnimation(fadeIn);
            }
            if(gallery.getVisibility()==View.GONE)
            {
                gallery.setVisibility(View.VISIBLE);
                gallery.startAnimation(fadeIn);
            }
            toBeDeleted.clear();
            isAnImage.clear();
            deleteShowing=false;
            // Rebinding runs every holder's bind with deleteShowing false, which hides each
            // checkbox.
            messageListAdapter.notifyDataSetChanged();
        }
        else//We're not in the middle of deleting messages, so this back press means leaving this screen
        {
            // Clears MessageFragment.currentIdViewing before this screen finishes.
            MessageFragment.currentIdViewing=null;
            if(position!=-1)//a screen that could not load its messages registered no observer
                messageListAdapter.unregisterAdapterDataObserver(scrollDown);
            // Sets MainActivity.mainInFront back to true before this screen finishes.
            MainActivity.mainInFront=true;
            finish();
        }

    }

}
