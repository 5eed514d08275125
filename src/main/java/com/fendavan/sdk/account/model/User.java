package com.fendavan.sdk.account.model;

import com.fendavan.sdk.referrals.ReferralProgram;

import java.util.Map;

/**
 * The signed-in user, parsed from the login data and sent whole when custom properties change.
 */
public class User {

    public String username;

    public String referralCode;

    public ReferralProgram referralProgram;

    public Map<String, String> customProperties;
}
