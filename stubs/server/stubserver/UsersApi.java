// Replacement for the app's backend: accounts, profiles, lists (users/*, users_listing/*), monthkakis, configs, migrations, synce.
package stubserver;

import static stubserver.Store.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Main.Call;
import stubserver.Main.Res;

final class UsersApi {
    private static final Set<String> FIELDS = Set.of("display_name", "description", "industry", "status_message", "unavailable",
            "unavailable_time", "use_app_for", "interests", "upfors", "lastmin_status", "lastmin_time", "latitude", "longitude");
    private static final int PAGE = 20;
    private static final Set<String> displaced = new java.util.HashSet<>();

    static Res route(String path, Call c) throws Exception {
        switch (path) {
            case "activate": return activate(c);
            case "users/registration": return register(c);
            case "users/registration_facebook": return registerFacebook(c);
            case "users/check_login": return checkLogin(c);
            case "users/check_send_password": return sendPassword(c);
            case "users/check_activate_account": return resendActivation(c);
            case "users/registration_step_migration": return saveProfile(c);
            case "users/update_information_avatar": return avatar(c);
            case "users/update_information_animation": return animation(c);
            case "users/remove_animation": c.user().f.put("animation_file_name", "null"); return Res.text("true");
            case "users/update_alert": return updateAlert(c);
            case "users/update_fields": return updateFields(c);
            case "users/update_account": return updateAccount(c);
            case "users/deactivate_account": return deactivate(c);
            case "users/log_out": return logOut(c);
            case "users/check_udid": return checkUdid(c);
            case "users/feedback_app_with_data": return feedback(c);
            case "users/sharing_app": return share(c);
            case "users/get_user_info": return userInfo(c);
            case "users/report_kaki": return report(c);
            case "users/block_user": return block(c);
            case "users/unblock_user": return unblock(c);
            case "users/get_footer_number": return footer(c);
            case "users/get_food_number": return Res.json(obj("food_number", food(c.user()).toString()));
            case "users/listing_lastmin": return lastMin(c);
            case "users/listing_group": return groups(c);
            case "users_listing/listing": return listing(c);
            case "monthkakis/list_new": return monthKakis(c);
            case "configs/check_app_update": return appUpdate(c);
            case "configs/check_event": return event(c);
            case "configs/see_event": c.user().seenEvents.add(c.get("event_id")); return ok();
            case "migrations/migration": return Res.json(dump(c.user(), c.get("type"), c));
            case "synce/synce_receive_requests": return synce(c, "receive_requests", "receive_requests");
            case "synce/synce_send_requests": return synce(c, "send_requests", "send_requests");
            case "synce/synce_receive_perkies": return synce(c, "receive_perkies", "receive_perkies");
            case "synce/synce_send_perkies": return synce(c, "send_perkies", "send_perkies");
            case "synce/synce_chat_boxs": return synce(c, "chats", "chat_boxs");
            case "synce/synce_chat_groups": return synce(c, "chats_group", "chat_groups");
            case "synce/synce_blocks": return synce(c, "blocks", "blocks");
            case "synce/synce_users": return Res.json(obj("result", "true", "users", kakis(c.get("ids"))));
            case "synce/synce_user": return synceUser(c);
            case "synce/synce_new_requests": return newSince(c, true);
            case "synce/synce_new_perkies": return newSince(c, false);
            default: return null;
        }
    }

    static Res ok(Object... more) {
        return Res.json(put(obj("result", "true"), more));
    }

    /** A 200 answer the app reads result=="false" and error_code from. */
    static Res no(String code) {
        return Res.json(obj("result", "false", "error_code", code));
    }

    // ---- accounts ----

    private static Res register(Call c) throws Exception {
        String email = c.get("email").trim().toLowerCase(Locale.ROOT);
        Res invalid = checkNew(c, email);
        if (invalid != null)
            return invalid;
        User u = newUser(c, email);
        u.token = UUID.randomUUID().toString().replace("-", "");
        mailActivation(u);
        return Res.text("true");
    }

    private static Res checkNew(Call c, String email) {
        if (!email.contains("@") || c.get("password").isEmpty())
            return Res.error(400, "405", "Please enter your email and a password");
        if (!c.get("password").equals(c.get("password_confirmation")))
            return Res.error(400, "405", "The passwords do not match");
        return byEmail(email) != null ? Res.error(400, "406", "This email is already registered") : null;
    }

