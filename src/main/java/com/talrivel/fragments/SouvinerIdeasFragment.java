/*
 * Shows a list of souvenir ideas fetched from a remote API in two steps. On first load and on each
 * swipe-to-refresh, authSouviner POSTs API credentials to the authenticate endpoint and stores the
 * returned token. It then calls getSouvinerIdeas, which GETs the ideas with that token as a bearer
 * header. parseJSON refills the list shared with the adapter and switches between the RecyclerView
 * and a status text. Both requests go through one RequestQueue, created lazily and stopped in
 * onDestroy. The stored token is also handed to the search screen when the search card is tapped.
 */
package com.talrivel.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talrivel.R;
import com.talrivel.activities.SouvinerSearchActivity;
import com.talrivel.adapters.SouvinerAdapter;
import com.talrivel.beans.SouvinerIdeas;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SouvinerIdeasFragment extends Fragment {


    private TextView txtSouvinerStat;
    private RecyclerView rcSouviner;
    private RequestQueue requestQueue;
    private String token;
    private JSONArray imgArray;
    /**
     * The one list instance the adapter is built on. parseJSON clears and refills it in place,
     * then notifies the adapter. Replacing the field with a new list would leave the adapter
     * showing the old one.
     */
    ArrayList<SouvinerIdeas> souvinerIdeases = new ArrayList<>();
    /**
     * Scratch fields that parseJSON overwrites for every array element. Between calls they hold
     * whatever the last parsed item had.
     */
    String name, price, img, address, country, city, desc;
    SouvinerAdapter souvinerAdapter;
    private CardView cardSearch;
    private SwipeRefreshLayout mSwipeRefreshLayout;



    public SouvinerIdeasFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_souvinerideas, container, false);
        getActivity().setTitle(getActivity().getResources().getString(R.string.souvenir_ideas));
        // initViews must come before registerListener, because it assigns cardSearch and
        // mSwipeRefreshLayout, which registerListener dereferences.
        initViews(rootView);
        registerListener();
        return rootView;
    }

    private void initViews(View rootView) {
        rcSouviner = (RecyclerView) rootView.findViewById(R.id.rcSouviner);
        txtSouvinerStat = (TextView) rootView.findViewById(R.id.txtSouvinerStat);
        cardSearch = (CardView) rootView.findViewById(R.id.cardSearch);
        //Initialize SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshIdeas);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);

        // The adapter wraps the same souvinerIdeases object, which is why notifyDataSetChanged
        // alone is enough after parsing.
        souvinerAdapter = new SouvinerAdapter(getActivity(), souvinerIdeases);
        rcSouviner.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcSouviner.setHasFixedSize(true);
        rcSouviner.setAdapter(souvinerAdapter);
    }

    private void registerListener() {

        cardSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //................................ROKO APP EVENT.........................................................//

                RokoLogger.addEvents(new Event("Search"));

                Intent in = new Intent(getActivity(), SouvinerSearchActivity.class);
                // The token gets the same "bearer " prefix that getSouvinerIdeas puts in its
                // header. It is whatever the last successful authentication stored in the field.
                in.putExtra("TOKEN", "bearer " + token);
                startActivity(in);
            }
        });


        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh reruns the whole chain, authentication first and then the
                        // fetch. The spinner is cleared in the authentication callbacks, not after
                        // the list arrives.
                        authSouviner();
                    }
                }
        );
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here rather than in onCreateView. authSouviner needs getActivity()
        // for the progress dialog and for building the request queue.
        authSouviner();
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            // Stopping the queue halts its dispatchers, so requests still queued are not processed
            // after the fragment is gone. The null check covers a fragment destroyed before any
            // authentication ran.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    //---------------------------------------------CALL TO AUTHENTICATE-------------------------------------------------
    private void authSouviner() {

        // Each network call shows its own dialog, so a load shows two in turn: one for
        // authentication and one for the list. Being cancelable lets the user dismiss either one
        // early.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "loading...");
        pd.setCancelable(true);
        // The first auth call builds the queue, which the fragment keeps until it is destroyed.
        // getSouvinerIdeas adds its request to this field, so it has to run after this line.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        String URL = com.talrivel.utils.Configuration.souvinerApiBase + "/api/public/authenticate";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        // The refresh indicator is cleared on both success and failure, so a
                        // failed refresh does not leave it spinning.
                        if(mSwipeRefreshLayout.isRefreshing()){
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // With "error" false, the token is read from data.token and the list
                            // fetch starts. With true, nothing further happens and the current
                            // list stays as it is. A missing key throws into the catch, which only
                            // prints the trace.
                            boolean isError = jsonObject.getBoolean("error");
                            if (!isError) {
                                token = jsonObject.getJSONObject("data").getString("token");
                                getSouvinerIdeas(token);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        if(mSwipeRefreshLayout.isRefreshing()){
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        System.out.print(error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The credentials go as form parameters in the POST body, not as headers.
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiUsername", "API_USERNAME");
                params.put("apiPassword", "API_PASSWORD");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    //---------------------------------------------CALL TO GET SOUVINER LIST-------------------------------------------------
    public void getSouvinerIdeas(final String token) {

        // Needs requestQueue to be non-null, so it depends on authSouviner having run first. The
        // token argument is captured for the header override below.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "loading...");
        pd.setCancelable(true);
        String getDataURL = com.talrivel.utils.Configuration.souvinerApiBase + "/api/public/getIdeas";
        StringRequest ideaData = new StringRequest(Request.Method.GET, getDataURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        System.out.println("DATA = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            parseJSON(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        System.out.print(error.toString());

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token is sent with a lowercase "bearer " prefix in the Authorization header.
                headers.put("Authorization", "bearer " + token);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Any status other than 200 swaps the list for the generic error text. The body is
                // still handed to the default string parsing and delivered to onResponse.
                if (response.statusCode != 200) {
                    txtSouvinerStat.setVisibility(View.VISIBLE);
                    rcSouviner.setVisibility(View.GONE);
                    txtSouvinerStat.setText(getActivity().getString(R.string.something_wrong));
                }
                return super.parseNetworkResponse(response);
            }

        };
        requestQueue.add(ideaData);
    }

    //---------------------------------------------PARSING JSON-------------------------------------------------

    private void parseJSON(JSONObject response) {
        try {
            // Cleared first, so each response replaces earlier results instead of appending to
            // them.
            souvinerIdeases.clear();
            boolean isError = response.getBoolean("error");
            if (!isError) {
                JSONArray jsonArray = response.getJSONArray("data");
                if (jsonArray.length() != 0) {
                    // Every element must have string fields name, price, address, country, city
                    // and description, plus a non-empty img array. A missing one throws, and the
                    // catch below shows the error text. Any items added before that element stay
                    // in the list.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        name = jsonArray.getJSONObject(i).getString("name");
                        price = jsonArray.getJSONObject(i).getString("price");
                        address = jsonArray.getJSONObject(i).getString("address");
                        country = jsonArray.getJSONObject(i).getString("country");
                        city = jsonArray.getJSONObject(i).getString("city");
                        desc = jsonArray.getJSONObject(i).getString("description");

                        // Only the first image URL is kept. For example, img ["a.jpg","b.jpg"]
                        // stores "a.jpg".
                        img = jsonArray.getJSONObject(i).getJSONArray("img").getString(0);

                        souvinerIdeases.add(new SouvinerIdeas(img, name, price,
                                address, country, city, desc));
                    }
                    txtSouvinerStat.setVisibility(View.GONE);
                    rcSouviner.setVisibility(View.VISIBLE);
                    souvinerAdapter.notifyDataSetChanged();
                }else {
                    // A successful response whose data array is empty gets the "not available"
                    // message instead of an empty list.
                    txtSouvinerStat.setVisibility(View.VISIBLE);
                    rcSouviner.setVisibility(View.GONE);
                    txtSouvinerStat.setText(getActivity().getString(R.string.souvenir_ideas_not));
                }
            } else {
                JSONArray jsonArray = response.getJSONArray("data");
                // When "error" is true, the size of data picks the message.
                // {"error":true,"data":[]} shows "not found". A non-empty data array shows the
                // generic error text.
                if (jsonArray.length() == 0) {
                    txtSouvinerStat.setVisibility(View.VISIBLE);
                    rcSouviner.setVisibility(View.GONE);
                    txtSouvinerStat.setText(getActivity().getString(R.string.ideas_not_found));
                }else {
                    txtSouvinerStat.setVisibility(View.VISIBLE);
                    rcSouviner.setVisibility(View.GONE);
                    txtSouvinerStat.setText(getActivity().getString(R.string.something_wrong));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when "error" or "data" is missing or has the wrong type. The list is
            // hidden behind the generic error text.
            txtSouvinerStat.setVisibility(View.VISIBLE);
            rcSouviner.setVisibility(View.GONE);
            txtSouvinerStat.setText(getActivity().getString(R.string.something_wrong));
        }
    }


    //--------------------------------------SEARCH MENU-----------------------------------------------------//

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the search_item menu through the activity's inflater. The search view is then
        // taken from the action_search item.
        getActivity().getMenuInflater().inflate(R.menu.search_item, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // Both callbacks return false, which leaves query handling to the SearchView's default
        // behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }
}
