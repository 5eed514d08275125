/*
 * Keys of push extras shared by the GCM service, the notification helper and RokoPush.
 * notificationOpened repeats several of them as literals, so both must change together.
 */
package com.fendavan.sdk.push;

public class RokoPushConstants {

	public static final String EXTRA_MSG_ID = "rkMsgId";
	public static final String EXTRA_OVERLAY_ID = "overlayId";
	public static final String EXTRA_LINK_TARGET = "linkTarget";
	public static final String EXTRA_PROMO_CAMPAIGN_ID = "promoCampaignId";
	public static final String EXTRA_IS_PLAY_SOUND = "isPlaySound";
	public static final String EXTRA_CONVERSATION_ID = "conversationId";

}
