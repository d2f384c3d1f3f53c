package com.example.pricesmart.socialparty;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//This class represents one of the MainActivity's Main Screen Pages
public class MessageFragment extends Fragment implements Serializable {

    //Header prepended to the first message of a new conversation
    public final transient String MESSAGE_HEADER = "THE BLUETOOTH NETWORK v1.0\n";

    //The Setup for the ArrayLists, Adapters and Layout Managers
    public static ArrayList<MessageSet> allMessages;
    /**
     * Views, adapters, animations, streams and the context are transient so they stay out of the
     * stored file when a MessageSet drags its enclosing fragment into serialization. After
     * reading, they come back as null or false.
     */
    private transient RecyclerView recyclerView;
    public transient MessageListAdapter messageListAdapter;

    //ImageView containing the Delete Button to show and hide
    public transient ImageView delete;

    //TextView for When no New Messages Exist
    public transient TextView noMessages;

    //Animations for hiding views
    transient Animation fadeOut, slideRight;
    //Animations for showing views
    transient Animation enterRight, fadeIn;

    //Flags for delete mode, whether messages can be saved and whether the newest chat should be opened
    public transient boolean deleteShowing = false;
    public transient boolean canSave = true;
    public transient boolean openMessaging = false;

    //Arraylist that stores the Indexes of Items that are to be deleted
    transient ArrayList<Integer> toBeDeleted;

    //The File Name for the Text-Based message storage file
    private final String FILE_NAME = "MessageStorage.txt";
    public transient File messageFile = null;

    //File Input and Output Streams for storing and retrieving messages
    transient FileInputStream fileInput = null;
    transient FileOutputStream fileOutput = null;

    //The Context of the MainActivity
    public transient Context context;

    //Identifier of the chat currently open in ViewMessageActivity
    public static String currentIdViewing;

    //hideDelete leaves delete mode by hiding the delete button and clearing all selections

    public void hideDelete() {
        // The fade only plays when the button is actually visible, so leaving delete mode twice
        // does not animate a hidden button.
        if (delete.getVisibility() == View.VISIBLE) {
            delete.startAnimation(fadeOut);
            delete.setVisibility(View.GONE);
        }
        toBeDeleted.clear();
        deleteShowing = false;
        // Rebinds every row so the selection boxes are hidden again.
        messageListAdapter.notifyDataSetChanged();
    }

    //int isToBeDeleted checks if a Position in the list has been selected and ready to be deleted

    public int isToBeDeleted(int position) {
        // Returns the index inside toBeDeleted of the first entry equal to position, or -1 when
        // that position is not selected or nothing is selected. The Integer is unboxed, so values
        // are compared, not references.
        if (toBeDeleted != null && toBeDeleted.size() > 0)
            for (int i = 0; i < toBeDeleted.size(); i++)
                if (toBeDeleted.get(i) == position)
                    return i;

        return -1;
    }

    //searchID finds the correct position in All Messages for a particular MessageSet

    public int searchID(String identification) {
        // Returns the index of the first set whose identifier matches, or -1 for no match, a null
        // list or an empty list.
        if (allMessages != null && allMessages.size() > 0)
            for (int i = 0; i < allMessages.size(); i++)
                if (allMessages.get(i).getIdentifier().equals(identification))
                    return i;

        return -1;
    }

    //getNumberNewMessages returns the current number of new messages

    public int getNumberNewMessages() {
        int total = 0;
        // Requires allMessages to be non-null. An empty list gives 0.
        for (int i = 0; i < allMessages.size(); i++) {
            total += allMessages.get(i).getNewMessages();
        }
        return total;
    }

    //Essentially creates completely seperate and distinct instances of every message and every messageSet in the provided ArrayList