    private static User newUser(Call c, String email) {
        User u = new User();
        u.password = c.get("password");
        put(u.f, "user_id", u.id, "email", email, "display_name", PLACEHOLDER_NAME, "description", "", "date_of_birth", "", "gender", "",
                "country", c.get("country"), "industry", "", "interests", "", "upfors", "", "status_message", "", "use_app_for", "1",
                "unavailable", "none", "unavailable_time", "", "lastmin_status", "0", "lastmin_time", "", "ios_apn", "yes",
                "ios_apn_admin", "yes", "ios_apn_sound", "yes", "ios_apn_preview", "yes", "avatar_file_name", defaultAvatar,
                "animation_file_name", "null", "premium", "0", "burgers", "0", "coffees", "0", "cakes", "0", "time_zone", c.get("time_zone"));
        users.put(u.id, u);
        return u;
    }

    private static void mailActivation(User u) throws Exception {
        Main.mail(u.get("email"), "Activate your account",
                "Welcome! Open this link to activate your account:\n" + Main.BASE + "activate?token=" + u.token);
    }

    private static Res activate(Call c) {
        User u = users.values().stream().filter(x -> !x.token.isEmpty() && x.token.equals(c.get("token"))).findFirst().orElse(null);
        if (u == null)
            return new Res(404, "text/plain", "This activation link is not valid.".getBytes());
        u.activated = true;
        u.token = "";
        return Res.text("Your account is activated. You can now log in.");
    }

    private static Res registerFacebook(Call c) throws Exception {
        String email = c.get("email").trim().toLowerCase(Locale.ROOT);
        User u = byEmail(email);
        if (u == null) {
            Res invalid = checkNew(c, email);
            if (invalid != null)
                return invalid;
            u = newUser(c, email);
            u.activated = true;
            put(u.f, "display_name", c.get("display_name"), "description", c.get("description"),
                    "date_of_birth", day(c.get("date_of_birth")), "gender", c.get("gender"));
            if (c.files.containsKey("avatar"))
                u.f.put("avatar_file_name", Main.save("avatar-" + id() + ".png", c.files.get("avatar")));
        }
        return login(u, c);
    }

    private static Res checkLogin(Call c) throws Exception {
        User u = byEmail(c.get("email").trim());
        if (u == null || !u.password.equals(c.get("password")))
            return Res.error(400, "402", "Invalid email or password");
        return login(u, c);
    }

    /** A new login takes the device (udid) over from any older one. */
    private static Res login(User u, Call c) throws Exception {
        if (u.deactivated)
            return Res.error(403, "408", "Account was deactivated");
        if (!u.activated)
            return Res.error(403, "407", "Please activate your account first: open the link we sent to your email");
        u.loggedIn = true;
        u.udid = c.get("udid");
        if (c.has("time_zone"))
            u.f.put("time_zone", c.get("time_zone"));
        return Res.json(obj("user", myself(u), "have_my_group", ownGroup(u.id) != null ? "true" : "false", "food_number", food(u).toString()));
    }

    private static Res sendPassword(Call c) throws Exception {
        User u = byEmail(c.get("email").trim());
        if (u == null)
            return Res.error(404, "402", "No account uses this email");
        u.password = UUID.randomUUID().toString().substring(0, 8);
        Main.mail(u.get("email"), "Your new password", "Your password was reset. Log in with this password and change it under Account:\n" + u.password);
        return ok();
    }

    private static Res resendActivation(Call c) throws Exception {
        User u = byEmail(c.get("email").trim());
        if (u == null)
            return Res.error(404, "402", "No account uses this email");
        if (u.activated)
            return Res.error(400, "405", "This account is already activated");
        mailActivation(u);
        return ok();
    }

    private static Res checkUdid(Call c) {
        User u = c.user();
        boolean valid = u.loggedIn && !u.deactivated;
        if (valid && !c.get("udid").isEmpty()) {
            if (u.udid.isEmpty())
                u.udid = c.get("udid");
            valid = u.udid.equals(c.get("udid"));
            if (!valid)
                displaced.add(u.id);                    // that device logs out next (log_out names no device)
        }
        return Res.json(obj("result", valid ? "true" : "false"));
    }

    /** Ends the session, unless the call comes from a device a newer login displaced: the newer session stays. */
    private static Res logOut(Call c) {
        User u = c.user();
        if (!displaced.remove(u.id)) {
            u.loggedIn = false;
            u.udid = "";
        }
        return ok();
    }

