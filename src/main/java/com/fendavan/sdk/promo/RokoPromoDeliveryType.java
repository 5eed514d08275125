/*
 * Says how a promo reached the user; the ordinal is what gets logged, so constant order matters.
 */
package com.fendavan.sdk.promo;

public enum RokoPromoDeliveryType {
	UNKNOWN, PUSH, EVENT, LINK
}