    ArrayList<MessageSet> makeMessagesReadable(ArrayList<MessageSet> oldMessages) {
        // Every set is rebuilt through the constructor inside this instance, so each new
        // MessageSet belongs to the current fragment. Sets read from the file point at a
        // deserialized fragment whose transient adapter and views are null, and addMessages and
        // updateContent would then call through those null fields.
        ArrayList<MessageSet> newMessages = new ArrayList<>();
        if (oldMessages != null && oldMessages.size() > 0) {
            for (MessageSet messageSet : oldMessages) {
                ArrayList<Message> newContent = new ArrayList<>();
                for (Message message : messageSet.content)
                    newContent.add(new Message(message.getContent(), message.isReceived));
                MessageSet newMessageSet;
                if (messageSet.getMessageName() == null) // Depending on whether or not there is a set Message Name
                    newMessageSet = new MessageSet(newContent, messageSet.getIdentifier());
                else
                    newMessageSet = new MessageSet(newContent, messageSet.getIdentifier(), messageSet.getMessageName());

                // Both constructors set the unread count to 1, so the stored count has to be
                // copied over explicitly.
                newMessageSet.setNewMessages(messageSet.getNewMessages());
                newMessages.add(newMessageSet);
            }
        }
        return newMessages;
    }


    //fileExists determines if the File in the String[] of Files Names exists in the context's file directory and returns the appropriate boolean value

    boolean fileExists(String[] fileList) {
        // Linear scan of the directory listing, returning true on the first exact name match.
        for (String string : fileList)
            if (string.equals(FILE_NAME))
                return true;

        return false;
    }

    //setFile sets the File to the given File in the constant and creates the appropriate File in the context's actual File Directory when not available

