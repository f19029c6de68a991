// Replacement for the app's backend: requests, perkies, chats, chat groups and messages.
package stubserver;

import static stubserver.Store.*;
import static stubserver.UsersApi.no;
import static stubserver.UsersApi.ok;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Main.Call;
import stubserver.Main.Res;

final class SocialApi {
    private static final int FREE_REQUESTS_A_DAY = 5, FREE_PERKIES_A_DAY = 10;
    private static final List<String> FOOD = List.of("burgers", "coffees", "cakes");

    static Res route(String path, Call c) throws Exception {
        switch (path) {
            case "requests/send_request": return sendRequest(c);
            case "requests/get_request_info_receive": return requestInfo(c, "receive");
            case "requests/get_request_info_accept": return requestInfo(c, "accept");
            case "requests/get_request_info_decline": return requestInfo(c, "decline");
            case "requests/read_request": return readRequests(c);
            case "requests/accept_request": return answerRequest(c, "accepted");
            case "requests/decline_request": return answerRequest(c, "declined");
            case "requests/delete_request": return deleteRequest(c);
            case "perkies/send_perkie": return sendPerkie(c);
            case "perkies/get_perkie_info_receive": return perkieInfo(c);
            case "perkies/read_perkie": return readPerkie(c);
            case "perkies/delete_perkie": return deletePerkie(c);
            case "chats/delete_chat_box": return deleteChatBox(c);
            case "messages/get_message_chat_box": return messages(c, false, false);
            case "messages/get_message_chat_box_new": return messages(c, false, true);
            case "messages/get_message_chat_group": return messages(c, true, false);
            case "messages/get_message_chat_group_new": return messages(c, true, true);
            case "messages/delete_message_chat_box":
            case "messages/delete_message_chat_group": return deleteMessage(c);
            case "messages/delete_all_message_chat_box": return clearChat(c, "chat_id");
            case "messages/delete_all_message_chat_group": return clearChat(c, "group_id");
            case "chat_groups/create_group": return saveGroup(c, true);
            case "chat_groups/edit_group": return saveGroup(c, false);
            case "chat_groups/upload_picture": return picture(c, true);
            case "chat_groups/delete_picture": return picture(c, false);
            case "chat_groups/get_group_info": return groupInfo(c);
            case "chat_groups/get_chat_group_info": return chatGroupInfo(c);
            case "chat_groups/join_group": return join(c);
            case "chat_groups/delete_chat_group": return leave(c);
            case "chat_groups/remove_user_group": return removeMember(c);
            case "chat_groups/delete_group":
            case "chat_groups/delete_group_no_notification": return deleteGroup(c);
            default: return null;
        }
    }

    private static String today() {
        return now().substring(0, 10);
    }

    // ---- requests ----

    private static Res sendRequest(Call c) {
        User me = c.user(), to = users.get(c.get("receiver_id"));
        if (to == null)
            return no("402");
        if (to == me || blocked(me.id, to.id))
            return no("413");                                           // not to oneself, nor between blocked users (either way)
        if (invisible(to) || c.get("request_from").equals("user_lastmin") && !(to.get("lastmin_status").equals("1") && !passed(to.get("lastmin_time"))))
            return no("428");                                           // receiver is invisible, or (from the last-minute list) no longer up for it
        List<Request> sentToday = requests.values().stream().filter(r -> r.from.equals(me.id) && r.created.startsWith(today())).collect(Collectors.toList());
        if (sentToday.stream().anyMatch(r -> r.to.equals(to.id)))
            return no("423");                                           // one request per kaki a day
        if (requests.values().stream().anyMatch(r -> (r.status.equals("pending") || r.status.equals("accepted"))
                && (r.from.equals(me.id) && r.to.equals(to.id) || r.from.equals(to.id) && r.to.equals(me.id))))
            return no("413");                                           // a pending or accepted request already links them
        if (sentToday.size() >= FREE_REQUESTS_A_DAY)
            return no("411");                                           // free (non-premium) users send 5 requests a day
        Request r = new Request();
        r.from = me.id;
        r.to = to.id;
        requests.put(r.id, r);
        return ok("request", request(r, me.id));
    }

    private static Request myRequest(Call c, User me) {
        Request r = requests.get(c.get("request_id"));
        return r != null && (r.from.equals(me.id) || r.to.equals(me.id)) ? r : null;
    }

    private static Res requestInfo(Call c, String kind) {
        User me = c.user();
        Request r = myRequest(c, me);
        if (r == null || kind.equals("accept") && !r.status.equals("accepted"))
            return no("429");
        switch (kind) {
            case "receive": return ok("request", request(r, me.id), "user", kaki(users.get(r.from)));
            case "accept": return ok("request_id", r.id, "chat", chatRow(box(r.from, r.to), me.id));
            default: return ok("request_id", r.id);
        }
    }

    private static Res readRequests(Call c) {
        User me = c.user();
        requests.values().stream().filter(r -> r.to.equals(me.id)).forEach(r -> r.read = true);
        return ok();
    }

