/*
 * Queues analytics events in memory and posts them as one JSON batch to the API's /events endpoint
 * from a background thread. The thread wakes every TRACKING_INTERVAL, or sooner once the queue
 * passes MAX_EVENTS_COUNT. start must run first. It sets the context, payload and store, restores
 * a cached batch and fetches event actions, and no batch is sent until that fetch succeeds. Each
 * added event is matched against the fetched actions, which can open an overlay, a promo or a
 * conversation. Batches that fail to send are cached in EventsStore so they survive a restart.
 */
package com.fendavan.sdk.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;
import com.fendavan.sdk.tools.RokoTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RokoLogger {

	private static final String TAG = "RokoLogger";

	/**
	 * Public and mutable. The loop reads it at every wait, so a change applies from the next
	 * cycle.
	 */
	public static long TRACKING_INTERVAL = 5 * 1000; // 5 seconds
    /**
     * The queue limit that triggers an early send: 51 queued events wake the sender, 50 do not.
     */
    public static int MAX_EVENTS_COUNT = 50; 
    public static int UPDATE_EVENT_ACTIONS_INTERVAL = 15 * 60 * 1000; // 15 minutes

	private static final String KEY_PENDING_EVENTS = "_pending_events";

	private static final String APP_OPEN = "appOpen";

	private static Context mContext = null;

	private static Thread bgThread = null;

	private static Analytics analytics = null;

	private static EventsStore eventsStore = null;

	private static final Object mMutex = new Object();

	private static final List<Event> pendingEvents = new ArrayList<Event>();
	
	/**
	 * Stays false until the first event-action fetch succeeds. Until then sendEvents does nothing,
	 * and events only pile up in memory.
	 */
	private static boolean firstEventsActionsDownloaded = false;

	private static Runnable loggerTask = new Runnable() {
		@Override
		public void run() {
			// Runs forever on the single background thread, and an interrupt is only printed
			// before looping again.
			while (true) {
				sendEvents();
				synchronized (mMutex) {
					try {
						// wait releases mMutex so addEvents can notify and cut the interval short.
						// A notify sent while sendEvents is running reaches no waiter, so that
						// queue waits up to a full interval.
						mMutex.wait(TRACKING_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public static void addEvents(Event... events) {
		if (events != null) {
			addEvents(Arrays.asList(events));
		}
	}

	/**
	 * Queues the events and matches them to actions on the caller's thread, inside the queue lock.
	 * The early wake is signalled only when the size is past the limit after adding.
	 */
	public static void addEvents(Collection<Event> events) {
		if (events != null) {
			synchronized (pendingEvents) {
				pendingEvents.addAll(events);
				checkEventActions(events);
				if (pendingEvents.size() > MAX_EVENTS_COUNT) {
					synchronized (mMutex) {
						mMutex.notify();
					}
				}
			}
		}
	}

	/**
	 * One event can fire several actions: every action whose eventName equals the event name and
	 * whose window includes now. An action without a conversation shows a notification or promo.
	 * One with a conversation opens the Instabot unless its send limit is reached.
	 */
	private static void checkEventActions(Collection<Event> events) {
		if (events != null) {
			List<ResponseEventActions.EventAction> actionList = RokoMobi.getSettings().eventActionList;
			for (Event event : events) {
				for (ResponseEventActions.EventAction action : actionList) {
					if (action.eventName.equals(event.name) && action.isTimeInRange()) {
						if (action.conversation == null) {
							showEventAction(action);
						} else if (!action.conversation.isSentLimitReached) {
							new Instabot().show(action.conversation.objectId, action.objectId);
						}
					}
				}
			}
		}
	}

	/**
	 * Drops events whose name is empty. In the events that remain, it removes properties whose key
	 * is empty or longer than 256 characters, changing those events in place.
	 */
	private static void filterInvalidEvents(Collection<Event> events) {
		Iterator<Event> eventIterator = events.iterator();
		while (eventIterator.hasNext()) {
			Event event = eventIterator.next();
			if (TextUtils.isEmpty(event.name)) {
				eventIterator.remove();
			} else if (event.properties != null) {
				Iterator<Map.Entry<String, Object>> propertyIterator = event.properties.entrySet().iterator();
				while (propertyIterator.hasNext()) {
					Map.Entry<String, Object> propertyItem = propertyIterator.next();
					if (TextUtils.isEmpty(propertyItem.getKey()) || propertyItem.getKey().length() > 256) {
						propertyIterator.remove();
					}
				}
			}
		}
	}

	private static void sendEvents() {
		if (firstEventsActionsDownloaded) {
			synchronized (pendingEvents) {
				filterInvalidEvents(pendingEvents);
			}
			// The size is read outside the lock. An event added just after this check is sent on
			// the next cycle.
			if (pendingEvents.size() == 0) {
				return;
			}
			// The callbacks below work on this batch: a later send replaces analytics.events while
			// this request may still be in flight.
			final List<Event> events;
			synchronized (pendingEvents) {
				// Copies and clears the queue in one locked step, so events added while the
				// request runs go into the next batch.
				events = new ArrayList<Event>(pendingEvents);
				pendingEvents.clear();
				analytics.events = events;
			}
			analytics.applicationSessionUUID = RokoMobi.getSettings().getSessionId();
			String url = RokoMobi.getSettings().apiUrl + "/events";
			Map<String, String> params = new HashMap<String, String>();
			String data = new Gson().toJson(analytics);
			// The params map is empty; the JSON body carries the session id and events.
			RokoHttp.POST(url, params, data, new ResponseCallback() {
				@Override
				public void success(Response response) {
					// Only 200 counts. Any other code that reaches success neither queues the
					// batch again nor clears the cache.
					if (response.code == 200) {
						Log.i(TAG, "Sent events" + "\n" + data);
						events.clear();
						// This batch is delivered, so the cached copy from an earlier failure is
						// removed.
						eventsStore.clearKey(KEY_PENDING_EVENTS);
					}
				}
				@Override
				public void failure(Response response) {
					Log.e(TAG, "Error " + response.code + " " + response.body);
					// A 4xx response discards the batch. Other failures put it back at the front
					// of the queue in its original order. The payload is then cached in both
					// cases, and start() queues a cached batch again.
					if (response.code >= 400 && response.code < 500) {
						events.clear();
					}
					synchronized (pendingEvents) {
						pendingEvents.addAll(0, events);
					}
					// After a 4xx the list is already empty, so the cache then holds a batch with
					// no events, and restoring it adds nothing.
					cache(events);
				}
			});
		}
	}

	private static void cache(List<Event> events) {
		// Keeps exactly one cached payload under KEY_PENDING_EVENTS: the given batch.
		Analytics batch = new Analytics();
		// Reads the shared payload for the session id, which relies on start having created
		// analytics.
		batch.applicationSessionUUID = analytics.applicationSessionUUID;
		batch.events = events;
		eventsStore.clearKey(KEY_PENDING_EVENTS);
		eventsStore.addEntry(KEY_PENDING_EVENTS, new Gson().toJson(batch));
	}

	/**
	 * Calling this again replaces the context, payload and store, but keeps the thread that is
	 * already running.
	 */
	public static void start(Context context) {
		mContext = context;
		analytics = new Analytics();
		if (bgThread == null) {
			bgThread = new Thread(loggerTask);
			bgThread.start();
		}
		eventsStore = new EventsStore(mContext);
		// Cached batches go to the front so they are sent before events queued since. If there are
		// several rows, each later row lands in front of the earlier ones.
		for (String cached : eventsStore.getValue(KEY_PENDING_EVENTS)) {
			synchronized (pendingEvents) {
				pendingEvents.addAll(0, new Gson().fromJson(cached, Analytics.class).events);
			}
		}
		updateEventActions();
	}

	public static void updateEventActions() {
		// Fetches event actions for the current session and resolves their conversation, its tree
		// and its message style in the same call.
		String url = String.format("%s/eventactions/"
				+ "?applicationSessionUUID=%s&resolve=conversation,conversation.conversationTree,conversation.MessageStyle",
				RokoMobi.getSettings().apiUrl, RokoMobi.getSettings().getSessionId());
		RokoHttp.GET(url, null, new ResponseCallback() {
			@Override
			public void success(Response response) {
				ResponseEventActions responseEventActions = new Gson().fromJson(response.body, ResponseEventActions.class);
				Log.d(TAG, "updateEventActions: " + responseEventActions.data.size() + " events received");
				// A new list replaces the old one, which addEvents may be reading on another thread.
				List<ResponseEventActions.EventAction> actionList = new ArrayList<ResponseEventActions.EventAction>();
				// The conversation registry is emptied before this response refills it.
				Instabot.instabots.clear();
				for (ResponseEventActions.EventAction action : responseEventActions.data) {
					// Actions already outside their window are dropped here. Kept ones are checked
					// again each time an event fires.
					if (action.isTimeInRange()) {
						actionList.add(action);
						if (action.conversation != null) {
							synchronized (RokoLogger.class) {
								Instabot.instabots.put(action.conversation.objectId, action.conversation);
								// An appOpen conversation shows only on the first successful
								// fetch, with the app in the foreground and its send limit not
								// reached.
								if (APP_OPEN.equals(action.type)
										&& !firstEventsActionsDownloaded
										&& !action.conversation.isSentLimitReached
										&& RokoTools.isAppOnForeground(RokoMobi.getInstance().getApplicationContext())) {
									new Instabot().show(action.conversation.objectId, action.objectId);
								}
							}
						}
					}
				}
				RokoMobi.getSettings().eventActionList = actionList;
				// Set after the action list is stored, so sending starts only once actions can be
				// matched.
				firstEventsActionsDownloaded = true;
			}
			@Override
			public void failure(Response response) {
				Log.w(TAG, "Failure [code: " + response.code + "] " + response.body);
			}
		});
	}

	private static void showEventAction(final ResponseEventActions.EventAction action) {
		// Uses the notification's id when there is one, otherwise the promo campaign's.
		long objectId = (action.notification == null ? action.promoCampaign.objectId : action.notification.objectId);
		String url = String.format(Locale.getDefault(), "%s/notifications/%d", RokoMobi.getSettings().apiUrl, objectId);
		RokoHttp.GET(url, new ResponseCallback() {
			@Override
			public void success(Response response) {
				ResponseNotification responseNotification = new Gson().fromJson(response.body, ResponseNotification.class);
				Log.d(TAG, "showEventAction" + "\n" + response.body);
				try {
					// Nothing opens unless the notification has an overlay. Whether the action
					// carried a notification picks the overlay or the promo screen, and any
					// exception is logged and swallowed.
					if (responseNotification.data.overlay != null) {
						if (action.notification != null) {
							InAppActivity.show(
									mContext,
									String.valueOf(responseNotification.data.overlay.objectId),
									InAppType.TYPE_OVERLAY);
						} else {
							InAppActivity.show(
									mContext,
									String.valueOf(responseNotification.data.overlay.objectId),
									InAppType.TYPE_PROMO);
						}
					}
				} catch (Exception e) {
					Log.e("showEventAction", "Exception: " + e.getMessage());
				}
			}
			@Override
			public void failure(Response response) {
				Log.w(TAG, "Failure [code: " + response.code + "] " + response.body);
			}
		});
	}

}
