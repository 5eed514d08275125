/*
 * A result wrapper whose payload is a whole LoginData, which is itself a result type.
 */
package com.fendavan.sdk.account.model;

import com.fendavan.sdk.base.BasicResult;

public class LoginResult extends BasicResult {
	
	public LoginData data;
	
}
