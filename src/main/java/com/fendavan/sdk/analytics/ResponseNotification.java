/*
 * Response to a notification lookup: its content and an optional overlay, whose object id
 * RokoLogger uses to open an in-app screen.
 */
package com.fendavan.sdk.analytics;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

public class ResponseNotification extends BaseResponse {

	public NotificationData data;

	public static class NotificationData extends BaseObject {

		public String content;

		public BaseObject overlay;

	}

}
