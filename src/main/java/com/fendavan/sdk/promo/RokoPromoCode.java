/*
 * One promo code the user holds, paired with its parsed discount.
 */
package com.fendavan.sdk.promo;

public class RokoPromoCode {
	public Data discount;
	public String promoCode;
}
