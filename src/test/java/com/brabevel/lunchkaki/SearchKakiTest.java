/*
 * Drives the kaki search screen, the map that picks a search point and the event popup under
 * Robolectric, with kakis created and placed through backend calls before a screen opens. kakiAt
 * makes a kaki with a profile and a last-sent point. signInAt stores the signed-in user and puts
 * back the static screen fields that outlive an activity. fix feeds a device location through the
 * shadow LocationManager. list, row, shown and names read the results back out of the screen's
 * SuperListViewNoScroll, and every test polls with waitUntil because results arrive
 * asynchronously.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.MyLocationActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.helpers.CurrentLocation;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperListViewNoScroll;
import com.brabevel.lunchkaki.models.User;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 9 (search), 10 (search location on the map) and 44 (event popup). */
public class SearchKakiTest extends AppTest {

    /** A kaki of the given gender, birth date and industry whose app last sent the given point. */
    static JSONObject kakiAt(String name, String gender, String born, String industry, double lat, double lng) throws Exception {
        // kaki gets the name with its spaces stripped ("Max Kw42" becomes "MaxKw42"), while
        // display_name below keeps them.
        JSONObject kaki = kaki(name.replace(" ", "")), profile = new JSONObject();
        profile.put("user_id", id(kaki)).put("display_name", name).put("gender", gender).put("date_of_birth", born).put("industry", industry);
        // The profile goes through the app's own RequestTask call rather than a direct post, and
        // it carries the api_key field alongside the profile fields.
        RequestTask.CheckRegistrationStepMigration(context(), profile.put("api_key", "YOUR_API_KEY"));
        // Both values travel as strings inside a JSON array, in the same order as field_names.
        post(kaki, "users/update_fields", "field_names", "[\"latitude\",\"longitude\"]", "field_values", "[\"" + lat + "\",\"" + lng + "\"]");
        return kaki;
    }

    /**
     * Every kaki made this way is a woman in Design born 1980-05-17, so in the filter test only
     * Max differs, and only by gender.
     */
    static JSONObject kakiAt(String name, double lat, double lng) throws Exception {
        return kakiAt(name, "female", "1980-05-17", "Design", lat, lng);
    }

    /** Signs the kaki in (tutorial seen) on a device whose fix is the point given (none: no fix, no permission). */
    static User signInAt(JSONObject login, Double lat, Double lng) throws Exception {
        // The tutorial string marks both tutorials as seen before the user is stored, so screens
        // open without them.
        User user = signIn(login);
        user.tutorial = "{\"UserScroll\":\"1\",\"LocationTutorial\":\"1\"}";
        PrefUtils.setCurrentUser(user, context());
        // These fields are static and survive from one test to the next, so each is set back to
        // the value a fresh start leaves before any screen opens.
        AbstractActivity.location = null;
        AbstractActivity.current_location = null;
        SearchKakiActivity.location_search = null;
        SearchKakiActivity.back_from_map = SearchKakiActivity.refresh = false;
        // The event-popup test overrides this with false after signing in.
        SearchKakiActivity.check_event = true;
        MyLocationActivity.lat_long = null;
        PerkiesUserDetailsActivity.is_monkaki = false;
        ClickFunction.can_send = true;
        AbstractActivity.adapter_position = 0;   // as a fresh start leaves it
        // With no latitude, no fix is simulated and the permission is not granted. lng must not be
        // null whenever lat is set, because fix takes primitives and unboxing null throws.
        if (lat != null)
            fix(lat, lng);
        return user;
    }

    /** The device gets a fix there, with the location permission granted. */
    static void fix(double lat, double lng) {
        // The permission is granted before the location is simulated.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Robolectric's shadow records the location as the provider's last known one and passes it
        // to any registered listeners.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static ListView list(Activity screen) {
        // The search list is a ListView wrapped in SuperListViewNoScroll, so the rows are reached
        // through getList.
        return ((SuperListViewNoScroll) screen.findViewById(R.id.list)).getList();
    }

    /** A row of the screen's list as the list draws it. */
    static View row(Activity screen, int row) {
        ListView list = list(screen);
        // Passing null as the convert view makes the adapter build a fresh row from its current
        // data rather than reuse a drawn one.
        return list.getAdapter().getView(row, null, list);
    }

