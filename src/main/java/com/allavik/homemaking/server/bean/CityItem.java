/*
 * Carries a city's name, its initials and whether it is covered as a Parcelable. Parcel has no
 * boolean write here, so covered travels as one byte. Only name and covered have setters.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city. The first letter of initials is its index letter in the city list; covered tells
 * whether the service is offered there.
 */
public class CityItem implements Parcelable {
    private String name;
    private String initials;
    private boolean covered;

    public CityItem() {
    }

    protected CityItem(Parcel in) {
        name = in.readString();
        initials = in.readString();
        // Any nonzero byte reads as true. writeToParcel only ever writes 1 or 0.
        covered = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(initials);
        // true is written as 1 and false as 0.
        dest.writeByte((byte) (covered ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CityItem> CREATOR = new Creator<CityItem>() {
        @Override
        public CityItem createFromParcel(Parcel in) {
            return new CityItem(in);
        }

        @Override
        public CityItem[] newArray(int size) {
            return new CityItem[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInitials() {
        return initials;
    }

    public boolean getCovered() {
        return covered;
    }

    public void setCovered(boolean covered) {
        this.covered = covered;
    }
}
