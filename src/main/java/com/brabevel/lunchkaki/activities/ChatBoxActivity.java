/*
 * Runs the screen for one two-person chat: it loads message history over HTTP in pages, keeps a
 * chat WebSocket connected, sends typed messages and typing-status frames, and merges incoming
 * socket frames into the message list. Each message is held in the adapter's data list as a JSON
 * string, oldest first, and first_message_id and last_message_id are the cursors for fetching
 * older and newer messages. Much of the state is static (chat_id, the cursors, last_online and the
 * shared adapter field), so the static fetch and display methods can run without an instance.
 * chat_id must be set before the screen starts, and onCreate must assign the shared adapter before
 * displayMessagesNew or removeLoadingIcon run. The text of last_online also serves as connection
 * state: while it reads "Connecting..." sending is blocked and the check loop keeps trying to
 * reconnect.
 */
package com.brabevel.lunchkaki.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ChatBoxAdapter;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.ChatHelper;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;
import com.brabevel.lunchkaki.services.ForegroundCheckTask;
import com.brabevel.lunchkaki.services.SoundService;
import com.brabevel.lunchkaki.services.WebSocketService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener; each pull loads one more page of older messages
 * through onRefresh.
 */
public class ChatBoxActivity extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Generation number for check_chat_connection loops: each onCreate increments it, and a
     * running loop stops at its next tick once its captured number no longer matches.
     */
    private static int countID = 0;
    /**
     * Static, so the socket handler and the static helpers can read and set it; its text doubles
     * as the partner's presence and the connection state.
     */
    public static TextView last_online;
    public static AlertDialog.Builder report_dialog;
    /**
     * first_message_id is the id of the oldest loaded message and is the paging cursor for older
     * pages; last_message_id is the newest and is the cursor for getMessagesNew; chat_id must be
     * set before this activity starts.
     */
    public static String pending_chat_id, first_message_id, last_message_id, chat_id;
    private ChatBoxAdapter mAdapter;
    private TextView edit_chat, clear_all_chat, done_chat;
    /**
     * 1 while edit mode is on and 0 otherwise; it is static so code outside this class can read
     * it.
     */
    public static int allow_edit = 0;
    private LinearLayout form_chat_box;
    private EditText textchat_txt;
    /**
     * While true, emptying the input sends a not-typing frame; typing the first character sets it
     * back to true.
     */
    private boolean allow_reset = true;
    private ImageView avatar;
    /**
     * chat is this chat's locally stored record, recieve_user is the partner's stored profile, and
     * jsonuser is the parsed signed-in user whose user_id goes into every outgoing frame.
     */
    private JSONObject chat, recieve_user, jsonuser;
    private SuperListview mList;
    /**
     * Index of this chat's unsent draft inside arr_last_chat_messages, or -999 when the chat has
     * no draft entry yet.
     */
    public int last_message_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the shared edit flag so a new chat screen never starts in edit mode left over
        // from an earlier one.
        allow_edit = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_no_bottom);
        super.handleBody(R.layout.activity_chat_box);
        // Registers the screen in the history that onBackPressed later scans.
        ActivityHistoryManager.addNewActivity(this);
        super.handleHeader(R.layout.layout_header_chat_box);
        // chat_id is read here already, so it has to be set before this activity is launched.
        super.handleChatBackground(R.id.chat_background, ChatHelper.chatBackground(chat_id));
        form_chat_box = findViewById(R.id.form_chat_box);
        // The adapter's backing list starts empty and is filled with one JSON string per message.
        ArrayList<String> datas = new ArrayList<>();
        mAdapter = new ChatBoxAdapter(ChatBoxActivity.this, datas);
        mList = findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        // A pull on the list calls onRefresh, which requests the next older page.
        mList.setRefreshListener(this);
        mList.setRefreshingColor(android.R.color.holo_orange_light,android.R.color.holo_blue_light,
                android.R.color.holo_green_light,android.R.color.holo_red_light);

        avatar = findViewById(R.id.btn_avatar);
        textchat_txt = findViewById(R.id.textchat_txt);
        edit_chat = findViewById(R.id.edit_chat);
        TextView empty_message = findViewById(R.id.empty_message);
        empty_message.setVisibility(View.GONE);
        clear_all_chat = findViewById(R.id.clear_all);
        done_chat = findViewById(R.id.done);
        avatar.setOnClickListener(onClickAvatar);
        ((TextView) findViewById(R.id.page_title)).setOnClickListener(onClickAvatar);
        textchat_txt.addTextChangedListener(onChangeEditText());
        textchat_txt.setOnClickListener(onClickInput);
        ImageButton send_button = findViewById(R.id.send_button);
        send_button.setOnClickListener(clickSend());
        edit_chat.setOnClickListener(clickEdit());
        clear_all_chat.setOnClickListener(clickClearAll());
        done_chat.setOnClickListener(clickDone());
        TextView report = findViewById(R.id.report);
        report.setOnClickListener(clickReport());
        // Records which chat this screen was opened for, in a static field other code can read.
        pending_chat_id = chat_id;

        // Restore the unsent draft text for this chat, if any
        try {
            // A lookup result of -999 means no draft exists; if anything here throws (chat_id
            // being null, for example), the search screen is started, yet onCreate carries on.
            last_message_index = getIndexJsonObjectByKey(arr_last_chat_messages, "chat_id", chat_id.toString());
            if (last_message_index != -999) {
                textchat_txt.setText(arr_last_chat_messages.getJSONObject(last_message_index).getString("message"));
            }
        } catch (Exception e) {
            startActivity(new Intent(self, SearchKakiActivity.class));
            e.printStackTrace();
        }

        last_online = findViewById(R.id.last_online);
        // The status starts as "Connecting..." until the socket handler reports the partner's
        // status, and sending stays disabled until then.
        last_online.setText("Connecting...");
        try {
            // Parses the signed-in user once; its user_id is used in the socket address and in
            // every frame this screen sends.
            jsonuser = new JSONObject(user.myself.toString());
            // With an empty chat_id nothing is loaded: no record, no messages and no unread reset.
            if(chat_id.length() > 0) {
                Chats chatsObj = new Chats(ChatBoxActivity.this.self);
                chat = chatsObj.getChatById(chat_id);
                if(chat != null) {
                    Users usersObj = new Users(ChatBoxActivity.this.self);
                    recieve_user = usersObj.getUserById(chat.getString("user_id"));
                    if(recieve_user != null) {
                        ((TextView) findViewById(R.id.page_title)).setText(recieve_user.getString("display_name"));
                        ImageDownloader imageDownloader = new ImageDownloader(avatar);
                        imageDownloader.execute(recieve_user.getString("avatar_file_name"));
                    }
                }
                // Resets both cursors: "0" for the newest id and the "999999999" value, which
                // displayMessages treats as meaning no page has been loaded yet.
                last_message_id = "0";
                first_message_id = "999999999";
                // getMessages reads first_message_id, so the two resets above must come before
                // this call.
                getMessages(chat.getString("chat_id"));
                // Refreshes the footer counter shortly after the screen opens.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            new User().getFooterNumber();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
                // After one second, scrolls to the newest message and marks the chat as seen
                // locally by clearing its label and unread count.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mList.getList().setSelection(mAdapter.data.size() - 1);
                        try {
                            // && binds tighter than ||, so the footer refreshes when the unread
                            // count is neither empty nor "0", or when the label is non-empty;
                            // unread "3" with label "" refreshes, while unread "0" with label ""
                            // skips.
                            if(!chat.getString("unread_message").equals("") && !chat.getString("unread_message").equals("0") || !chat.getString("label").equals("")) {
                                new User().getFooterNumber();
                            }
                            ArrayList<String> updateKeys = new ArrayList<>();
                            updateKeys.add("label");
                            updateKeys.add("unread_message");
                            ArrayList<String> updateValues = new ArrayList<>();
                            updateValues.add("");
                            updateValues.add("0");
                            new Chats(gif_self).updateChatByParams("chat_box", chat_id, updateKeys, updateValues);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Publishes this adapter through the shared static field that the static
        // displayMessagesNew and removeLoadingIcon cast back to ChatBoxAdapter.
        adapter = mAdapter;

        // Without a network connection a dialog appears, and its OK button opens the system Wi-Fi
        // settings.
        if(!AbstractActivity.isNetworkAvailable(AbstractActivity.gif_self)) {
            new AlertDialog.Builder(AbstractActivity.gif_self)
                    .setMessage("Please enable your internet connection!")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent dialogIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            AbstractActivity.gif_self.startActivity(dialogIntent);
                        }
                    })
                    .show();
        }
        // Starts a new reconnect loop under a fresh generation number, so any loop from an earlier
        // chat screen stops at its next tick.
        check_chat_connection(++this.countID);
        // Subscribes to chat socket frames; each frame is parsed and merged into this screen's
        // list.
        handlerOnChatMessage();
    }

    /**
     * Tries to reconnect the chat socket while this screen is the current activity, the app is in
     * the foreground, a user is signed in and the status still reads "Connecting...", then
     * schedules itself again every 3 seconds. For example, if a second chat screen raises countID
     * to 2, the loop holding 1 finds 1 != 2 on its next tick, logs "Chat No Check" and ends.
     */
    public void check_chat_connection(final int internal_count) {
        Log.e("Websocket", "Chat Check");
        if(this.gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity")
                && (last_online.getText().equals("Connecting..."))
                && AbstractActivity.user != null
                && user != null
                && user.myself != null
                && this.chat_id != null
                && new ForegroundCheckTask().isAppOnForeground(this.gif_self)) {
            // Without a network the connect attempt is skipped, and the next tick tries again.
            if(AbstractActivity.isNetworkAvailable(this.gif_self)) {
                try {
                    Log.e("Websocket", "Chat Restart");
                    // The socket address is built from this chat's id and the signed-in user's id;
                    // a JSON error only skips this attempt.
                    WebSocketService.connectChatWebSocket("ws://chatbox.app.example/chats/" + this.chat_id + "-" + jsonuser.getString("user_id") + "-receive");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Keep checking while this chat (or the partner's profile) is shown and no newer check loop has started
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The loop also keeps running while the partner's profile screen is in front, so
                // it survives that detour from the chat.
                if((gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity")
                        || gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity"))
                        && AbstractActivity.user != null
                        && AbstractActivity.user.myself != null
                        && ChatBoxActivity.this.chat_id != null
                        && internal_count == ChatBoxActivity.this.countID) {
                    ChatBoxActivity.this.check_chat_connection(internal_count);
                } else {
                    Log.e("Websocket", "Chat No Check");
                }
            }
        }, 3000);
    }

    /**
     * Asks the HTTP task for one page of up to 20 messages, using first_message_id as the cursor;
     * the task runs asynchronously, so nothing is returned here.
     */
    public static void getMessages(String chat_id) throws JSONException {
        JSONObject paramsChat = new JSONObject();
        paramsChat.put("chat_id", chat_id);
        paramsChat.put("message_id", first_message_id);
        paramsChat.put("limit", "20");
        new HttpHelpers.getMessageChatBox().execute(paramsChat);
    }

    /**
     * Puts a page of messages on top of the list. Each message is inserted at index 0, so an array
     * given newest first ends up in time order, and first_message_id ends as the id of the array's
     * last element. Example: [m30, m29, m28] becomes data [m28, m29, m30] with first_message_id
     * "28", and on the newest page last_message_id is "30".
     */
    public void displayMessages(JSONArray messages) {
        try {
            if(messages.length() > 0) {
                JSONObject message;
                // Only the newest page sets the newest-message marker and the preview, not an older one (pull to refresh)
                boolean newest_page = first_message_id.equals("999999999");
                for (int i = 0; i < messages.length(); i++) {
                    message = (JSONObject) messages.get(i);
                    first_message_id = message.getString("message_id");
                    // Inserting at the front keeps older pages above the messages already shown.
                    mAdapter.data.add(0, message.toString());
                    if(i == 0 && newest_page) {
                        last_message_id = message.getString("message_id");
                        ArrayList<String> updateKeys = new ArrayList<>();
                        updateKeys.add("conversation");
                        ArrayList<String> updateValues = new ArrayList<>();
                        updateValues.add(message.getString("conversation"));
                        // Saves the newest message's text as the chat's stored conversation
                        // preview.
                        new Chats(gif_self).updateChatByParams("chat_box", chat_id, updateKeys, updateValues);
                    }
                }
                // The adapter is notified once per page rather than once per message.
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for every message after last_message_id, up to 999 of them, to catch up on what arrived
     * while the screen was stopped.
     */
    public static void getMessagesNew(String chat_id) throws JSONException {
        JSONObject paramsChat = new JSONObject();
        paramsChat.put("chat_id", chat_id);
        paramsChat.put("message_id", last_message_id);
        paramsChat.put("limit", "999");
        new HttpHelpers.getMessageChatBoxNew().execute(paramsChat);
    }

    /**
     * Announces that this user has entered the chat. While is_open_box is false it reschedules
     * itself every 10 ms with no upper limit, and once the socket is open it sends a single go-in
     * status frame with typing set to 0.
     */
    public static void markGoIn(String chat_id) throws JSONException {
        // Retry until the chat socket is open
        if(!WebSocketService.is_open_box) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        markGoIn(chat_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 10);
            return;
        }
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("chat_message", "check_chat_box_information_go_in");
        chatMessage.put("chat_id", chat_id);
        chatMessage.put("user_id", new JSONObject(user.myself).getString("user_id"));
        chatMessage.put("typing", 0);
        chatMessage.put("chat_version", 1);
        WebSocketService.sendChatRequest(chatMessage);
    }

    /**
     * Appends newly fetched messages to the bottom in array order, moving last_message_id to each
     * one so it ends at the last element. The last element's text becomes the stored chat preview,
     * and the chat list is flagged for a reload.
     */
    public static void displayMessagesNew(JSONArray messages) {
        try {
            if(messages.length() > 0) {
                ChatBoxAdapter mAdapterNew = (ChatBoxAdapter) ChatBoxActivity.adapter;
                JSONObject message;
                for (int i = 0; i < messages.length(); i++) {
                    message = (JSONObject) messages.get(i);
                    last_message_id = message.getString("message_id");
                    // Adding at index size() is an append, so the newest message stays last.
                    mAdapterNew.data.add(mAdapterNew.data.size(), message.toString());
                    if(i == messages.length()-1) {
                        ArrayList<String> updateKeys = new ArrayList<>();
                        updateKeys.add("conversation");
                        ArrayList<String> updateValues = new ArrayList<>();
                        updateValues.add(message.getString("conversation"));
                        new Chats(gif_self).updateChatByParams("chat_box", chat_id, updateKeys, updateValues);
                    }
                }
                mAdapterNew.notifyDataSetChanged();
                ChatsActivity.reload_chat_list = true;
                // Scrolls to the bottom after 200 ms, finding the list through gif_self; if
                // another screen is current, the lookup fails inside the try and is only logged.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ChatBoxAdapter mAdapterForCoordinate = (ChatBoxAdapter) adapter;
                            SuperListview mListForCoordinate = ((SuperListview) gif_self.findViewById(R.id.list));
                            mListForCoordinate.getList().setSelection(mAdapterForCoordinate.data.size() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the list so it redraws after a load and then jumps to the top. When the list is
     * empty, a placeholder string is added, the adapter is notified, and the list is cleared and
     * notified again, so the list refreshes twice and still ends empty.
     */
    public static void removeLoadingIcon() {
        ChatBoxAdapter mAdapterNew = (ChatBoxAdapter) adapter;
        if(mAdapterNew.data.isEmpty()) {
            // Refresh with a placeholder item, then empty the list again
            mAdapterNew.data.add("123123");
            mAdapterNew.notifyDataSetChanged();
            mAdapterNew.data.clear();
            mAdapterNew.notifyDataSetChanged();
        } else {
            mAdapterNew.notifyDataSetChanged();
        }
        ((SuperListview) gif_self.findViewById(R.id.list)).getList().setSelectionAfterHeaderView();
    }

    /**
     * Returns the input watcher. On every change it resizes the list, sends typing frames and
     * saves the draft. Typing frames go out only on edges: the first character sends typing 1,
     * later characters send nothing, and going back to empty sends typing 0 if allow_reset is set.
     */
    public TextWatcher onChangeEditText() {
        return new TextWatcher() {
            public void onTextChanged(CharSequence sequence, int startIndex, int before, int count){
                // Posting the resize means the form's height is read after layout, so the list's
                // bottom margin matches the input once it grows or shrinks.
                form_chat_box.post(new Runnable() {
                    public void run() {
                        int viewHeight = form_chat_box.getHeight();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.setMargins(0, 0, 0, viewHeight);
                        mList.setLayoutParams(layoutParams);
                    }
                });
                if(textchat_txt.length() == 0 && allow_reset) {
                    sendMessage("check_chat_box_information", 0);
                } else if(textchat_txt.length() == 1) {
                    allow_reset = true;
                    sendMessage("check_chat_box_information", 1);
                }
                JSONObject last_message_obj;
                try {
                    // When the chat has no draft entry yet, a new one is appended and its index
                    // looked up again, so later keystrokes update that entry in place.
                    if(last_message_index == -999) {
                        last_message_obj = new JSONObject();
                        last_message_obj.put("chat_id",chat_id);
                        last_message_obj.put("group_id","");
                        last_message_obj.put("message",textchat_txt.getText());
                        arr_last_chat_messages.put(last_message_obj);
                        last_message_index = getIndexJsonObjectByKey(arr_last_chat_messages, "chat_id", chat_id.toString());
                    } else {
                        arr_last_chat_messages.getJSONObject(last_message_index).put("message", textchat_txt.getText());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void afterTextChanged(Editable s){}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        };
    }

    /**
     * A tap on the input scrolls to the newest message half a second later.
     */
    public View.OnClickListener onClickInput = new View.OnClickListener() {
        public void onClick(View v) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mList.getList().setSelection(mAdapter.data.size() - 1);
                }
            },500);
        }
    };

    /**
     * Turns on edit mode: sets the shared flag, swaps the header's edit button and avatar for the
     * clear-all and done buttons, and closes the keyboard. The rows are redrawn only when there
     * are any.
     */
    public View.OnClickListener clickEdit() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                allow_edit = 1;
                edit_chat.setVisibility(View.GONE);
                avatar.setVisibility(View.GONE);
                clear_all_chat.setVisibility(View.VISIBLE);
                done_chat.setVisibility(View.VISIBLE);
                self.closeKeyboard();
                if(!mAdapter.data.isEmpty()) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Deletes the whole conversation, and does nothing when the list is already empty. It sends
     * the server delete, stamps the local chat record with the current UTC time and an empty
     * preview, and flags the chat list for a reload.
     */
    public View.OnClickListener clickClearAll() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                if(!mAdapter.data.isEmpty()) {
                    JSONObject deleteParams;
                    try {
                        deleteParams = new JSONObject();
                        deleteParams.put("function", "delete_all_message_chat_box");
                        deleteParams.put("chat_id", chat_id.toString());
                        new HttpHelpers.deleteAllMessageChatBox().execute(deleteParams);

                        ArrayList<String> updateKeys = new ArrayList<>();
                        updateKeys.add("updated_at");
                        updateKeys.add("conversation");
                        ArrayList<String> updateValues = new ArrayList<>();
                        updateValues.add(FormatDateTime.getCurrentTimeUTC());
                        updateValues.add("");
                        new Chats(gif_self).updateChatByParams("chat_box", chat_id, updateKeys, updateValues);

                        ChatsActivity.reload_chat_list = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The list is cleared and both cursors go back to their starting values even
                    // if building the request above failed, so the next pull loads the newest page
                    // again.
                    mAdapter.data.clear();
                    mAdapter.notifyDataSetChanged();
                    mList.getList().setSelectionAfterHeaderView();
                    last_message_id = "0";
                    first_message_id = "999999999";
                }
            }
        };
    }

    /**
     * Leaves edit mode and restores the header to its normal state, the reverse of clickEdit.
     */
    public View.OnClickListener clickDone() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                allow_edit = 0;
                edit_chat.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.VISIBLE);
                clear_all_chat.setVisibility(View.GONE);
                done_chat.setVisibility(View.GONE);
                if(!mAdapter.data.isEmpty()) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Opens a dialog with one text field; Send posts the chat id, the partner's user id as kaki_id
     * and the typed reason, while Cancel only closes the dialog.
     */
    public View.OnClickListener clickReport() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                report_dialog = new AlertDialog.Builder(ChatBoxActivity.this);
                final EditText input = new EditText(ChatBoxActivity.this);
                report_dialog.setTitle("Enter a reason");
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                report_dialog.setView(input);
                report_dialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject sendData = new JSONObject();
                        try {
                            sendData.put("chat_id", chat.getString("chat_id"));
                            sendData.put("kaki_id", chat.getString("user_id"));
                            sendData.put("message", input.getText());
                            new HttpHelpers.reportUser().execute(sendData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                    }
                });
                report_dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                report_dialog.show();
            }
        };
    }

    /**
     * Sends the input as a chat message only when it is non-empty, the status is not
     * "Connecting..." and the text is not made of spaces alone. For example, "   " has length 3
     * but becomes "" once spaces are removed, so it is dropped; only spaces are removed, so other
     * whitespace still counts as text.
     */
    public View.OnClickListener clickSend() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                if (textchat_txt.getText().toString().length() > 0 && !last_online.getText().equals("Connecting...")) {
                    if(textchat_txt.getText().toString().replaceAll(" ", "").equals("")) {
                        return;
                    }
                    sendMessage(textchat_txt.getText().toString(), 0);
                    new SoundService().callRingstone(self, "message_sent.mp3");
                    // Clearing the field fires the watcher, which sends a not-typing frame when
                    // allow_reset is set and stores an empty draft.
                    textchat_txt.setText("");
                }
            }
        };
    }

    /**
     * Sends a frame over the chat socket and, for real text, adds a pending copy of the message to
     * the list at once. message_temp_id is drawn from 100000000 to 999999998, since
     * nextInt(899999999) gives 0 to 899999998, and the socket echo carries the same temp id so the
     * pending copy can later be swapped for the confirmed one.
     */
    public void sendMessage(String message, int is_typing) {
        try {
            final int message_temp_id = new Random().nextInt(999999999 - 100000000) + 100000000;
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("chat_message", message);
            chatMessage.put("chat_id", chat_id);
            chatMessage.put("user_id", jsonuser.getString("user_id"));
            chatMessage.put("typing", is_typing);
            chatMessage.put("chat_version", 1);
            chatMessage.put("message_temp_id", message_temp_id + "");
            WebSocketService.sendChatRequest(chatMessage);
            // Status messages are not shown in the list
            if(message == "check_chat_box_information" || message == "check_chat_box_information_go_in" || message == "check_chat_box_information_go_out") {
                return;
            }
            // The pending copy is shown as read when the partner currently shows as typing or
            // Online.
            String is_message_read = (last_online.getText().toString().equals("Your kaki is typing...") || last_online.getText().toString().equals("Online")) ? "1" : "0";
            JSONObject message_obj = new JSONObject();
            message_obj.put("is_message_group","0");
            message_obj.put("chat_id", chat_id + "");
            message_obj.put("sender_id", jsonuser.getString("user_id"));
            // message_id "0" marks an unconfirmed local copy; the partner-deleted branch of the
            // socket handler removes rows with this id.
            message_obj.put("message_id", "0");
            message_obj.put("timing_send", FormatDateTime.getCurrentTimeUTC());
            message_obj.put("conversation", message);
            message_obj.put("read", is_message_read);
            message_obj.put("message_temp_id", message_temp_id + "");
            mAdapter.data.add(message_obj.toString());
            mAdapter.notifyDataSetChanged();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mList.getList().setSelection(mAdapter.data.size() - 1);
                }
            }, 80);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
            boolean is_foreground = foregroundCheckTask.isAppOnForeground(AbstractActivity.gif_self);
            PowerManager powerManager = (PowerManager)getSystemService(this.POWER_SERVICE);
            // isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to
            // isScreenOn.
            boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
            if(!isScreenOn || !is_foreground || !AbstractActivity.gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity")) {
                last_online.setText("Connecting...");
                sendMessage("check_chat_box_information_go_out", 0);
                WebSocketService.closeChat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }
    @Override
    public void onRestart() {
        try {
            WebSocketService.connectChatWebSocket("ws://chatbox.app.example/chats/" + this.chat_id + "-" + new JSONObject(user.myself).getString("user_id") + "-receive");
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    get_new_message_restart_event();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRestart();
    }

    /**
     * markGoIn waits for the socket itself, while getMessagesNew fetches from last_message_id, so
     * only messages newer than the last one shown are requested.
     */
    public void get_new_message_restart_event() {
        try {
            markGoIn(this.chat_id);
            getMessagesNew(this.chat_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back normally only when a ChatsActivity sits at position count-1 of the history,
     * counting from 1, which is the entry just before the last; otherwise it opens the chat list.
     * Example: [Main, Chats, ChatBox] has count 3 with Chats at position 2, so it goes back
     * normally; [Chats, Profile, ChatBox] finds Chats only at position 1, so the chat list is
     * opened.
     */
    public void onBackPressed() {
        int json_obj_index = 0;
        int activity_count_index = 0;
        boolean found_name_index = false;
        boolean found_last_name_index = false;
        Activity activity;
        // This loop only counts the history entries; the update clause advances the iterator.
        for (Iterator<Activity> iterator = ActivityHistoryManager.ActivityHistory.iterator(); iterator.hasNext(); iterator.next()) {
            activity_count_index++;
        }
        // Go back normally only if the chat list is the activity right before this one
        for (Iterator<Activity> iterator = ActivityHistoryManager.ActivityHistory.iterator(); iterator.hasNext(); ) {
            json_obj_index++;
            activity = iterator.next();
            if (activity.getClass().getSimpleName().equals("ChatsActivity")) {
                found_name_index = true;
            }
            if (json_obj_index == activity_count_index - 1 && activity.getClass().getSimpleName().equals("ChatsActivity")) {
                found_last_name_index = true;
            }
        }
        if(!found_name_index) {
            Log.e("Chat Back", "1");
            openActivity(this.self, ChatsActivity.class);
        } else if(!found_last_name_index) {
            Log.e("Chat Back", "3");
            openActivity(this.self, ChatsActivity.class);
        } else {
            Log.e("Chat Back", "2");
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            getMessages(this.chat.getString("chat_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every chat socket frame. The "make_status_connecting" frame only resets the status;
     * any other frame is parsed on the UI thread and ignored unless it belongs to this chat. A
     * frame with message_id "0" is a status frame that never enters the list; any other id is a
     * stored message that either confirms our pending copy or is appended as a new message.
     */
    public void handlerOnChatMessage() {
        WebSocketService.addChatMessageHandler(new WebSocketService.ChatMessageHandler() {
            @Override
            public void handleMessage(final String message) {
                if(message == "make_status_connecting") {
                    try {
                        last_online.setText("Connecting...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                self.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject chat_message = new JSONObject(message);
                            if(!chat_message.getString("chat_id").equals(chat_id)) {
                                return;
                            }
                            // Rebuilds the frame in the same field layout as the rows sendMessage
                            // adds, so the duplicate check and the temp-id replacement compare
                            // like with like.
                            final JSONObject message_obj = new JSONObject();
                            message_obj.put("is_message_group","0");
                            message_obj.put("chat_id", chat_message.getString("chat_id"));
                            message_obj.put("sender_id", chat_message.getString("user_id"));
                            message_obj.put("message_id", chat_message.getString("message_id"));
                            message_obj.put("timing_send", chat_message.getString("chat_time_new"));
                            message_obj.put("conversation", chat_message.getString("chat_message"));
                            message_obj.put("read", chat_message.getString("read"));
                            message_obj.put("message_temp_id", chat_message.getString("message_temp_id"));
                            // The chat record is reloaded for every frame so the partner's user_id
                            // is current.
                            Chats chatsObj = new Chats(ChatBoxActivity.this.self);
                            chat = chatsObj.getChatById(chat_id);
                            // The status text is taken from the frame when the frame comes from
                            // the partner, when this side still shows "Connecting..." or when it
                            // is a go-in or go-out frame.
                            if(chat_message.getString("user_id").equals(chat.getString("user_id")) || (last_online.getText().equals("Connecting...")) || chat_message.getString("chat_message").equals("check_chat_box_information_go_out") || chat_message.getString("chat_message").equals("check_chat_box_information_go_in")) {
                                last_online.setText(chat_message.getString("chat_partner_status"));
                            }

                            if(chat_message.getString("typing_user").equals(chat.getString("user_id"))) {
                                last_online.setText("Your kaki is typing...");
                            }
                            // Partner is online and not typing: mark every message as read
                            if(!chat_message.getString("typing_user").equals(chat.getString("user_id")) && chat_message.getString("chat_partner_status").equals("Online") && mAdapter.data.size() > 0) {
                                for (int i = 0; i < mAdapter.data.size(); i++) {
                                    // Rows are compact JSON strings, so a plain text replace turns
                                    // each "read":"0" into "read":"1" without parsing.
                                    mAdapter.data.set(i, mAdapter.data.get(i).replaceAll("\"read\":\"0\"","\"read\":\"1\""));
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            switch (message_obj.getString("message_id")) {
                                case "0":
                                    // When the partner enters while a draft is in the input,
                                    // typing 1 is sent again so the partner sees this side as
                                    // typing.
                                    if(!textchat_txt.getText().toString().equals("") && chat_message.getString("chat_message").equals("check_chat_box_information_go_in")) {
                                        sendMessage("check_chat_box_information", 1);
                                    }
                                    break;
                                default:
                                    // When the server reports the partner as deleted, a popup is
                                    // shown, the message is deleted on the server and every
                                    // unconfirmed row is dropped, scanning from the end so
                                    // removals do not shift the indices still to be checked.
                                    if(chat_message.getString("partner_deleted").equals("true")) {
                                        gif_self.showPopup(self.getString(R.string.chat_partner_deleted));
                                        JSONObject delete_chat_params = new JSONObject();
                                        delete_chat_params.put("message_id", message_obj.getString("message_id"));
                                        new HttpHelpers.deleteMessageChatBox().execute(delete_chat_params);
                                        if (mAdapter.data.size() > 0) {
                                            for (int i = mAdapter.data.size() - 1; i >= 0; i--) {
                                                JSONObject msg_object = new JSONObject((String) mAdapter.getItem(i));
                                                if (msg_object.getString("message_id").equals("0")) {
                                                    mAdapter.data.remove(i);
                                                }
                                            }
                                            mAdapter.notifyDataSetChanged();
                                            handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    mList.getList().setSelection(mAdapter.data.size() - 1);
                                                }
                                            }, 80);
                                        }
                                        return;
                                    }
                                    if(last_online.getText().toString().equals("Your kaki is typing...")) {
                                        last_online.setText("Online");
                                    }

                                    // A frame whose rebuilt JSON string exactly matches a row
                                    // already in the list is ignored.
                                    if(mAdapter.data.size() > 0) {
                                        for (int i = 0; i < mAdapter.data.size(); i++) {
                                            if(mAdapter.data.get(i).equals(message_obj.toString())) {
                                                return;
                                            }
                                        }
                                    }
                                    // Advances the newest cursor and stores this message as the
                                    // chat's preview and last update time.
                                    last_message_id = message_obj.getString("message_id");
                                    ArrayList<String> updateKeys = new ArrayList<>();
                                    updateKeys.add("updated_at");
                                    updateKeys.add("conversation");
                                    ArrayList<String> updateValues = new ArrayList<>();
                                    updateValues.add(chat_message.getString("chat_time_new"));
                                    updateValues.add(chat_message.getString("chat_message"));
                                    new Chats(gif_self).updateChatByParams("chat_box", chat_id, updateKeys, updateValues);
                                    if(message_obj.getString("sender_id").equals(jsonuser.getString("user_id"))) {
                                        // Replace the local pending copy of our own message with the confirmed one
                                        JSONObject msg_object;
                                        if(mAdapter.data.size() > 0) {
                                            // Searches from the end because pending copies are the
                                            // newest rows; if no row has the frame's temp id,
                                            // nothing is added.
                                            for (int i = mAdapter.data.size()-1 ; i >= 0; i--) {
                                                msg_object = new JSONObject((String) mAdapter.getItem(i));
                                                if(msg_object.getString("message_temp_id").equals(message_obj.getString("message_temp_id"))) {
                                                    mAdapter.data.set(i, message_obj.toString());
                                                    break;
                                                }
                                            }
                                            mAdapter.notifyDataSetChanged();
                                            handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    mList.getList().setSelection(mAdapter.data.size() - 1);
                                                }
                                            }, 80);
                                        }
                                    } else {
                                        mAdapter.data.add(message_obj.toString());
                                        mAdapter.notifyDataSetChanged();
                                        if(message_obj.getString("sender_id").equals(jsonuser.getString("user_id"))) {
                                            allow_reset = false;
                                            sendMessage("check_chat_box_information", 0);
                                        } else {
                                            // Only messages from the partner play the received
                                            // sound.
                                            new SoundService().callRingstone(self, "message_received.mp3");
                                        }
                                        handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                mList.getList().setSelection(mAdapter.data.size() - 1);
                                            }},80);
                                    }
                                    ChatsActivity.reload_chat_list = true;
                                    // After any stored message, a non-empty draft re-sends typing
                                    // 1 so the typing status stays in step.
                                    if(!textchat_txt.getText().toString().equals("")) {
                                        sendMessage("check_chat_box_information", 1);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Used by both the avatar and the title; it marks the profile screen as opened from a chat,
     * then opens the partner's profile after reloading it from the local user store.
     */
    public View.OnClickListener onClickAvatar = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                PerkiesUserDetailsActivity.is_from_chat = true;
                ClickFunction.executeUserDetailWithoutPosition(gif_self, new Users(gif_self).getUserById(recieve_user.getString("user_id")), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
