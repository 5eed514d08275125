/*
 * Searches souvenir ideas by keyword and lists them. A tap on the button checks the keyword.
 * search then queues a Volley GET with the token as Authorization. The response goes to
 * showResults, which refills souvinerIdeases for the SouvinerAdapter and sets the status line. The
 * list object is created once and never replaced: each search clears and refills it in place, and
 * notifyDataSetChanged follows every change.
 */
package com.talrivel.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talrivel.R;
import com.talrivel.adapters.SouvinerAdapter;
import com.talrivel.beans.SouvinerIdeas;
import com.talrivel.utils.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the souvenir ideas: GET {souvinerApiBase}/api/public/searchIdeas?keyword=... with the
 * "TOKEN" extra ("bearer <token>") as Authorization; the answer has the shape of getIdeas
 * ({error, data:[{name, price, address, country, city, description, img:[...]}]}).
 */
public class SouvinerSearchActivity extends AppCompatActivity {

    private final ArrayList<SouvinerIdeas> souvinerIdeases = new ArrayList<>();
    private SouvinerAdapter souvinerAdapter;
    private EditText edtSouvSearch;
    private TextView txtSouvSearchStat;
    private RequestQueue requestQueue;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_souviner_search);
        setTitle(getString(R.string.souviner_search_title));
        token = getIntent().getStringExtra("TOKEN");
        // One queue for the life of the activity; each search adds one request to it.
        requestQueue = Volley.newRequestQueue(this);
        edtSouvSearch = (EditText) findViewById(R.id.edtSouvSearch);
        txtSouvSearchStat = (TextView) findViewById(R.id.txtSouvSearchStat);
        RecyclerView rcSouvSearch = (RecyclerView) findViewById(R.id.rcSouvSearch);
        souvinerAdapter = new SouvinerAdapter(this, souvinerIdeases);
        rcSouvSearch.setLayoutManager(new LinearLayoutManager(this));
        rcSouvSearch.setAdapter(souvinerAdapter);
        ((Button) findViewById(R.id.btnSouvSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = edtSouvSearch.getText().toString().trim();
                // Whitespace-only input counts as empty, so no request is sent.
                if (keyword.isEmpty()) {
                    edtSouvSearch.setError(getString(R.string.souviner_search_empty));
                } else {
                    search(keyword);
                }
            }
        });
    }

    private void search(String keyword) {
        txtSouvSearchStat.setText(getString(R.string.souviner_searching));
        // Uri.encode escapes the keyword for the query string; for example, "tea cup" becomes
        // "tea%20cup".
        String url = Configuration.souvinerApiBase + "/api/public/searchIdeas?keyword=" + Uri.encode(keyword);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showResults(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports network errors and non-2xx replies here. The list is
                        // emptied so results from the previous search do not stay beside the
                        // failure message.
                        souvinerIdeases.clear();
                        souvinerAdapter.notifyDataSetChanged();
                        txtSouvSearchStat.setText(getString(R.string.souviner_search_failed));
                    }
                }) {
            // Adds the token to the headers of every search request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Each entry of data becomes one SouvinerIdeas, and only the first URL of its img array is
     * kept. A missing key, a non-array img or an empty img array throws JSONException. In that
     * case the whole result is dropped, not just the bad entry.
     */
    private void showResults(String response) {
        souvinerIdeases.clear();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray data = jsonObject.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject idea = data.getJSONObject(i);
                souvinerIdeases.add(new SouvinerIdeas(idea.getJSONArray("img").getString(0), idea.getString("name"),
                        idea.getString("price"), idea.getString("address"), idea.getString("country"),
                        idea.getString("city"), idea.getString("description")));
            }
            // Zero hits show souviner_search_none; any hits blank the status line.
            txtSouvSearchStat.setText(souvinerIdeases.isEmpty() ? getString(R.string.souviner_search_none) : "");
        } catch (JSONException e) {
            // Cleared again because entries parsed before the bad one are already in the list.
            souvinerIdeases.clear();
            txtSouvSearchStat.setText(getString(R.string.souviner_search_failed));
        }
        // Runs after both success and parse failure, so the list view always matches the list.
        souvinerAdapter.notifyDataSetChanged();
    }
}
