/*
 * Holds one visit's id, start time, end time and status text, and writes and reads all four as
 * strings through a Parcel.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One visit of an order. taskStart and taskEnd read "yyyy-MM-dd HH:mm:ss". It is Parcelable
 * because an Order carries its current task.
 */
public class Task implements Parcelable {
    private String id;
    private String taskStart;
    private String taskEnd;
    private String currentStatusDesc;

    public Task() {
    }

    /**
     * Reads in the order writeToParcel writes: id, taskStart, taskEnd, currentStatusDesc. A change
     * to either side must be mirrored in the other.
     */
    protected Task(Parcel in) {
        id = in.readString();
        taskStart = in.readString();
        taskEnd = in.readString();
        currentStatusDesc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(taskStart);
        dest.writeString(taskEnd);
        dest.writeString(currentStatusDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Task objects and Task arrays from a
     * Parcel.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTaskStart() {
        return taskStart;
    }

    public String getTaskEnd() {
        return taskEnd;
    }

    public String getCurrentStatusDesc() {
        return currentStatusDesc;
    }
}
