/*
 * Reads and writes contact rows through the content provider at ContactTable.URI, scoped by the
 * owning user id. Every public method except clear starts an AsyncTask whose doInBackground calls
 * the ContentResolver off the calling thread. read and the list version of writeContact pass their
 * listener in through execute's parameters and call it from onPostExecute once the work is done.
 * Callers share one instance through getInstance, and that instance keeps only the application
 * context.
 */
package com.allavik.homemaking.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ContactHelper {
    /**
     * Application context taken in the constructor; every resolver call in this class goes through
     * it.
     */
    private Context mContext;
    private static ContactHelper mInstance;

    /**
     * Creates the shared instance on the first call only; later calls ignore their context
     * argument and return the same object.
     */
    public static ContactHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ContactHelper(context);
        }
        return mInstance;
    }

    /**
     * Stores the application context rather than the argument, so a short-lived context passed in
     * is not held. The constructor is public, so instances can also be built outside getInstance.
     */
    public ContactHelper(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * A null selection deletes every contact row for all users. Unlike the other methods, this one
     * runs on the calling thread.
     */
    public void clear() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri contactUri = Uri.parse(ContactTable.URI);
        contentResolver.delete(contactUri, null, null);
    }

    public void delete(String name) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String name = (String)params[0];
                ContentResolver contentResolver = mContext.getContentResolver();
                Uri contactUri = Uri.parse(ContactTable.URI);
                // A null name deletes nothing. Otherwise the name is bound through the ?
                // placeholder, so every row with exactly that name is removed, whatever its user
                // id.
                if (name != null) {
                    contentResolver.delete(contactUri, ContactTable.CONTACT_NAME + "=?", new String[]{name});
                }

                return null;
            }
        }.execute(name);
    }

    public interface OnReadContactListener {
        void onReadContact(List<Contact> contacts);
    }

    public void read(long userId, OnReadContactListener listener) {
        new AsyncTask() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            private OnReadContactListener mListener;
            
            @Override
            protected Object doInBackground(Object[] params) {
                long userId = (long)params[0];
                this.mListener = (OnReadContactListener)params[1];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri contactUri = Uri.parse(ContactTable.URI);
                // The selection puts the id in quotes: userId 42 gives _userid='42'. No sort order
                // is passed, so rows come back in the provider's order.
                Cursor cursor = contentResolver.query(contactUri, null, ContactTable.USER_ID + "='" + userId + "'", null, null);

                List<Contact> contacts = new ArrayList<>();
                // A null cursor or zero rows leaves the list empty, so the listener still receives
                // a non-null list.
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            Contact contact = new Contact();
                            // Columns are looked up by name on every row; CONTACT_MOBILE fills the
                            // phone field.
                            contact.setId(cursor.getString(cursor.getColumnIndex(ContactTable.CONTACT_ID)));
                            contact.setName(cursor.getString(cursor.getColumnIndex(ContactTable.CONTACT_NAME)));
                            contact.setPhone(cursor.getString(cursor.getColumnIndex(ContactTable.CONTACT_MOBILE)));
                            contact.setProvince(cursor.getString(cursor.getColumnIndex(ContactTable.CONTACT_PROVINCE)));
                            contact.setCity(cursor.getString(cursor.getColumnIndex(ContactTable.CONTACT_CITY)));
                            contact.setAddress(cursor.getString(cursor.getColumnIndex(ContactTable.CONTACT_ADDRESS)));
                            contacts.add(contact);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                return contacts;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                List<Contact> contacts = (List<Contact>)o;
                if (mListener != null) {
                    mListener.onReadContact(contacts);
                }
            }
        }.execute(userId, listener);
    }

    /**
     * Inserts one contact with no completion callback. Unlike the list version, it puts no
     * CONTACT_ID value.
     */
    public void writeContact(Contact contact, long userId) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Contact contact = (Contact)params[0];
                long userId = (long)params[1];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri uri = Uri.parse(ContactTable.URI);
                ContentValues values = new ContentValues();
                values.put(ContactTable.USER_ID, userId);
                values.put(ContactTable.CONTACT_NAME, contact.getName());
                values.put(ContactTable.CONTACT_MOBILE, contact.getPhone());
                values.put(ContactTable.CONTACT_PROVINCE, contact.getProvince());
                values.put(ContactTable.CONTACT_CITY, contact.getCity());
                values.put(ContactTable.CONTACT_ADDRESS, contact.getAddress());
                contentResolver.insert(uri, values);

                return null;
            }
        }.execute(contact, userId);
    }

    public interface OnWriteContactListener {
        void onWriteContactFinished();
    }

    /**
     * Issues one insert call per contact, in list order, and tags each row with userId. The
     * listener fires once in onPostExecute after the whole loop, and an empty list still fires it.
     */
    public void writeContact(List<Contact> contactEntities, long userId, OnWriteContactListener listener) {
        new AsyncTask() {
            OnWriteContactListener mListener;
            @Override
            protected Object doInBackground(Object[] params) {
                List<Contact> contacts = (List<Contact>)params[0];
                long userId = (long)params[1];
                // The listener travels as the third execute argument, so the casts here must
                // follow the order of execute(contactEntities, userId, listener).
                this.mListener = (OnWriteContactListener)params[2];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri uri = Uri.parse(ContactTable.URI);
                for (Contact contact : contacts) {
                    ContentValues value = new ContentValues();
                    value.put(ContactTable.USER_ID, userId);
                    value.put(ContactTable.CONTACT_ID, contact.getId());
                    value.put(ContactTable.CONTACT_NAME, contact.getName());
                    value.put(ContactTable.CONTACT_MOBILE, contact.getPhone());
                    value.put(ContactTable.CONTACT_PROVINCE, contact.getProvince());
                    value.put(ContactTable.CONTACT_CITY, contact.getCity());
                    value.put(ContactTable.CONTACT_ADDRESS, contact.getAddress());
                    contentResolver.insert(uri, value);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (mListener != null) {
                    mListener.onWriteContactFinished();
                }
            }
        }.execute(contactEntities, userId, listener);
    }
}
