/*
 * Carries a banner ad's image path as a one-field Parcelable, so it can travel to AdDetailActivity
 * as an intent extra. The path is written and read as a single string.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A banner ad. imageUrl is relative to the static host.
 */
public class AdInfo implements Parcelable {
    private String imageUrl;

    public AdInfo() {
    }

    protected AdInfo(Parcel in) {
        // A null path round-trips as null through readString.
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    public String getImageUrl() {
        return imageUrl;
    }
}