    /** Only the receiver answers, and only a pending request; accepting opens a 1-1 chat between the two. */
    private static Res answerRequest(Call c, String status) {
        User me = c.user();
        Request r = myRequest(c, me);
        if (r == null || !r.to.equals(me.id) || !r.status.equals("pending"))
            return Res.json(obj("result", "false", "error_code", "429", "code", "1"));
        r.status = status;
        r.read = true;
        return status.equals("accepted") ? ok("request_id", r.id, "chat", chatRow(box(r.from, r.to), me.id)) : ok("request_id", r.id);
    }

    private static Res deleteRequest(Call c) {
        User me = c.user();
        Request r = myRequest(c, me);
        if (r == null)
            return no("429");
        r.hidden.add(me.id);
        return ok("request_id", r.id);
    }

    /** The 1-1 chat of two users, opened (again) if needed. */
    private static Chat box(String a, String b) {
        Chat chat = chats.values().stream().filter(x -> !x.group && x.members.contains(a) && x.members.contains(b)).findFirst().orElseGet(() -> {
            Chat x = new Chat();
            x.members.addAll(List.of(a, b));
            chats.put(x.id, x);
            return x;
        });
        chat.deletedBy.clear();
        return chat;
    }

    // ---- perkies ----

    private static Res sendPerkie(Call c) throws Exception {
        User me = c.user(), to = users.get(c.get("receiver_id"));
        int type = List.of("0", "1", "2").indexOf(c.get("perkie_type"));
        if (to == null || type < 0)
            return no("402");
        if (to == me || blocked(me.id, to.id))
            return no("427");                                           // not to oneself, nor between blocked users (either way)
        List<Perkie> sentToday = perkies.values().stream().filter(p -> p.from.equals(me.id) && p.created.startsWith(today())).collect(Collectors.toList());
        if (sentToday.stream().anyMatch(p -> p.to.equals(to.id)))
            return no("424");                                           // one perkie per kaki a day
        if (sentToday.size() >= FREE_PERKIES_A_DAY)
            return no("425");                                           // free (non-premium) users send 10 perkies a day
        Perkie p = new Perkie();
        p.from = me.id;
        p.to = to.id;
        p.type = "" + type;
        perkies.put(p.id, p);
        to.f.put(FOOD.get(type), "" + (Integer.parseInt(to.get(FOOD.get(type))) + 1));
        return ok("perkie", perkie(p, me.id));
    }

    private static Perkie myPerkie(Call c, User me) {
        Perkie p = perkies.get(c.get("perkie_id"));
        return p != null && (p.from.equals(me.id) || p.to.equals(me.id)) && !p.hidden.contains(me.id) ? p : null;
    }

    private static Res perkieInfo(Call c) {
        User me = c.user();
        Perkie p = myPerkie(c, me);
        return p == null ? no("402") : ok("perkie", perkie(p, me.id), "user", kaki(users.get(p.to.equals(me.id) ? p.from : p.to)));
    }

    private static Res readPerkie(Call c) {
        User me = c.user();
        Perkie p = myPerkie(c, me);
        if (p == null || !p.to.equals(me.id))
            return no("402");
        p.seen = "1";
        return ok("perkie_id", p.id);
    }

    private static Res deletePerkie(Call c) {
        User me = c.user();
        Perkie p = myPerkie(c, me);
        if (p == null)
            return no("402");
        p.hidden.add(me.id);
        return ok("perkie_id", p.id);
    }

    // ---- chats and messages ----

    /** Hides the chat and its history for the caller; the partner's next message gets partner_deleted. */
    private static Res deleteChatBox(Call c) {
        User me = c.user();
        Chat chat = chats.get(c.get("chat_id"));
        if (chat == null || chat.group || !chat.members.contains(me.id))
            return no("435");
        chat.deletedBy.add(me.id);
        chat.msgs.forEach(m -> m.hidden.add(me.id));
        chat.unread.put(me.id, 0);
        return ok("chat_id", chat.id);
    }

    /** Older than message_id, newest first (limit of them); or, for _new, newer than message_id, oldest first. Reading marks the chat read. */
    private static Res messages(Call c, boolean group, boolean newer) {
        User me = c.user();
        Chat chat = chats.get(c.get(group ? "group_id" : "chat_id"));
        if (chat == null || chat.group != group || !chat.members.contains(me.id))
            return no("435");
        long from = c.get("message_id").matches("\\d+") ? Long.parseLong(c.get("message_id")) : newer ? 0 : Long.MAX_VALUE;
        int limit = c.get("limit").matches("\\d+") ? Integer.parseInt(c.get("limit")) : 20;
        Comparator<Msg> order = Comparator.comparingLong(m -> Long.parseLong(m.id));
        List<Msg> found = chat.msgs.stream().filter(m -> !m.hidden.contains(me.id) && (newer ? Long.parseLong(m.id) > from : Long.parseLong(m.id) < from))
                .sorted(newer ? order : order.reversed()).limit(limit).collect(Collectors.toList());
        seen(chat, me.id);
        return ok("messages", array(found.stream().map(Store::message).collect(Collectors.toList())));
    }

