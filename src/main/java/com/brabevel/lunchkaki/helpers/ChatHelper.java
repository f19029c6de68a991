/*
 * Picks one of six chat background drawables from a numeric user id. The id's parity selects a
 * group of three, and the integer average of its digits selects one within that group. Input that
 * fails to parse keeps chat1.
 */
package com.brabevel.lunchkaki.helpers;

import com.brabevel.lunchkaki.R;

public class ChatHelper {

    /**
     * Example: 246 has digits summing to 12, averaging 4, and is even, so it gets chat2. 135
     * averages 3 and is odd, so it gets chat5.
     */
    public static int chatBackground(String userID) {
        int Chat_Background = R.drawable.chat1;
        try {
            if (userID != "") {
                int total = 0;
                int progress;
                for (char c : userID.toCharArray()) {
                    // A non-digit character makes parseInt throw, and the catch keeps the default.
                    total += Integer.parseInt(Character.toString(c));
                }
                progress = total / userID.length();
                // Parsing the whole id also throws when it exceeds the int range, so a long
                // all-digit id falls back to chat1.
                if (Integer.parseInt(userID) % 2 == 0) {
                    if (progress < 3) {
                        Chat_Background = R.drawable.chat1;
                    } else if (progress >= 3 && progress < 6) {
                        Chat_Background = R.drawable.chat2;
                    } else {
                        Chat_Background = R.drawable.chat3;
                    }
                } else {
                    if (progress < 3) {
                        Chat_Background = R.drawable.chat4;
                    } else if (progress >= 3 && progress < 6) {
                        Chat_Background = R.drawable.chat5;
                    } else {
                        Chat_Background = R.drawable.chat6;
                    }
                }
            }
        } catch (Exception ignored) {
            // Non-numeric or empty ids keep the default background
        }
        return Chat_Background;
    }
}
