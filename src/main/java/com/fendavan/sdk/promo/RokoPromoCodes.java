/*
 * Gson target for the user's promo-code list: the base fields plus the codes.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseResponse;

import java.util.List;

public class RokoPromoCodes extends BaseResponse {
	public List<RokoPromoCode> data;
}
