/*
 * Shows the referral invite screen. Each onResume starts a LongOperation that displays a progress
 * dialog, calls RokoInviteFriends.show off the UI thread and dismisses the dialog when done. The
 * close listener registered in onCreateView pops this fragment off the back stack. The remaining
 * methods wrap account and referral calls, passing fixed names and zero IDs, and leave their
 * callbacks empty.
 */
package com.talrivel.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.reffer.ReferClose;
import com.talrivel.reffer.RokoInviteFriends;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.referrals.ResponseGetReferralDiscountInfo;
import com.fendavan.sdk.referrals.ResponseGetReferralRewardList;
import com.fendavan.sdk.referrals.RokoReferrals;

public class ReferralFragment extends Fragment {

    /**
     * Set in onPreExecute and dismissed in onPostExecute of each LongOperation.
     */
    public ProgressDialog progressBar;
    View rootView;
    private TextView txtWebLink;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.referrals, container, false);
        getActivity().setTitle(getActivity().getResources().getString(R.string.referral));
        // When the invite screen reports that it closed, popping the back stack removes this
        // fragment.
        RokoInviteFriends.closelisten(new ReferClose() {
            @Override
            public void close() {
                getFragmentManager().popBackStack();
            }
        });
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this fragment shows the invite screen and a
        // progress dialog again.
        new LongOperation().execute();
    }


    void setUser(){

        // Sets the account user with a fixed login and the name NED; both response handlers do
        // nothing.
        RokoAccount.setUser(getActivity(), "user@demo.example", "NED", null, new ResponseCallback() {
            @Override
            public void success(Response response) {

            }

            @Override
            public void failure(Response response) {

            }
        });


    }

    void loadInfo(){

        // Requests referral discount info for NED with two boolean flags; the response is not
        // read.
        RokoReferrals.loadInfo("NED", true, false, new RokoReferrals.OnGetReferralDiscountInfo() {
            @Override
            public void success(ResponseGetReferralDiscountInfo responseGetReferralDiscountInfo) {

            }

            @Override
            public void failure(Response response) {

            }
        });

    }

    void redeemOption(){

        // Redeems discount ID 0; success and failure are both ignored.
        long discountID = 0;
        RokoReferrals.redeemReferralDiscount(discountID, new RokoReferrals.OnRedeemReferralDiscount() {
            @Override
            public void success(BaseResponse baseResponse) {

            }

            @Override
            public void failure(Response response) {

            }
        });


    }



    void getIssueReferral(){
        int discountID = 0;
        RokoReferrals.issueReferralReward(discountID, new RokoReferrals.OnIssueReferralReward() {
            @Override
            public void success(BaseResponse baseResponse) {

            }

            @Override
            public void failure(Response response) {

            }
        });
    }

    void loadReferralRewardList(){
        RokoReferrals.loadReferralRewardList(true, false, new RokoReferrals.OnGetReferralRewardList() {
            @Override
            public void success(ResponseGetReferralRewardList responseGetReferralRewardList) {
                // Reads each reward entry's id, type and value into locals; an empty data array
                // skips the loop.
                for (int i=0; i<responseGetReferralRewardList.data.length; i++){
                    long objectId = responseGetReferralRewardList.data[i].objectId;
                    String type = responseGetReferralRewardList.data[i].type;
                    double value = responseGetReferralRewardList.data[i].value;
                }
            }

            @Override
            public void failure(Response response) {

            }
        });
    }

    void redeemReferralReward(){
        long rewardID = 0;
        RokoReferrals.redeemReferralReward(rewardID, new RokoReferrals.OnRedeemReferralReward() {
            @Override
            public void success(BaseResponse baseResponse) {

            }

            @Override
            public void failure(Response response) {

            }
        });
    }


    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // An exception from showing the invite screen is printed and the task still
                // returns Executed, so the dialog is dismissed whether or not show succeeded.
                RokoInviteFriends.show(getActivity());
            } catch (Exception e) {
              e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if(progressBar!=null){
                progressBar.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // The trailing true makes the dialog indeterminate; it is created on the UI thread
            // before doInBackground starts.
            progressBar = ProgressDialog.show(getActivity(), "dialog title",
                    "dialog message", true);
        }

    }
}
