/*
 * Keeps two static WebSocket clients, one for a chat box and one for a group chat, and routes
 * their traffic. A connect method builds a client for a URL; on open it sends a check request
 * naming the chat and the current user. Each incoming text goes to the handler registered for that
 * socket, and a close reaches it as the string make_status_connecting. Send methods stamp each
 * outgoing JSON with a shared running task_id and a key. Sends and connects do nothing without a
 * user or network.
 */
package com.brabevel.lunchkaki.services;

import android.util.Log;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;

import java.net.URI;
import java.util.Random;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WebSocketService {
    /**
     * Overwritten on each connect call that passes the guard; null until the first one.
     */
    public static WebSocketClient mWebSocketClientChat;
    public static WebSocketClient mWebSocketClientChatGroup;
    /**
     * One handler per socket; registering another replaces it, and null stops delivery.
     */
    private static ChatMessageHandler chatMessageHandler = null;
    private static ChatGroupMessageHandler chatGroupMessageHandler = null;
    /**
     * Shared by both sockets, so task_id values interleave: a box send then a group send get 1 and
     * 2.
     */
    private static int count = 0;

    /**
     * Set true in onOpen and false in onClose (and, for the box socket, in onError); the connect
     * methods neither read nor reset them.
     */
    public static boolean is_open_box = false;
    public static boolean is_open_group = false;

    public static void addChatMessageHandler( ChatMessageHandler handler ) {
        chatMessageHandler = handler;
    }

    /**
     * A malformed URL throws URISyntaxException, which is swallowed with nothing logged, leaving
     * the previous client in place.
     */
    public static void connectChatWebSocket( String chat_url ){
        try {
            if(AbstractActivity.user != null && AbstractActivity.isNetworkAvailable(AbstractActivity.gif_self)){
            	URI uri = new URI(chat_url);
                mWebSocketClientChat = new WebSocketClient(uri) {
                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        Log.e("Websocket", "Chat Opened");
                        is_open_box = true;
                        try {
                            JSONObject myself_json = new JSONObject(AbstractActivity.user.myself);

                            // nextInt(899999999) returns 0 to 899999998, so the id is always nine
                            // digits, from 100000000 to 999999998.
                            int message_temp_id = new Random().nextInt(899999999) + 100000000;

                            JSONObject obj_build = new JSONObject();
                            obj_build.put("chat_message", "check_chat_box_information");
                            // The chat_id current at open time is sent, so it needs to be set
                            // before the socket opens.
                            obj_build.put("chat_id", ChatBoxActivity.chat_id);
                            obj_build.put("user_id", myself_json.getString("user_id"));
                            obj_build.put("typing", 0);
                            obj_build.put("chat_version", 1);
                            obj_build.put("message_temp_id", message_temp_id+"");
                            // Goes through sendChatRequest, so it also gets task_id and key and is
                            // skipped without a user or network.
                            sendChatRequest(obj_build);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onMessage(String s) {
                        Log.e("Websocket", "Chat Message");
                        if (chatMessageHandler != null) {
                            chatMessageHandler.handleMessage(s);
                        }
                    }

                    @Override
                    public void onClose(int i, String s, boolean b) {
                        Log.e("Websocket", "Chat Close");
                        is_open_box = false;
                        if (chatMessageHandler != null) {
                            // The sentinel travels the same path as server messages, so handlers
                            // must tell it apart from server text.
                            chatMessageHandler.handleMessage("make_status_connecting");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Websocket", "Chat Error");
                        is_open_box = false;
                    }
                };
                mWebSocketClientChat.connect();
            }
        } catch (Exception e) {
        }
    }

    public static void sendChatRequest(JSONObject json_data) {
        if(AbstractActivity.user != null && AbstractActivity.isNetworkAvailable(AbstractActivity.gif_self)){
            Log.e("Websocket", "Send Message");
            try {
                // Incremented before use, so the first request of either socket gets task_id "1".
                count = count + 1;
                json_data.put("task_id", count+"");
                json_data.put("key", "WEBSOCKET_KEY_PLACEHOLDER");
                // Any exception from send, such as the socket not yet being open, is logged and
                // the request is lost.
                mWebSocketClientChat.send(json_data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If no client was ever built the field is null; the resulting exception is printed and
     * ignored.
     */
    public static void closeChat() {
        try {
            mWebSocketClientChat.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addChatGroupMessageHandler( ChatGroupMessageHandler handler ) {
        chatGroupMessageHandler = handler;
    }

    /**
     * Group counterpart of connectChatWebSocket with the same guards; its onOpen sends
     * check_chat_group_information with ChatGroupActivity.group_id and, unlike the box version, no
     * typing field.
     */
    public static void connectChatGroupWebSocket( String chat_url ){
        try {
            if(AbstractActivity.user != null && AbstractActivity.isNetworkAvailable(AbstractActivity.gif_self)){
                URI uri = new URI(chat_url);
                mWebSocketClientChatGroup = new WebSocketClient(uri) {
                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        Log.e("Websocket Group", "Chat Opened");
                        is_open_group = true;
                        try {
                            JSONObject myself_json = new JSONObject(AbstractActivity.user.myself);

                            int message_temp_id = new Random().nextInt(899999999) + 100000000;

                            JSONObject obj_build = new JSONObject();
                            obj_build.put("chat_message", "check_chat_group_information");
                            obj_build.put("chat_id", ChatGroupActivity.group_id);
                            obj_build.put("user_id", myself_json.getString("user_id"));
                            obj_build.put("chat_version", 1);
                            obj_build.put("message_temp_id", message_temp_id+"");
                            sendChatGroupRequest(obj_build);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMessage(String s) {
                        Log.e("Websocket Group", "Chat Message");
                        if (chatGroupMessageHandler != null) {
                            chatGroupMessageHandler.handleMessage(s);
                        }
                    }

                    @Override
                    public void onClose(int i, String s, boolean b) {
                        Log.e("Websocket Group", "Chat Close");
                        is_open_group = false;
                        if (chatGroupMessageHandler != null) {
                            chatGroupMessageHandler.handleMessage("make_status_connecting");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Only logs; is_open_group is cleared only by onClose.
                        Log.e("Websocket Group", "Chat Error");
                    }
                };
                mWebSocketClientChatGroup.connect();
            }
        } catch (Exception e) {
        }
    }

    public static void sendChatGroupRequest(JSONObject json_data) {
        if(AbstractActivity.user != null && AbstractActivity.isNetworkAvailable(AbstractActivity.gif_self)){
            try {
                Log.e("Websocket Group", "Send Message");
                count = count + 1;

                json_data.put("task_id", count+"");
                json_data.put("key", "WEBSOCKET_KEY_PLACEHOLDER");

                mWebSocketClientChatGroup.send(json_data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeChatGroup() {
        try {
            mWebSocketClientChatGroup.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Receives each raw server text, or make_status_connecting after a close.
     */
    public interface ChatMessageHandler {
        void handleMessage(String message);
    }
    
    public interface ChatGroupMessageHandler {
        void handleMessage(String message);
    }
}
