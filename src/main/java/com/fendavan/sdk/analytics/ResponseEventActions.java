/*
 * Parses the server's list of event actions. Each one names an event, may bound its dates with a
 * window, and says what to show when that event fires: a notification, a promo campaign, or a
 * conversation.
 */
package com.fendavan.sdk.analytics;

import android.text.TextUtils;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.instabot.InstabotResponse;
import com.fendavan.sdk.tools.RokoTimeTools;

import java.util.ArrayList;
import java.util.List;

public class ResponseEventActions extends BaseResponse {

	private static final long serialVersionUID = 8963400457957748883L;

	public List<EventAction> data = new ArrayList <>();

	public static class EventAction extends BaseObject {

		private static final long serialVersionUID = -2185230928253033342L;

		public String type;

		public String eventName;

		public String startDate;

		public String endDate;

		public String startSendTime;

		public String endSendTime;

		public BaseObject notification;

		public PromoCampaign promoCampaign;

		public InstabotResponse.Data conversation;

		public boolean isTimeInRange() {
			return isTimeInRange(System.currentTimeMillis());
		}

		/**
		 * The window starts at startDate plus the optional startSendTime offset. It ends at
		 * endDate plus endSendTime, or plus parseHMS of 23:59:59 when endSendTime is empty, so an
		 * endDate alone runs to the end of that day. Both bounds are inclusive. An empty date
		 * leaves that side open, so an action with neither date always matches.
		 */
		public boolean isTimeInRange(long date) {
			if (!TextUtils.isEmpty(startDate)) {
				long start = RokoTimeTools.parseTZ(startDate);
				if (!TextUtils.isEmpty(startSendTime)) {
					start += RokoTimeTools.parseHMS(startSendTime);
				}
				if (start > date) {
					return false;
				}
			}
			if (!TextUtils.isEmpty(endDate)) {
				long end = RokoTimeTools.parseTZ(endDate);
				if (!TextUtils.isEmpty(endSendTime)) {
					end += RokoTimeTools.parseHMS(endSendTime);
				} else {
					end += RokoTimeTools.parseHMS("23:59:59");
				}
				if (end < date) {
					return false;
				}
			}
			return true;
		}

	}

	public static class PromoCampaign extends BaseObject {

		public String status;

		public String promoCode;

		public String refInfo;

	}

}
