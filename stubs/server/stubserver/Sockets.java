// Replacement for the app's backend: the 1-1 (chatbox.app.example) and group (chatgroup.example) chat websockets on port 80.
package stubserver;

import static stubserver.Store.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Sockets are /chats/{chat or group id}-{user id}-receive. A socket is "present" (its user has the chat
 * open) from its check_*_information frame until go_out or close, or until another socket on its path (same
 * host kind, chat and user) sends one: a path has one present socket, the last to say so. Frames answered
 * as the app reads them: box frames carry the partner's status and typing; group frames all have
 * message_id "0" and only chat lines (and the connect echo) are sent.
 */
final class Sockets extends WebSocketServer {
    private static final Pattern PATH = Pattern.compile("/chats/(\\d+)-(\\d+)-receive");
    private static Sockets server;
    private final CountDownLatch started = new CountDownLatch(1);

    private static final class Conn {
        boolean group, present, typing;
        String chatId, userId;
    }

    private Sockets() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
        setReuseAddr(true);
        setDaemon(true);
    }

    static void begin() throws InterruptedException {
        server = new Sockets();
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("websocket port 80 could not be opened");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Matcher path = PATH.matcher(handshake.getResourceDescriptor());
        if (!path.matches()) {
            ws.close();
            return;
        }
        Conn conn = new Conn();
        conn.group = handshake.getFieldValue("Host").startsWith("chatgroup.");
        conn.chatId = path.group(1);
        conn.userId = path.group(2);
        ws.setAttachment(conn);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Conn conn = ws.getAttachment();
        synchronized (Store.class) {
            if (conn != null && conn.present)
                leave(ws, conn, "check_chat_box_information_go_out");
        }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        Main.log("websocket: " + e);
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Conn conn = ws.getAttachment();
        synchronized (Store.class) {
            try {
                JSONObject frame = new JSONObject(text);
                if (conn != null && "WEBSOCKET_KEY_PLACEHOLDER".equals(frame.optString("key")))
                    handle(ws, conn, chats.get(conn.chatId), frame.optString("chat_message"), frame.optString("message_temp_id"), frame.optInt("typing"));
            } catch (Exception e) {
                Main.log("websocket frame dropped: " + e);
            }
        }
    }

    private void handle(WebSocket ws, Conn conn, Chat chat, String text, String temp, int typing) {
        if (conn.group) {
            boolean gone = chat == null || !chat.group || chat.deleted || !chat.members.contains(conn.userId);
            boolean control = text.startsWith("check_chat_group_information");
            if (!gone && control) {
                if (text.endsWith("_go_out"))
                    conn.present = false;
                else {
                    open(ws, conn);
                    seen(chat, conn.userId);
                }
            }
            if (text.equals("check_chat_group_information") || gone && !control)  // connect echo, or "group deleted"
                send(ws, groupFrame(conn.chatId, conn.userId, users.containsKey(conn.userId) ? users.get(conn.userId).get("display_name") : "",
                        text, temp, now(), gone));
            else if (!control)
                post(chat, conn.userId, text, temp);
            return;
        }
        if (chat == null || chat.group || !chat.members.contains(conn.userId))
            return;
        String partner = chat.partner(conn.userId);
        if (text.startsWith("check_chat_box_information")) {
            if (text.endsWith("_go_out")) {
                leave(ws, conn, text);
                return;
            }
            open(ws, conn);
            conn.typing = typing == 1;
            seen(chat, conn.userId);
            status(ws, conn, chat, text, temp);
            return;
        }
        conn.typing = false;
        if (chat.deletedBy.contains(partner) || blocked(conn.userId, partner)) {  // the partner deleted the chat (or a block)
            Msg m = store(chat, conn.userId, text, temp, partner);
            send(ws, boxFrame(chat, conn.userId, m.id, text, m.time, m.read, temp, true, conn.userId));
        } else
            post(chat, conn.userId, text, temp);
    }

    /** Answers a status frame to its sender and passes it on to the partner's open sockets. */
    private static void status(WebSocket origin, Conn conn, Chat chat, String text, String temp) {
        String partner = chat.partner(conn.userId), time = now();
        for (WebSocket ws : server.getConnections()) {
            Conn to = ws.getAttachment();
            if (ws == origin || to != null && !to.group && to.present && to.chatId.equals(chat.id) && to.userId.equals(partner))
                send(ws, boxFrame(chat, conn.userId, "0", text, time, "0", temp, false, to.userId));
        }
    }

    /** The socket becomes its path's one present socket. */
    private static void open(WebSocket origin, Conn conn) {
        for (WebSocket ws : server.getConnections()) {
            Conn other = ws.getAttachment();
            if (other != null && other.group == conn.group && other.chatId.equals(conn.chatId) && other.userId.equals(conn.userId))
                other.present = ws == origin;
        }
    }

    private static void leave(WebSocket ws, Conn conn, String text) {
        conn.present = false;
        conn.typing = false;
        if (users.containsKey(conn.userId))
            users.get(conn.userId).lastSeen = now();
        Chat chat = chats.get(conn.chatId);
        if (!conn.group && chat != null && !chat.group && chat.members.contains(conn.userId))
            status(ws, conn, chat, text, "");
    }

    private static boolean present(String chatId, String user) {
        return server != null && server.getConnections().stream().map(ws -> (Conn) ws.getAttachment())
                .anyMatch(c -> c != null && c.present && c.chatId.equals(chatId) && c.userId.equals(user));
    }

    private static boolean typing(String chatId, String user) {
        return server.getConnections().stream().map(ws -> (Conn) ws.getAttachment())
                .anyMatch(c -> c != null && c.present && c.typing && c.chatId.equals(chatId) && c.userId.equals(user));
    }

    /** Stores a message; members who do not have the chat open (and did not delete it) get it as unread. */
    private static Msg store(Chat chat, String sender, String text, String temp, String hiddenFor) {
        Msg m = new Msg();
        m.chat = chat;
        m.sender = sender;
        m.name = users.containsKey(sender) ? users.get(sender).get("display_name") : "";
        m.text = text;
        m.temp = temp;
        if (hiddenFor != null)
            m.hidden.add(hiddenFor);
        chat.msgs.add(m);
        messages.put(m.id, m);
        chat.conversation = text;
        chat.updated = m.time;
        boolean allPresent = true;
        for (String member : chat.members)
            if (!member.equals(sender) && !m.hidden.contains(member) && !present(chat.id, member)) {
                chat.unread.merge(member, 1, Integer::sum);
                allPresent = false;
            }
        m.read = allPresent && hiddenFor == null ? "1" : "0";
        return m;
    }

    /** Stores a chat line and sends it to every open socket of the chat (sender "1": a group system line). */
    static void post(Chat chat, String sender, String text, String temp) {
        Msg m = store(chat, sender, text, temp, null);
        for (WebSocket ws : server.getConnections()) {
            Conn to = ws.getAttachment();
            if (to != null && to.present && to.group == chat.group && to.chatId.equals(chat.id))
                send(ws, chat.group ? groupFrame(chat.id, sender, m.name, text, temp, m.time, false)
                        : boxFrame(chat, sender, m.id, text, m.time, m.read, temp, false, to.userId));
        }
    }

    static void groupDeleted(Chat group) {
        for (WebSocket ws : server.getConnections()) {
            Conn to = ws.getAttachment();
            if (to != null && to.present && to.group && to.chatId.equals(group.id))
                send(ws, groupFrame(group.id, group.owner, "", "", "", now(), true));
        }
    }

    /** A box frame for one recipient: chat_partner_status and typing_user describe the recipient's partner. */
    private static JSONObject boxFrame(Chat chat, String from, String id, String text, String time, String read, String temp,
                                       boolean partnerDeleted, String to) {
        String other = chat.partner(to);
        User partner = users.get(other);
        String status = present(chat.id, other) ? "Online" : partner.lastSeen.isEmpty() ? "Offline" : "Last seen " + partner.lastSeen;
        return obj("chat_id", chat.id, "user_id", from, "message_id", id, "chat_time_new", time, "chat_message", text, "read", read,
                "message_temp_id", temp, "partner_deleted", partnerDeleted ? "true" : "false", "chat_partner_status", status,
                "typing_user", typing(chat.id, other) ? other : "");
    }

    private static JSONObject groupFrame(String groupId, String from, String name, String text, String temp, String time, boolean deleted) {
        return obj("chat_id", groupId, "user_id", from, "sender_name", name, "message_id", "0", "chat_time_new", time,
                "chat_message", text, "message_temp_id", temp, "group_deleted", deleted ? "1" : "0");
    }

    private static void send(WebSocket ws, JSONObject frame) {
        if (ws.isOpen())
            ws.send(frame.toString());
    }
}
