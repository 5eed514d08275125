/*
 * The JSON body posted for analytics: a session UUID and the event list.
 */
package com.fendavan.sdk.analytics;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

	public String applicationSessionUUID;

	public List<Event> events = new ArrayList<Event>();

}