    public void setFile() {
        if (getActivity() != null) {
            File file = new File(getActivity().getFilesDir(), FILE_NAME);
            //This if-statement will only execute if the text-based message-storage file does not exist
            if (!fileExists(getActivity().fileList())) {
                // messageFile is assigned whenever no storage file was listed, even if creating it
                // fails. onCreateView uses that non-null value to pick the first-launch path.
                messageFile = file;
                try {
                    //createNewFile returns true when the file was created
                    if (file.createNewFile()) {
                        //Do nothing
                    } else {
                        //The file could not be created, so messages cannot be saved
                        canSave = false;
                        // When the file already exists, createNewFile returns false. This branch
                        // is only reached after fileExists reported it missing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("ERROR STORING MESSAGES");
                        builder.setMessage("An error occurred when attempting to create a message storage system.\nMessages will therefore not be saved.");
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //saveMessages writes ArrayList<MessageSet> allMessages using ObjectOutputStream to the File in MessageFragment's constant variable

    public void saveMessages() {
        if (getActivity() != null) {
            // Nothing to save to so this if statement is to prevent Null Pointer Exceptions
            if (canSave) {

                //Assigning fileOutput to the file messages are to be stored in using it's name as found in the constant variable
                try {
                    // MODE_PRIVATE replaces the previous contents, so the file always holds
                    // exactly one serialized list.
                    fileOutput = getActivity().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                } catch (FileNotFoundException e) {
                    // Once the file cannot be opened, canSave stays false and every later call to
                    // saveMessages does nothing.
                    canSave = false;
                    e.printStackTrace();
                }

                try {
                    //Instancing an ObjectStream for I/O
                    ObjectOutputStream outStream = new ObjectOutputStream(fileOutput);
                    //Writing the serializable list of messages to the File
                    outStream.writeObject(allMessages);
                    //Closing the Object Stream After Fully Writing
                    outStream.close();
                } catch (IOException exception) {
                    //Stack Trace with Exception messaging if something does not function as expected
                    exception.printStackTrace();
                } finally {
                    if (fileOutput != null) {
                        try {
                            //Ending the use of the fileOutput class
                            fileOutput.close();
                        } catch (IOException incompleteStream) {
                            //Stack Trace with Exception messaging if something does not function as expected
                            incompleteStream.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    //loadMessages populates the ArrayList<MessageSet> allMessages using ObjectInputStream from the File in Message Fragment's constant variables

    public void loadMessages() {
        if (getActivity() != null) {
            //Assigning fileInput to the MessageStorage file (declared in the class)
            try {
                fileInput = getActivity().openFileInput(FILE_NAME);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                //Instancing an ObjectStream for I/O
                ObjectInputStream objectInput = new ObjectInputStream(fileInput);
                //Reading the serializable list of messages from the File
                //It preserves the structure of the object so the messages are ready for usage
                allMessages = (ArrayList<MessageSet>) objectInput.readObject();
                //Closing the Object Stream after Fully Reading
                objectInput.close();
            } catch (IOException e) {
                //Stack Trace with Exception messaging if something does not function as expected
                e.printStackTrace();

                //Messages Reset Dialog
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("MESSAGES HAVE BEEN RESET");
                    builder.setMessage("Messaging features have been improved and are therefore no longer compatible with older versions.\n" +
                            "Therefore to avoid unexpected behaviors and crashes the Messaging Screen has been reset.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                // After an unreadable file, the list is replaced with only the tutorial chat, and
                // the save below overwrites the stored file with it.
                allMessages = new ArrayList<>();

                //Adding the help stuff into the new messaging screen
                {
                    ArrayList<Message> content = new ArrayList<>();
                    content.add(new Message(getResources().getString(R.string.warnings), false));
                    content.add(new Message(getResources().getString(R.string.tutorial), false));
                    content.add(new Message(getResources().getString(R.string.tutorialPartTwo), false));

                    // The identifier "Help" is what showTutorial searches for to find this chat
                    // again.
                    MessageSet entry = new MessageSet(content, "Help", "TUTORIAL");
                    allMessages.add(entry);
                }
                saveMessages();
            } catch (ClassNotFoundException e) {
                //Stack Trace with Exception messaging if something does not function as expected
                e.printStackTrace();
                //Messages Reset Dialog
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("MESSAGES HAVE BEEN RESET");
                    builder.setMessage("Messaging features have been improved and are therefore no longer compatible with older versions.\n " +
                            "Therefore to avoid unexpected" +
                            "behaviors the Messaging Screen has been reset.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                allMessages = new ArrayList<>();

                //Adding the help stuff into the new messaging screen
                {
                    ArrayList<Message> content = new ArrayList<>();
                    content.add(new Message(getResources().getString(R.string.warnings), false));
                    content.add(new Message(getResources().getString(R.string.tutorial), false));
                    content.add(new Message(getResources().getString(R.string.tutorialPartTwo), false));

                    MessageSet entry = new MessageSet(content, "Help", "TUTORIAL");
                    allMessages.add(entry);
                }
                saveMessages();
            } finally {
                //Ensuring that the input file has been successfully closed
                if (fileInput != null) {
                    try {
                        // Runs whether reading succeeded or not, and only when the file was
                        // opened.
                        fileInput.close();
                    } catch (IOException e) {
                        //Stack Trace with Exception messaging if something does not function as expected
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //onReceive places a received message into the MessageSet of its sender
    //and creates a new MessageSet when the sender has none yet

    public void onReceive(String content, String sender) {
        //Check's if the sender is already a part of any existing messageSets
        int position = searchID(sender);
        if (position != -1) {
            // When the sender's chat is the one open, the text goes straight to
            // ViewMessageActivity and this set adopts that activity's list. Nothing is counted as
            // unread and no notification is pushed.
            if (sender.equals(currentIdViewing)) {
                ViewMessageActivity.setReceivedString(content);
                allMessages.get(position).updateContent(ViewMessageActivity.messages, position);
            } else {
                //Updating the Notification Icon
                MainActivity.getInstance().pushNotification(getNumberNewMessages() + 1);

                //adds the content to a messageSet has already been made
                allMessages.get(position).addMessages(content);

                // getChildAt returns null when no child view exists at that index, and then only
                // the stored count is updated. addMessages has already requested a full rebind.
                View view = recyclerView.getChildAt(position);
                if (view != null) {
                    RecyclerView.ViewHolder temp = recyclerView.getChildViewHolder(view);
                    if (temp != null)
                        ((MessageListAdapter.GroupMessageHolder) temp).setAsUnread(allMessages.get(position).getNewMessages());
                }
            }
        } else {
            //hiding the no messages text
            if (noMessages.getVisibility() == View.VISIBLE) {
                noMessages.startAnimation(fadeOut);
                noMessages.setVisibility(View.GONE);
            }
            //Updating the Notification Icon
            MainActivity.getInstance().pushNotification(getNumberNewMessages() + 1);
            //creates a new messagesSet to store the content of the messages received
            ArrayList<Message> entry = new ArrayList<>();
            entry.add(new Message(content, true));
            //creates a new messageSet that will store the entry
            MessageSet setEntry = new MessageSet(entry, sender);
            //saves the messageSet to the MessageFragmentActivity's Arraylist

            allMessages.add(setEntry);
            // The set was appended, so the inserted row is always the last index.
            messageListAdapter.notifyItemInserted(allMessages.size() - 1);
            saveMessages();
        }
    }

    public void showTutorial() {
        int position = searchID("Help");
        if (position != -1) {
            openConversation(position);
        } else {
            //hiding the no messages text
            if (noMessages.getVisibility() == View.VISIBLE) {
                noMessages.startAnimation(fadeOut);
                noMessages.setVisibility(View.GONE);
            }
            // Setting this flag makes bind open the chat once the newly appended last item is
            // bound. It must be set before notifyItemInserted triggers that bind, and the list
            // scrolls to that item so it is bound.
            openMessaging = true;
            ArrayList<Message> content = new ArrayList<>();
            content.add(new Message(getResources().getString(R.string.warnings), false));
            content.add(new Message(getResources().getString(R.string.tutorial), false));
            content.add(new Message(getResources().getString(R.string.tutorialPartTwo), false));
            MessageSet entry = new MessageSet(content, "Help", "TUTORIAL");
            allMessages.add(entry);
            messageListAdapter.notifyItemInserted(allMessages.size() - 1);
            recyclerView.scrollToPosition(allMessages.size() - 1);
            saveMessages();
        }
    }

    // Only rows on screen have a bound holder, so a row scrolled out of view is bound to a
    // holder of its own before its chat opens.
    private void openConversation(int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            holder = messageListAdapter.createViewHolder(recyclerView, messageListAdapter.getItemViewType(position));
            messageListAdapter.bindViewHolder(holder, position);
        }
        ((MessageListAdapter.GroupMessageHolder) holder).messagingScreen();
    }

    //newMessage joins a conversation by creating a new messageSet using the identifier and opens a messaging screen

    public void newMessage(String identifier) {
        int position = searchID(identifier);
        if (position != -1) {
            openConversation(position);
        } else {
            //hiding the no messages text
            if (noMessages.getVisibility() == View.VISIBLE) {
                noMessages.startAnimation(fadeOut);
                noMessages.setVisibility(View.GONE);
            }

            openMessaging = true;
            ArrayList<Message> content = new ArrayList<>();
            // The opening message of a new conversation is marked as received and carries
            // MESSAGE_HEADER before the warnings text.
            content.add(new Message(MESSAGE_HEADER + getResources().getString(R.string.warnings), true));
            MessageSet entry = new MessageSet(content, identifier);
            allMessages.add(entry);
            messageListAdapter.notifyItemInserted(allMessages.size() - 1);
            recyclerView.scrollToPosition(allMessages.size() - 1);
            saveMessages();
        }
    }

    //Default New Fragment Instance Generator
    public static MessageFragment newInstance(int page, String title) {
        MessageFragment fragmentFirst = new MessageFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    //Retrieving Data if it exists
    private transient int page;
    private transient String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to page 0 when the argument is missing.
            page = getArguments().getInt("someInt", 0);
            title = getArguments().getString("someTitle");
        }
    }

    //Layout Creation

    private transient AdView messageAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        // This must be assigned before setFile and loadMessages, because their dialogs and the
        // animations below are built from this context.
        context = getActivity();

        //Initialise text file to store messages only if it's not already initialised an doesn't already exists
        setFile();

        delete = v.findViewById(R.id.delete_button);
        noMessages = v.findViewById(R.id.no_new_messages);

        enterRight = AnimationUtils.loadAnimation(context, R.anim.enter_right);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.properfadein);
        slideRight = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.properfadeout);

        toBeDeleted = new ArrayList<>();

        //Listener for what to do when the user presses the delete button
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checking to see if there is anything to be deleted
                if (toBeDeleted != null && toBeDeleted.size() > 0) {
                    //String for delete confirmation depending on the number of chats being deleted
                    String str;
                    if (toBeDeleted.size() == 1)
                        str = "Delete Chat?";
                    else
                        str = "Delete " + toBeDeleted.size() + " Chats?";

                    //Creating the alertDialog
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle("CONFIRMATION");
                    builder.setMessage(str);
                    builder.setCancelable(false);

                    //If the user presses the delete button the entry should be removed
                    builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //This series of commands sort the positions to be deleted from least to greatest

                            Collections.sort(toBeDeleted, new Comparator<Integer>() {
                                @Override
                                public int compare(Integer o1, Integer o2) {
                                    // Subtraction cannot overflow here because the values are list
                                    // positions, so they are never negative.
                                    return o1 - o2;
                                }
                            });

                            //This for loop actually removes all of the entries
                            for (int i = 0; i < toBeDeleted.size(); i++)
                                messageListAdapter.removeAt(toBeDeleted.get(i) - i);
                            hideDelete();
                            //shows a message to user when no entry exists
                            if (messageListAdapter.getItemCount() == 0 && noMessages.getVisibility() == View.GONE) {
                                // Only shown when the last chat was removed and the empty-state
                                // text is currently hidden.
                                noMessages.setVisibility(View.VISIBLE);
                                noMessages.startAnimation(fadeIn);
                            }
                        }
                    });
                    //cancels popup when user selects no
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });


        //Creation of ArrayList of Type Message Set for Storing All Messages in Fragment
        allMessages = new ArrayList<>();
        //Loading Messages from Message File in File Directory if previously stored otherwise automatically saving messages to File
        if (messageFile != null) {
            ArrayList<Message> content = new ArrayList<>();
            content.add(new Message(getResources().getString(R.string.warnings), false));
            content.add(new Message(getResources().getString(R.string.tutorial), false));
            content.add(new Message(getResources().getString(R.string.tutorialPartTwo), false));
            MessageSet entry = new MessageSet(content, "Help", "TUTORIAL");
            allMessages.add(entry);
            saveMessages();
        } else {
            loadMessages();
            allMessages = makeMessagesReadable(allMessages);
            // The adapter is only created further down in this method, so the refresh is posted to
            // run 2500 ms later, by which time messageListAdapter has been assigned.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            messageListAdapter.notifyDataSetChanged();
                        }
                    }, 2500);
        }
        //Creating a Layout Manager specifying stackFromEnd and reverseLayout to make Recycler View work as an attachment to bottom list-view
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        // Reverse layout draws the list from its last index toward its first.
        layoutManager.setReverseLayout(true);

        //Setting up the Recycler View for the Messaging Screen
        recyclerView = v.findViewById(R.id.message_groups);

        //Assigning the Group Adapter to the Recycler View
        messageListAdapter = new MessageListAdapter(allMessages, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageListAdapter);
        if (messageListAdapter.getItemCount() == 0 && noMessages.getVisibility() == View.GONE)
            noMessages.setVisibility(View.VISIBLE);

        // The ad view is only looked up and loaded when advertisements are enabled.
        if (MainActivity.showAdvertisements) {
            messageAd = v.findViewById(R.id.messagead);
            AdRequest request = new AdRequest.Builder().build();
            messageAd.loadAd(request);
        }
        return v;
    }

    /*
    MessageSet Object designed specifically for Recycler View Functionality and Logic
    that stores an Arraylist of Messages that represents a single conversation in the Messaging Fragment
     */
    public class MessageSet implements Serializable {
        //The messages of this conversation
        private ArrayList<Message> content;
        /**
         * MessageSet is an inner class, so each instance holds a reference to its enclosing
         * MessageFragment. Serializing allMessages therefore also writes that fragment's
         * non-transient fields, which is why the fragment is Serializable and its views, adapter
         * and streams are marked transient.
         */
        private String identifier, messageName;
        private int newMessages;

        public MessageSet(ArrayList<Message> content, String identifier) {
            this.content = content;
            this.identifier = identifier;
            this.messageName = null;
            // A freshly created conversation counts as one unread message.
            newMessages = 1;
        }

        public MessageSet(ArrayList<Message> content, String identifier, String messageName) {
            this.content = content;
            this.identifier = identifier;
            this.messageName = messageName;
            this.newMessages = 1;
        }

        public String getMessageName() {
            return messageName;
        }

        public void setMessageName(String messageName) {
            this.messageName = messageName;
        }

        public ArrayList<Message> getContent() {
            return content;
        }

        /**
         * An empty conversation yields null rather than a string.
         */
        public String getLastMessage() {
            if (content.size() > 0)
                return content.get(content.size() - 1).getContent();
            else
                return null;
        }

        public void addMessages(String message) {
            Message entry = new Message(message, true);
            this.content.add(entry);
            // The adapter is told to rebind and the set is saved, so the stored unread count stays
            // in step with the list.
            messageListAdapter.notifyDataSetChanged();
            newMessages++;
            saveMessages();
        }

        public int getNewMessages() {
            return newMessages;
        }

        public void resetNewMessages() {
            this.newMessages = 0;
        }

        public void setNewMessages(int newMessages) {
            this.newMessages = newMessages;
        }

        /**
         * This stores the given list reference itself, so the set and the caller share one list
         * afterwards.
         */
        public void updateContent(ArrayList<Message> newMessages, int position) {
            this.content = newMessages;
            messageListAdapter.notifyItemChanged(position);
            saveMessages();
        }

        public void removeOne(int position) {
            // The holder is found by adapter position, and its selection is cleared before the row
            // is removed. A row scrolled out of view has no holder.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);

            if (holder != null) {
                ((MessageListAdapter.GroupMessageHolder) holder).resetCheck();
                ((MessageListAdapter.GroupMessageHolder) holder).hideSelector();
            }
            messageListAdapter.removeAt(position);
            //shows a message when there's no messages
            if (messageListAdapter.getItemCount() == 0 && noMessages.getVisibility() == View.GONE) {
                noMessages.setVisibility(View.VISIBLE);
                noMessages.startAnimation(fadeIn);
            }
            saveMessages();
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    //This Sub-class specifies Message Sets for Group Recycler View(s)
    public class MessageListAdapter extends RecyclerView.Adapter {
        private List<MessageSet> setList;
        private static final int VIEW_TYPE_GROUP = 1;
        private Context context;

        //Constructor for Group Adapter
        public MessageListAdapter(List<MessageSet> setList, Context context) {
            this.setList = setList;
            this.context = context;
        }

        //This is simply a list size descriptor
        @Override
        public int getItemCount() {
            return setList.size();
        }

        //Creating the View Holder given the group_message layout
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_message_item, parent, false);
            return new MessageListAdapter.GroupMessageHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageSet messageSet = setList.get(position);
            ((MessageListAdapter.GroupMessageHolder) holder).bind(messageSet, position, context);
        }

        public void removeAt(int position) {
            setList.remove(position);
            notifyItemRemoved(position);
            // Click listeners capture the position at bind time, so every row from the removed
            // position onward is rebound to pick up its shifted index.
            notifyItemRangeChanged(position, allMessages.size() - position);
            saveMessages();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same group layout, so there is only one view type.
            return VIEW_TYPE_GROUP;
        }

        //Sub-Class ViewHolder that Represents a viewHolder for each view in the Recycler View

        class GroupMessageHolder extends RecyclerView.ViewHolder {

            //Variables needed for setting the message
            TextView message;
            TextView messageName;
            ImageView profileImage;
            CheckBox selected;
            TextView newMessages;

            //Integer Value That Stores the Position in the Recycler View Adapter
            int position;

            //Stores a MessageSet for each of the View Holder's
            MessageSet messageSet;

            //Context used to open the messaging screen
            Context myContext;

            //GroupMessageHolder Constructor (This is all it needs to do, create the correct references)
            GroupMessageHolder(View intialiser) {
                super(intialiser);
                message = intialiser.findViewById(R.id.group_message_body);
                selected = intialiser.findViewById(R.id.selected);
                newMessages = intialiser.findViewById(R.id.new_messages);
                messageName = intialiser.findViewById(R.id.group_message_name);
                profileImage = intialiser.findViewById(R.id.profileImage);
            }
            void showSelector() {
                if (selected.getVisibility() == View.GONE) {
                    selected.setVisibility(View.VISIBLE);
                    selected.startAnimation(enterRight);
                }
            }
            void hideSelector() {
                if (selected.getVisibility() == View.VISIBLE) {
                    selected.startAnimation(slideRight);
                    selected.setVisibility(View.GONE);
                }
            }
            boolean isChecked() {
                return selected.isChecked();
            }
            void resetCheck() {
                selected.setChecked(false);
            }

            //Method to change colour of recycler view and update number of new messages

            void setAsUnread(int newMessagesInt) {
                message.setTextColor(getResources().getColor(R.color.colorAccent));
                newMessages.setText(String.valueOf(newMessagesInt));
                if (newMessages.getVisibility() == View.INVISIBLE)
                    newMessages.setVisibility(View.VISIBLE);
            }

            void setAsRead() {
                message.setTextColor(getResources().getColor(R.color.white));
                if (newMessages.getVisibility() == View.VISIBLE) {
                    newMessages.setVisibility(View.INVISIBLE);
                    newMessages.setText(getResources().getString(R.string.placeHolder));
                }
            }

            void messagingScreen() {
                // The unread count is cleared and saved before the screen opens, so the stored
                // file never keeps a count for a chat already read.
                this.setAsRead();
                this.messageSet.resetNewMessages();
                saveMessages();
                if (this.myContext != null) {
                    // onReceive compares senders against this value to send incoming messages to
                    // the open chat instead of counting them as unread.
                    currentIdViewing = this.messageSet.getIdentifier();
                    Intent messageActivity = new Intent(this.myContext, ViewMessageActivity.class);
                    messageActivity.putExtra("MessageSetPosition", this.position);
                    messageActivity.putExtra("MessageIdentification", this.messageSet.getIdentifier());
                    this.myContext.startActivity(messageActivity);
                }
            }

            /**
             * Reports whether the message starts with a fixed 25-character marker. Such messages
             * are shown with the image label instead of their text.
             */
            boolean isImage(String messageContent) {
                String checkChars = "NWCO7GkatuGnOHXiEA0sEb0fw";
                if (messageContent.length() < checkChars.length())
                    return false;
                for (int i = 0; i < checkChars.length(); i++) {
                    //Checks checkChars and the entry's first 25 Characters
                    if (messageContent.charAt(i) != checkChars.charAt(i))
                        return false;
                }
                return true;
            }

            void loadImage(final String identifier) {
                String address = MainActivity.getInstance().getDisplayPictureAddress(identifier);
                final String path = address;
                // The literal string "null" marks a contact with no stored picture, and the
                // placeholder image is shown instead.
                if (!address.equals("null")) {
                    File destination = new File(address);
                    if (destination.exists()) {
                        // Both the picture and the placeholder are scaled to 155 by 155 pixels
                        // before the circle transformation.
                        Picasso.get().load(destination).resize(155, 155)
                                .transform(new CircleTransformation()).into(profileImage);
                    } else {
                        Picasso.get().load(R.drawable.addimage).resize(155, 155)
                                .transform(new CircleTransformation()).into(profileImage);
                    }
                } else {
                    Picasso.get().load(R.drawable.addimage).resize(155, 155)
                            .transform(new CircleTransformation()).into(profileImage);
                }

                // setTransitionName exists only from API 21, so older devices skip the
                // shared-element name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    profileImage.setTransitionName("viewTransition");

                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context != null && getActivity() != null) {
                            Intent actualPage = new Intent(context, ImageViewActivity.class);
                            actualPage.putExtra("DisplayPath", path);
                            actualPage.putExtra("Address", identifier);
                            actualPage.putExtra("ScreenNumber", 1);

                            ImageView sharedView = profileImage;
                            String transitionName = "viewTransition";

                            ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(getActivity(), sharedView, transitionName);

                            // The scene transition bundle is only passed on API 21 and above.
                            // Older versions start the activity without it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                context.startActivity(actualPage, transitionActivityOptions.toBundle());
                            } else {
                                context.startActivity(actualPage);
                            }
                        }
                    }
                });
            }

            //Binds a MessageSet to this holder and sets up its listeners
            void bind(final MessageSet messageSet, final int position, final Context context) {

                //Initiallising the reference variable
                this.messageSet = messageSet;
                this.position = position;
                this.myContext = context;

                //Setting the Text of the Holder
                if (isImage(messageSet.getLastMessage()))
                    this.message.setText(getResources().getString(R.string.imageShow));
                else
                    this.message.setText(messageSet.getLastMessage());

                if (messageSet.getNewMessages() > 0) {
                    // This reads the count through allMessages at this position, which is the same
                    // set when the adapter's list is allMessages.
                    this.setAsUnread(allMessages.get(position).getNewMessages());
                } else
                    this.setAsRead();

                String messageName = messageSet.getMessageName();
                //making the name exceptional by changing it's colour
                this.messageName.setTextColor(getResources().getColor(R.color.colorAccent));
                if (messageName != null)
                    this.messageName.setText(messageName);
                else
                    this.messageName.setText(getResources().getString(R.string.initialName));

                // Each rebind in delete mode ticks the box only when the row is in toBeDeleted.
                if (deleteShowing) {
                    showSelector();
                    selected.setChecked(isToBeDeleted(position) != -1);
                } else
                    hideSelector();

                loadImage(messageSet.getIdentifier());

                //Creating the onClick listener specifying the functionality upon a short tap
                message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setAsRead();
                        messageSet.resetNewMessages();
                        saveMessages();
                        if (context != null) {
                            currentIdViewing = messageSet.getIdentifier();
                            Intent messageActivity = new Intent(context, ViewMessageActivity.class);
                            messageActivity.putExtra("MessageSetPosition", position);
                            messageActivity.putExtra("MessageIdentification", messageSet.getIdentifier());
                            messageActivity.putExtra("MessageName", messageSet.getMessageName());
                            messageActivity.putExtra("DisplayPictureName", MainActivity.getInstance().getDisplayPictureAddress(messageSet.getIdentifier()));
                            context.startActivity(messageActivity);
                        }
                    }
                });

                //Creating the onLong Click listener specifying the functionality when a long click is performed
                message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!deleteShowing) {
                            if (delete.getVisibility() == View.GONE) {
                                delete.setVisibility(View.VISIBLE);
                                delete.startAnimation(fadeIn);
                            }
                            deleteShowing = true;
                            // Rebinding every row makes each one show its selection box.
                            MessageListAdapter.this.notifyDataSetChanged();
                        }
                        return true;
                    }
                });

                // The selection box records or withdraws this row's position in toBeDeleted.
                selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selected.isChecked()) {
                            // Ticking adds the position and unticking removes only its first
                            // occurrence.
                            toBeDeleted.add(position);
                        } else {
                            int index = isToBeDeleted(position);
                            if (index != -1)
                                toBeDeleted.remove(index);
                        }
                    }
                });

                // A long press on the name opens a one-line text dialog for renaming this
                // conversation.
                this.messageName.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final EditText e = new EditText(context);
                        e.setInputType(InputType.TYPE_CLASS_TEXT);
                        e.setMaxLines(1);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("NAME CHANGE");
                        builder.setMessage("Enter new message name below.");
                        builder.setView(e);
                        builder.setCancelable(true);
                        builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String entry = e.getText().toString();
                                // Blank or whitespace-only names are rejected, and the previous
                                // name, or the default one, is shown again.
                                if (!entry.trim().isEmpty()) {
                                    GroupMessageHolder.this.messageName.setText(entry);
                                    messageSet.setMessageName(entry);
                                    saveMessages();
                                } else {
                                    if (messageSet.getMessageName() != null)
                                        GroupMessageHolder.this.messageName.setText(messageSet.getMessageName());
                                    else
                                        GroupMessageHolder.this.messageName.setText(getResources().getString(R.string.initialName));
                                }
                            }
                        });
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
                // The flag is cleared before opening, so only one messaging screen is launched for
                // the new conversation.
                if (openMessaging && position == allMessages.size() - 1) {
                    openMessaging = false;
                    messagingScreen();
                }
            }
        }
    }

    //Message Object

    public static class Message implements Serializable {
        private boolean isReceived;
        private String messageContent;

        public Message(String messageContent, boolean isReceived) {
            this.isReceived = isReceived;
            this.messageContent = messageContent;
        }

        public String getContent() {
            return messageContent;
        }

        public boolean isReceived() {
            return isReceived;
        }
    }
}
