/*
 * Share channels, each paired with the lowercase name used as the scheme channel key and the event
 * channel name. getByString maps a name back case-insensitively and returns null for unknown
 * input.
 */
package com.fendavan.sdk.share;

public enum RokoShareChannelType {
	EMAIL("email"), SMS("sms"), TWITTER("twitter"), FACEBOOK("facebook"), COPY("copy");

	private String typeAsString;

	private RokoShareChannelType(String typeAsString) {
		this.typeAsString = typeAsString;
	}

	public String getTypeAsString() {
		return typeAsString;
	}

	public static RokoShareChannelType getByString(String string) {
		if ("email".equalsIgnoreCase(string)) {
			return EMAIL;
		}
		if ("sms".equalsIgnoreCase(string)) {
			return SMS;
		}
		if ("twitter".equalsIgnoreCase(string)) {
			return TWITTER;
		}
		if ("facebook".equalsIgnoreCase(string)) {
			return FACEBOOK;
		}
		if ("copy".equalsIgnoreCase(string)) {
			return COPY;
		}
		return null;
	}

}
