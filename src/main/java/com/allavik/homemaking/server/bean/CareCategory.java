/*
 * Carries a service category's id, texts, icon path and price as a Parcelable. The boxed id and
 * unitPrice go through writeValue and readValue, so a null number stays null instead of becoming
 * zero. The strings are written directly, in the same order they are read.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service category. unitPrice and priceUnitType are null for categories priced per staff.
 */
public class CareCategory implements Parcelable {
    private Integer id;
    private String description;
    private String iconUrl;
    private String priceUnitType;
    private Double unitPrice;

    public CareCategory() {
    }

    protected CareCategory(Parcel in) {
        // readValue reads the type tag that writeValue wrote, so a null id comes back as null
        // rather than 0.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        iconUrl = in.readString();
        priceUnitType = in.readString();
        // Must stay last, as in writeToParcel. A null price on a per-staff category survives the
        // parcel as null.
        unitPrice = (Double) in.readValue(Double.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(priceUnitType);
        dest.writeValue(unitPrice);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CareCategory> CREATOR = new Creator<CareCategory>() {
        @Override
        public CareCategory createFromParcel(Parcel in) {
            return new CareCategory(in);
        }

        @Override
        public CareCategory[] newArray(int size) {
            return new CareCategory[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPriceUnitType() {
        return priceUnitType;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }
}