    private static Res deactivate(Call c) {
        User u = c.user();
        u.deactivated = true;
        u.loggedIn = false;
        return ok();
    }

    // ---- profile ----

    private static Res saveProfile(Call c) throws Exception {
        User u = c.user();
        String name = c.get("display_name").trim();
        if (name.isEmpty() || name.equals(PLACEHOLDER_NAME))
            return Res.error(400, "405", "Please enter a display name");
        for (String key : List.of("display_name", "description", "gender", "industry", "interests", "upfors", "time_zone"))
            if (c.has(key))
                u.f.put(key, c.get(key));
        if (c.has("date_of_birth"))
            u.f.put("date_of_birth", day(c.get("date_of_birth")));
        if (c.files.containsKey("avatar"))
            u.f.put("avatar_file_name", Main.save("avatar-" + id() + ".png", c.files.get("avatar")));
        return Res.json(myself(u));
    }

    private static Res avatar(Call c) throws Exception {
        User u = c.user();
        if (!c.files.containsKey("avatar"))
            return Res.error(400, "405", "No picture was sent");
        u.f.put("avatar_file_name", Main.save("avatar-" + id() + ".png", c.files.get("avatar")));
        return Res.text(u.get("avatar_file_name"));
    }

    /** The frames (avatar1..avatar5) become one GIF, 200 ms a frame, which the animation URL serves. */
    private static Res animation(Call c) throws Exception {
        User u = c.user();
        if (!c.files.containsKey("avatar1"))
            return Res.error(400, "405", "No animation was sent");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 1; c.files.containsKey("avatar" + i); i++) {
                BufferedImage png = ImageIO.read(new ByteArrayInputStream(c.files.get("avatar" + i)));
                if (png == null)
                    return Res.error(400, "405", "Frame " + i + " is not a picture");
                BufferedImage frame = new BufferedImage(png.getWidth(), png.getHeight(), BufferedImage.TYPE_INT_RGB);
                frame.getGraphics().drawImage(png, 0, 0, null);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0"), delay = new IIOMetadataNode("GraphicControlExtension");
                delay.setAttribute("disposalMethod", "none");
                delay.setAttribute("userInputFlag", "FALSE");
                delay.setAttribute("transparentColorFlag", "FALSE");
                delay.setAttribute("transparentColorIndex", "0");
                delay.setAttribute("delayTime", "20");
                root.appendChild(delay);
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        u.f.put("animation_file_name", Main.save("animation-" + id() + ".gif", gif.toByteArray()));
        return Res.text(u.get("animation_file_name"));
    }

    private static Res updateAlert(Call c) throws Exception {
        User u = c.user();
        for (String key : List.of("ios_apn", "ios_apn_admin", "ios_apn_sound", "ios_apn_preview"))
            if (c.has(key))
                u.f.put(key, c.get(key));
        return ok();
    }

    private static Res updateFields(Call c) throws Exception {
        User u = c.user();
        JSONArray names = new JSONArray(c.get("field_names")), values = new JSONArray(c.get("field_values"));
        for (int i = 0; i < names.length() && i < values.length(); i++)
            if (FIELDS.contains(names.getString(i)))
                u.f.put(names.getString(i), values.getString(i));
        locate(u, u.get("latitude"), u.get("longitude"));
        return ok();
    }

    /** A user's location is the last point they sent (search, last-minute list or update_fields). */
    private static void locate(User u, String lat, String lng) {
        try {
            u.lat = Double.valueOf(lat);
            u.lng = Double.valueOf(lng);
        } catch (NumberFormatException e) {
            // no point sent
        }
    }

