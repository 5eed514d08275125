/*
 * Shows a full-screen dialog that lists the device contacts having a phone number, with a checkbox
 * on each row. It binds the list at once if READ_CONTACTS is held. Otherwise it asks for the
 * permission and binds the list once the result arrives. Pressing invite looks up the phone
 * numbers of the checked contacts and asks for an SMS referral link. When the link arrives, it
 * opens an SMS app to those numbers with the invite text. The scheme and context are static, so
 * every instance shares them.
 */
package com.talrivel.reffer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.talrivel.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoTools;

import java.util.List;
import java.util.Set;

public class InviteFriendsContacts extends DialogFragment {

    private static List<InviteFriendsContactModel> contactList;
    private static InviteFriendsScheme scheme;
    private static Context context;
    /**
     * Content resolver used for both the contact list query and the phone number query in sendSms.
     */
    private ContentResolver cr;
    /**
     * Kept in fields so onRequestPermissionsResult can bind the adapter to the same inflated
     * layout after a grant.
     */
    private View view;
    private ListView friendsList;

    /**
     * context and scheme are static, so every instance shares them and the last constructor call
     * wins; onCreate sets context and cr again from the dialog's own activity.
     */
    @SuppressLint("ValidFragment")
    public InviteFriendsContacts(Activity context, InviteFriendsScheme scheme) {
        super();
        this.context = context;
        this.scheme = scheme;
        this.cr = context.getContentResolver();
    }

    public InviteFriendsContacts() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that Android recreates through the no-argument constructor gets them here.
        context = getActivity();
        cr = context.getContentResolver();
        // STYLE_NO_FRAME with a NoActionBar theme makes the dialog fill the screen. The Material
        // theme exists only from Lollipop on, so older devices use Holo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar);
        else
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.invite_friends_layout, container, false);

        friendsList = (ListView) view.findViewById(R.id.invite_friends_list);

        // When the permission is missing, the list stays empty until onRequestPermissionsResult
        // binds it.
        if (RokoTools.hasReadContactsPermission(context)) {
            setAdapterToFriendList(view, friendsList);
        } else {
                // Runtime permission requests exist only from API 23. Below that, no request is
                // made and the list stays unbound.
                if (Build.VERSION.SDK_INT >= 23)
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }

        return view;
    }

    private void setAdapterToFriendList(View view, ListView friendsList) {
        // HAS_PHONE_NUMBER > 0 keeps only contacts with at least one number. Rows come back sorted
        // by display name.
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > ?";
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection,
                new String[]{"0"}, ContactsContract.Contacts.DISPLAY_NAME);

        // The from and to arrays are empty because the adapter's getView fills each row itself.
        final InviteFriendsCursorAdapter adapter = new InviteFriendsCursorAdapter(context, cur, new String[]{},
                new int[]{}, 0);
        friendsList.setAdapter(adapter);

        view.findViewById(R.id.invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the adapter's set of contact ids. dismiss runs right away, while the SMS
                // intent is started later from the link callback.
                sendSms(adapter.getSelected());
                dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores requestCode and grantResults and checks the permission again directly. On a
        // denial nothing is bound.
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

    /**
     * Builds one "?" placeholder per selected id, so the ids go in as query arguments. For three
     * ids the loop appends "?,", then "?,", then "?" on the last pass, giving "in(?,?,?)". An
     * empty set yields "in()".
     */
    private void sendSms(Set<String> selectedIds) {
        StringBuilder sbIds = new StringBuilder();
        for (int i = 0; i < selectedIds.size(); ++i) {
            if (i == selectedIds.size() - 1) {
                sbIds.append("?");
                break;
            }

            sbIds.append("?,");
        }

        String whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " in(" + sbIds.toString() + ")";

        // Phone rows are matched by CONTACT_ID. A contact with several numbers gives several rows,
        // and each of them is added.
        Cursor pCur = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                whereClause, selectedIds.toArray(new String[]{}), null);

        // Builds an "smsto:" URI with the numbers separated by semicolons. Two numbers give
        // "smsto:111;222;", with a trailing ";".
        StringBuilder sb = new StringBuilder("smsto:");
        int columnName = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (pCur.moveToNext()) {
            String phone = pCur.getString(columnName);
            sb.append(phone).append(";");
        }

        // itSms is used only on the path for devices below KitKat.
        final Intent itSms = new Intent(Intent.ACTION_VIEW);
        itSms.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Asks for a referral link on the SMS channel, carrying the logged-in user's referral
        // code. The SMS app is opened only from the success callback.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null,
                RokoShareChannelType.SMS, RokoAccount.getLoginUser(context).referralCode, null,
                new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink response) {
                        // A response that is not successful opens nothing, so the invite is
                        // silently dropped.
                        if (response.isSuccess()) {
                            // The body is smsText and the referral code, when the scheme has
                            // smsText, then the referral link on its own line.
                            String body = "";
                            if (scheme != null && scheme.inviteMessage != null && scheme.inviteMessage.smsText != null) {
                                body = scheme.inviteMessage.smsText + " " + RokoAccount.getLoginUser(context).referralCode;
                            }
                            if (response.data != null) {
                                body += "\n" + response.data.link;
                            }
                            // On API 19 and up the message to the selected numbers goes to the
                            // default SMS app. If none is set, no package is fixed and the system
                            // resolves any matching app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sb.toString()));
                                sendIntent.putExtra("sms_body", body);

                                if (defaultSmsPackageName != null) {
                                    sendIntent.setPackage(defaultSmsPackageName);
                                }

                                context.startActivity(sendIntent);
                            } else {
                                // Below KitKat, an ACTION_VIEW intent with the smsto data and the
                                // sms_body extra is used instead of ACTION_SENDTO.
                                itSms.putExtra("sms_body", body);
                                itSms.setData(Uri.parse(sb.toString()));
                                context.startActivity(itSms);
                            }
                        }

                    }

                    @Override
                    public void failure(String response) {

                    }
                });
    }

}
