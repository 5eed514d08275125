/*
 * Runs a one-to-one chat between the signed-in user and one buddy over App42 buddy messaging, and
 * shows a card for the buddy's gift that this user agreed to deliver. onCreate builds the
 * services, reads the intent extras, binds the views and listeners, and only then loads the
 * messages and the gift card, because each later step reads fields that an earlier one fills. The
 * conversation is reloaded after every send, and also whenever an "IncomingMsg" broadcast asks for
 * it while the screen is resumed. The gift card is found through a relationship document and then
 * its gift document. Confirming rewrites both the gift and the trip documents and notifies the
 * buddy by push.
 */
package com.talrivel.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.R;
import com.talrivel.adapters.ChatAdapter;
import com.talrivel.beans.Chat;
import com.talrivel.utils.Configuration;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.buddy.Buddy;
import com.shephertz.app42.paas.sdk.android.buddy.BuddyService;
import com.shephertz.app42.paas.sdk.android.push.PushNotification;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.Query;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.squareup.picasso.Picasso;
import com.tramsun.libs.prefcompat.Pref;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import jp.wasabeef.recyclerview.adapters.SlideInRightAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

	private String userName, buddyName;
	private String msg;
	/**
	 * Push payload map shared by sendMsg and sendPushNotification. Keys are overwritten but never
	 * removed, so a confirmation push sent after a chat message still carries the chat's
	 * "pendingMsgCount" entry.
	 */
	HashMap<String, String> message = new HashMap<String, String>();
	private LinearLayoutManager linearLayoutManager;
	private ChatAdapter mChatAdapter;
	private Button btnConfirmGift;
	/**
	 * Messages shown through slideAdapter. getChatMessages clears and refills this list on the UI
	 * thread and then notifies the adapter.
	 */
	private ArrayList<Chat> chats = new ArrayList<>();
	private String msgDate, buddyProfileImg, userImg;
	private AvatarService avatarService;
	private RealmConfiguration realmConfig;
	private Realm realm;
	private SlideInRightAnimationAdapter slideAdapter;
	private TextView txtBuddyname;
	private ImageView imgGiftChat, imgBuddyImg;
	private PushNotificationService pushNotificationService;
	private RecyclerView rcChatView;
	private FloatingActionButton fabSendChat;
	private BroadcastReceiver mReceiver;
	private EditText edtChatText;
	private AppCompatSpinner spinner_nav;
	private TextView userGiftNameinChat, txtNoChat;
	private TextView usergiftLocationinChat;
	ProgressBar pbChatLoading;
	private CardView giftItemCard;
	/**
	 * giftID and tripID are read from the relationship document in parseJSON, and buddyRelation is
	 * that document's id from setGiftItem. The confirm handler passes all three on, so they stay
	 * null until those callbacks have run.
	 */
	private String giftID;
	private String tripID;
	private String buddyRelation;
	/**
	 * pd belongs to the gift-side confirmation and pd1 to the trip-side one, so both dialogs can
	 * be on screen at the same time.
	 */
	ProgressDialog pd;
	/**
	 * c is taken once in initViews, so every dealDate written by this screen is the date the
	 * screen was opened, not the moment of confirming; df formats it as two-digit month, day and
	 * year.
	 */
	Calendar c;
	private SimpleDateFormat df;
	private ProgressDialog pd1;
	private BuddyService buddyService;
	/**
	 * Set to 1 while mReceiver is registered. onPause unregisters only when it is set, so a pause
	 * without a prior registration never calls unregisterReceiver.
	 */
	private int FLAG = 0;
	private Spring spring;

	/**
	 * Seeded with a fixed value, so every new instance of this screen draws the same sequence of
	 * push ids.
	 */
	Random random = new Random(99999);

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set realm DB
		realmConfig = new RealmConfiguration.Builder(this).build();
		realm = Realm.getInstance(realmConfig);

		//building services
		buildService();

		//get extras from activity
		getExtras();

		// initViews looks up views in this layout and writes buddyName and buddyProfileImg into
		// them, so both the extras and the layout must be in place before it runs.
		setContentView(R.layout.activiity_chat);

		//initialize views
		initViews();

		//set listeners
		listeners();

		//spring effect initilization
		initializeSpringEffect();

		//initialize chatadapter/recycler view
		setupChatView();

		// Needs buddyService from buildService and slideAdapter from setupChatView, because the
		// success callback notifies that adapter.
		getChatMessages(userName, buddyName);

		setGiftItem();
	}

	/**
	 * Each matching document's id goes into buddyRelation and its JSON goes to parseJSON. With
	 * several matches every one is parsed, but buddyRelation keeps the last id. An empty result
	 * changes nothing, and the card stays hidden.
	 */
	private void setGiftItem() {
		final StorageService storageService;
		storageService = App42API.buildStorageService();
		//invoke the request
		Log.d("Buddy name", buddyName);
		// Finds the relationship document of the buddy's gift that this user accepted to deliver.
		Query q1 = QueryBuilder.build("giftUserName", buddyName, QueryBuilder.Operator.EQUALS);
		Query q2 = QueryBuilder.build("travellerID", userName, QueryBuilder.Operator.EQUALS);
		Query query = QueryBuilder.compoundOperator(q1, QueryBuilder.Operator.AND, q2);
		storageService.findDocumentsByQuery(Configuration.dbName, Configuration.buddyRelationshipcollectionName,
				query, new App42CallBack() {
					public void onSuccess(Object response) {
						Storage storage = (Storage) response;
						System.out.println("dbName is " + storage.getDbName());
						System.out.println("collection Name is "
								+ storage.getCollectionName());
						ArrayList<Storage.JSONDocument> jsonDocList = storage
								.getJsonDocList();
						for (int i = 0; i < jsonDocList.size(); i++) {
							System.out.println("objectId is "
									+ jsonDocList.get(i)
									.getDocId());
							System.out.println("CreatedAt is "
									+ jsonDocList.get(i).getCreatedAt());
							System.out.println("UpdatedAtis "
									+ jsonDocList.get(i).getUpdatedAt());
							System.out.println("Jsondoc is "
									+ jsonDocList.get(i).getJsonDoc());

							buddyRelation = jsonDocList.get(i).getDocId();

							parseJSON(jsonDocList.get(i).getJsonDoc());
						}
					}

					public void onException(Exception ex) {

						System.out.println("Exception Message"
								+ ex.getMessage());

						// The failure is cast to App42Exception, and the card is hidden only for
						// error code 2601; any other failure is just printed.
						App42Exception exception = (App42Exception) ex;
						if (exception.getAppErrorCode() == 2601) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									giftItemCard.setVisibility(View.GONE);
								}
							});
						}
					}
				});
	}

	/**
	 * Reads giftID and tripID from the relationship document, then fetches the gift document by
	 * giftID from the main collection. getString throws JSONException when a key is absent; that
	 * is caught here, so no gift lookup runs and the card stays hidden.
	 */
	private void parseJSON(String jsonDoc) {
		try {
			JSONObject giftDoc = new JSONObject(jsonDoc);

			giftID = giftDoc.getString("giftID");
			tripID = giftDoc.getString("tripID");

			Log.d("giftID", giftID);
			Log.d("tripID", tripID);

			StorageService storageService;
			storageService = App42API.buildStorageService();
			//invoke the request
			storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, giftID,
					new App42CallBack() {
						public void onSuccess(Object response) {
							Storage storage = (Storage) response;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Shows and animates the card only while it is still GONE from
									// initViews, so a later success does not replay the fade.
									if (giftItemCard.getVisibility() == View.GONE) {
										giftItemCard.setVisibility(View.VISIBLE);
										YoYo.with(Techniques.FadeInDown).duration(700).playOn(giftItemCard);
									}
								}
							});

							System.out.println("dbName is " + storage.getDbName());
							System.out.println("collection Name is "
									+ storage.getCollectionName());
							ArrayList<Storage.JSONDocument> jsonDocList = storage
									.getJsonDocList();
							for (int i = 0; i < jsonDocList.size(); i++) {
								System.out.println("objectId is "
										+ jsonDocList.get(i)
										.getDocId());
								System.out.println("CreatedAt is "
										+ jsonDocList.get(i).getCreatedAt());
								System.out.println("UpdatedAtis "
										+ jsonDocList.get(i).getUpdatedAt());
								System.out.println("Jsondoc is "
										+ jsonDocList.get(i).getJsonDoc());

								// Each gift document found fills the card; with several, the last
								// one written is what remains on screen.
								setGiftUI(jsonDocList.get(i).getJsonDoc());
							}
						}

						public void onException(Exception ex) {

							System.out.println("Exception Message"
									+ ex.getMessage());

						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the card from the first entry of the "gifts" array and sets the confirm button from
	 * isRequestConfirmed. A missing key or an empty array throws JSONException before any UI
	 * change is posted.
	 */
	private void setGiftUI(String jsonDoc) {
		try {
			JSONObject giftData = new JSONObject(jsonDoc);

			final JSONArray giftArray = giftData.getJSONArray("gifts");
			final String giftname = giftArray.getJSONObject(0).getString("giftName");
			final String giftLoc = giftArray.getJSONObject(0).getString("giftBringFromLoc");
			final String giftImgUrl = giftArray.getJSONObject(0).getString("giftImgUrl");
			final int isRequestConfirmed = giftData.getInt("isRequestConfirmed");

			Log.d("giftName", giftname);
			Log.d("giftLoc", giftLoc);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A value of 1 means already confirmed, so the button is shown disabled with
					// the confirmed text. Any other value leaves it shown and clickable.
					if (isRequestConfirmed == 1) {
						btnConfirmGift.setEnabled(false);
						btnConfirmGift.setVisibility(View.VISIBLE);
						btnConfirmGift.setText(getResources().getString(R.string.confirmed));
					} else {
						btnConfirmGift.setVisibility(View.VISIBLE);
					}

					try {
						// An empty URL loads the bundled blank gift image, and the catch falls
						// back to the same image if building the request throws.
						if (!giftImgUrl.equals("")) {
							Picasso.with(getApplicationContext()).load(giftImgUrl).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgGiftChat);
						} else {
							Picasso.with(getApplicationContext()).load(R.drawable.blankgift).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgGiftChat);
						}
					} catch (Exception e) {
						Picasso.with(getApplicationContext()).load(R.drawable.blankgift).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgGiftChat);
					}


					userGiftNameinChat.setText(giftname);
					usergiftLocationinChat.setText(giftLoc);
				}
			});


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs before any message has arrived, so chats is still empty and the reverse has no effect
	 * here. The reverse layout draws position 0 at the bottom, and stack-from-end anchors the list
	 * to the bottom edge. With first-only set, the wrapping adapter animates each item only the
	 * first time it is bound. Any exception is swallowed.
	 */
	private void setupChatView() {
		//set chat adapter
		try {
			rcChatView.setVisibility(View.VISIBLE);
			Collections.reverse(chats);
			mChatAdapter = new ChatAdapter(ChatActivity.this, chats);
			linearLayoutManager = new LinearLayoutManager(ChatActivity.this);
			linearLayoutManager.setReverseLayout(true);
			linearLayoutManager.scrollToPositionWithOffset(0, 0);
			slideAdapter = new SlideInRightAnimationAdapter(mChatAdapter);
			slideAdapter.setFirstOnly(true);
			rcChatView.setItemAnimator(new FadeInDownAnimator(new OvershootInterpolator(1f)));
			linearLayoutManager.setReverseLayout(true);
			linearLayoutManager.setStackFromEnd(true);
			rcChatView.setLayoutManager(linearLayoutManager);
			rcChatView.setHasFixedSize(true);
			rcChatView.setAdapter(slideAdapter);
		} catch (Exception e) {
		}
	}

	private void listeners() {
		edtChatText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only text disables the send button. The framework does not call a
				// disabled view's touch listener, so this is what keeps blank messages from being
				// sent.
				if (!s.toString().trim().isEmpty()) {
					fabSendChat.setEnabled(true);
				} else {
					fabSendChat.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Both confirmation requests start at once, each with its own progress dialog, and each
		// one, on success, disables this button and shows the confirmed text.
		btnConfirmGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);
						// The drawer and its travellers counter belong to DashBoard, which
						// recounts them on resume; this screen has none.
						if (navigation == null) return;
						RelativeLayout r = (RelativeLayout) navigation.getMenu().findItem(R.id.nav_travellers).getActionView();
						TextView v = (TextView) r.getChildAt(0);
						String counter = v.getText().toString();
						// A counter of "4" becomes "5"; text that is not a number is reset to "0"
						// instead of being incremented.
						int count = 0;
						try {
							count = Integer.parseInt(counter);
							count = count + 1;
						} catch (Exception e) {
							count = 0;
							e.printStackTrace();
						}

						v.setText(String.valueOf(count));
					}
				});
				confirmAtGiftSide(giftID, buddyRelation);
				confirmAtTripSide(tripID);
			}
		});

		fabSendChat.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Pressing drives the spring to 1, which onSpringUpdate turns into a scale of 1 -
				// 1 × 0.5 = 0.5. Releasing returns it to 0, which gives a scale of 1.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						spring.setEndValue(1);
						break;
					// A cancelled gesture falls through to this same branch, so it also sends. The
					// text is read before the field is cleared and handed to sendMsg as it stood.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						hideKeyBoard();
						spring.setEndValue(0);
						msg = edtChatText.getText().toString();
						edtChatText.setText(null);
						sendMsg(msg);
						break;
				}
				// Every event is consumed, so no click is dispatched, and sending happens only on
				// up or cancel.
				return true;
			}
		});
	}

	//get all chat messages for the user
	public void getChatMessages(final String userName, final String buddyName) {
		// Loads the whole conversation and rebuilds chats on the UI thread. It is called from
		// onCreate, after each successful send and on refresh broadcasts.
		Log.d("username", userName);
		Log.d("buddyName", buddyName);
		buddyService.getAllMessagesFromBuddy(userName, buddyName,
				new App42CallBack() {
					@SuppressWarnings("unchecked")
					public void onSuccess(Object response) {
						Log.d("Msg response", response.toString());

						final ArrayList<Buddy> buddy = (ArrayList<Buddy>) response;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								chats.clear();
								for (int i = 0; i < buddy.size(); i++) {
									System.out.println("Owner Name is : "
											+ buddy.get(i).getOwnerName());
									System.out.println("GetMesg StrResponse is : "
											+ buddy.get(i).getStrResponse());
									System.out.println("message is : "
											+ buddy.get(i).getMessage());
									System.out.println("messageId is : "
											+ buddy.get(i).getMessageId());
									System.out.println("SendedOn is : "
											+ buddy.get(i).getSendedOn());
									System.out.println("userName is : "
											+ buddy.get(i).getUserName());
									System.out.println("================= ");

									// The send time's text is cut at "GMT" and only the part
									// before it is kept, so an offset such as "GMT+05:30" and
									// everything after it are dropped. When the text holds no
									// "GMT", separated[0] is the whole text.
									String[] separated = buddy.get(i).getSendedOn().toString().split("GMT");
									msgDate = separated[0];
									// Only two kinds of entry are kept: those owned by this user,
									// shown with userImg, and those owned by buddyName, shown with
									// buddyProfileImg. Both must carry userName as the user name,
									// and entries owned by anyone else are dropped.
									if (buddy.get(i).getUserName().equals(userName) && buddy.get(i).getOwnerName().equals(userName)) {
										chats.add(new Chat(buddy.get(i).getUserName(), buddy.get(i).getOwnerName(), buddy.get(i).getMessage(), msgDate, userImg));
									} else if (buddy.get(i).getOwnerName().equals(buddyName) && buddy.get(i).getUserName().equals(userName)) {
										chats.add(new Chat(buddy.get(i).getUserName(), buddy.get(i).getOwnerName(), buddy.get(i).getMessage(), msgDate, buddyProfileImg));
									}
								}
								// A visible progress bar marks the first load, and it is hidden
								// once the list has been filled.
								if (pbChatLoading.getVisibility() == View.VISIBLE) {
									rcChatView.setVisibility(View.VISIBLE);
									// With the reverse layout, reversing keeps the server's order
									// on screen from top to bottom. A response [a, b, c] becomes
									// [c, b, a], and c at position 0 is drawn at the bottom.
									Collections.reverse(chats);
									slideAdapter.notifyDataSetChanged();
									pbChatLoading.setVisibility(View.GONE);
								} else {
									// A first load that found no messages hid the list.
									rcChatView.setVisibility(View.VISIBLE);
									Collections.reverse(chats);
									Log.d("chat refresh", "success");
									slideAdapter.notifyDataSetChanged();
								}
							}
						});
					}

					public void onException(Exception ex) {

						System.out.println("Exception Message"
								+ ex.getMessage());
						// The list is hidden only when nothing has been loaded yet, so a failed
						// refresh keeps the messages already shown.
						if (chats.size() == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									rcChatView.setVisibility(View.GONE);
									if (pbChatLoading.getVisibility() == View.VISIBLE) {
										pbChatLoading.setVisibility(View.GONE);
									}
								}
							});
						}

					}
				});
	}

	//send message to the buddy
	private void sendMsg(final String msg) {
		// On success, clears the field, pushes a notification to the buddy name in the response,
		// and reloads the whole conversation rather than appending the message locally. A failure
		// is only printed; the touch handler has already cleared the typed text.
		buddyService.sendMessageToFriend(userName, buddyName, msg,
				new App42CallBack() {
					public void onSuccess(Object response) {
						final Buddy buddy = (Buddy) response;
						System.out.println("buddyName is : "
								+ buddy.getBuddyName());
						System.out.println("userName is : "
								+ buddy.getUserName());
						System.out.println("StrResponse is : "
								+ buddy.getStrResponse());
						System.out.println("message is : "
								+ buddy.getMessage());
						System.out.println("messageId is : "
								+ buddy.getMessageId());
						System.out.println("SendedOn is : "
								+ buddy.getSendedOn());

						String[] separated = buddy.getSendedOn().toString().split("GMT");
						msgDate = separated[0];

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//clear edittext
								edtChatText.setText(null);
								//create push notification body
								message.put("user", userName);
								message.put("notificationType", "chat");
								message.put("msg", userName+" - "+msg);
								message.put("profileimg", userImg);
								// The id comes from the seeded random field, so it follows the
								// same sequence on every new instance of this screen.
								message.put("id", "" + random.nextInt());
								message.put("pendingMsgCount", "1");
								//send push notification
								pushNotificationService.sendPushMessageToUser(buddy.getBuddyName(), message,
										new App42CallBack() {
											public void onSuccess(Object response) {
												PushNotification pushNotification = (PushNotification) response;
												System.out.println("userName is " + pushNotification.getUserName());
												System.out.println("Message is " + pushNotification.getMessage());
												System.out.println("Expiry is" + pushNotification.getExpiry());
											}

											public void onException(Exception ex) {

												System.out.println("Exception Message"
														+ ex.getMessage());
											}
										});
								Toast.makeText(ChatActivity.this, getResources().getString(R.string.sent),
										Toast.LENGTH_SHORT).show();
							}

						});

						// Starts right after the UI work above is posted, so the reload and the
						// push request proceed independently of each other.
						getChatMessages(userName, buddyName);

					}

					public void onException(Exception ex) {

						System.out.println("Exception Message"
								+ ex.getMessage());

					}
				});
	}

	/**
	 * Fetches the trip document by tripID and replaces it with the version built by parseTripDoc.
	 * If the lookup succeeds but returns no document, no update runs and pd1 stays on screen; a
	 * lookup failure dismisses it.
	 */
	private void confirmAtTripSide(final String tripID) {
		pd1 = ProgressDialog.show(ChatActivity.this, "", getResources().getString(R.string.please_wait2));

		final StorageService storageService;
		storageService = App42API.buildStorageService();
		//invoke the request
		storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, tripID,
				new App42CallBack() {
					public void onSuccess(Object response) {
						Storage storage = (Storage) response;
						System.out.println("dbName is " + storage.getDbName());
						System.out.println("collection Name is "
								+ storage.getCollectionName());
						ArrayList<Storage.JSONDocument> jsonDocList = storage
								.getJsonDocList();
						for (int i = 0; i < jsonDocList.size(); i++) {
							System.out.println("objectId is "
									+ jsonDocList.get(i)
									.getDocId());
							System.out.println("CreatedAt is "
									+ jsonDocList.get(i).getCreatedAt());
							System.out.println("UpdatedAtis "
									+ jsonDocList.get(i).getUpdatedAt());
							System.out.println("Jsondoc is "
									+ jsonDocList.get(i).getJsonDoc());

							JSONObject upatedDoc = parseTripDoc(jsonDocList.get(i).getJsonDoc());
							updateNewTripJSONDocOnServer(tripID, upatedDoc);
						}
					}


					public void onException(Exception ex) {
						System.out.println("Exception Message"
								+ ex.getMessage());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd1.dismiss();
							}
						});
					}
				});
	}

	/**
	 * Builds the confirmed trip document from the first trip entry. It links the trip to the buddy
	 * and to giftID, sets isRequestConfirmed to 1 and sets successfullyDelivered to 0.
	 */
	private JSONObject parseTripDoc(String jsonDoc) {
		JSONObject json = new JSONObject();
		JSONObject giftObjects = new JSONObject();
		JSONArray arr = new JSONArray();

		try {
			JSONObject giftJSON = new JSONObject(jsonDoc);

			// The rebuilt document holds only the fields copied below plus the deal fields.
			// Nothing else from the original is carried over. If any read key is missing, null is
			// returned, which the update refuses, so the stored document stays as it was.
			String username = giftJSON.getString("username");
			String name = giftJSON.getString("name");
			String type = giftJSON.getString("type");
			String profile_img = giftJSON.getString("profile_img");
			String deliveryDate = giftJSON.getString("deliveryDate");
			String desc = giftJSON.getJSONArray("trips").getJSONObject(0).getString("desc");
			String fromDate = giftJSON.getJSONArray("trips").getJSONObject(0).getString("fromDate");
			String fromPlace = giftJSON.getJSONArray("trips").getJSONObject(0).getString("fromPlace");
			String toPlace = giftJSON.getJSONArray("trips").getJSONObject(0).getString("toPlace");
			String toDate = giftJSON.getJSONArray("trips").getJSONObject(0).getString("toDate");
			String approvalDate = giftJSON.getString("approvalDate");

			giftObjects.put("desc", desc);
			giftObjects.put("fromDate", fromDate);
			giftObjects.put("fromPlace", fromPlace);
			giftObjects.put("toPlace", toPlace);
			giftObjects.put("toDate", toDate);
			// buddyName is the gift's owner, so the trip records whose gift it carries;
			// giftDeliverOfName is left empty.
			giftObjects.put("giftDeliverOfUserName", buddyName);
			giftObjects.put("deliveryGiftID", giftID);
			giftObjects.put("giftDeliverOfName", "");
			arr.put(giftObjects);

			json.put("deliveryDate", deliveryDate);
			json.put("approvalDate", approvalDate);
			json.put("successfullyDelivered", 0);
			json.put("username", username);
			json.put("name", name);
			json.put("isRequestConfirmed", 1);
			json.put("dealDate", df.format(c.getTime()));
			json.put("type", type);
			json.put("profile_img", profile_img);
			json.put("trips", arr);


			Log.d("JSON", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Writes the rebuilt trip document over the stored one. On success it dismisses pd1 and marks
	 * the button confirmed. The gift side does the same, so a full confirmation shows the
	 * confirmed toast twice.
	 */
	private void updateNewTripJSONDocOnServer(String tripID, JSONObject upatedDoc) {
		StorageService storageService;
		storageService = App42API.buildStorageService();
		storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName,
				tripID, upatedDoc, new App42CallBack() {
					public void onSuccess(Object response) {
						Storage storage = (Storage) response;
						System.out.println("dbName is " + storage.getDbName());
						System.out.println("collection Name is "
								+ storage.getCollectionName());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd1.dismiss();
								btnConfirmGift.setText(getResources().getString(R.string.confirmed));
								btnConfirmGift.setEnabled(false);
								Toast.makeText(ChatActivity.this, getResources().getString(R.string.gift_confirmed), Toast.LENGTH_SHORT).show();
							}
						});
						ArrayList<Storage.JSONDocument> jsonDocList = storage
								.getJsonDocList();
						for (int i = 0; i < jsonDocList.size(); i++) {
							System.out.println("objectId is "
									+ jsonDocList.get(i)
									.getDocId());
							System.out.println("CreatedAt is "
									+ jsonDocList.get(i).getCreatedAt());
							System.out.println("UpdatedAtis "
									+ jsonDocList.get(i).getUpdatedAt());
							System.out.println(" Updated trip Jsondoc is "
									+ jsonDocList.get(i).getJsonDoc());
						}
					}

					public void onException(Exception ex) {
						pd1.dismiss();
						System.out.println("Exception Message"
								+ ex.getMessage());
					}

				});
	}

	/**
	 * Mirrors confirmAtTripSide for the gift document, using pd and parseGiftDoc. Only this side
	 * goes on to notify the buddy.
	 */
	private void confirmAtGiftSide(final String giftID, final String buddyRelation) {
		pd = ProgressDialog.show(ChatActivity.this, "", getResources().getString(R.string.please_wait2));

		final StorageService storageService;
		storageService = App42API.buildStorageService();
		//invoke the request
		storageService.findDocumentById(Configuration.dbName, Configuration.collectionName, giftID,
				new App42CallBack() {
					public void onSuccess(Object response) {
						Storage storage = (Storage) response;
						System.out.println("dbName is " + storage.getDbName());
						System.out.println("collection Name is "
								+ storage.getCollectionName());
						ArrayList<Storage.JSONDocument> jsonDocList = storage
								.getJsonDocList();
						for (int i = 0; i < jsonDocList.size(); i++) {
							System.out.println("objectId is "
									+ jsonDocList.get(i)
									.getDocId());
							System.out.println("CreatedAt is "
									+ jsonDocList.get(i).getCreatedAt());
							System.out.println("UpdatedAtis "
									+ jsonDocList.get(i).getUpdatedAt());
							System.out.println("Jsondoc is "
									+ jsonDocList.get(i).getJsonDoc());

							JSONObject upatedDoc = parseGiftDoc(jsonDocList.get(i).getJsonDoc(), buddyRelation);
							updateNewJSONDocOnServer(giftID, upatedDoc);
						}
					}


					public void onException(Exception ex) {
						System.out.println("Exception Message"
								+ ex.getMessage());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
							}
						});
					}
				});
	}

	/**
	 * On success, dismisses pd, marks the button confirmed and then sends the confirmation push,
	 * so a failed update sends no push.
	 */
	private void updateNewJSONDocOnServer(String giftID, JSONObject upatedDoc) {
		StorageService storageService;
		storageService = App42API.buildStorageService();
		storageService.updateDocumentByDocId(Configuration.dbName, Configuration.collectionName,
				giftID, upatedDoc, new App42CallBack() {
					public void onSuccess(Object response) {
						Storage storage = (Storage) response;
						System.out.println("dbName is " + storage.getDbName());
						System.out.println("collection Name is "
								+ storage.getCollectionName());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								btnConfirmGift.setText(getResources().getString(R.string.confirmed));
								btnConfirmGift.setEnabled(false);
								Toast.makeText(ChatActivity.this, getResources().getString(R.string.gift_confirmed), Toast.LENGTH_SHORT).show();
							}
						});
						ArrayList<Storage.JSONDocument> jsonDocList = storage
								.getJsonDocList();
						for (int i = 0; i < jsonDocList.size(); i++) {
							System.out.println("objectId is "
									+ jsonDocList.get(i)
									.getDocId());
							System.out.println("CreatedAt is "
									+ jsonDocList.get(i).getCreatedAt());
							System.out.println("Updated Gift Jsondoc is "
									+ jsonDocList.get(i).getJsonDoc());
						}
						sendPushNotification();
					}

					public void onException(Exception ex) {
						pd.dismiss();
						System.out.println("Exception Message"
								+ ex.getMessage());
					}

				});
	}

	/**
	 * A new Random with the same fixed seed on every call makes the id identical for every
	 * confirmation push. The payload reuses the shared message map, and "user" is set to
	 * buddyName, which is also the recipient.
	 */
	private void sendPushNotification() {
		Random random = new Random(1585);
		message.put("user", buddyName);
		message.put("notificationType", "confirmGiftRequest");
		message.put("profileimg", userImg);
		message.put("msg", "Gift is confirmed by " + userName);
		message.put("id", "" + random.nextInt());
		pushNotificationService.sendPushMessageToUser(buddyName, message,
				new App42CallBack() {
					public void onSuccess(Object response) {
						PushNotification pushNotification = (PushNotification) response;
						System.out.println("userName is " + pushNotification.getUserName());
						System.out.println("Message is " + pushNotification.getMessage());
						System.out.println("Expiry is" + pushNotification.getExpiry());
					}

					public void onException(Exception ex) {

						System.out.println("Exception Message"
								+ ex.getMessage());
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		chats.clear();
	}

	/**
	 * Builds the confirmed gift document from the first gift entry. It keeps the owner and gift
	 * details, records this user as the deliverer, stores buddyRelation, and resets the delivery
	 * and approval fields to empty strings or 0.
	 */
	private JSONObject parseGiftDoc(String jsonDoc, String buddyRelation) {
		JSONObject json = new JSONObject();
		JSONObject giftObjects = new JSONObject();
		JSONArray arr = new JSONArray();

		try {
			JSONObject giftJSON = new JSONObject(jsonDoc);

			// Like parseTripDoc, only the first gift entry is copied. A missing key returns null,
			// which the update refuses, so the stored document stays as it was.
			String username = giftJSON.getString("username");
			String name = giftJSON.getString("name");
			String type = giftJSON.getString("type");
			String profile_img = giftJSON.getString("profile_img");
			String giftDesc = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftDesc");
			String giftExpectedDate = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftExpectedDate");
			String giftPrice = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftPrice");
			String giftName = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftName");
			String giftBringFromLoc = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftBringFromLoc");
			String giftType = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftType");
			String giftImgUrl = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("giftImgUrl");
			String tripLat = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("tripLat");
			String tripLng = giftJSON.getJSONArray("gifts").getJSONObject(0).getString("tripLng");
			String approvalDate = giftJSON.getString("approvalDate");
			String finalCharges = giftJSON.getString("finalCharges");
			String transactionID = giftJSON.getString("transactionID");

			json.put("transactionID", transactionID);
			json.put("finalCharges", finalCharges);
			json.put("buddyRelation", buddyRelation);
			giftObjects.put("tripLat", tripLat);
			giftObjects.put("tripLng", tripLng);
			giftObjects.put("giftImgUrl", giftImgUrl);
			json.put("successfullyDelivered", 0);
			json.put("deliveryDate", "");
			json.put("approvalDate", approvalDate);
			giftObjects.put("giftType", giftType);
			giftObjects.put("giftDesc", giftDesc);
			giftObjects.put("giftExpectedDate", giftExpectedDate);
			giftObjects.put("giftBringFromLoc", giftBringFromLoc);
			giftObjects.put("giftName", giftName);
			giftObjects.put("giftPrice", giftPrice);
			giftObjects.put("giftDeliverByUserName", userName);
			// Uses the tripID field set by parseJSON, because this method receives no trip id of
			// its own.
			giftObjects.put("travelerTripID", tripID);
			giftObjects.put("giftDeliverByName", "");
			giftObjects.put("giftApprovalImg1", "");
			giftObjects.put("giftApprovalImg2", "");
			giftObjects.put("giftApprovalImg3", "");
			giftObjects.put("giftApprovalDesc", "");
			giftObjects.put("giftApproved", 0);
			arr.put(giftObjects);

			json.put("username", username);
			json.put("name", name);
			json.put("isRequestConfirmed", 1);
			json.put("dealDate", df.format(c.getTime()));
			json.put("type", type);
			json.put("profile_img", profile_img);
			json.put("gifts", arr);

			Log.d("JSON", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Requires a focused view, since the window token is taken from the current focus.
	 */
	private void hideKeyBoard() {
		InputMethodManager inputKeyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputKeyboard.hideSoftInputFromWindow(getWindow().getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Binds the views and sets the initial state: the gift card is hidden until parseJSON shows
	 * it, the toolbar shows an up arrow and no title, and the calendar and date format used by
	 * both document builders are created.
	 */
	private void initViews() {
		//ImageView
		imgGiftChat = (ImageView) findViewById(R.id.imgGiftChat);
		//FloatingActionButton
		fabSendChat = (FloatingActionButton) findViewById(R.id.fabChatSend);
		//button
		btnConfirmGift = (Button) findViewById(R.id.btnConfirmGift);
		//EditText
		edtChatText = (EditText) findViewById(R.id.edtChatText);
		//TextView
		txtBuddyname = (TextView) findViewById(R.id.txtbuddyName);
		//Recyler view
		rcChatView = (RecyclerView) findViewById(R.id.rcChatList);
		//ImageView
		imgBuddyImg = (ImageView) findViewById(R.id.buddyChatImg);
		//AppCompatSpinner
		spinner_nav = (AppCompatSpinner) findViewById(R.id.spGiftList);
		//TextView
		txtNoChat = (TextView) findViewById(R.id.txtNoChat);
		//TextView
		userGiftNameinChat = (TextView) findViewById(R.id.userGiftNameinChat);
		//TextView
		usergiftLocationinChat = (TextView) findViewById(R.id.usergiftLocationinChat);
		//ProgressBar
		pbChatLoading = (ProgressBar) findViewById(R.id.pbChatLoading);
		//CardView
		giftItemCard = (CardView) findViewById(R.id.giftItemCard);
		//set no chat visibilty
		txtNoChat.setVisibility(View.GONE);
		//custom toolbar
		Toolbar toolBar = (Toolbar) findViewById(R.id.chatToolBar);
		//set toolbar
		setSupportActionBar(toolBar);

		giftItemCard.setVisibility(View.GONE);
		//hide toolbar title
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		//set return icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//get calender instance
		c = Calendar.getInstance();
		//simple data format
		df = new SimpleDateFormat("MM-dd-yy");
		//try / catch for setting buddy profile image
		try {
			// An empty image string loads the bundled user drawable. A null one throws inside the
			// try and leaves the image as the layout set it.
			if (buddyProfileImg.equals("")) {
				Picasso.with(getApplicationContext()).load(R.drawable.user).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgBuddyImg);
			} else {
				Picasso.with(getApplicationContext()).load(buddyProfileImg).placeholder(R.drawable.user).centerCrop().resize(500, 500).into(imgBuddyImg);
			}
		} catch (Exception e) {
		}
		//set buddy name
		txtBuddyname.setText(buddyName);
	}

	//get extras from intent
	private void getExtras() {
		// Must run before initViews and getChatMessages, which read these fields.
		userName = getIntent().getStringExtra("CHAT_USER_NAME");
		buddyName = getIntent().getStringExtra("BUDDY_NAME");
		buddyProfileImg = getIntent().getStringExtra("PROFILE_IMG");
		// The user's own picture comes from preferences rather than the intent; it is shown on the
		// user's messages and sent in pushes.
		userImg = Pref.getString("USER_CURRENT_DP");
	}

	//initialize services
	private void buildService() {
		buddyService = App42API.buildBuddyService();
		avatarService = App42API.buildAvatarService();
		pushNotificationService = App42API.buildPushNotificationService();
	}

	//spring effect for sending message button
	private void initializeSpringEffect() {
		//spring system
		SpringSystem springSystem = SpringSystem.create();
		//try / catch for spring
		try {
			// The listener maps a spring value v to a scale of 1 - v × 0.5, so 0 gives full size
			// and 1 gives half size.
			spring = springSystem.createSpring();
			spring.addListener(new SimpleSpringListener() {
				@Override
				public void onSpringUpdate(Spring spring) {
					float value = (float) spring.getCurrentValue();
					float scale = 1f - (value * 0.5f);
					fabSendChat.setScaleX(scale);
					fabSendChat.setScaleY(scale);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Focus is read before dispatch, so only events that arrive while an EditText has focus
		// are checked.
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (view instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts raw screen coordinates into the field's parent coordinates as x = rawX -
			// screenLeft + left. For a field at screen x 100 with left 16 and right 216, an up at
			// raw x 50 gives x = -34, which is left of 16, so the keyboard is hidden.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP
							&& (x < w.getLeft() || x >= w.getRight()
							|| y < w.getTop() || y > w.getBottom())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		return ret;
	}

	/**
	 * Registers for "IncomingMsg" broadcasts while the screen is resumed. A REFRESH_CHAT extra of
	 * 1 reloads the conversation; any other value is ignored, including a missing extra, which
	 * defaults to 0.
	 */
	public void refreshChats() {
		IntentFilter mIntentFilter = new IntentFilter("IncomingMsg");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int refresh = intent.getIntExtra("REFRESH_CHAT", 0);
				if (refresh == 1) {
					Log.d("username", userName);
					Log.d("buddyName", buddyName);
					getChatMessages(userName, buddyName);
				}
			}
		};
		// Setting FLAG lets onPause unregister once. onResume calls this every time, so each
		// resume and pause pair registers and unregisters exactly one receiver.
		registerReceiver(mReceiver, mIntentFilter);
		FLAG = 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (FLAG == 1) {
			unregisterReceiver(mReceiver);
			FLAG = 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshChats();
	}
}
