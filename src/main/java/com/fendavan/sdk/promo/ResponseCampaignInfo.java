/*
 * Describes a campaign-info response: the base response fields plus a promo code and status. Its
 * toString appends the nested data's lines only when data is present.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

public class ResponseCampaignInfo extends BaseResponse {

	public Data data;
	
	@Override
	public String toString() {
		String s = super.toString();
		if (data != null) {
			s += "\n" + data.toString();
		}
		return s;
	}
	
	/**
	 * Inside this class, Data means this nested type and not the package-level discount Data, so
	 * the data field holds only a promo code and status.
	 */
	class Data extends BaseObject {
		public String promoCode;
		public String status;
		
		@Override
		public String toString() {
			String s = super.toString() + "\n";
			s += "promoCode: " + promoCode + "\n";
			s += "status: " + status;
			return s;
		}
	}
	
}
