/*
 * Static, stateless client for the promo endpoints. Each method fills a URL template with the
 * configured API base, sends a GET or POST through RokoHttp, and passes the Gson-parsed body or a
 * failure description to a callback. Marking a code as used also logs a _ROKO.Promo.Used analytics
 * event before that callback runs. Every callback is null-checked, so callers may pass null and
 * ignore the result.
 */
package com.fendavan.sdk.promo;

import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

import java.util.HashMap;
import java.util.List;

public class RokoPromo {

	/**
	 * Both %s slots are filled by plain String.format, so the code goes into the path as given,
	 * without URL encoding.
	 */
	private static final String API_PROMO_DISCOUNT = "%s/promo/discounts/%s";
	private static final String API_PROMO_SET_USED = "%s/promo/discounts/%s/setUsedCmd";
	/**
	 * The second %s is a suffix appended right after promoCodes; loadUserPromoCodes passes an
	 * empty string, so the URL ends in /promo/promoCodes.
	 */
	private static final String API_PROMO_PROMO_CODES = "%s/promo/promoCodes%s";
	/**
	 * %d needs an integral argument; campaign id 42 gives <apiUrl>/promo/campaigns/42.
	 */
	private static final String API_LOAD_PROMO_CAMPAIGN_INFO = "%s/promo/campaigns/%d";

	public interface CallbackDiscountLoaded {
		public void success(ResponsePromo response);
		public void failure(ResponsePromo response);
	}

	public interface CallbackPromoMarkedAsUsed {
		public void success(String status);
		public void failure(String error);
	}

	public interface CallbackPromoCodes {
		public void success(List<RokoPromoCode> promoCodes);
		public void failure(String error);
	}
	
	public interface CallbackLoadPromoCampaignInfo {
		void success(ResponseCampaignInfo info);
		void failure(Response response);
	}

	/**
	 * Sends a POST with empty headers and an empty body. On success it logs the purchase and
	 * discount values and then reports the server's apiStatusCode. On failure it reports only the
	 * HTTP code as text, for example "failure code: 404".
	 */
	public static void markPromoCodeAsUsed(final String code, final double valueOfPurchase,
			final double valueOfDiscount, final RokoPromoDeliveryType deliveryType,
			final CallbackPromoMarkedAsUsed callback) {

		final String url = String.format(API_PROMO_SET_USED, RokoMobi.getSettings().apiUrl, code);
		Log.i("markPromoCodeAsUsed", "url: " + url);

		RokoHttp.POST(url, new HashMap<String, String>(), "", new ResponseCallback() {
			@Override
			public void success(Response response) {
				Log.i("markPromoCodeAsUsed", "success: " + response.body);
				// The event is logged even when callback is null. deliveryType is sent as its
				// ordinal, so PUSH becomes 1, and a null deliveryType throws here.
				RokoLogger.addEvents(new Event("_ROKO.Promo.Used")
					.set("promoCode", code)
					.set("valueOfPurchase", valueOfPurchase)
					.set("valueOfDiscount", valueOfDiscount)
					.set("deliveryType", deliveryType.ordinal()));
				if (callback != null) {
					// Only the base response fields are parsed, because the callback receives just
					// the status code string.
					BaseResponse res = new Gson().fromJson(response.body, BaseResponse.class);
					callback.success(res.apiStatusCode);
				}
			}			
			@Override
			public void failure(Response response) {
				Log.i("markPromoCodeAsUsed", "failure code: " + response.code + "\nresponse: " + response.body);
				if (callback != null)
					callback.failure("failure code: " + response.code);
			}
		});
	}

	/**
	 * Fetches the discount for one code. Success and failure bodies are parsed into the same
	 * ResponsePromo type.
	 */
	public static void loadPromoDiscountWithPromoCode(final String code, final CallbackDiscountLoaded callback) {
		final String url = String.format(API_PROMO_DISCOUNT, RokoMobi.getSettings().apiUrl, code);
		RokoHttp.GET(url, new HashMap<String, String>(), new ResponseCallback() {			
			@Override
			public void success(Response response) {
				Log.i("loadPromoDiscount", "success: " + response.body);
				if (callback != null) {
					ResponsePromo res = new Gson().fromJson(response.body, ResponsePromo.class);
					callback.success(res);
				}
			}			
			@Override
			public void failure(Response response) {
				Log.i("loadPromoDiscount", "failure code: " + response.code + "\nresponse: " + response.body);
				if (callback != null) {
					// Parsing the error body too gives the failure callback whatever status and
					// discount data the server returned; a null or empty body gives the callback
					// null.
					ResponsePromo res = new Gson().fromJson(response.body, ResponsePromo.class);
					callback.failure(res);
				}
			}
		});
	}

	/**
	 * Uses the GET overload without a headers map and hands the callback the list alone, without
	 * the wrapper's status fields.
	 */
	public static void loadUserPromoCodes(final CallbackPromoCodes callbackPromoCodes) {

		final String filter = "";
		final String url = String.format(API_PROMO_PROMO_CODES, RokoMobi.getSettings().apiUrl, filter);

		RokoHttp.GET(url, new ResponseCallback() {			
			@Override
			public void success(Response response) {
				if (callbackPromoCodes != null) {
					RokoPromoCodes rokoPromoCodes = new Gson().fromJson(response.body, RokoPromoCodes.class);
					callbackPromoCodes.success(rokoPromoCodes.data);
				}
			}			
			@Override
			public void failure(Response response) {
				if (callbackPromoCodes != null)
					callbackPromoCodes.failure("failure code: " + response.code);
			}
		});
	}
	
	/**
	 * Unlike the other methods, this one gives the failure callback the raw Response, so callers
	 * can read its code and body themselves.
	 */
	public static void loadPromoCampaignInfo(long promoCampaignId, final CallbackLoadPromoCampaignInfo callback) {
		String url = String.format(API_LOAD_PROMO_CAMPAIGN_INFO, RokoMobi.getSettings().apiUrl, promoCampaignId);
		RokoHttp.GET(url, new ResponseCallback() {			
			@Override
			public void success(Response response) {
				if (callback != null) {
					ResponseCampaignInfo info = new Gson().fromJson(response.body, ResponseCampaignInfo.class);
					callback.success(info);
				}
			}			
			@Override
			public void failure(Response response) {
				if (callback != null)
					callback.failure(response);
			}
		});
	}
	
}
