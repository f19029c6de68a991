// Replacement for the app's backend: the state it keeps in memory and the JSON shapes the app reads.
package stubserver;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final String PLACEHOLDER_NAME = "NewUserRegistration123#";
    /** A group's empty picture slot, as the app's group screens test it. */
    static final String NO_PICTURE = "default_avatar.jpg";
    static final List<String> INDUSTRIES = List.of("Accounting", "Advertising", "Aerospace", "Agriculture", "Architecture",
            "Arts", "Automotive", "Banking", "Biotechnology", "Construction", "Consulting", "Consumer Goods", "Design",
            "Education", "Energy", "Engineering", "Entertainment", "Fashion", "Finance", "Food & Beverage", "Government",
            "Healthcare", "Hospitality", "Human Resources", "Insurance", "Information Technology", "Legal", "Logistics",
            "Manufacturing", "Marketing", "Media", "Non-Profit", "Pharmaceuticals", "Real Estate", "Research", "Retail",
            "Sales", "Self Employed", "Sports", "Student", "Telecommunications", "Travel");
    static final List<String> USE_APP_FOR = List.of("Anything Goes", "Friends Only", "Business Agenda");
    private static final List<String> KAKI_KEYS = List.of("user_id", "avatar_file_name", "animation_file_name", "display_name",
            "description", "age_range", "burgers", "coffees", "cakes", "status_message", "use_app_for", "interests", "industry", "upfors");
    private static final String[] AGE_BANDS = {"18_24", "25_30", "31_35", "above_35"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'");

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Request> requests = new LinkedHashMap<>();
    static final Map<String, Perkie> perkies = new LinkedHashMap<>();
    static final Map<String, Block> blocks = new LinkedHashMap<>();
    static final Map<String, Chat> chats = new LinkedHashMap<>();
    static final Map<String, Msg> messages = new HashMap<>();
    static final List<JSONObject> feedback = new ArrayList<>(), reports = new ArrayList<>();
    static JSONObject data;
    static String defaultAvatar;
    private static long nextId = 100;

    static final class User {
        final String id = id();
        /** Every field the app reads of its own user (myself). */
        final JSONObject f = new JSONObject();
        final Set<String> seenEvents = new HashSet<>();
        String password, token = "", udid = "", lastSeen = "";
        boolean activated, deactivated, loggedIn;
        Double lat, lng;

        String get(String key) {
            return f.optString(key);
        }
    }

    static final class Request {
        final String id = id(), created = now();
        final Set<String> hidden = new HashSet<>();
        String from, to, status = "pending";
        boolean read;
    }

    static final class Perkie {
        final String id = id(), created = now();
        final Set<String> hidden = new HashSet<>();
        String from, to, type, seen = "0";
    }

    static final class Block {
        final String id = id(), created = now();
        String blocker, blocked;
    }

    /** A 1-1 chat (members: the two users) or a group (members: owner first). */
    static final class Chat {
        final String id = id();
        final List<String> members = new ArrayList<>();
        final Map<String, Integer> unread = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        final Set<String> deletedBy = new HashSet<>(), former = new HashSet<>();   // former: members who left or were removed
        final String[] pictures = {NO_PICTURE, NO_PICTURE, NO_PICTURE, NO_PICTURE};
        boolean group, deleted;
        String conversation = "", updated = now(), owner = "", title = "", activity = "", description = "", size = "", expired = "";

        String partner(String user) {
            return members.get(0).equals(user) ? members.get(1) : members.get(0);
        }
    }

    static final class Msg {
        final String id = id(), time = now();
        final Set<String> hidden = new HashSet<>();
        Chat chat;
        String sender, name, text, temp, read = "0";
    }

    static void load(JSONObject file) throws Exception {
        data = file;
        defaultAvatar = Main.placeholder("default_avatar.png");
        JSONArray sponsored = data.getJSONArray("sponsored");
        for (int i = 0; i < sponsored.length(); i++)
            Main.placeholder(sponsored.getJSONObject(i).getString("image"));
    }

    static String id() {
        return String.valueOf(nextId++);
    }

    static String now() {
        return TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /** Server times compare as text; an empty time has not passed. */
    static boolean passed(String time) {
        return !time.isEmpty() && time.compareTo(now()) <= 0;
    }

    static JSONObject put(JSONObject object, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2)
                object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject obj(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    static JSONObject copy(JSONObject object) {
        JSONObject copy = new JSONObject();
        object.keys().forEachRemaining(key -> put(copy, key, object.opt(key)));
        return copy;
    }

    static JSONArray array(List<?> items) {
        return new JSONArray(items);
    }

    static User byEmail(String email) {
        return users.values().stream().filter(u -> u.get("email").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    static boolean blocked(String a, String b) {
        return blocks.values().stream().anyMatch(k -> k.blocker.equals(a) && k.blocked.equals(b) || k.blocker.equals(b) && k.blocked.equals(a));
    }

    /** Invisible mode: "forever", or "four_hours" until unavailable_time. */
    static boolean invisible(User u) {
        return u.get("unavailable").equals("forever") || u.get("unavailable").equals("four_hours") && !passed(u.get("unavailable_time"));
    }

    /** Shown to others (lists, kakis of the month) once activated, with a finished profile, visible and not blocked. */
    static boolean listable(User me, User u) {
        return u != me && u.activated && !u.deactivated && !invisible(u) && !blocked(me.id, u.id) && !u.get("display_name").equals(PLACEHOLDER_NAME)
                && !u.get("industry").isEmpty() && !u.get("interests").isEmpty() && !u.get("upfors").isEmpty();
    }

    static int age(User u) {
        try {
            return Period.between(LocalDate.parse(u.get("date_of_birth")), LocalDate.now(ZoneOffset.UTC)).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 0..3 for 18-24, 25-30, 31-35, above 35 (younger or unknown ages count as 18-24). */
    static int ageBand(User u) {
        int age = age(u);
        return age <= 24 ? 0 : age <= 30 ? 1 : age <= 35 ? 2 : 3;
    }

    /** Dates arrive as yyyy-MM-dd, "dd MMM yyyy" or MM/dd/yyyy and are kept as yyyy-MM-dd. */
    static String day(String value) {
        for (String pattern : List.of("yyyy-MM-dd", "dd MMM yyyy", "MM/dd/yyyy"))
            try {
                return LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern(pattern, Locale.US)).toString();
            } catch (Exception e) {
                // next pattern
            }
        return value;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static Chat ownGroup(String user) {
        return chats.values().stream().filter(g -> g.group && !g.deleted && g.owner.equals(user)).findFirst().orElse(null);
    }

    static List<Chat> myChats(String user, boolean group) {
        return chats.values().stream().filter(c -> c.group == group && c.members.contains(user)
                && (group ? !c.deleted : !c.deletedBy.contains(user) && !blocked(user, c.partner(user)))).collect(Collectors.toList());
    }

    static int unread(Chat c, String user) {
        return c.unread.getOrDefault(user, 0);
    }

    /** The user has read the chat: nothing unread, the other side's messages read. */
    static void seen(Chat c, String user) {
        c.unread.put(user, 0);
        c.msgs.stream().filter(m -> !m.sender.equals(user)).forEach(m -> m.read = "1");
    }

    // ---- shapes ----

    static JSONObject myself(User u) {
        JSONObject me = copy(u.f);
        Chat group = ownGroup(u.id);
        return group == null ? me : put(me, "expired_date", group.expired);
    }

    /** Another user's profile (models.Users). */
    static JSONObject kaki(User u) {
        JSONObject o = new JSONObject();
        for (String key : KAKI_KEYS)
            put(o, key, key.equals("age_range") ? (u.get("gender").equals("female") ? "f_" : "m_") + AGE_BANDS[ageBand(u)] : u.get(key));
        return o;
    }

    static JSONArray food(User u) {
        return array(List.of(u.get("burgers"), u.get("coffees"), u.get("cakes")));
    }

    static JSONObject request(Request r, String viewer) {
        return obj("request_id", r.id, "type", r.to.equals(viewer) ? "0" : "1", "user_id", r.to.equals(viewer) ? r.from : r.to,
                "status", r.status, "created_at", r.created);
    }

    static JSONObject perkie(Perkie p, String viewer) {
        return obj("perkie_id", p.id, "type", p.to.equals(viewer) ? "0" : "1", "user_id", p.to.equals(viewer) ? p.from : p.to,
                "perkie_type", p.type, "see_profile", p.seen, "created_at", p.created);
    }

    static JSONObject block(Block b) {
        return obj("block_id", b.id, "created_at", b.created, "user_id", b.blocked);
    }

    /** A chat list row (models.Chats) as the viewer sees it. */
    static JSONObject chatRow(Chat c, String viewer) {
        JSONObject o = obj("chat_id", c.id, "user_id", c.group ? c.owner : c.partner(viewer), "conversation", c.conversation, "label", "",
                "unread_message", "" + unread(c, viewer), "updated_at", c.updated, "is_group", c.group ? "1" : "0",
                "group_id", c.group ? c.id : "", "group_title", c.title, "group_activity", c.activity, "group_expired_date", c.expired,
                "group_owner", c.owner, "group_ids", ids(c, c.group, "user_id"), "group_names", ids(c, c.group, "display_name"),
                "group_avatars", ids(c, c.group, "avatar_file_name"), "group_description", c.description);
        return pictures(o, c);
    }

    /** One field of each member, owner first (all: false gives none, for 1-1 chats). */
    static JSONArray ids(Chat g, boolean all, String field) {
        return array(g.members.stream().skip(all ? 0 : g.members.size()).map(m -> users.get(m).get(field)).collect(Collectors.toList()));
    }

    private static JSONObject pictures(JSONObject o, Chat g) {
        for (int i = 0; i < 4; i++)
            put(o, "group_picture_" + (i + 1), g.pictures[i]);
        return o;
    }

    /** The owner's view of the own group (get_group_info): members without the owner. */
    static JSONObject groupInfo(Chat g) {
        List<String> guests = g.members.subList(1, g.members.size());
        JSONObject o = obj("group_id", g.id, "group_title", g.title, "group_description", g.description, "group_members", g.size,
                "group_current_members", "" + guests.size(), "group_expired_date", g.expired, "group_activity", g.activity,
                "group_avatars", array(guests.stream().map(m -> users.get(m).get("avatar_file_name")).collect(Collectors.toList())),
                "group_ids", array(guests));
        return pictures(o, g);
    }

    /** A listing_group row: host first, then the members. */
    static JSONObject groupRow(Chat g) {
        return obj("group_id", g.id, "group_title", g.title, "group_expired_date", g.expired, "group_avatars", ids(g, true, "avatar_file_name"),
                "group_ids", ids(g, true, "user_id"), "group_members", g.size, "group_current_members", "" + (g.members.size() - 1));
    }

    static JSONObject message(Msg m) {
        JSONObject o = obj("message_id", m.id, "chat_id", m.chat.id, "sender_id", m.sender, "conversation", m.text,
                "timing_send", m.time, "read", m.read, "message_temp_id", m.temp);
        return m.chat.group ? put(o, "sender_name", m.name) : o;
    }
}