    private static Res updateAccount(Call c) throws Exception {
        User u = c.user();
        String email = c.get("email").trim().toLowerCase(Locale.ROOT);
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.get("email")) && byEmail(email) != null)
            return Res.error(400, "406", "This email is already registered");
        if (!c.get("password").isEmpty()) {
            if (!c.get("current_password").equals(u.password))
                return Res.error(400, "403", "The current password is not correct");
            if (!c.get("password").equals(c.get("password_confirmation")))
                return Res.error(400, "405", "The passwords do not match");
            u.password = c.get("password");
        }
        for (String key : List.of("email", "gender", "country"))
            if (!c.get(key).isEmpty())
                u.f.put(key, key.equals("email") ? email : c.get(key));
        if (!c.get("date_of_birth").isEmpty())
            u.f.put("date_of_birth", day(c.get("date_of_birth")));
        return ok("user", myself(u));
    }

    /** Kept, and mailed to the team with the link to the database file sent along. */
    private static Res feedback(Call c) throws Exception {
        User u = c.user();
        if (c.get("subject").isBlank() || c.get("feedback").isBlank())
            return Res.error(400, "405", "Please enter a subject and your feedback");
        String file = c.files.containsKey("database_file") ? Main.save("feedback-" + id() + ".sql", c.files.get("database_file")) : "";
        feedback.add(obj("user_id", u.id, "subject", c.get("subject"), "feedback", c.get("feedback"), "app_version", c.get("app_version"),
                "device_name", c.get("device_name"), "device_version", c.get("device_version"), "database_file", file, "created_at", now()));
        Main.mail("feedback@app-site.example", "Feedback: " + c.get("subject"), c.get("feedback") + "\n\nFrom " + u.get("email") + " (user "
                + u.id + "), app " + c.get("app_version") + " on " + c.get("device_name") + " " + c.get("device_version") + "\nDatabase: " + file);
        return ok();
    }

    private static Res share(Call c) throws Exception {
        User u = c.user();
        List<String> to = Arrays.stream(c.get("sharing").split("[,;\\s]+")).filter(a -> a.contains("@")).collect(Collectors.toList());
        if (to.isEmpty())
            return Res.error(400, "405", "Please enter an email address");
        for (String address : to)
            Main.mail(address, u.get("display_name") + " invites you to lunch",
                    u.get("display_name") + " would like to have lunch with you. Get the app and sign up to meet your kakis.");
        return ok();
    }

    private static Res userInfo(Call c) {
        c.user();
        User other = users.get(c.get("kaki_id"));
        return other == null ? no("402") : ok("user", kaki(other));
    }

    private static Res report(Call c) {
        User u = c.user();
        reports.add(obj("user_id", u.id, "kaki_id", c.get("kaki_id"), "chat_id", c.get("chat_id"), "message", c.get("message"), "created_at", now()));
        Main.log("report by " + u.id + " about " + c.get("kaki_id") + ": " + c.get("message"));
        return ok();
    }

    /** blocker_id is the user being blocked. */
    private static Res block(Call c) {
        User me = c.user();
        String other = c.get("blocker_id");
        if (!users.containsKey(other) || other.equals(me.id))
            return no("402");
        Block b = blocks.values().stream().filter(k -> k.blocker.equals(me.id) && k.blocked.equals(other)).findFirst().orElseGet(() -> {
            Block k = new Block();
            k.blocker = me.id;
            k.blocked = other;
            blocks.put(k.id, k);
            return k;
        });
        return ok("block", Store.block(b));
    }

    private static Res unblock(Call c) {
        User me = c.user();
        blocks.values().removeIf(k -> k.blocker.equals(me.id) && k.blocked.equals(c.get("blocker_id")));
        return ok();
    }

    /** [pending unread requests, unread perkies, chats with unread messages] and the unread count of each chat. */
    private static Res footer(Call c) {
        User me = c.user();
        long pending = requests.values().stream().filter(r -> r.to.equals(me.id) && r.status.equals("pending") && !r.read
                && !r.hidden.contains(me.id) && !blocked(me.id, r.from)).count();
        long unseen = perkies.values().stream().filter(p -> p.to.equals(me.id) && p.seen.equals("0") && !p.hidden.contains(me.id)
                && !blocked(me.id, p.from)).count();
        List<Chat> boxes = myChats(me.id, false), groups = myChats(me.id, true);
        long unreadChats = Stream.concat(boxes.stream(), groups.stream()).filter(x -> unread(x, me.id) > 0).count();
        return Res.json(obj("numbers", array(List.of("" + pending, "" + unseen, "" + unreadChats)),
                "chat_box_items", counts(boxes, me.id), "chat_group_items", counts(groups, me.id)));
    }

    private static JSONArray counts(List<Chat> list, String user) {
        return array(list.stream().map(x -> obj("id", x.id, "number", "" + unread(x, user), "updated_at", x.updated)).collect(Collectors.toList()));
    }

    // ---- lists ----

    private static Res listing(Call c) throws Exception {
        User me = c.user();
        locate(me, c.get("latitude"), c.get("longitude"));
        List<String> industries = Arrays.stream(c.get("industry").split(",")).filter(s -> s.matches("\\d+") && Integer.parseInt(s) < INDUSTRIES.size())
                .map(s -> INDUSTRIES.get(Integer.parseInt(s))).collect(Collectors.toList());
        int useFor = USE_APP_FOR.indexOf(c.get("use_app_for"));
        String keyword = c.get("keyword").trim().toLowerCase(Locale.ROOT);
        Predicate<User> filter = u -> listable(me, u)
                && (c.get("male").equals("1") && u.get("gender").equals("male") || c.get("female").equals("1") && u.get("gender").equals("female"))
                && c.get("age_" + (ageBand(u) + 1)).equals("1")
                && (industries.isEmpty() || industries.contains(u.get("industry")))         // no industry ticked: all industries
                && (useFor < 0 || u.get("use_app_for").equals("" + (useFor + 1)))
                && (keyword.isEmpty() || u.get("display_name").toLowerCase(Locale.ROOT).contains(keyword));
        Comparator<User> order = c.get("sort").equals("Newest") ? Comparator.comparing((User u) -> Long.parseLong(u.id)).reversed() : byDistance(me);
        JSONArray page = page(users.values().stream().filter(filter).sorted(order), c, u -> row(u, me));
        JSONArray near = c.has("array_10_km") ? new JSONArray(c.get("array_10_km")) : new JSONArray();
        return Res.json(obj("users_10", near, "users", page));
    }

    private static Res lastMin(Call c) {
        User me = c.user();
        locate(me, c.get("latitude"), c.get("longitude"));
        return Res.json(page(users.values().stream().filter(u -> listable(me, u) && u.get("lastmin_status").equals("1")
                        && !u.get("lastmin_time").isEmpty() && !passed(u.get("lastmin_time"))).sorted(byDistance(me)), c, u -> row(u, me)));
    }

    /** A row of the search and last-minute lists: the kaki with its distance and the number of interests shared with me. */
    private static JSONObject row(User u, User me) {
        Set<String> mine = interests(me);
        return put(withDistance(u, me), "same_interests", "" + interests(u).stream().filter(mine::contains).count());
    }

    private static Set<String> interests(User u) {
        return Arrays.stream(u.get("interests").split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /** Groups still open (not deleted, not expired), soonest first; groups of blocked hosts left out. */
    private static Res groups(Call c) {
        User me = c.user();
        return Res.json(page(chats.values().stream().filter(g -> g.group && !g.deleted && !passed(g.expired) && !blocked(me.id, g.owner))
                .sorted(Comparator.comparing((Chat g) -> g.expired)), c, Store::groupRow));
    }

    /** "limit" is the offset; pages hold 20. */
    private static <T> JSONArray page(Stream<T> items, Call c, java.util.function.Function<T, JSONObject> shape) {
        int offset = c.get("limit").matches("\\d+") ? Integer.parseInt(c.get("limit")) : 0;
        return array(items.skip(offset).limit(PAGE).map(shape).collect(Collectors.toList()));
    }

    /** Unknown locations sort last, with an empty distance. */
    private static Comparator<User> byDistance(User me) {
        return Comparator.comparingDouble(u -> distance(me, u) == null ? Double.MAX_VALUE : distance(me, u));
    }

    private static Double distance(User me, User u) {
        return me.lat == null || u.lat == null ? null : km(me.lat, me.lng, u.lat, u.lng);
    }

    private static JSONObject withDistance(User u, User me) {
        Double km = distance(me, u);
        return put(kaki(u), "distance", km == null ? "" : String.format(Locale.US, "%.1f km", km));
    }

    /** Kakis of the month: the 10 users who received the most perkies this month, then the sponsored entries. */
    private static Res monthKakis(Call c) throws Exception {
        User me = c.user();
        String month = now().substring(0, 7);
        Map<String, Long> received = perkies.values().stream().filter(p -> p.created.startsWith(month))
                .collect(Collectors.groupingBy(p -> p.to, Collectors.counting()));
        List<JSONObject> entries = new ArrayList<>();
        received.entrySet().stream().filter(e -> listable(me, users.get(e.getKey())))
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10)
                .forEach(e -> entries.add(put(kaki(users.get(e.getKey())), "is_ads", "false")));
        JSONArray sponsored = data.getJSONArray("sponsored");
        for (int i = 0; i < sponsored.length(); i++) {
            JSONObject ad = copy(sponsored.getJSONObject(i));
            entries.add(put(ad, "is_ads", "true", "image", Main.BASE + "uploads/" + ad.getString("image")));
        }
        return Res.json(array(entries));
    }

    /** result "false" when app_version is older than the data file's latest_version; forced when older than its min_version. */
    private static Res appUpdate(Call c) throws Exception {
        int[] mine = version(c.get("app_version"));
        return Res.json(obj("result", Arrays.compare(mine, version(data.getString("latest_version"))) >= 0 ? "true" : "false",
                "force_update", Arrays.compare(mine, version(data.getString("min_version"))) >= 0 ? "false" : "true"));
    }

    private static int[] version(String text) {
        return Arrays.stream(text.split("\\.")).filter(s -> s.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
    }

    /** The data file's event, until the user has seen it. */
    private static Res event(Call c) throws Exception {
        User me = c.user();
        JSONObject event = data.getJSONObject("event");
        return me.seenEvents.contains(event.getString("event_id")) ? Res.json(obj("result", "false")) : ok("name", event.getString("name"),
                "url", event.getString("url"), "event_id", event.getString("event_id"));
    }

    // ---- migration and synce ----

    /** The user's data of one kind, as the migration steps and synce_* calls hand it out. */
    private static JSONArray dump(User me, String kind, Call c) {
        switch (kind) {
            case "receive_requests":
            case "send_requests":
                boolean received = kind.startsWith("receive");
                return array(requests.values().stream().filter(r -> (received ? r.to : r.from).equals(me.id) && !r.hidden.contains(me.id)
                        && !blocked(r.from, r.to)).map(r -> request(r, me.id)).collect(Collectors.toList()));
            case "receive_perkies":
            case "send_perkies":
                boolean got = kind.startsWith("receive");
                return array(perkies.values().stream().filter(p -> (got ? p.to : p.from).equals(me.id) && !p.hidden.contains(me.id)
                        && !blocked(p.from, p.to)).map(p -> perkie(p, me.id)).collect(Collectors.toList()));
            case "chats":
            case "chats_group":
                return array(myChats(me.id, kind.equals("chats_group")).stream().map(x -> chatRow(x, me.id)).collect(Collectors.toList()));
            case "blocks":
                return array(blocks.values().stream().filter(b -> b.blocker.equals(me.id)).map(Store::block).collect(Collectors.toList()));
            case "users_info":
                return kakis(c.get("user_ids"));
            default:
                throw new Main.Fail(400, "400", "Unknown migration type");
        }
    }

    private static JSONArray kakis(String ids) {
        return array(Arrays.stream(ids.split(",")).filter(users::containsKey).map(id -> kaki(users.get(id))).collect(Collectors.toList()));
    }

    private static Res synce(Call c, String kind, String key) {
        return ok(key, dump(c.user(), kind, c));
    }

    private static Res synceUser(Call c) throws Exception {
        User u = c.user();
        for (String key : List.of("display_name", "description", "status_message", "use_app_for", "interests", "industry", "upfors"))
            if (c.has(key))
                u.f.put(key, c.get(key));
        return ok("user", myself(u));
    }

    /** Requests (or perkies) received after timing_receive and sent after timing_send, each merged with the other user's profile. */
    private static Res newSince(Call c, boolean requestsWanted) {
        User me = c.user();
        String receive = c.get("timing_receive"), send = c.get("timing_send");
        List<JSONObject> found = new ArrayList<>();
        if (requestsWanted)
            requests.values().stream().filter(r -> !r.hidden.contains(me.id) && !blocked(r.from, r.to)
                    && (r.to.equals(me.id) && r.created.compareTo(receive) > 0 || r.from.equals(me.id) && r.created.compareTo(send) > 0))
                    .forEach(r -> found.add(merge(request(r, me.id))));
        else
            perkies.values().stream().filter(p -> !p.hidden.contains(me.id) && !blocked(p.from, p.to)
                    && (p.to.equals(me.id) && p.created.compareTo(receive) > 0 || p.from.equals(me.id) && p.created.compareTo(send) > 0))
                    .forEach(p -> found.add(merge(perkie(p, me.id))));
        return ok(requestsWanted ? "new_requests" : "new_perkies", array(found));
    }

    private static JSONObject merge(JSONObject item) {
        JSONObject merged = kaki(users.get(item.optString("user_id")));
        item.keys().forEachRemaining(key -> put(merged, key, item.opt(key)));
        return merged;
    }
}
