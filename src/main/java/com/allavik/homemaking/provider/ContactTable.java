/*
 * Column names and content URI for the contact rows that ContactHelper reads and writes. USER_ID
 * ties each row to its owning user, and the URI's last segment equals PATH.
 */
package com.allavik.homemaking.provider;

public class ContactTable {
    public static final String TABLE_NAME = "contact_table";
    public static final String ID = "_id";
    public static final String USER_ID = "_userid";
    public static final String CONTACT_ID = "_contactid";
    public static final String CONTACT_NAME = "_name";
    public static final String CONTACT_MOBILE = "_mobile";
    public static final String CONTACT_PROVINCE = "_province";
    public static final String CONTACT_CITY = "_city";
    public static final String CONTACT_ADDRESS = "_address";

    public static final String URI = "content://com.allavik.homemaking.provider/contact";
    public static final String PATH = "contact";
    public static final int AUTHORITY_CODE = 240;
}