    /** The text a view shows in a row of the screen's list. */
    static String shown(Activity screen, int row, int view) {
        return text(row(screen, row).findViewById(view));
    }

    /** The kakis the screen's list holds. */
    static List<String> names(Activity screen) throws Exception {
        ListView list = list(screen);
        List<String> names = new ArrayList<>();
        // Before the first results arrive the adapter can be null, and this gives an empty list.
        // Every item's toString must be a JSON object with display_name.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(new JSONObject(list.getAdapter().getItem(i).toString()).getString("display_name"));
        return names;
    }

    @Test
    public void searchWithoutAFixAsksForLocationThenFindsKakisByKeywordFilterAndPage() throws Exception {
        // The tag makes these names unique, so the keyword search below matches only the kakis
        // made here and not those left by earlier tests in the same backend.
        String tag = "Kw" + System.nanoTime() % 100000;
        // Zoe i sits (i + 1) × 0.01° north of the seeker's point, so Zoe 0 is nearest and Zoe 20
        // farthest of them. Max, at 10.5, is farther still.
        for (int i = 0; i < 21; i++)
            kakiAt("Zoe " + tag + " " + i, 10 + (i + 1) * 0.01, 10);
        JSONObject max = kakiAt("Max " + tag, "male", "1980-05-17", "Design", 10.5, 10);
        // Nia sits exactly on the seeker's later fix, so she leads the unfiltered list at distance
        // zero.
        JSONObject nia = kakiAt("Nia", 10, 10);
        // No fix and no permission, so the screen can only show its turn-on-location message.
        signInAt(kaki("Seeker"), null, null);
        SearchKakiActivity search = open(SearchKakiActivity.class);
        assertEquals(search.getString(R.string.turn_on_location_service), text(search.findViewById(R.id.empty_message)));

        fix(10, 10);
        search.findViewById(R.id.enable_location).performClick();
        // A page holds 20 kakis; the full list is larger, since 23 kakis were just made.
        waitUntil("the first page", () -> names(search).size() == 20);
        assertEquals("Nia", names(search).get(0));
        ((EditText) search.findViewById(R.id.keyword)).setText(tag);
        ((EditText) search.findViewById(R.id.keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 22 kakis carry the tag, so the first page is full and starts with the nearest, Zoe 0.
        waitUntil("the kakis named " + tag, () -> names(search).size() == 20 && names(search).get(0).equals("Zoe " + tag + " 0"));
        assertEquals("Zoe " + tag + " 19", shown(search, 19, R.id.user_name));
        // 0.01° of latitude is about 1.11 km, which the row shows rounded as "1.1 km".
        assertEquals("1.1 km", shown(search, 0, R.id.text));

        // Scrolling to the last row of the first page loads the second page, which holds the
        // remaining two: Zoe 20, then the farther Max.
        list(search).setSelection(19);
        waitUntil("the next page", () -> names(search).size() == 22);
        assertEquals(List.of("Zoe " + tag + " 20", "Max " + tag), names(search).subList(20, 22));

        // Tapping the female filter removes the women, which leaves Max as the only match.
        search.findViewById(R.id.toggle_filter).performClick();
        search.findViewById(R.id.female_filter).performClick();
        search.findViewById(R.id.done_button).performClick();
        waitUntil("the men only", () -> names(search).equals(List.of("Max " + tag)));

        // Nia and Max get the same use_app_for value, and only they are expected to pass the
        // "Business Agenda" filter below.
        for (JSONObject business : new JSONObject[] {nia, max})
            post(business, "users/update_fields", "field_names", "[\"use_app_for\"]", "field_values", "[\"3\"]");
        // The female filter is tapped again to bring women back, and the keyword is cleared, so
        // only the use filter narrows the list. The result is ordered by distance, with Nia at
        // zero before Max.
        search.findViewById(R.id.toggle_filter).performClick();
        search.findViewById(R.id.female_filter).performClick();
        ((EditText) search.findViewById(R.id.keyword)).setText("");
        Spinner useFor = search.findViewById(R.id.spinner_interested_in);
        // The spinner position is looked up by its label, so the test does not depend on where the
        // entry sits.
        useFor.setSelection(((ArrayAdapter<String>) useFor.getAdapter()).getPosition("Business Agenda"));
        search.findViewById(R.id.done_button).performClick();
        waitUntil("the kakis for business", () -> names(search).equals(List.of("Nia", "Max " + tag)));
    }

    @Test
    public void mapMarkerDraggedElsewhereSearchesFromThere() throws Exception {
        // Tam is 0.3° (about 33 km) north of the device and Hana 0.001° (about 0.1 km) east, so
        // Hana leads while the search runs from the device.
        kakiAt("Tam", 20.3, 20);
        kakiAt("Hana", 20, 20.001);
        signInAt(kaki("Mover"), 20.0, 20.0);
        SearchKakiActivity search = open(SearchKakiActivity.class);
        waitUntil("kakis near the device", () -> names(search).size() > 1 && names(search).get(0).equals("Hana"));

        search.findViewById(R.id.location_btn).performClick();
        MyLocationActivity map = follow(search, MyLocationActivity.class);
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        waitUntil("the marker", () -> google[0] != null && !google[0].getMarkers().isEmpty());
        Marker marker = google[0].getMarkers().get(0);
        // The map places its marker on the device fix at first.
        assertEquals(20.0, marker.getPosition().latitude, 1e-9);
        // Moving the marker to 20.31 puts it 0.01° north of Tam, about 1.1 km, which is why Tam
        // leads the next list.
        marker.setPosition(new LatLng(20.31, 20));
        // The drag end is delivered to the screen's own listener, as the map would deliver it when
        // the user releases the marker.
        google[0].getOnMarkerDragListener().onMarkerDragEnd(marker);
        map.findViewById(R.id.set_location_button).performClick();

        // Setting the location opens a new search screen, which searches from the marker rather
        // than from the device.
        SearchKakiActivity moved = follow(map, SearchKakiActivity.class);
        waitUntil("kakis near the marker", () -> !names(moved).isEmpty());
        assertEquals("Tam", names(moved).get(0));
        assertEquals("1.1 km", shown(moved, 0, R.id.text));
    }

    /** The map opened before the device had a fix shows the fix once allowed; the current-location button tapped twice searches once. */
    @Test
    public void mapOpenedBeforeAFixShowsItAndSearchesOnce() throws Exception {
        // No fix exists yet when the map opens.
        signInAt(kaki("Early"), null, null);
        MyLocationActivity map = open(MyLocationActivity.class);
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        waitUntil("the map", () -> google[0] != null);
        fix(21.0, 21.0);
        (AbstractActivity.current_location = new CurrentLocation(context())).start();   // the app's location service gets it
        // The permission result is delivered directly to the map screen, as if the user had just
        // allowed access.
        map.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil("the marker", () -> !google[0].getMarkers().isEmpty());
        assertEquals(21.0, google[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        // Activities already started are drained, so the checks below see only the starts caused
        // by the taps.
        while (shadowOf(map).getNextStartedActivity() != null)
            ;   // the permission request
        map.findViewById(R.id.current_location_button).performClick();
        // The second tap comes at once, before any search could finish.
        map.findViewById(R.id.current_location_button).performClick();
        started(map, SearchKakiActivity.class);
        // The pause and the five seconds of looper time give any late work from the second tap a
        // chance to start another screen, which must not happen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void eventPopupOpensTheEventPageAndMarksItSeen() throws Exception {
        JSONObject me = kaki("Goer");
        signInAt(me, 30.0, 30.0);
        // Setting check_event to false after signInAt lets this screen fetch and show the event
        // popup.
        SearchKakiActivity.check_event = false;
        SearchKakiActivity search = open(SearchKakiActivity.class);
        waitUntil("the event popup", () -> ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().findViewById(R.id.message)).startsWith("Lunch week"));
        // The popup's left button opens the event's page in a browser intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
        Intent page = started(search);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://app-site.example/websites/lunch-week", page.getDataString());
        // The server is polled until it reports the event as already seen for this kaki.
        waitUntil("the event seen", () -> post(me, "configs/check_event").getString("result").equals("false"));
    }
}
