/*
 * Holds two shared string keys for the registration-complete and token-sent-to-server flags.
 */
package com.brabevel.lunchkaki.services;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
