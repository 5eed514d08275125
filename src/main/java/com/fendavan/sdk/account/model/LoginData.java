/*
 * Holds a login response's user, session key, session expiry string and referral program, and
 * checks whether the session can still be used.
 */
package com.fendavan.sdk.account.model;

import android.text.TextUtils;

import com.fendavan.sdk.base.BasicResult;
import com.fendavan.sdk.referrals.ReferralProgram;
import com.fendavan.sdk.tools.TimeUtils;

public class LoginData extends BasicResult {
	
	public Data data;
	
	public class Data {
		
		public User user; 
		
		public String sessionKey;

		public String sessionExpirationDate;

		public ReferralProgram referralProgram; 
		
	}
	
	/**
	 * Returns false when the session key is empty. An expiry date, if present, must be strictly
	 * later than now. An empty expiry leaves the session valid.
	 */
	public boolean isSessionValid() {
		if (TextUtils.isEmpty(data.sessionKey)) {
			return false;
		}
		if (!TextUtils.isEmpty(data.sessionExpirationDate)) {
			long date = TimeUtils.parseTZ(data.sessionExpirationDate);
			if (date <= System.currentTimeMillis()) {
				return false;
			}
		}
		return true;
	}
	
}
