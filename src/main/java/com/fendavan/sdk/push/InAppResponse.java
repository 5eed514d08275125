/*
 * Gson and Serializable model of an overlay response: its name and campaign, a preview with image
 * and text, a background color, two navigation buttons and share settings. Getter helpers turn raw
 * strings into Android values: a color int, a Gravity constant, and the list of enabled share
 * channels.
 */
package com.fendavan.sdk.push;

import android.text.TextUtils;
import android.view.Gravity;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.base.TextFont;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InAppResponse extends BaseResponse {

	private static final long serialVersionUID = -1128397432985320351L;

	/**
	 * Null when the body has no data object; pulNotificationSent dereferences it without checking.
	 */
	public InAppData data;

	public static class InAppData extends BaseObject {
		private static final long serialVersionUID = -7708392718764663042L;
		public String name;
		public String campaignId;
		public String campaignName;
		public OverlayPreview preview;
		public String backgroundColor;
		public InAppNavigation navigation;
		public InAppShare share;
		public String createDate;
		public String updateDate;

		/**
		 * Resolves the raw color string through RokoColorUtils on every call; nothing is cached.
		 */
		public int getBackgroundColor() {
			return RokoColorUtils.getColor(backgroundColor);
		}

	}
	
	public static class OverlayPreview implements Serializable {
		private static final long serialVersionUID = 3925826047882372539L;
		public boolean showImage;
		public ImageFileGroup imageFileGroup;
		public TextFont messageTextFont;
		public String messageTextAlignment;
		public String messageText;
		
		/**
		 * Case-sensitive match on four words. Null, empty or any other value, such as "Center",
		 * gives NO_GRAVITY.
		 */
		public int getMessageTextAlignment() {
			if (!TextUtils.isEmpty(messageTextAlignment)) {
				if ("center".equals(messageTextAlignment)) {
					return Gravity.CENTER_HORIZONTAL;
				} else if ("left".equals(messageTextAlignment)) {
					return Gravity.LEFT;
				} else if ("right".equals(messageTextAlignment)) {
					return Gravity.RIGHT;
				} else if ("justify".equals(messageTextAlignment)) {
					// "justify" maps to FILL_HORIZONTAL, the nearest horizontal Gravity value.
					return Gravity.FILL_HORIZONTAL;
				}
			}
			return Gravity.NO_GRAVITY;
		}
	}

	public static class InAppNavigation implements Serializable {
		private static final long serialVersionUID = 5542218352709389166L;

		public NaviButton leftButton;
		public NaviButton rightButton;
	}

	public static class InAppShare implements Serializable {
		private static final long serialVersionUID = 5712637113254774544L;

		public boolean enabled;
		public List<RokoShareChannel> channels;
		public String promptText;
		public TextFont promptTextFont;

		/**
		 * Returns a new list on each call, never null. A null channels field gives an empty list,
		 * and enabled channels keep their original order.
		 */
		public List<RokoShareChannel> getEnabledChannels() {
			List<RokoShareChannel> enabledChannels = new ArrayList<RokoShareChannel>();
			if (channels != null) {
				for (RokoShareChannel channel : channels) {
					if (channel.enabled) {
						enabledChannels.add(channel);
					}
				}
			}
			return enabledChannels;
		}

	}

	public static class NaviButton implements Serializable {
		private static final long serialVersionUID = -6175796351667279837L;
		
		public boolean enabled;
		public String action;
		public LinkTarget linkTarget;
		public ImageFileGroup imageFileGroup;
	}
	
	/**
	 * Unlike the other nested types, this one extends BaseObject, so it also carries the shared
	 * base fields such as objectId.
	 */
	public static class LinkTarget extends BaseObject {
		private static final long serialVersionUID = 9111907215627734697L;
		public String name;
		public String description;
	}

}
