/*
 * Carries a campaign's id and its category as a Parcelable. The category is nested through
 * writeParcelable, and the campaign's id comes first. Reading restores both in that same order.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A campaign on the home menu, tied to one category.
 */
public class Campaign implements Parcelable {
    private int id;
    private CareCategory careCategory;

    public Campaign() {
    }

    protected Campaign(Parcel in) {
        id = in.readInt();
        // writeParcelable records the class name, and reading needs CareCategory's class loader to
        // find it. A null category is written and read back as null.
        careCategory = in.readParcelable(CareCategory.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(careCategory, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    public int getId() {
        return id;
    }

    public CareCategory getCareCategory() {
        return careCategory;
    }
}
