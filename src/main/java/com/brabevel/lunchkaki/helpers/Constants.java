/*
 * Static option lists, server keys, view and drawable id lists, and a few shared mutable flags
 * used across the app. Every list is built once, at class load, by list, which copies items into a
 * fresh growable ArrayList. with appends one list to another in place. Several lists line up by
 * index with a partner list of the same length. Static fields initialise top to bottom, so the
 * private arrays and upfors_data must stay above the lists built from them, or with would receive
 * null.
 */
package com.brabevel.lunchkaki.helpers;

import android.Manifest;

import com.brabevel.lunchkaki.BuildConfig;
import com.brabevel.lunchkaki.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * Shared by three lists below; each one gets its own copy through list, so editing one does
     * not change the others.
     */
    private static final String[] INDUSTRIES = {"Accounting", "Advertising", "Aerospace", "Agriculture", "Architecture",
            "Arts", "Automotive", "Banking", "Biotechnology", "Construction", "Consulting", "Consumer Goods", "Design",
            "Education", "Energy", "Engineering", "Entertainment", "Fashion", "Finance", "Food & Beverage", "Government",
            "Healthcare", "Hospitality", "Human Resources", "Insurance", "Information Technology", "Legal", "Logistics",
            "Manufacturing", "Marketing", "Media", "Non-Profit", "Pharmaceuticals", "Real Estate", "Research", "Retail",
            "Sales", "Self Employed", "Sports", "Student", "Telecommunications", "Travel"};
    private static final String[] COUNTRIES = {"Australia", "China", "Hong Kong", "India", "Indonesia", "Japan",
            "Malaysia", "Philippines", "Singapore", "South Korea", "Taiwan", "Thailand", "United Kingdom",
            "United States", "Vietnam"};

    public static String emailPattern = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
    public static String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    public static String platform_name = "android";
    public static String platform_version = BuildConfig.VERSION_NAME;
    public static String platform_update = "0";
    /**
     * These and the flags below are public and not final, so they are process-wide state that any
     * class can change, not constants.
     */
    public static int start = 0;
    public static boolean refresh_monthkaki = false;
    public static boolean check_internet = false;
    // The seasonal search GIF shows only inside this window (dd-MM-yyyy).
    public static String searchGifStartDate = "20-01-2020";
    public static String searchGifEndDate = "08-02-2020";

    /**
     * Six avatar view ids in a fixed order, so index i always names the same view.
     */
    public static List<Integer> avatar_id_data = list(R.id.avatar_1, R.id.avatar_2, R.id.avatar_3, R.id.avatar_4,
            R.id.avatar_5, R.id.avatar_6);
    public static List<Integer> group_img_id = list(R.id.group_img_1, R.id.group_img_2, R.id.group_img_3, R.id.group_img_4);
    public static List<Integer> group_delete_img_id = list(R.id.group_delete_img_1, R.id.group_delete_img_2,
            R.id.group_delete_img_3, R.id.group_delete_img_4);
    public static List<Integer> group_img_wrapper_id = list(R.id.group_img_wrapper_1, R.id.group_img_wrapper_2,
            R.id.group_img_wrapper_3, R.id.group_img_wrapper_4);

    /**
     * Six drawables, as many as upfors_data has labels; interest_image likewise has ten, as many
     * as interest_data.
     */
    public static ArrayList<Integer> upfors_image = list(R.drawable.upfors_0, R.drawable.upfors_1, R.drawable.upfors_2,
            R.drawable.upfors_3, R.drawable.upfors_4, R.drawable.upfors_5);
    public static ArrayList<Integer> interest_image = list(R.drawable.interest_0, R.drawable.interest_1,
            R.drawable.interest_2, R.drawable.interest_3, R.drawable.interest_4, R.drawable.interest_5,
            R.drawable.interest_6, R.drawable.interest_7, R.drawable.interest_8, R.drawable.interest_9);
    public static List<String> upfors_data = list("Lunch", "Coffee", "Dinner", "Drinks", "Brunch", "Dessert");
    /**
     * "Activity" is followed by the six upfors labels, giving seven entries, so every upfors index
     * is shifted by one here: "Coffee" is at 1 in upfors_data but at 2 in this list.
     */
    public static ArrayList<String> group_upfors_data = with(list("Activity"), upfors_data);
    public static List<String> interest_data = list("Food", "Travel", "Music", "Movies", "Sports", "Books", "Technology",
            "Art", "Fitness", "Games");
    /**
     * Three labels, matching interested_in_key ("1", "2", "3") in length and order; invisible_data
     * and invisible_key below pair up the same way.
     */
    public static ArrayList<String> interested_in_data = list("Anything Goes", "Friends Only", "Business Agenda");
    public static List<String> interested_in_key = list("1", "2", "3");
    public static ArrayList<String> invisible_data = list("None", "Four hours", "Forever");
    public static List<String> invisible_key = list("none", "four_hours", "forever");
    public static ArrayList<String> status_data = list("None", "My stomach's growling", "I miss the bed",
            "Craving for something sweet");
    public static ArrayList<String> industry_data = list(INDUSTRIES);
    public static ArrayList<String> industry_searchkaki_data = list(INDUSTRIES);
    /**
     * The 42 industries come first and the "Industry" prompt comes last, at index 42;
     * register_country_data does the same with its prompt at index 15 after the 15 countries.
     */
    public static List<String> register_industry_data = with(list(INDUSTRIES), list("Industry"));
    public static ArrayList<String> country_data = list(COUNTRIES);
    public static List<String> register_country_data = with(list(COUNTRIES), list("Choose your country/region"));
    public static ArrayList<String> gender_data = list("Male", "Female");
    public static List<String> sort_by_data = list("Distance", "Newest");

    /**
     * Arrays.asList alone is fixed-size and would throw on the addAll in with; copying it into a
     * new ArrayList makes the result growable.
     */
    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Changes head and returns it, so head must be a list nobody else holds; every caller passes
     * one fresh from list.
     */
    private static ArrayList<String> with(ArrayList<String> head, List<String> tail) {
        head.addAll(tail);
        return head;
    }
}
