/*
 * Carries one address record between screens as a Parcelable. It can also format the address as a
 * single line. The parcel constructor reads the six strings in exactly the order writeToParcel
 * writes them. Any new field must be added at the same position in both.
 */
package com.allavik.homemaking.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service address of the user. id is the server's id; a contact not yet saved has none.
 */
public class Contact implements Parcelable {
    private String id;
    private String name;
    private String phone;
    private String province;
    private String city;
    private String address;

    public Contact() {
    }

    /**
     * The order must match writeToParcel. A mismatch shifts every later field into the wrong
     * member.
     */
    protected Contact(Parcel in) {
        id = in.readString();
        name = in.readString();
        phone = in.readString();
        province = in.readString();
        city = in.readString();
        address = in.readString();
    }

    /**
     * Province, city and street address in one line; the city is left out where it repeats the
     * province (as for 上海市).
     */
    public String getCompleteAddress() {
        // Joins the parts with no separators and skips null parts. Province "广东省", city "广州市" and
        // address "某路1号" give "广东省广州市某路1号". Province and city both "上海市" give "上海市某路1号". All null
        // gives "".
        StringBuilder sb = new StringBuilder();
        if (province != null) {
            sb.append(province);
        }
        // With a null province, equals(null) is false, so a non-null city is still appended.
        if (city != null && !city.equals(province)) {
            sb.append(city);
        }
        if (address != null) {
            sb.append(address);
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable framework uses this to rebuild a Contact from a parcel, for example when it
     * arrives as an intent extra.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