    private static Res deleteMessage(Call c) {
        User me = c.user();
        Msg m = messages.get(c.get("message_id"));
        if (m != null && m.chat.members.contains(me.id))
            m.hidden.add(me.id);
        return ok();
    }

    private static Res clearChat(Call c, String key) {
        User me = c.user();
        Chat chat = chats.get(c.get(key));
        if (chat != null && chat.members.contains(me.id))
            chat.msgs.forEach(m -> m.hidden.add(me.id));
        return ok();
    }

    // ---- groups (each user owns at most one) ----

    private static Res saveGroup(Call c, boolean create) throws Exception {
        User me = c.user();
        Chat g = ownGroup(me.id);
        if (create && g != null)
            return Res.error(400, "437", "You already have a group");
        if (!create && g == null)
            return Res.error(404, "435", "You have no group");
        String title = c.get("title").trim();
        if (title.isEmpty() || title.length() > 25 || !c.get("members").matches("[1-9]|1[0-9]|20"))
            return Res.error(400, "400", "Please give the group a title (up to 25 characters) and 1 to 20 members");
        if (create) {
            g = new Chat();
            g.group = true;
            g.owner = me.id;
            g.members.add(me.id);
            chats.put(g.id, g);
        }
        g.title = title;
        g.activity = c.get("activity");
        g.description = c.get("description");
        g.size = c.get("members");
        g.expired = c.get("expired_date");
        return ok("group", Store.groupInfo(g), "group_id", g.id);
    }

    /** picture_number 0..3 sets or clears group_picture_1..4 of the caller's own group. */
    private static Res picture(Call c, boolean upload) throws Exception {
        User me = c.user();
        Chat g = ownGroup(me.id);
        int n = List.of("0", "1", "2", "3").indexOf(c.get("picture_number"));
        if (g == null || !g.id.equals(c.get("group_id")) || n < 0 || upload && !c.files.containsKey("picture"))
            return no("435");
        g.pictures[n] = upload ? Main.save("group-" + g.id + "-" + id() + ".png", c.files.get("picture")) : NO_PICTURE;
        return ok("url", g.pictures[n]);
    }

    private static Res groupInfo(Call c) {
        Chat g = ownGroup(c.user().id);
        return Res.json(g == null ? obj("have_group", "false") : obj("have_group", "true", "group", Store.groupInfo(g)));
    }

    private static Chat liveGroup(Call c) {
        Chat g = chats.get(c.get("group_id"));
        return g != null && g.group && !g.deleted ? g : null;
    }

    private static Res chatGroupInfo(Call c) {
        User me = c.user();
        Chat g = liveGroup(c);
        return g == null ? no("435") : ok("chat_group", chatRow(g, me.id));
    }

    private static Res join(Call c) {
        User me = c.user();
        Chat g = liveGroup(c);
        if (g == null || passed(g.expired))
            return no("435");                                           // gone or expired
        if (g.members.contains(me.id) || blocked(me.id, g.owner))
            return no("437");                                           // already in it (or its host), or blocked with the host
        if (g.members.size() - 1 >= Integer.parseInt(g.size))
            return no("438");                                           // full
        g.members.add(me.id);
        Sockets.post(g, "1", me.get("display_name") + " joined the group", "");
        return ok("chat_group", chatRow(g, me.id));
    }

    /** Leaving; when the owner leaves, the group is deleted. For a deleted group, or one the caller left, only their chat goes. */
    private static Res leave(Call c) {
        User me = c.user();
        Chat g = chats.get(c.get("group_id"));
        if (g == null || !g.group || !g.members.contains(me.id) && !g.former.contains(me.id))
            return no("435");
        if (g.deleted || !g.members.contains(me.id))
            return ok("group_id", g.id, "is_owner", "0");
        boolean owner = g.owner.equals(me.id);
        if (owner)
            delete(g);
        else
            removeFrom(g, me.id);
        return ok("group_id", g.id, "is_owner", owner ? "1" : "0");
    }

    private static Res removeMember(Call c) {
        Chat g = ownGroup(c.user().id);
        if (g == null || !g.members.contains(c.get("member_id")) || g.owner.equals(c.get("member_id")))
            return no("435");
        removeFrom(g, c.get("member_id"));
        return ok();
    }

    private static void removeFrom(Chat g, String member) {
        g.members.remove(member);
        g.former.add(member);
        g.unread.remove(member);
        Sockets.post(g, "1", users.get(member).get("display_name") + " left the group", "");
    }

    private static Res deleteGroup(Call c) {
        Chat g = ownGroup(c.user().id);
        if (g == null)
            return no("435");
        delete(g);
        return ok("group_id", g.id);
    }

    private static void delete(Chat g) {
        g.deleted = true;
        Sockets.groupDeleted(g);
    }
}
