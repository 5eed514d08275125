/*
 * Holds one discount's fields as Gson parses them; ResponsePromo and RokoPromoCode both carry it.
 */
package com.fendavan.sdk.promo;

public class Data {
	public String type;
	public double value;
	public String endDate;
	public String startDate;
	public boolean isAlwaysActive;
	public boolean isSingleUseOnly;
	public boolean canBeUsed;
	public boolean cannotBeCombined;
	public double limit;
	public String denyReason;
	public boolean autoApplyOnOpen;
}
