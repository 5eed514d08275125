/*
 * Shows a frameless full-screen dialog that lists the device contacts having a phone number, lets
 * the user tick several, and texts them a referral link from the invite button. onCreateView fills
 * the list through InviteFriendsCursorAdapter once READ_CONTACTS is granted, either at once or
 * after the permission callback. The invite button hands the ticked contact ids to sendSms.
 * sendSms looks up their numbers, requests a referral link, and opens an SMS app with the static
 * scheme's message. onCreate must set context and cr before onCreateView queries contacts.
 */
package com.fendavan.sdk.referrals.invite;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoTools;

import java.util.List;
import java.util.Set;

public class InviteFriendsContacts extends DialogFragment {


    /**
     * These are static, so every instance shares the scheme given to the most recently constructed
     * dialog and the context of the most recently created one; onCreate takes context and cr from
     * the activity, as the system recreates the dialog through the no-argument constructor.
     */
    private static List<InviteFriendsContactModel> contactList;
    private static Context context;
    private static InviteFriendsScheme scheme;
    private ListView friendsList;
    private ContentResolver cr;
    private View view;

    /**
     * Sets the shared static context and scheme. onCreate later replaces context and cr with the
     * activity's.
     */
    public InviteFriendsContacts(Context ctx,InviteFriendsScheme inviteScheme) {
        super();
        context=ctx;
        scheme=inviteScheme;
        cr=context.getContentResolver();

    }
    /**
     * The system uses this when it recreates the fragment. The scheme then stays whatever the last
     * full constructor stored, or null if none ran.
     */
    public InviteFriendsContacts(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        cr = context.getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar);
        }  else {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_NoActionBar);
        }


    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.invite_friends_layout, container, false);
        friendsList = (ListView)view.findViewById(R.id.invite_friends_list);
        // Without READ_CONTACTS the list stays unbound. From Marshmallow the permission is
        // requested with code 1; below that nothing further happens.
        if (RokoTools.hasReadContactsPermission(context))setAdapterToFriendList(view, friendsList);
        else {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 1);}
        return view;
    }

    private void setAdapterToFriendList(View view, ListView friendsList) {
        // Keeps only contacts whose HAS_PHONE_NUMBER is above 0, sorted by display name. The null
        // projection returns all columns, including the _ID and DISPLAY_NAME the adapter reads.
        String searchString = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > ?";
        String[] params = new String[]{"0"};

        Cursor cur =cr.query(ContactsContract.Contacts.CONTENT_URI, null,  searchString, params, ContactsContract.Contacts.DISPLAY_NAME);
        // The from and to arrays are empty because the adapter's getView binds each row itself.
        final InviteFriendsCursorAdapter adapter = new InviteFriendsCursorAdapter(context, cur, new String[]{}, new int[]{}, 0);

        friendsList.setAdapter(adapter);
        view.findViewById(R.id.invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the adapter's live set of ticked ids. The dialog dismisses at once, and
                // the SMS screen opens later from the link callback through the static context.
                sendSms(adapter.getSelected());
                dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the request code and results and rechecks the permission itself. It then binds
        // the list with the view and ListView saved by onCreateView.
        if (RokoTools.hasReadContactsPermission(context)) {
            setAdapterToFriendList(view, friendsList);
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void sendSms(Set<String> ids){

        StringBuilder sb = new StringBuilder();
        // Builds one placeholder per id. For example, three ids give ?,?,? so the selection
        // becomes contact_id in(?,?,?) with the ids as arguments.
        for(int i = 0; i < ids.size(); i++){
            if(i == ids.size() - 1){//last one
                sb.append("?");
                break;
            }
            sb.append("?,");
        }

        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " in(" + sb.toString() + ")";

        // Returns every phone row of the chosen contacts, so a contact with two numbers adds both.
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where,  ids.toArray(new String[0]), null);


        // Each number is followed by a semicolon. For example, numbers A and B give smsto:A;B; as
        // one address with several recipients.
        StringBuilder uri = new StringBuilder("smsto:");
        int numberColumn = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (pCur.moveToNext()) {
            uri.append(pCur.getString(numberColumn) ).append(";");
        }

        // This intent and its flag are used only on the pre-KitKat branch below.
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Requests an SMS-channel referral link for the logged-in user's referral code. The SMS
        // app opens only on a successful response; a failure or an unsuccessful response opens
        // nothing.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS, RokoAccount.getLoginUser(context).referralCode, null
                , new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink response) {
                        if (response.isSuccess()) {
                            // With smsText Hi, code C and link L, the body is "Hi C", a newline,
                            // then L. Without scheme text, it is just a newline and the link.
                            String body = "";
                            if (scheme != null && scheme.inviteMessage != null && scheme.inviteMessage.smsText != null) {
                                body  = scheme.inviteMessage.smsText + " " +RokoAccount.getLoginUser(context).referralCode;
                            }
                            if (response.data != null) {
                                body += "\n" + response.data.link;
                            }
                            // From KitKat, the recipients and the text are handed to the default SMS
                            // app (or any SMS handler if none is set); older versions view the
                            // smsto address.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                // The body goes in both EXTRA_TEXT and sms_body so a handler
                                // reading either key gets it.
                                sendIntent.putExtra("sms_body", body);

                                if (defaultSmsPackageName != null)
                                {
                                    sendIntent.setPackage(defaultSmsPackageName);
                                }
                                context.startActivity(sendIntent);

                            } else {
                                viewIntent.putExtra("sms_body", body);
                                viewIntent.setData(Uri.parse(uri.toString()));
                                context.startActivity(viewIntent);
                            }
                        }
                    }
                    @Override
                    public void failure(String response) {}

                });

    }
}
