/*
 * Describes one staff member and lets it pass between Android components as a Parcel.
 * writeToParcel and the Parcel constructor are a matched pair: the constructor reads the sixteen
 * fields back in exactly the order they were written. CREATOR is the entry point Android uses to
 * rebuild instances. Boxed fields travel through writeValue, so a null age, care category or unit
 * price survives the trip.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staff member as the search replies list it. latitude and longitude are 0 when no position is
 * known.
 */
public class Staff implements Parcelable {
    private String id;
    private String username;
    private String realName;
    private Integer age;
    private String level;
    private String city;
    private String address;
    private Integer careCategory;
    private double latitude;
    private double longitude;
    private String office;
    private String organization;
    private String portraitUrl;
    private String priceUnitType;
    private String[] tags;
    private Double unitPrice;

    public Staff() {
    }

    /**
     * Reads fields in the same sequence writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read and corrupts the object. readValue gives
     * back a null Integer or Double when null was written.
     */
    protected Staff(Parcel in) {
        id = in.readString();
        username = in.readString();
        realName = in.readString();
        age = (Integer) in.readValue(Integer.class.getClassLoader());
        level = in.readString();
        city = in.readString();
        address = in.readString();
        careCategory = (Integer) in.readValue(Integer.class.getClassLoader());
        latitude = in.readDouble();
        longitude = in.readDouble();
        office = in.readString();
        organization = in.readString();
        portraitUrl = in.readString();
        priceUnitType = in.readString();
        tags = in.createStringArray();
        unitPrice = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * latitude and longitude are primitives, so writeDouble is used and they are never null. tags
     * goes through writeStringArray, which also records a null array so createStringArray returns
     * null on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(realName);
        dest.writeValue(age);
        dest.writeString(level);
        dest.writeString(city);
        dest.writeString(address);
        dest.writeValue(careCategory);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(office);
        dest.writeString(organization);
        dest.writeString(portraitUrl);
        dest.writeString(priceUnitType);
        dest.writeStringArray(tags);
        dest.writeValue(unitPrice);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a public static field named CREATOR; without it, reading a Staff back
     * from a Parcel fails.
     */
    public static final Creator<Staff> CREATOR = new Creator<Staff>() {
        @Override
        public Staff createFromParcel(Parcel in) {
            return new Staff(in);
        }

        @Override
        public Staff[] newArray(int size) {
            return new Staff[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getRealName() {
        return realName;
    }

    public Integer getAge() {
        return age;
    }

    public String getLevel() {
        return level;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public Integer getCareCategory() {
        return careCategory;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOffice() {
        return office;
    }

    public String getOrganization() {
        return organization;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getPriceUnitType() {
        return priceUnitType;
    }

    public String[] getTags() {
        return tags;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }
}
