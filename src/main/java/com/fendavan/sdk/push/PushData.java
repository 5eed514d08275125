/*
 * Plain holder for a push's extras, filled by RokoPush.notificationOpened; payload is a raw map
 * parsed from the payload JSON string.
 */
package com.fendavan.sdk.push;

import java.util.Map;

public class PushData {
	public String message;
    public String rkMsgId;
	public String from;
	public String collapseKey;
	public String promoCode;
	public String overlayId;
	public String promoCampaignId;
	public Map payload;
	public String conversationId;
}
