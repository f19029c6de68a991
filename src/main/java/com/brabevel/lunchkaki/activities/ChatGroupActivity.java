/*
 * Shows one chat group's conversation: it loads history in pages through HttpHelpers tasks and
 * exchanges live messages over a per-group web socket. Paging uses two shared static cursors.
 * first_message_id holds the oldest loaded id and starts at the sentinel "999999999";
 * pull-to-refresh uses it to fetch pages of 20. last_message_id holds the newest id and drives
 * catch-up fetches after a restart. The static display methods add rows to the adapter kept in the
 * shared adapter field. A sent message is shown at once with message_id "0" and a random temp id,
 * and the socket handler replaces that row when the server echo with the same temp id and the
 * user's own sender_id arrives. A self-rescheduling 3-second check reconnects the socket while the
 * status label reads "Connecting...", and the input draft is mirrored into arr_last_chat_messages
 * on every change.
 */
package com.brabevel.lunchkaki.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ChatGroupAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.ChatHelper;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.services.ForegroundCheckTask;
import com.brabevel.lunchkaki.services.SoundService;
import com.brabevel.lunchkaki.services.WebSocketService;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the list's refresh listener in onCreate, so pulling down the list calls onRefresh,
 * which fetches the next older page.
 */
public class ChatGroupActivity extends AbstractActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Parsed from user.myself in onCreate; its user_id builds the socket address, tags outgoing
     * messages and is compared with sender_id to recognise echoes of the user's own messages.
     */
    private JSONObject       jsonuser;
    /**
     * Local record of this group from the Chats store; it stays null when the store has no row for
     * group_id, and then the rest of onCreate's setup is skipped through the outer catch.
     */
    private JSONObject       chat;
    private ChatGroupAdapter mAdapter;
    private SuperListview    mList;
    /**
     * Static so the static fetch and display methods can read and move these cursors without an
     * instance. group_id is only read here, never assigned, so it must be set before the activity
     * starts.
     */
    public  static String      first_message_id, last_message_id, group_id, pending_group_id;

    private EditText           textchat_txt;
    /**
     * Its text doubles as connection state: "Connecting..." makes check_chat_connection reconnect
     * and makes clickSend refuse to send, and "Connected" is set when a
     * check_chat_group_information reply arrives.
     */
    public  static TextView    last_online;
    private TextView           edit_chat, btn_detail, clear_all_chat, done_chat;
    private LinearLayout       form_chat_box;
    /**
     * Generation counter for the check_chat_connection loop: each onCreate bumps it, so a loop
     * started by an earlier instance sees a stale internal_count and stops.
     */
    private static int countID;

    /**
     * 1 while the header is in edit mode (set by clickEdit), 0 otherwise (clickDone, onCreate); it
     * is public static and nothing in this class reads it.
     */
    public static int allow_edit;
    /**
     * Position of this group's draft entry in arr_last_chat_messages, or -999 when
     * getIndexJsonObjectByKey found none; the text watcher uses it to choose between appending and
     * updating.
     */
    public int last_message_index;
    public View.OnClickListener onClickInput = new View.OnClickListener() {
        @Override
        public void onClick ( View v ) {
            handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run () {
                    // Scrolls to the newest row 500 ms after the input is tapped, by selecting the
                    // last adapter index.
                    mList.getList().setSelection( mAdapter.data.size() - 1 );
                }
            }, 500 );
        }
    };
    public View.OnClickListener onClickDetail = new View.OnClickListener() {
        @Override
        public void onClick ( View v ) {
            Intent i = new Intent( self, ChatGroupDetailActivity.class );
            startActivity( i );
        }
    };

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        // Cleared before anything else so a new instance never starts in edit mode left over from
        // an earlier one.
        allow_edit = 0;

        super.onCreate( savedInstanceState );

        setContentView( R.layout.layout_main_no_bottom );
        handleBody( R.layout.activity_chat_group );
        // Records this activity in the shared history list that onBackPressed walks to decide
        // where back leads.
        ActivityHistoryManager.addNewActivity( this );
        handleHeader( R.layout.layout_header_chat_group );
        // Runs before the try block, so a null group_id can throw here, outside the catch below.
        handleChatBackground( R.id.chat_background, ChatHelper.chatBackground( group_id ) );

        form_chat_box = (LinearLayout) findViewById( R.id.form_chat_box );

        ArrayList<String> items = new ArrayList<String>();

        mAdapter = new ChatGroupAdapter( this, items );
        mList = (SuperListview) findViewById( R.id.list );
        mList.setAdapter( mAdapter );
        mList.setRefreshListener( this );
        mList.setRefreshingColor( android.R.color.holo_orange_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_red_light );

        textchat_txt = (EditText) findViewById( R.id.textchat_txt );
        edit_chat = (TextView) findViewById( R.id.edit_chat );
        btn_detail = (TextView) findViewById( R.id.btn_detail );

        TextView empty_message = (TextView) findViewById( R.id.empty_message );
        empty_message.setVisibility( View.GONE );

        clear_all_chat = (TextView) findViewById( R.id.clear_all );
        done_chat = (TextView) findViewById( R.id.done );
        btn_detail.setOnClickListener( onClickDetail );

        textchat_txt.addTextChangedListener( onChangeEditText() );
        textchat_txt.setOnClickListener( onClickInput );

        ImageButton send_button = (ImageButton) findViewById( R.id.send_button );
        send_button.setOnClickListener( clickSend() );
        edit_chat.setOnClickListener( clickEdit() );
        clear_all_chat.setOnClickListener( clickClearAll() );
        done_chat.setOnClickListener( clickDone() );

        // Keeps a copy of the group id being opened in the second static field.
        pending_group_id = group_id;

        try {


            // Parsed before the length check; a malformed user.myself throws here and the outer
            // catch skips the whole setup.
            jsonuser = new JSONObject( user.myself );

            // An empty group_id skips the store lookup, socket connection and message loading; the
            // screen then shows only the empty list.
            if ( group_id.length() > 0 ) {
                Chats chats = new Chats( self );
                chat = chats.getChatGroupById( group_id );


                if ( chat != null ) {

                    TextView page_title = (TextView) findViewById( R.id.page_title );
                    page_title.setText( chat.getString( "group_title" ) );

                    // Opens the receive socket whose address joins the group id and the user's
                    // user_id with a "-receive" suffix; the label is set to "Connecting..." so the
                    // connection check and clickSend treat the socket as not ready yet.
                    WebSocketService.connectChatGroupWebSocket( "ws://chatgroup.example/chats/" + group_id + "-" + jsonuser.getString( "user_id" ) + "-receive" );
                    last_online = (TextView) findViewById( R.id.last_online );
                    last_online.setText( "Connecting..." );

                    try {
                        // last_message_index is stored before setText below, because setText fires
                        // the text watcher, which reads this index to update the existing draft
                        // instead of appending a second one.
                        last_message_index = getIndexJsonObjectByKey( arr_last_chat_messages, "group_id", group_id );
                        if ( last_message_index != -999 ) {
                            // Restores the unsent draft saved for this group on an earlier visit.
                            textchat_txt.setText( arr_last_chat_messages.getJSONObject( last_message_index ).getString( "message" ) );
                        }

                    } catch ( Exception ex ) {
                        // Any failure while reading drafts sends the user to the search screen.
                        Intent i = new Intent( self, SearchKakiActivity.class );
                        startActivity( i );

                        ex.printStackTrace();
                    }

                }

                last_message_id = "0";
                first_message_id = "999999999";
                getMessages( chat.getString( "group_id" ) );

                // Refreshes the footer counters 200 ms after opening.
                final Handler handler_0 = new Handler();
                handler_0.postDelayed( new Runnable() {
                    @Override
                    public void run () {
                        try {
                            User users = new User();
                            users.getFooterNumber();
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                    }
                }, 200 );

                final Handler handler = new Handler();
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run () {

                        // After one second the first page has usually been displayed, so this
                        // jumps to the bottom.
                        mList.getList().setSelection( mAdapter.data.size() - 1 );

                        try {

                            // && binds tighter than ||, so the test is (unread not "" and not "0")
                            // or label not ""; e.g. unread "3" with label "" still refreshes the
                            // footer.
                            if ( !chat.getString( "unread_message" ).equals( "" ) && !chat.getString( "unread_message" ).equals( "0" ) || !chat.getString( "label" ).equals( "" ) ) {
                                User users = new User();
                                users.getFooterNumber();
                            }

                            // Marks the group as read in the local store by setting label to ""
                            // and unread_message to "0", pairing keys and values by position.
                            ArrayList<String> update_keys = new ArrayList<String>();
                            update_keys.add( "label" );
                            update_keys.add( "unread_message" );

                            ArrayList<String> update_values = new ArrayList<String>();
                            update_values.add( "" );
                            update_values.add( "0" );

                            new Chats( gif_self ).updateChatByParams( "chat_group", group_id, update_keys, update_values );

                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }

                    }
                }, 1000 );

            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Publishes this adapter in the shared static field that displayMessagesNew and
        // removeLoadingIcon cast and use.
        adapter = mAdapter;

        // Without a network only a dialog appears; its OK button opens the Wi-Fi settings screen,
        // and the activity keeps running either way.
        if ( !isNetworkAvailable( gif_self ) ) {
            new AlertDialog.Builder( gif_self )
                    .setMessage( "Please enable your internet connection!" )
                    .setNegativeButton( "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick ( DialogInterface dialog, int which ) {
                            Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );
                            gif_self.startActivity( intent );
                        }
                    } ).show();
        }

        // Increments the generation first, so the loop started here is the only one whose count
        // matches countID.
        countID++;
        check_chat_connection( countID );
        handlerOnChatGroupMessage();
    }

    // Reconnects the group socket while it is still connecting; re-checks every 3 seconds
    public void check_chat_connection ( final int internal_count ) {

        Log.e( "Websocket", "Chat Group Check" );

        // Reconnects only when the tracked activity is this screen, the label still says
        // "Connecting...", user and group data exist, the app is in the foreground and a network
        // is available.
        if ( gif_self.getClass().getName().equals( "com.brabevel.lunchkaki.activities.ChatGroupActivity" ) ) {
            if ( last_online != null && last_online.getText().equals( "Connecting..." ) && user != null && user.myself != null && group_id != null && ( new ForegroundCheckTask().isAppOnForeground( gif_self ) && isNetworkAvailable( gif_self ) ) ) {
                try {
                    Log.e( "Websocket", "Chat Group Restart" );
                    WebSocketService.connectChatGroupWebSocket( "ws://chatgroup.example/chats/" + group_id + "-" + new JSONObject( user.myself ).getString( "user_id" ) + "-receive" );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
            }
        }

        // Reschedules itself every 3 seconds while the tracked activity is this screen or its
        // detail screen and this loop's count is still current; any other case ends the loop.
        final Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run () {
                if ( ( gif_self.getClass().getName().equals( "com.brabevel.lunchkaki.activities.ChatGroupActivity" ) || gif_self.getClass().getName().equals( "com.brabevel.lunchkaki.activities.ChatGroupDetailActivity" ) )
                        && user != null && user.myself != null && group_id != null && internal_count == countID ) {
                    check_chat_connection( internal_count );
                } else {
                    Log.e( "Websocket", "Chat Group No Check" );
                }
            }
        }, 3000 );
    }

    /**
     * Requests up to 20 messages using first_message_id as the cursor; the reply is expected back
     * in displayMessages, which moves the cursor.
     */
    public static void getMessages ( String group_id ) throws JSONException {
        JSONObject params = new JSONObject();
        params.put( "group_id", group_id );
        params.put( "message_id", first_message_id );
        params.put( "limit", "20" );

        new HttpHelpers.getMessageChatGroup().execute( params );
    }

    /**
     * Prepends a page of messages to the list. The array is read newest first: each element goes
     * to index 0, so [30, 29, 28] ends up as rows 28, 29, 30 above the rows already shown, and
     * first_message_id ends at 28 for the next older page.
     */
    public void displayMessages ( JSONArray messages ) {
        try {
            if ( messages.length() > 0 ) {
                // Only the newest page sets the newest-message marker and the preview, not an older one (pull to refresh)
                boolean newest_page = first_message_id.equals( "999999999" );
                for ( int i = 0; i < messages.length(); i++ ) {
                    JSONObject json = (JSONObject) messages.get( i );
                    first_message_id = json.getString( "message_id" );
                    // Stores each message as its JSON string, the form every adapter row takes in
                    // this class.
                    mAdapter.data.add( 0, json.toString() );

                    if ( i == 0 && newest_page ) {
                        // Only the first element of the newest page sets last_message_id and the
                        // stored conversation preview, because it is the most recent message.
                        last_message_id = json.getString( "message_id" );

                        ArrayList<String> update_keys_max = new ArrayList<String>();
                        update_keys_max.add( "conversation" );

                        ArrayList<String> update_values_max = new ArrayList<String>();
                        update_values_max.add( json.getString( "conversation" ) );

                        new Chats( gif_self ).updateChatByParams( "chat_group", group_id, update_keys_max, update_values_max );
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches every message after last_message_id, capped at 999, for catching up after the
     * activity restarts; the reply is expected back in displayMessagesNew.
     */
    public static void getMessagesNew ( String group_id ) throws JSONException {
        JSONObject params = new JSONObject();
        params.put( "group_id", group_id );
        params.put( "message_id", last_message_id );
        params.put( "limit", "999" );
        new HttpHelpers.getMessageChatGroupNew().execute( params );
    }

    /**
     * Sends the "go in" notice once the group socket is open; until WebSocketService.is_open_group
     * turns true it keeps re-posting itself every 10 ms with no limit on attempts.
     */
    public static void markGoIn ( final String group_id ) throws JSONException {
        if ( !WebSocketService.is_open_group ) {
            final Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run () {
                    try {
                        markGoIn( group_id );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
            }, 10 );
            return;
        }
        JSONObject chatObj = new JSONObject();
        chatObj.put( "chat_message", "check_chat_group_information_go_in" );
        chatObj.put( "chat_id", group_id );
        chatObj.put( "user_id", new JSONObject( user.myself ).getString( "user_id" ) );
        chatObj.put( "chat_version", 1 );
        WebSocketService.sendChatGroupRequest( chatObj );
    }

    /**
     * Appends catch-up messages in the order given, oldest first. Each one advances
     * last_message_id, and only the last one writes its text as the stored conversation preview.
     */
    public static void displayMessagesNew ( JSONArray messages ) {
        try {
            if ( messages.length() > 0 ) {
                ChatGroupAdapter mAdapters = (ChatGroupAdapter) adapter;
                for ( int i = 0; i < messages.length(); i++ ) {
                    JSONObject json = (JSONObject) messages.get( i );
                    last_message_id = json.getString( "message_id" );
                    // Adding at data.size() appends at the end, below the newest row already
                    // shown.
                    mAdapters.data.add( mAdapters.data.size(), json.toString() );

                    if ( i == messages.length() - 1 ) {

                        ArrayList<String> update_keys_max = new ArrayList<String>();
                        update_keys_max.add( "conversation" );

                        ArrayList<String> update_values_max = new ArrayList<String>();
                        update_values_max.add( json.getString( "conversation" ) );

                        new Chats( gif_self ).updateChatByParams( "chat_group", group_id, update_keys_max, update_values_max );
                    }
                }
                mAdapters.notifyDataSetChanged();
                // Flags the chat list screen to reload so it shows the new preview.
                ChatsActivity.reload_chat_list = true;
                // Scrolls to the bottom after 200 ms, finding the list through gif_self because
                // this method is static.
                final Handler handler = new Handler();
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run () {
                        try {
                            ChatGroupAdapter mAdapters = (ChatGroupAdapter) adapter;
                            SuperListview mList = (SuperListview) gif_self.findViewById( R.id.list );
                            mList.getList().setSelection( mAdapters.data.size() - 1 );
                        } catch ( Exception ex ) {
                            ex.printStackTrace();
                        }
                    }
                }, 200 );
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * When the adapter has no rows, it is notified once with a one-row list holding "123123" and
     * then once with the list empty. This forces a redraw even though no data changed, after which
     * the list scrolls to the top.
     */
    public static void removeLoadingIcon () {
        ChatGroupAdapter mAdapters = (ChatGroupAdapter) adapter;
        if ( mAdapters.data.isEmpty() ) {
            mAdapters.data.add( "123123" );
            mAdapters.notifyDataSetChanged();
            mAdapters.data.clear();
            mAdapters.notifyDataSetChanged();
        } else {
            mAdapters.notifyDataSetChanged();
        }
        SuperListview mList = (SuperListview) gif_self.findViewById( R.id.list );
        mList.getList().setSelectionAfterHeaderView();
    }

    /**
     * Builds the input watcher; only onTextChanged does work.
     */
    public TextWatcher onChangeEditText () {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged ( CharSequence s, int start, int before, int count ) {

                // Posted so the height is read after the input box has been laid out with the new
                // text. The list's bottom margin then equals the box height, so a box that grows
                // to several lines does not cover the last rows.
                form_chat_box.post( new Runnable() {
                    @Override
                    public void run () {
                        int height = form_chat_box.getHeight();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                        layoutParams.setMargins( 0, 0, 0, height );
                        mList.setLayoutParams( layoutParams );
                    }
                } );

                JSONObject chatObj = new JSONObject();
                try {
                    // First keystroke for a group without a draft appends a new entry and looks up
                    // its index once; later keystrokes overwrite that entry's message in place.
                    if ( last_message_index == -999 ) {
                        chatObj.put( "chat_id", "" );
                        chatObj.put( "group_id", group_id );
                        chatObj.put( "message", textchat_txt.getText() );
                        arr_last_chat_messages.put( chatObj );

                        last_message_index = AbstractActivity.getIndexJsonObjectByKey( arr_last_chat_messages, "group_id", group_id );
                    } else {
                        arr_last_chat_messages.getJSONObject( last_message_index ).put( "message", textchat_txt.getText() );
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged ( Editable s ) {

            }
        };
    }

    public View.OnClickListener clickEdit () {
        return new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {

                // Edit mode swaps the edit and detail buttons for clear-all and done, hides the
                // keyboard and redraws the rows.
                allow_edit = 1;

                edit_chat.setVisibility( View.GONE );
                btn_detail.setVisibility( View.GONE );
                clear_all_chat.setVisibility( View.VISIBLE );
                done_chat.setVisibility( View.VISIBLE );

                self.closeKeyboard();

                // Rows are only redrawn when there are any.
                if ( !mAdapter.data.isEmpty() ) {
                    mAdapter.notifyDataSetChanged();
                }

            }
        };
    }

    public View.OnClickListener clickClearAll () {
        return new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // Does nothing when the list is already empty.
                if ( !mAdapter.data.isEmpty() ) {

                    try {
                        JSONObject params = new JSONObject();
                        params.put( "group_id", group_id.toString() );

                        // Asks the server to delete all messages of the group, then sets the local
                        // preview to empty with updated_at at the current UTC time.
                        new HttpHelpers.deleteAllMessageChatGroup().execute( params );

                        ArrayList<String> update_keys = new ArrayList<String>();
                        update_keys.add( "updated_at" );
                        update_keys.add( "conversation" );

                        ArrayList<String> update_values = new ArrayList<String>();
                        update_values.add( FormatDateTime.getCurrentTimeUTC() );
                        update_values.add( "" );

                        new Chats( gif_self ).updateChatByParams( "chat_group", group_id.toString(), update_keys, update_values );
                        ChatsActivity.reload_chat_list = true;

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }

                    // Local rows are cleared even if building the request threw.
                    mAdapter.data.clear();
                    mAdapter.notifyDataSetChanged();
                    mList.getList().setSelectionAfterHeaderView();
                    // Cursors go back to their start values, so the next pull-to-refresh is
                    // treated as the newest page again.
                    last_message_id = "0";
                    first_message_id = "999999999";
                }
            }
        };
    }

    public View.OnClickListener clickDone () {
        return new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {

                // Leaves edit mode by restoring the header buttons that clickEdit hid.
                allow_edit = 0;

                edit_chat.setVisibility( View.VISIBLE );
                btn_detail.setVisibility( View.VISIBLE );
                clear_all_chat.setVisibility( View.GONE );
                done_chat.setVisibility( View.GONE );

                if ( !mAdapter.data.isEmpty() ) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    public View.OnClickListener clickSend () {
        return new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                try {
                    // Sends only when text exists and the label is not "Connecting..."; text made
                    // only of spaces is dropped, while other whitespace such as line breaks passes
                    // the test.
                    if ( textchat_txt.getText().toString().length() > 0 ) {
                        if ( !last_online.getText().equals( "Connecting..." ) ) {
                            if ( textchat_txt.getText().toString().replaceAll( " ", "" ).equals( "" ) ) {
                                return;
                            }
                            sendMessage( textchat_txt.getText().toString() );
                            SoundService soundService = new SoundService();
                            soundService.callRingstone( self, "message_sent.mp3" );
                            // Clearing the box fires the text watcher, which also empties the
                            // saved draft.
                            textchat_txt.setText( "" );
                        }
                    }
                } catch ( Exception e ) {

                }
            }
        };
    }

    /**
     * Sends text over the group socket and, unless it is a control notice, adds a local row at
     * once without waiting for the server.
     */
    public void sendMessage ( String message ) {
        // nextInt(899999999) gives 0 to 899999998, so temp ids run from 100000000 to 999999998;
        // the echo handler matches rows by this id.
        int message_temp_id = new Random().nextInt( 999999999 - 100000000 ) + 100000000;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put( "chat_message", message );
            jsonObject.put( "chat_id", group_id );
            jsonObject.put( "user_id", jsonuser.getString( "user_id" ) );
            jsonObject.put( "chat_version", 1 );
            jsonObject.put( "message_temp_id", "" + message_temp_id );

            // The socket send happens before the control-notice check, so notices such as go_out
            // are sent too but never shown.
            WebSocketService.sendChatGroupRequest( jsonObject );

            // These tests compare references, so they match when the same string literal is
            // passed, as onStop does with its go_out notice.
            if ( message == "check_chat_group_information" || message == "check_chat_group_information_go_in" || message == "check_chat_group_information_go_out" ) {
                return;
            }

            JSONObject jsonObjectDisplay = new JSONObject();
            jsonObjectDisplay.put( "is_message_group", "0" );
            jsonObjectDisplay.put( "chat_id", group_id );
            jsonObjectDisplay.put( "sender_id", jsonuser.getString( "user_id" ) );
            jsonObjectDisplay.put( "sender_name", jsonuser.getString( "display_name" ) );
            // message_id "0" marks the row as not yet confirmed; the echo handler replaces it by
            // temp id, and a group-deleted reply removes every such row.
            jsonObjectDisplay.put( "message_id", "0" );
            jsonObjectDisplay.put( "timing_send", FormatDateTime.getCurrentTimeUTC() );
            jsonObjectDisplay.put( "conversation", message );
            jsonObjectDisplay.put( "message_temp_id", "" + message_temp_id );

            mAdapter.data.add( jsonObjectDisplay.toString() );
            mAdapter.notifyDataSetChanged();

            handler = new Handler();

            handler.postDelayed( new Runnable() {
                @Override
                public void run () {
                    mList.getList().setSelection( mAdapter.data.size() - 1 );
                }
            }, 80 );

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the group only when the screen is off, the app is in the background, or the tracked
     * activity is no longer this screen. The label is set to "Connecting...", a go_out notice is
     * sent and the group socket is closed.
     */
    @Override
    public void onStop () {
        try {

            ForegroundCheckTask appForeground = new ForegroundCheckTask();
            boolean isForeground              = appForeground.isAppOnForeground( gif_self );
            PowerManager pm                   = (PowerManager) getSystemService( Context.POWER_SERVICE );
            boolean isScreenOn                = false;

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) {
                isScreenOn = pm.isInteractive(); // check if screen is on
            } else {
                isScreenOn = pm.isScreenOn();
            }

            if ( isScreenOn == false || isForeground == false || !gif_self.getClass().getName().equals( "com.brabevel.lunchkaki.activities.ChatGroupActivity" ) ) {
                last_online.setText( "Connecting..." );
                sendMessage( "check_chat_group_information_go_out" );
                WebSocketService.closeChatGroup();
            }

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Reconnects on return, then after one second announces re-entry and fetches anything newer
     * than last_message_id.
     */
    @Override
    public void onRestart () {
        try {
            WebSocketService.connectChatGroupWebSocket( "ws://chatgroup.example/chats/" + group_id + "-" + jsonuser.getString( "user_id" ) + "-receive" );

            //trigger new messages
            handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run () {
                    get_new_message_restart_event();
                }
            }, 1000 );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        super.onRestart();
    }

    /**
     * markGoIn waits for the socket to open before sending; the catch-up fetch is started right
     * away.
     */
    public void get_new_message_restart_event () {
        try {
            ChatGroupActivity.markGoIn( group_id );
            ChatGroupActivity.getMessagesNew( group_id );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Back leads to the previous screen only when that screen is the chat list; otherwise the chat
     * list is opened directly.
     */
    @Override
    public void onBackPressed () {

        int no_from_activity = 0;
        int next_to_activity = 0;

        // First pass counts the history entries; next_to_activity is set to 1 when any entry is a
        // chat list screen.
        for ( Activity obj : ActivityHistoryManager.ActivityHistory ) {
            no_from_activity++;
            String obj_name = obj.getClass().getSimpleName();
            if ( obj_name.equals( "ChatsActivity" ) ) {
                next_to_activity = 1;
            }
        }

        int back_activity = 0;
        // Second pass sets 2 when the entry just before the last is a chat list screen. For
        // example, a history of main, chats, this screen gives a count of 3, and entry 2 is the
        // chat list.
        for ( Activity obj : ActivityHistoryManager.ActivityHistory ) {
            back_activity++;
            String obj_name = obj.getClass().getSimpleName();
            if ( back_activity == no_from_activity - 1 && obj_name.equals( "ChatsActivity" ) ) {
                next_to_activity = 2;
            }
        }

        // The values 0 and 1 lead to the same result: opening the chat list.
        if ( next_to_activity == 0 ) {
            openActivity( self, ChatsActivity.class );
        } else if ( next_to_activity == 2 ) {
            super.onBackPressed();
        } else {
            openActivity( self, ChatsActivity.class );
        }

    }

    /**
     * Loads the next older page using first_message_id and hides the keyboard if a view has focus.
     */
    @Override
    public void onRefresh () {
        try {
            getMessages( chat.getString( "group_id" ) );

            View view = getCurrentFocus();
            if ( view != null ) {
                InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the socket callback that turns server messages into list rows; messages for other
     * groups are ignored.
     */
    public void handlerOnChatGroupMessage () {

        WebSocketService.addChatGroupMessageHandler( new WebSocketService.ChatGroupMessageHandler() {
            @Override
            public void handleMessage ( final String message ) {

                // This status message is not JSON, so it is handled before parsing and only sets
                // the label back to "Connecting...".
                if ( message == "make_status_connecting" ) {
                    try {
                        last_online.setText( "Connecting..." );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The rest runs on the UI thread because it changes views and the adapter.
                self.runOnUiThread( new Runnable() {
                    @Override
                    public void run () {
                        try {
                            JSONObject msgObj = new JSONObject( message );
                            // Replies for any other group are dropped before a row is built.
                            if ( !msgObj.getString( "chat_id" ).equals( group_id ) ) {
                                return;
                            }

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put( "is_message_group", "0" );
                            jsonObject.put( "chat_id", msgObj.getString( "chat_id" ) );
                            jsonObject.put( "sender_id", msgObj.getString( "user_id" ) );
                            jsonObject.put( "sender_name", msgObj.getString( "sender_name" ) );
                            jsonObject.put( "message_id", msgObj.getString( "message_id" ) );
                            jsonObject.put( "timing_send", msgObj.getString( "chat_time_new" ) );
                            jsonObject.put( "conversation", msgObj.getString( "chat_message" ) );
                            jsonObject.put( "message_temp_id", msgObj.getString( "message_temp_id" ) );

                            // A reply to the information check proves the socket works, so the
                            // label switches to "Connected".
                            if ( msgObj.getString( "chat_message" ).equals( "check_chat_group_information" ) ) {
                                last_online.setText( "Connected" );
                            }

                            String message_id = jsonObject.getString( "message_id" );

                            // Messages with id "0" get full handling, which covers deletion
                            // notices, echoes of the user's own messages and new messages. Any
                            // other id is only checked for a deletion notice.
                            switch ( message_id ) {

                                case "0":

                                    // The group was deleted: a popup shows, a delete request goes
                                    // out, and every unconfirmed local row (message_id "0") is
                                    // removed.
                                    if ( msgObj.getString( "group_deleted" ).equals( "1" ) ) {

                                        gif_self.showPopup( self.getString( R.string.chat_group_was_deleted ) );

                                        JSONObject params = new JSONObject();
                                        params.put( "message_id", jsonObject.getString( "message_id" ) );
                                        new HttpHelpers.deleteMessageChatGroup().execute( params );

                                        if ( mAdapter.data.size() > 0 ) {
                                            // The loop runs from the end so removing a row does
                                            // not shift rows not yet checked.
                                            for ( int i = mAdapter.data.size() - 1; i >= 0; i-- ) {
                                                JSONObject temp_obj = new JSONObject( (String) mAdapter.getItem( i ) );
                                                if ( temp_obj.getString( "message_id" ).equals( "0" ) ) {
                                                    mAdapter.data.remove( i );
                                                }
                                            }
                                            mAdapter.notifyDataSetChanged();

                                            handler = new Handler();
                                            handler.postDelayed( new Runnable() {
                                                @Override
                                                public void run () {
                                                    mList.getList().setSelection( mAdapter.data.size() - 1 );
                                                }
                                            }, 80 );

                                        }

                                        return;
                                    }

                                    last_message_id = jsonObject.getString( "message_id" );

                                    // Updates the stored preview and timestamp from the incoming
                                    // message.
                                    ArrayList<String> update_keys = new ArrayList<String>();
                                    update_keys.add( "updated_at" );
                                    update_keys.add( "conversation" );

                                    ArrayList<String> update_values = new ArrayList<String>();
                                    update_values.add( msgObj.getString( "chat_time_new" ) );
                                    update_values.add( msgObj.getString( "chat_message" ) );

                                    new Chats( gif_self ).updateChatByParams( "chat_group", group_id, update_keys, update_values );

                                    // An echo of the user's own message replaces the pending row
                                    // with the same temp id. The newest match wins, no row is
                                    // added and no sound plays.
                                    if ( jsonObject.getString( "sender_id" ).equals( jsonuser.getString( "user_id" ) ) ) {
                                        if ( mAdapter.data.size() > 0 ) {
                                            for ( int i = mAdapter.data.size() - 1; i >= 0; i-- ) {
                                                JSONObject temp_obj = new JSONObject( (String) mAdapter.getItem( i ) );
                                                if ( temp_obj.getString( "message_temp_id" ).equals( jsonObject.getString( "message_temp_id" ) ) ) {
                                                    mAdapter.data.set( i, jsonObject.toString() );
                                                    break;
                                                }
                                            }

                                            mAdapter.notifyDataSetChanged();

                                            handler = new Handler();
                                            handler.postDelayed( new Runnable() {
                                                @Override
                                                public void run () {
                                                    mList.getList().setSelection( mAdapter.data.size() - 1 );
                                                }
                                            }, 80 );

                                        }
                                        ChatsActivity.reload_chat_list = true;
                                        break;
                                    }

                                    // A message from someone else is appended, plays the received
                                    // sound and scrolls to the bottom.
                                    mAdapter.data.add( jsonObject.toString() );
                                    mAdapter.notifyDataSetChanged();
                                    SoundService soundService = new SoundService();
                                    soundService.callRingstone( self, "message_received.mp3" );

                                    handler = new Handler();

                                    handler.postDelayed( new Runnable() {
                                        @Override
                                        public void run () {
                                            mList.getList().setSelection( mAdapter.data.size() - 1 );
                                        }
                                    }, 80 );
                                    ChatsActivity.reload_chat_list = true;
                                    break;

                                default:

                                    // With a non-"0" id, only a deletion notice that is not one of
                                    // the listed control messages clears pending rows and shows
                                    // the popup; everything else is ignored.
                                    if ( msgObj.getString( "group_deleted" ).equals( "1" ) && !msgObj.getString( "chat_message" ).equals( "check_chat_group_information" ) && !msgObj.getString( "chat_message" ).equals( "check_chat_group_information_go_out" ) && !msgObj.getString( "chat_message" ).equals( "check_chat_group_information_go_ing" ) ) {
                                        gif_self.showPopup( self.getString( R.string.chat_group_was_deleted ) );
                                        if ( mAdapter.data.size() > 0 ) {
                                            for ( int i = mAdapter.data.size() - 1; i >= 0; i-- ) {
                                                JSONObject temp_obj = new JSONObject( (String) mAdapter.getItem( i ) );
                                                if ( temp_obj.getString( "message_id" ).equals( "0" ) ) {
                                                    mAdapter.data.remove( i );
                                                }
                                            }
                                            mAdapter.notifyDataSetChanged();

                                            handler = new Handler();
                                            handler.postDelayed( new Runnable() {
                                                @Override
                                                public void run () {
                                                    mList.getList().setSelection( mAdapter.data.size() - 1 );
                                                }
                                            }, 80 );

                                        }

                                        return;
                                    }

                                    break;
                            }

                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                } );
            }
        } );
    }

}
