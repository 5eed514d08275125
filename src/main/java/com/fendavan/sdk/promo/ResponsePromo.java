/*
 * Gson target for a discount lookup: a status code plus the discount Data.
 */
package com.fendavan.sdk.promo;

public class ResponsePromo {
	public String apiStatusCode;
	public Data data;
}
