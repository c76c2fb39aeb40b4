/*
 * Holds one sign-in or sign-out event and moves it between components as a Parcel. An instance is
 * built either from an action MessageEntity or read back from a Parcel. writeToParcel and the
 * Parcel constructor use the same five-field order.
 */
package com.allavik.homemaking.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staff member's sign-in (action 2) or sign-out (action 4) at a place, for one task.
 */
public class SignAction implements Parcelable {
    private int action;
    private String desc;
    private double lat;
    private double lng;
    private String taskId;

    public SignAction() {
    }

    /** The sign-in or sign-out an action message (type 2) tells of. */
    public SignAction(MessageEntity entity) {
        // Copies the message's fields, renaming contentText to desc and turning the numeric
        // actionTargetId into a string; for example, target 57 becomes taskId "57". entity must
        // not be null.
        action = entity.getAction();
        desc = entity.getContentText();
        lat = entity.getLatitude();
        lng = entity.getLongitude();
        taskId = String.valueOf(entity.getActionTargetId());
    }

    /**
     * Reads action, desc, lat, lng and taskId in the order writeToParcel writes them; both sides
     * must change together.
     */
    protected SignAction(Parcel in) {
        action = in.readInt();
        desc = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        taskId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeString(desc);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(taskId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild SignAction objects from a Parcel.
     */
    public static final Creator<SignAction> CREATOR = new Creator<SignAction>() {
        @Override
        public SignAction createFromParcel(Parcel in) {
            return new SignAction(in);
        }

        @Override
        public SignAction[] newArray(int size) {
            return new SignAction[size];
        }
    };

    public int getAction() {
        return action;
    }

    public String getDesc() {
        return desc;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getTaskId() {
        return taskId;
    }
}
