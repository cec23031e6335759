/*
 * Reads phone numbers with names from three sources (the SIM's contact table, the call log and the
 * device contacts), each into a ContactEntry array. The constructor stores the context both in an
 * instance field and in the static activity field. Each reader queries through that static
 * Activity, so the context must be an Activity, and the most recently constructed reader decides
 * which Activity all instances use. readSimContacts and readContacts return null when any
 * exception occurs, and readCallLog returns null when the call log permission is missing.
 */
package app.calllog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import mag.com.tel.autoanswer.R;

public class CallLogReader {

    public Context context;
    public static Activity activity;
    public int maxCount = 1;

    public CallLogReader(Context mContext) {
        context = mContext;
        // Throws ClassCastException if the context is not an Activity.
        activity = (Activity) mContext;
    }
    public  ContactEntry[] readSimContacts(){
        ContactEntry[] names_phones = null;
        Cursor er = null;
        try {
            Uri adn = Uri.parse("content://icc/adn");
            er = activity.getContentResolver().query(
                    adn,
                    null,
                    null,
                    null,
                    null);
            // One entry is created per row before filling. An empty table makes the first write
            // index past the array, and the catch turns that into a null result.
            names_phones = new ContactEntry[er.getCount()];
            for (int i = 0; i < er.getCount(); i++) {
                names_phones[i] = new ContactEntry();
            }
            er.moveToFirst();
            int i = 0;
            do {
                names_phones[i].name = er.getString(er.getColumnIndex("name"));
                names_phones[i].number = er.getString(er.getColumnIndex(
                        "number"));
                i += 1;
            } while (er.moveToNext());
            er.close();
        } catch (Exception e) {
            if (er != null) {
                er.close();
            }
            return null;
        }
        return names_phones;
    }

    public ContactEntry[] readCallLog() {
        Uri callUri = CallLog.Calls.CONTENT_URI;
        String[] strFields = {
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.CACHED_NAME
        };
        // Newest calls come first.
        String strOrder = CallLog.Calls.DATE + " DESC";

        // Without READ_CALL_LOG granted, the query is skipped and the caller gets null, not an
        // empty array.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor cur = activity.getContentResolver().query(callUri, strFields,
                null,
                null, strOrder);
        int count = cur.getCount();
        ContactEntry[] names_phones = new ContactEntry[count];
        for (int i = 0; i < count; i++) {
            names_phones[i] = new ContactEntry();
        }
        try {
            if (cur.moveToFirst()) {
                // CACHED_NAME and NUMBER resolve to the columns "name" and "number" in the
                // projection above; DATE is fetched but not copied into the entries.
                int idName = cur.getColumnIndex("name");
                int idPhone = cur.getColumnIndex("number");
                int i = 0;
                do {
                    names_phones[i].name = cur.getString(idName);
                    names_phones[i].number = cur.getString(idPhone);


                    // Calls with no cached contact name get a localized placeholder, so no entry
                    // filled here keeps a null name.
                    if (names_phones[i].name == null){
                        names_phones[i].name = activity.getString(R.string.uncomstr);
                    }

                    i += 1;
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
        return names_phones;
    }

    public ContactEntry[] readContacts() {
        ContactEntry[] names_phones = new ContactEntry[1];
        Cursor phones = null;
        Cursor contacts = null;
        try {
            ContentResolver cr = activity.getContentResolver();

            Uri content = Uri.parse("content://com.android.contacts");
            Uri baseUri = Uri.withAppendedPath(content, "contacts");
            contacts = cr.query(baseUri,
                    null, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME
                    + " ASC");

            // Reserves eight number slots per contact. For 3 contacts, maxCount is 24, the array
            // holds 26 slots and slots 0 to 24 get empty entries. If all contacts together have
            // more than maxCount+1 numbers, a write reaches an unfilled or missing slot and the
            // catch returns null.
            maxCount =contacts.getCount() * 8;
            int count = maxCount + 2;
            ContactEntry[] found = new ContactEntry[count];

            for (int i = 0; i < maxCount + 1; i++) {
                found[i] = new ContactEntry();
            }
            if (contacts.moveToFirst()) {
                int numbersFound = 0;
                int idContact = contacts
                        .getColumnIndex(ContactsContract.Contacts._ID);
                int idName = contacts
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                do {
                    String contactId = contacts.getString(idContact);
                    String contactName = contacts.getString(idName);
                    int haveContactNumber = contacts.getInt(contacts
                            .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    if (haveContactNumber > 0) {
                        Uri contentData = Uri.parse("content://com.android.contacts");
                        Uri basePhon = Uri.withAppendedPath(contentData, "data");
                        Uri phn = Uri.withAppendedPath(basePhon, "phones");

                        // Selects only the phone rows of the current contact by putting its id
                        // directly into the selection string.
                        phones = cr
                                .query(phn,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                + " = " + contactId,
                                        null, null);

                        if (phones.moveToFirst()) {
                            int idNumber = phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            do {
                                String thisNumber = phones.getString(idNumber);
                                // Numbers from all contacts go into one run of slots, so a contact
                                // with two numbers yields two entries sharing its name.
                                found[numbersFound].name = contactName;
                                found[numbersFound].number = thisNumber;

                                numbersFound++;
                            } while (phones.moveToNext());
                        }
                        phones.close();
                        phones = null;
                    }
                } while (contacts.moveToNext());

                // The result has one more slot than numbers found, and that last slot stays null.
                // With no contacts at all, the one-element array made at the start is returned
                // with its only slot null.
                int count2 = numbersFound + 1;
                names_phones = new ContactEntry[count2];
                for (int i = 0; i < numbersFound; i++) {
                    names_phones[i] = found[i];
                }
            }
            contacts.close();
            contacts = null;

        } catch (Exception e) {
             if (contacts != null) {
                contacts.close();
                contacts = null;
            }
            if (phones != null) {
                phones.close();
                phones = null;
            }
            return null;
        }
        return names_phones;
    }
}
