/*
 * Shows one contact's details from the device contacts provider and lets the user star it, call,
 * text, email or map an address. onCreate checks contact permissions, sets up the views and reads
 * the Parcelable "contact" extra. QueryAsyncTask then loads the Data rows of that raw contact off
 * the main thread. buildData routes each row by MIME type into per-kind lists or single-value
 * fields and closes the cursor. The inflate methods then add one row view per entry and show a
 * section's header only when that kind has entries. List entries share a "type:value" string form,
 * which the view builders split again on the colon.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.nab.utils.ContactsInterface;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsAdapterContract;
import com.bridato.syncdrive.android.ui.nab.adapters.ContactPhotoRequestHandler;
import com.bridato.syncdrive.android.ui.nab.util.ContactUtil;
import com.bridato.syncdrive.android.ui.util.CircleTransform;
import com.squareup.picasso.Picasso;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.net.UriUtils;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class ContactDetailActivity extends BaseActivity implements Constants,
        ContactsInterface {

    private static final String LOG_TAG = ContactDetailActivity.class
            .getSimpleName();

    private LayoutInflater mLayoutInflater;

    private Picasso mPicasso;

    /**
     * Section headers start hidden in the layout as far as this class goes; inflateData makes a
     * header visible only when its kind has at least one entry.
     */
    private TextView addressHeader, emailHeader, phoneHeader, websiteHeader, eventsHeader, nickNameHeader, imHeader;
    private TextView notesHeader;

    /**
     * Each list entry is stored as a type label, a colon, and the value, for example "Mobile:555
     * 0100"; the view builders split on that colon again.
     */
    List<String> addressList = new ArrayList<String>();
    List<String> emailList = new ArrayList<String>();
    List<String> phoneList = new ArrayList<String>();
    List<String> orgList = new ArrayList<String>();
    List<String> imList = new ArrayList<String>();
    List<String> websiteList = new ArrayList<String>();
    List<String> eventsList = new ArrayList<String>();
    /**
     * Single-valued kinds: if the cursor holds several rows of one of these kinds, the last row
     * read wins.
     */
    String fullNameData, nicknameData;
    private String notesData;
    /**
     * Read from the "contact" intent extra in onCreate. getId() is used as the raw contact id for
     * the data query, and getContactId() as the aggregate contact id for starring and the photo.
     */
    CloudContactsAdapterContract.Contact contact = null;
    private LinearLayout addressListLayout, emailListLayout, phoneListLayout, websiteListLayout, eventsListLayout,
        nickNameListLayout, imListLayout;
    private LinearLayout photoLayout, notesLayout;

    /**
     * Injected fields are package-visible so the generated inject adapter can assign them
     * directly.
     */
    @Inject
    ToastFactory mToastFactory;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    BitMapUtils bitMapUtils;
    @Inject
    UriUtils mUriUtils;
    @Inject
    ContactPhotoRequestHandler mContactPhotoRequestHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the contact permissions the activity closes at once, so no view, Picasso
        // instance or query is ever set up.
        if (mPermissionManager.hasPermissions(this, PermissionConstant.contactsAccountPermissionsCopy)) {
            if (!getExited()) {
                // The layout must be set before initViews, because findViewById returns views only
                // from the current content view.
                setContentView(R.layout.contact_detail);
                setupActionBar();
                initViews();
                mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // contact, mLayoutInflater and mPicasso are all assigned before the task starts,
                // because doInBackground reads contact and the post-execute path inflates rows and
                // loads the photo with them.
                contact = getIntent().getParcelableExtra("contact");
                mPicasso = initPicasso();
                new QueryAsyncTask(mLog, mLooperUtils).execute();
            }
        } else {
            finish();
        }
    }

    /**
     * Builds a Picasso instance for this activity with the injected photo request handler
     * registered; onDestroy shuts this instance down.
     */
    Picasso initPicasso() {
        return new Picasso.Builder(getApplicationContext()).addRequestHandler(mContactPhotoRequestHandler).build();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Start (i.e., resume) the session
        analyticsSessionStart();

        // The analytics session opened here is closed in onPause, so each visible period of the
        // screen is tracked as one session.
        analytics.trackScreen(
                "Contact Detail");
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public void onDestroy() {
        // mPicasso stays null when onCreate skipped setup, because permissions were missing or
        // getExited() was true.
        if (mPicasso != null) {
            mPicasso.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Every view looked up here is used by the inflate methods, so this must run after
     * setContentView and before buildData.
     */
    private void initViews() {
        phoneListLayout = (LinearLayout) findViewById(R.id.phone_list_layout);
        emailListLayout = (LinearLayout) findViewById(R.id.email_list_layout);
        addressListLayout = (LinearLayout) findViewById(R.id.address_list_layout);
        nickNameListLayout = (LinearLayout) findViewById(R.id.nickname_list_layout);
        imListLayout = (LinearLayout) findViewById(R.id.im_list_layout);
        websiteListLayout = (LinearLayout) findViewById(R.id.website_list_layout);
        eventsListLayout = (LinearLayout) findViewById(R.id.events_list_layout);
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
        notesLayout = (LinearLayout) findViewById(R.id.notes_layout);


        phoneHeader = (TextView) findViewById(R.id.phone_header);
        emailHeader = (TextView) findViewById(R.id.email_header);
        addressHeader = (TextView) findViewById(R.id.address_header);
        nickNameHeader = (TextView) findViewById(R.id.nickname_header);
        imHeader = (TextView) findViewById(R.id.im_header);
        websiteHeader = (TextView) findViewById(R.id.website_header);
        eventsHeader = (TextView) findViewById(R.id.events_header);
        notesHeader = (TextView) findViewById(R.id.notes_header);
    }

    private void setupActionBar() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setLogo(R.drawable.action_bar_logo);
            ab.setTitle(R.string.contact_detail_action_bar_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(
                R.menu.contact_detail_menu, menu);
        return true;
    }

    /**
     * Shows exactly one of the two favourite actions, matching the contact's starred flag. A null
     * contact is treated as not starred, so "add" is offered.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (contact != null && contact.isStarred()) {
            MenuItem item = menu.findItem(R.id.add_to_favorites);
            if (null != item) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.remove_from_favorites);
            if (null != item) {
                item.setVisible(true);
            }
        } else {
            MenuItem item = menu.findItem(R.id.remove_from_favorites);
            if (null != item) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.add_to_favorites);
            if (null != item) {
                item.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int itemId = item.getItemId();
        // STARRED is written to every raw contact whose CONTACT_ID matches the aggregate id, so
        // all raw contacts joined into this contact change together.
        ContentValues values = new ContentValues();
        if (itemId == R.id.add_to_favorites) {
            values.put(ContactsContract.Contacts.STARRED, "1");
            int rowUpdated = getContentResolver().update(
                    ContactsContract.RawContacts.CONTENT_URI, values,
                    ContactsContract.RawContacts.CONTACT_ID + "=?",
                    new String[]{Long.toString(contact.getContactId())});
            // The local flag changes only if the provider reports at least one updated row. The
            // toast that follows reads that flag, so it reports the state actually stored.
            if (rowUpdated > 0) {
                contact.setStarred(true);
            }
            displayToastMessage();
        } else if (itemId == R.id.remove_from_favorites) {
            values.put(ContactsContract.Contacts.STARRED, "0");
            int rowUpdated = getContentResolver().update(
                    ContactsContract.RawContacts.CONTENT_URI, values,
                    ContactsContract.RawContacts.CONTACT_ID + "=?",
                    new String[]{Long.toString(contact.getContactId())});
            if (rowUpdated > 0) {
                contact.setStarred(false);
            }
            displayToastMessage();
        } else {
            // Items other than the two favourite actions, such as home/up, are left to
            // BaseActivity.
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Picks the message from the current starred flag rather than from the action chosen; for
     * example, after "add" with zero rows updated it still says the contact was removed.
     */
    private void displayToastMessage() {
        if (contact.isStarred()) {
            mToastFactory.makeTextFromResource(R.string.contact_added_to_favorites, Toast.LENGTH_SHORT)
                    .show();
        } else {
            mToastFactory.makeTextFromResource(R.string.contact_removed_from_favorites, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Runs the contacts query off the main thread using the project's AsyncTask wrapper, which
     * takes the logger and looper helpers.
     */
    private class QueryAsyncTask extends
            AsyncTask<Void, Void, Cursor> {

        public QueryAsyncTask(Log log, LooperUtils looperUtils) {
            super(log, looperUtils);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Fetches all columns of every Data row belonging to the raw contact with id
            // contact.getId(). Each row is one detail such as a phone, an email or a name, and its
            // MIMETYPE says which.
            return getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, null,
                    android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=?",
                    new String[]{Long.toString(contact.getId())}, null);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // The cursor is closed here on cancel because buildData, which normally closes it, is
            // not reached.
            if (null != cursor) {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            buildData(cursor);
        }

    }

    /**
     * moved is false for a null or empty cursor. In that case no details are collected, but the
     * photo and name block is still inflated, with a null name.
     */
    private void buildData(Cursor cursor) {
        setActionBarTitle(R.string.contact_detail_title);
        boolean moved = (null != cursor) && cursor.moveToFirst();
        while (moved) {
            String mimetype = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Data.MIMETYPE));
            // Rows with a MIME type not listed here are skipped. The single-value kinds (name,
            // nickname, notes) overwrite their field on each matching row.
            switch (mimetype) {
                case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                    buildStructuredNameData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    buildOrgData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    buildPhoneData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    buildEmailData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                    buildAddressData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                    buildImData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                    buildWebsiteData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                    buildEventsData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                    buildNotesData(cursor);
                    break;
                case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                    buildNicknameData(cursor);
                    break;
                default:
                    break;
            }
            moved = cursor.moveToNext();
        }

        // The cursor is closed before inflating, since everything needed has already been copied
        // into the lists and fields.
        if (null != cursor) {
            cursor.close();
        }

        // Photo and name go first so they appear above the sections; the organization line reads
        // orgList, which is already filled at this point.
        inflatePhotoAndNameData();
        inflateData();

    }

    private void buildAddressData(Cursor cursor) {
        // The type code is mapped to a display label. If the mapping has no label, the free-text
        // LABEL column is used instead, which covers custom types.
        String addressType = ContactUtil.addressMapping.get(cursor.getInt(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.
                        StructuredPostal.TYPE)));
        if (TextUtils.isEmpty(addressType)) {
            addressType = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.
                                    CommonDataKinds.StructuredPostal.LABEL));
        }
        StringBuilder addressBuilder = ContactUtil.buildAddressFromNative(
                cursor);
        // The address text comes from ContactUtil joining the structured postal columns; it may
        // itself contain colons, which getViewForAddressData allows for by splitting at the first
        // one only.
        addressList.add(addressType + ":" + addressBuilder);
    }

    private void buildEmailData(Cursor cursor) {
        String emailType = ContactUtil.emailMapping.get(cursor.getInt(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.
                        Email.TYPE)));
        // Fallback order: mapped type label, then the custom LABEL column, then the label of
        // TYPE_WORK when LABEL is empty. A custom label of "personal", in any case, is shown as
        // the TYPE_HOME label.
        if (TextUtils.isEmpty(emailType)) {
            emailType = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
            if (TextUtils.isEmpty(emailType)) {
                emailType = ContactUtil.emailMapping
                        .get(ContactsContract.CommonDataKinds.
                                Email.TYPE_WORK);
            } else if ("personal".equalsIgnoreCase(emailType)) {
                emailType = ContactUtil.emailMapping
                        .get(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            }
        }

        emailList.add(emailType + ":" + cursor.getString(cursor
                .getColumnIndex(ContactsContract.
                        CommonDataKinds.Email.ADDRESS)));
    }

    private void buildPhoneData(Cursor cursor) {
        String phoneType = ContactUtil.phoneMapping.get(cursor.getInt(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.
                        Phone.TYPE)));
        // Unlike email, phone has no final default; if both the mapping and LABEL are empty, the
        // stored type is whatever those lookups returned.
        if (TextUtils.isEmpty(phoneType)) {
            phoneType = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.
                            CommonDataKinds.Phone.LABEL));
        }

        phoneList.add(phoneType + ":" + cursor.getString(cursor
                .getColumnIndex(ContactsContract.
                        CommonDataKinds.Phone.NUMBER)));
    }

    private void buildOrgData(Cursor cursor) {
        StringBuilder orgBuilder = ContactUtil.buildOrgDataFromNative(cursor);
        orgList.add(orgBuilder.toString());
    }

    /**
     * For instant messaging the label is chosen from the PROTOCOL column, not from TYPE.
     */
    private void buildImData(Cursor cursor) {
        String imType = ContactUtil.imMapping.get(cursor.getInt(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.
                        Im.PROTOCOL)));
        if (TextUtils.isEmpty(imType)) {
            imType = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.
                            CommonDataKinds.Im.LABEL));
        }

        imList.add(imType + ":" + cursor.getString(cursor
                .getColumnIndex(ContactsContract.
                        CommonDataKinds.Im.DATA)));
    }

    private void buildWebsiteData(Cursor cursor) {
        String websiteType = ContactUtil.websiteMapping.get(cursor.getInt
                (cursor.getColumnIndex(ContactsContract.
                        CommonDataKinds.Website.TYPE)));
        // Falls back to the LABEL column and then to the website_default_label string, so a
        // website entry always has a label when one of them is non-empty.
        if (TextUtils.isEmpty(websiteType)) {
            websiteType = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.
                            CommonDataKinds.Website.LABEL));
            if (TextUtils.isEmpty(websiteType)) {
                websiteType = getString(R.string.website_default_label);
            }
        }

        websiteList.add(websiteType + ":" + cursor.getString(cursor
                .getColumnIndex(ContactsContract.
                        CommonDataKinds.Website.URL)));
    }

    private void buildEventsData(Cursor cursor) {
        // The colon is appended here; the date is added after it only when it can be formatted.
        String eventType = ContactUtil.eventsMapping.get(cursor.getInt
                (cursor.getColumnIndex(ContactsContract.
                        CommonDataKinds.Event.TYPE))) + ":";
        String startDate = getFormattedDate(cursor.getString(cursor
                .getColumnIndex(ContactsContract.
                        CommonDataKinds.Event.START_DATE)));
        // Rows whose date matches none of the formats in getFormattedDate are left out of the
        // events section.
        if (startDate != null) {
            eventsList.add(eventType + startDate);
        }
    }

    // Tries each known input format in turn; returns null if none matches.
    protected String getFormattedDate(String startDate) {
        Date date = null;
        SimpleDateFormat sfd = null;
        String dateStr;
        ParseException parseException = null;
        // A null date returns null straight away, which makes buildEventsData drop the row.
        if (startDate == null) {
            return null;
        }
        // First try: ISO style, for example "1990-05-17", which is reformatted with the
        // event_date_display_format string. DateFormat.parse(String) reads from the start and
        // ignores trailing text, so any input beginning with such a date matches here.
        sfd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            date = sfd.parse(startDate);
            sfd = new SimpleDateFormat(getString(R.string.event_date_display_format), Locale.getDefault());
            dateStr = sfd.format(date);
            return dateStr;
        } catch (ParseException e) {
            parseException = e;
        }

        // The remaining tries parse with alternative format strings from resources. Each parse
        // failure falls through to the next try.
        try {
            sfd = new SimpleDateFormat(getString(R.string.event_date_secondary_parse_format), Locale.getDefault());
            date = sfd.parse(startDate);
            sfd = new SimpleDateFormat(getString(R.string.event_date_display_format), Locale.getDefault());
            dateStr = sfd.format(date);
            return dateStr;
        } catch (ParseException e1) {

        }

        // Partial dates get their own display format, so fields missing from the input are not
        // shown as made-up values.
        try {
            sfd = new SimpleDateFormat(getString(R.string.event_date_partial_parse_format), Locale.getDefault());
            date = sfd.parse(startDate);
            sfd = new SimpleDateFormat(getString(R.string.event_date_partial_display_format), Locale.getDefault());
            dateStr = sfd.format(date);
            return dateStr;
        } catch (ParseException e2) {

        }

        try {
            sfd = new SimpleDateFormat(getString(R.string.event_date_fallback_parse_format), Locale.getDefault());
            date = sfd.parse(startDate);
            sfd = new SimpleDateFormat(getString(R.string.event_date_display_format), Locale.getDefault());
            dateStr = sfd.format(date);
            return dateStr;
        } catch (ParseException e1) {
            // When all four formats fail, the exception logged is the one saved from the first,
            // ISO, attempt.
            mLog.verboseWithThrowable(LOG_TAG, "Error while parsing the date from cursor", parseException);
        }
        return null;
    }

    private void buildStructuredNameData(Cursor cursor) {
        fullNameData = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.
                        StructuredName.DISPLAY_NAME));
    }

    private void buildNicknameData(Cursor cursor) {
        nicknameData = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.
                        Nickname.NAME));
    }

    private void buildNotesData(Cursor cursor) {
        notesData = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
    }

    /**
     * Address, email and phone entries are sorted as whole strings, so they are grouped by type
     * label first and then by value; for example "Home:..." comes before "Work:...". IM, website
     * and event entries keep cursor order.
     */
    public void inflateData() {
        if (!addressList.isEmpty()) {
            Collections.sort(addressList);
            inflateAddressData(addressList);
        }
        if (!emailList.isEmpty()) {
            Collections.sort(emailList);
            inflateEmailData(emailList);
        }
        if (!phoneList.isEmpty()) {
            Collections.sort(phoneList);
            inflatePhoneData(phoneList);
        }

        if (!imList.isEmpty()) {
            inflateImData(imList);
        }

        if (!websiteList.isEmpty()) {
            inflateWebsiteData(websiteList);
        }

        if (!eventsList.isEmpty()) {
            inflateEventsData(eventsList);
        }


        if (nicknameData != null) {
            inflateNickNameData(nicknameData);
        }

        if (notesData != null) {
            inflateNotesData(notesData);
        }
    }

    /**
     * Adds one row per entry to the section layout, so the order of the list is the order on
     * screen.
     */
    protected void inflatePhoneData(List<String> finalPhoneList) {
        View phoneView;
        phoneHeader.setVisibility(View.VISIBLE);
        for (String phone : finalPhoneList) {
            phoneView = getViewForPhoneData(phone, this, mLayoutInflater);
            phoneListLayout.addView(phoneView);
        }
    }

    protected void inflateEmailData(List<String> finalEmailList) {
        View emailView;
        emailHeader.setVisibility(View.VISIBLE);
        for (String email : finalEmailList) {
            emailView = getViewForEmailData(email, this, mLayoutInflater);
            emailListLayout.addView(emailView);
        }
    }

    protected void inflateAddressData(List<String> finalAddressList) {
        View addressView;
        addressHeader.setVisibility(View.VISIBLE);
        for (String address : finalAddressList) {
            addressView = getViewForAddressData(address, this, mLayoutInflater);
            addressListLayout.addView(addressView);
        }
    }

    protected void inflateImData(List<String> finalImList) {
        View imView;
        imHeader.setVisibility(View.VISIBLE);
        for (String im : finalImList) {
            imView = getViewForImData(im, mLayoutInflater);
            imListLayout.addView(imView);
        }
    }

    private void inflateWebsiteData(List<String> finalWebsiteList) {
        View websiteView;
        websiteHeader.setVisibility(View.VISIBLE);
        for (String website : finalWebsiteList) {
            websiteView = getViewForWebsiteData(website, mLayoutInflater);
            websiteListLayout.addView(websiteView);
        }
    }

    private void inflateEventsData(List<String> finalEventsList) {
        View eventsView;
        eventsHeader.setVisibility(View.VISIBLE);
        for (String events : finalEventsList) {
            eventsView = getViewForEventsData(events, mLayoutInflater);
            eventsListLayout.addView(eventsView);
        }
    }

    private void inflateNickNameData(String nickNameData) {
        View nickNameView;
        nickNameHeader.setVisibility(View.VISIBLE);
        nickNameView = getViewForNickNameData(nickNameData, mLayoutInflater);
        nickNameListLayout.addView(nickNameView);
    }

    private void inflateNotesData(String notesData) {
        View notesView;
        notesHeader.setVisibility(View.VISIBLE);
        notesView = getViewForNotesData(notesData, mLayoutInflater);
        notesLayout.addView(notesView);
    }

    /**
     * Inflated before the other sections; it holds the name, the organization line and the photo.
     */
    private void inflatePhotoAndNameData() {
        View photoView;
        photoView = getViewForPhotoData(mLayoutInflater);
        photoLayout.addView(photoView);
    }

    /**
     * The context parameter is used only to start the dial intent from the call button.
     */
    private View getViewForPhoneData(String phone, final Context mContext,
                                     LayoutInflater mLayoutInflater) {
        View phoneView;
        TextView phoneType, phoneData;
        ImageView sms, call;

        phoneView = mLayoutInflater.inflate(R.layout.contact_detail_phone_item, null);
        phoneType = (TextView) phoneView.findViewById(R.id.phone_type);
        phoneData = (TextView) phoneView.findViewById(R.id.phone_data);
        call = (ImageView) phoneView.findViewById(R.id.phone_call);
        sms = (ImageView) phoneView.findViewById(R.id.phone_sms);
        // Splits into at most two parts at the first colon, so "Mobile:555 0100" gives type
        // "Mobile" and number "555 0100". Any later colons stay in the number.
        String[] phoneData1 = phone.split(":", 2);
        phoneType.setText(phoneData1[0] + ":");
        phoneData.setText(phoneData1[1]);
        handlePhoneClick(mContext, call, phoneData1[1]);
        handleSMSClick(sms, phoneData1[1]);
        return phoneView;
    }

    private void handleSMSClick(ImageView sms, final String phoneData) {
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From KitKat on, the intent is pinned to the default SMS app so no chooser
                // appears; on older versions the package is null and the system picks the handler.
                String defaultPackage = getDefaultSmsPackage();
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(getAddress("smsto", phoneData));
                if (defaultPackage != null) {
                    sendIntent.setPackage(defaultPackage);
                }

                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ContactDetailActivity.this, R.string.sms_app_not_found, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    protected void handlePhoneClick(final Context mContext,
                                    ImageView call, final String phoneData) {
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = IntentFactory.createIntentWithAction(Intent.ACTION_DIAL);
                // A remote config flag chooses how the tel URI is made: from the raw string
                // through Uri.parse, or through getAddress with the number as an already-encoded
                // path.
                if (mApiConfigManager.shouldParseDialUri()) {
                    getAddress("tel", phoneData);
                    intent.setData(Uri.parse("tel:" + phoneData));
                } else {
                    intent.setData(getAddress("tel", phoneData));
                }
                // The intent is started only if some activity can handle it; otherwise the tap
                // does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Telephony.Sms.getDefaultSmsPackage exists only from API 19 (KitKat). The lint warning is
     * suppressed because the call is guarded by the version check.
     */
    @SuppressLint("NewApi")
    private String getDefaultSmsPackage() {
        String packageName = null;
        int api = Build.VERSION.SDK_INT;
        if (Build.VERSION_CODES.KITKAT <= api) {
            packageName = Telephony.Sms.getDefaultSmsPackage(this);
        }
        return packageName;
    }

    private View getViewForEmailData(String email, final Context mContext,
                                     LayoutInflater mLayoutInflater) {
        View emailView;
        ImageView sendEmail;
        TextView emailType, emailTV;
        emailView = mLayoutInflater.inflate(R.layout.contact_detail_email_item, null);
        emailType = (TextView) emailView.findViewById(R.id.email_type);
        emailTV = (TextView) emailView.findViewById(R.id.email_data);
        sendEmail = (ImageView) emailView.findViewById(R.id.email_send);

        String[] emailData = email.split(":", 2);
        emailType.setText(emailData[0] + ":");
        emailTV.setText(emailData[1]);

        handleEmailClick(mContext, sendEmail, emailData[1]);
        return emailView;
    }

    private void handleEmailClick(final Context mContext, ImageView sendEmail, final String emailData) {
        sendEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("message/rfc822");
                // A mailto URI with an empty subject and body, so the mail app opens a new message
                // to this address only.
                i.setData(Uri.parse("mailto:" + emailData + "?subject=&body="));
                try {
                    mContext.startActivity(i);
                } catch (android.content.ActivityNotFoundException ex) {
                    mToastFactory.makeText(getText(R.string.email_app_not_found), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private View getViewForAddressData(String address, final Context mContext,
                                       LayoutInflater mLayoutInflater) {
        View addressView;
        ImageView getLocationOnMap;
        TextView addressType, addressTV;
        addressView = mLayoutInflater.inflate(R.layout.contact_detail_address_item, null);
        addressType = (TextView) addressView.findViewById(R.id.address_type);
        addressTV = (TextView) addressView.findViewById(R.id.address_data);
        getLocationOnMap = (ImageView) addressView.findViewById(R.id.address_map);

        // Splits at the first colon only, because the address text after the type label may itself
        // contain colons.
        int index = address.indexOf(':');

        String type = address.substring(0, index);
        addressType.setText(type + ":");
        String addressData = address.substring(index + 1, address.length());
        addressTV.setText(addressData);

        // The address is stored as the button's tag, and the click handler reads it back from the
        // clicked view.
        getLocationOnMap.setTag(addressData);
        getLocationOnMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // geo:0,0?q= asks a map app to search for the encoded address text rather than to
                // show fixed coordinates; the address is URI-encoded so spaces and commas stay
                // inside the query.
                String addressData = "geo:0,0?q=" + Uri.encode(String.valueOf(v.getTag()));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressData));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    mContext.startActivity(intent);
                }
            }
        });

        return addressView;
    }

    private View getViewForImData(String im, LayoutInflater mLayoutInflater) {
        View imView;
        TextView imType, imTV;

        imView = mLayoutInflater.inflate(R.layout.contact_detail_im_item, null);
        imType = (TextView) imView.findViewById(R.id.im_type);
        imTV = (TextView) imView.findViewById(R.id.im_data);

        String[] imData = im.split(":", 2);
        imType.setText(imData[0] + ":");
        imTV.setText(imData[1]);

        return imView;
    }

    private View getViewForWebsiteData(String website, LayoutInflater mLayoutInflater) {
        View websiteView;
        TextView websiteType, websiteTV;

        websiteView = mLayoutInflater.inflate(R.layout.contact_detail_website_item, null);
        websiteType = (TextView) websiteView.findViewById(R.id.website_type);
        websiteTV = (TextView) websiteView.findViewById(R.id.website_data);

        // The type text keeps its trailing colon by taking the substring up to and including the
        // first colon; the URL after it may contain further colons, as in "https:".
        websiteType.setText(website.substring(0, website.indexOf(':') + 1));
        websiteTV.setText(website.substring(website.indexOf(':') + 1, website.length()));

        return websiteView;
    }

    private View getViewForEventsData(String events, LayoutInflater mLayoutInflater) {
        View eventsView;
        TextView eventsType, eventsData;

        eventsView = mLayoutInflater.inflate(R.layout.contact_detail_events_item, null);
        eventsType = (TextView) eventsView.findViewById(R.id.events_type);
        eventsData = (TextView) eventsView.findViewById(R.id.events_data);

        // Split on every colon, without a limit. The display step then turns dashes in the date
        // part into slashes, for example "2020-05-17" into "2020/05/17".
        String eventData[] = events.split(":");
        eventsType.setText(eventData[0] + ":");
        if (eventData[1] != null) {
            eventData[1] = eventData[1].replace("-", "/");
            eventsData.setText(eventData[1]);
        }

        return eventsView;
    }

    private View getViewForNickNameData(String nickNameData, LayoutInflater mLayoutInflater) {
        View nickNameView;
        TextView nickNameTV;

        nickNameView = mLayoutInflater.inflate(R.layout.contact_detail_nickname_item, null);
        nickNameTV = (TextView) nickNameView.findViewById(R.id.nickname_data);
        nickNameTV.setText(nickNameData);
        return nickNameView;
    }

    private View getViewForNotesData(String notesData, LayoutInflater mLayoutInflater) {
        View notesView;
        TextView notesTV;

        notesView = mLayoutInflater.inflate(R.layout.contact_detail_notes_item, null);
        notesTV = (TextView) notesView.findViewById(R.id.notes_data);
        notesTV.setText(notesData);
        return notesView;
    }

    protected View getViewForPhotoData(LayoutInflater mLayoutInflater) {
        View photoView;
        TextView name;
        TextView org;
        ImageView photo;
        photoView = mLayoutInflater.inflate(R.layout.contact_detail_photo_item, null);
        name = (TextView) photoView.findViewById(R.id.contact_name);
        org = (TextView) photoView.findViewById(R.id.contact_org);
        photo = (ImageView) photoView.findViewById(R.id.contact_photo);
        // fullNameData is the DISPLAY_NAME from the last structured-name row, or null if there was
        // none.
        name.setText(fullNameData);
        org.setText(buildorg());
        setPicassoImage(photo);
        return photoView;
    }

    /**
     * Joins the organizations with ", "; for example ["Acme", "Board"] gives "Acme, Board", and an
     * empty list gives "".
     */
    private String buildorg() {
        String org = "";
        int i = 0;
        for (String orgData : orgList) {
            if (i > 0) {
                org += ", ";
            }
            org += orgData;
            i++;
        }
        return org;
    }

    /**
     * Loads the photo for the aggregate contact URI through the activity's Picasso instance, which
     * has the injected request handler registered. The placeholder is shown while loading and on
     * error, and the image is cropped by CircleTransform.
     */
    public void setPicassoImage(final ImageView photo) {
        final Uri imageUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                contact.getContactId());
        mPicasso.load(imageUri).placeholder(R.drawable.contact_photo_placeholder)
                .error(R.drawable.contact_photo_placeholder)
                .transform(new CircleTransform(bitMapUtils))
                .into(photo);
    }

    /**
     * Builds a URI with the given scheme and the value set as an already-encoded path, for example
     * scheme "tel" with "5550100"; used for the tel and smsto URIs.
     */
    @NonNull
    protected Uri getAddress(String scheme, String phoneData) {
        return UriUtils.createUriBuilder().scheme(scheme).encodedPath(phoneData).build();
    }
}
