/*
 * Lists trips posted by other users near the device, loaded from App42 storage by a geo query and
 * shown in an animated RecyclerView. onCreate builds the storage service and reads the GPS
 * position once, and onCreateView wires the list and starts the first load. setData runs that load
 * again on each swipe refresh. Its success callback clears tripDetailsList, the list the adapter
 * draws from, and refills it through parseJSON, which drops the current user's own entries. Both
 * callbacks hand their UI work to the main thread, end the refresh spinner and stop the scan
 * animation.
 */
package com.talrivel.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.adapters.SearchAroundListAdapter;
import com.talrivel.beans.GiftNotificationItem;
import com.talrivel.beans.TripModel;
import com.talrivel.utils.GPSTracker;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.storage.GeoQuery;
import com.shephertz.app42.paas.sdk.android.storage.GeoTag;
import com.shephertz.app42.paas.sdk.android.storage.QueryBuilder;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.tramsun.libs.prefcompat.Pref;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.SlideInRightAnimationAdapter;
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.velronia.wavedrawable.WaveDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate sets storageService, latitude and longitude before
 * onCreateView calls setData, which uses all three.
 */
public class SearchAroundFragment extends Fragment {
    private RecyclerView searchList;
    /**
     * The same list instance is handed to SearchAroundListAdapter, so clearing or adding here
     * changes what is drawn once slideAdapter is notified.
     */
    private ArrayList<TripModel> tripDetailsList = new ArrayList<>();
    private StorageService storageService;
    String dbName;
    String collectionName;
    private SearchAroundListAdapter searchAroundListAdapter;
    private ArrayList<GiftNotificationItem> giftNotificationItems;
    private SlideInRightAnimationAdapter slideAdapter;
    private WaveDrawable waveDrawable;
    private LinearInterpolator interpolator;
    private ImageView scanImg;
    /**
     * name, profileImg and the trip fields are overwritten for each document and trip in
     * parseJSON; username holds the signed-in user and is what parseJSON filters against.
     */
    private String name, username, desc, fromPlace, toPlace, toDate, fromDate, profileImg;
    private TextView txtNoTravelFound;
    private FloatingActionButton searchFab;
    private GPSTracker gps;
    /**
     * These stay 0.0 unless GPS can give a location in onCreate; they are read only once, so every
     * refresh queries around the same point.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.seracharound_fragment, container, false);

        scanImg = (ImageView) rootView.findViewById(R.id.scanImg);
        getActivity().setTitle(getActivity().getResources().getString(R.string.nearestTrips));

        username = Pref.getString("USER_NAME");

        searchList = (RecyclerView) rootView.findViewById(R.id.searchList);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshSearch);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);

        txtNoTravelFound = (TextView) rootView.findViewById(R.id.txtNoTravelerFound);
        searchFab = (FloatingActionButton) rootView.findViewById(R.id.searchFab);

        waveDrawable = new WaveDrawable(Color.parseColor("#FF9800"), 500);

        waveDrawable.setAlpha(1);

        scanImg.setBackgroundDrawable(waveDrawable);

        interpolator = new LinearInterpolator();

        waveDrawable.setWaveInterpolator(interpolator);

        // The adapter is built on tripDetailsList before any data arrives; the list starts empty
        // and is filled later by the success callback.
        searchAroundListAdapter = new SearchAroundListAdapter(getActivity(), tripDetailsList, getFragmentManager());
        searchList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchList.setHasFixedSize(true);
        searchList.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));

        // The slide-in adapter wraps the list adapter, and setFirstOnly(false) makes rows animate
        // each time they are bound, not only on first appearance.
        slideAdapter = new SlideInRightAnimationAdapter(searchAroundListAdapter);
        slideAdapter.setFirstOnly(false);

        try {
            searchList.setAdapter(slideAdapter);
        } catch (Exception e) {
            System.out.print(e.getMessage().toString());
        }

        // The first load runs as the view is created, and the swipe listener is attached after it.
        setData();
        registerEvents();

        return rootView;
    }

    private void registerEvents() {

        // A pull-to-refresh simply reruns the whole query; the spinner is switched off inside both
        // query callbacks, not here.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setData();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The storage service is created here rather than in onCreateView so it exists before
        // setData is first called.
        storageService = App42API.buildStorageService();
        dbName = "kwwadioDB";
        collectionName = "tripAndGiftDetails2";

        gps = new GPSTracker(getActivity().getApplicationContext());

        // check if GPS enabled
        if (gps.canGetLocation()) {

            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            Log.d("lat", latitude + "");
            Log.d("lng", longitude + "");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setData() {
        // Starting the animation marks a load as pending; the success callback applies results
        // only while the animation is still running.
        waveDrawable.startAnimation();
        GeoTag gp = new GeoTag();
        gp.setLat(new BigDecimal(latitude));
        gp.setLng(new BigDecimal(longitude));

        storageService.setGeoTag(gp);

        // NEAR is given 150 as its distance argument around the point just built.
        GeoQuery query = QueryBuilder.buildGeoQuery(gp,
                QueryBuilder.GeoOperator.NEAR, new BigDecimal(150));

        // The call returns at once; the result arrives in a callback, and the getActivity() checks
        // below skip all UI work if the fragment has been detached by then.
        storageService.findDocumentsByLocation(dbName, collectionName, query, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {

                final Storage storage = (Storage) response;
                System.out.println("dbName is " + storage.getDbName());
                System.out.println("collection Name is " + storage.getCollectionName());

                // UI changes from this callback, the list the adapter shows included, are posted
                // through runOnUiThread. The list is only refilled and redrawn while the wave
                // animation is running; setData restarts it on every load and refresh, so this
                // holds after a swipe refresh too.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (mSwipeRefreshLayout != null) {
                                if (mSwipeRefreshLayout.isRefreshing())
                                    mSwipeRefreshLayout.setRefreshing(false);
                            }

                            if (waveDrawable != null) {
                                if (waveDrawable.isAnimationRunning()) {
                                    waveDrawable.stopAnimation();
                                    searchFab.setVisibility(View.GONE);
                                    scanImg.setVisibility(View.GONE);
                                    txtNoTravelFound.setVisibility(View.GONE);
                                    // Clearing first makes each result replace the previous rows
                                    // instead of appending; if no documents come back, the list
                                    // ends empty while the no-trips text stays hidden.
                                    tripDetailsList.clear();
                                    ArrayList<Storage.JSONDocument> jsonDocList = storage.getJsonDocList();

                                    for (int i = 0; i < jsonDocList.size(); i++) {

                                        System.out.println("objectId is "
                                                + jsonDocList.get(i).getDocId());
                                        System.out.println("CreatedAt is "
                                                + jsonDocList.get(i).getCreatedAt());
                                        System.out.println("UpdatedAtis "
                                                + jsonDocList.get(i).getUpdatedAt());
                                        System.out.println("Jsondoc is "
                                                + jsonDocList.get(i).getJsonDoc());

                                        // One document can add several rows, one per trip, and all
                                        // rows from a document share its docId as their trip ID.
                                        parseJSON(jsonDocList.get(i).getJsonDoc(), jsonDocList.get(i).getDocId());

                                    }
                                    // The wrapping adapter is the one set on the RecyclerView, so
                                    // it is the one notified.
                                    slideAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(Exception ex) {

                System.out.println("Exception Message" + ex.getMessage());
                // The cast expects every failure passed here to be an App42Exception, whose app
                // error code selects the branch below.
                App42Exception exception = (App42Exception) ex;
                final int appErrorCode = exception.getAppErrorCode();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (mSwipeRefreshLayout != null) {
                                if (mSwipeRefreshLayout.isRefreshing())
                                    mSwipeRefreshLayout.setRefreshing(false);
                            }

                            // Error code 2608 gets its own branch: rows from an earlier load are
                            // dropped, and the empty text is shown only if it is still hidden and the
                            // scan animation is running, so repeated refreshes do not redo it; the
                            // animation the refresh restarted is stopped either way.
                            if (appErrorCode == 2608) {

                                tripDetailsList.clear();
                                slideAdapter.notifyDataSetChanged();
                                if (txtNoTravelFound.getVisibility() == View.GONE) {

                                    if (waveDrawable.isAnimationRunning()) {
                                        waveDrawable.stopAnimation();
                                        searchFab.setVisibility(View.GONE);
                                        scanImg.setVisibility(View.GONE);
                                        txtNoTravelFound.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    waveDrawable.stopAnimation();
                                }
                            } else {
                                // For any other error code, the scan image and button are hidden
                                // and the empty text is shown whatever the animation state, but
                                // tripDetailsList is not cleared, so rows from an earlier load
                                // stay in the adapter.
                                if (mSwipeRefreshLayout != null) {
                                    if (mSwipeRefreshLayout.isRefreshing())
                                        mSwipeRefreshLayout.setRefreshing(false);
                                }


                                waveDrawable.stopAnimation();
                                searchFab.setVisibility(View.GONE);
                                scanImg.setVisibility(View.GONE);
                                txtNoTravelFound.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads username, name, profile_img and a trips array whose entries need desc, fromDate,
     * fromPlace, toPlace and toDate; getString throws on a missing key and the catch ends the
     * parse. For example, with three trips where the second lacks toDate, only the first becomes a
     * row.
     */
    private void parseJSON(String jsonDoc, String tripID) {

        try {
            JSONObject json = new JSONObject(jsonDoc);

            String travellerUsername = json.getString("username");
            name = json.getString("name");
            profileImg = json.getString("profile_img");

            JSONArray tripsArray = json.getJSONArray("trips");

            for (int i = 0; i < tripsArray.length(); i++) {

                desc = tripsArray.getJSONObject(i).getString("desc");
                fromDate = tripsArray.getJSONObject(i).getString("fromDate");
                fromPlace = tripsArray.getJSONObject(i).getString("fromPlace");
                toPlace = tripsArray.getJSONObject(i).getString("toPlace");
                toDate = tripsArray.getJSONObject(i).getString("toDate");

                // Trips whose username equals the signed-in user's are skipped, so a document of
                // the user's own adds no rows.
                if(!travellerUsername.equals(username)) {
                    // TripModel takes toDate before fromDate and toPlace before fromPlace, so this
                    // argument order must match its constructor.
                    tripDetailsList.add(new TripModel(travellerUsername, name, profileImg, desc, toDate, fromDate, toPlace, fromPlace, tripID));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
