/*
 * Carries an order with all its details between screens as a Parcelable. It has 21 fields: boxed
 * numbers go through writeValue and readValue so null stays null, strings are written directly,
 * and Task, PatientInfo, Staff and Contact are nested with writeParcelable. The parcel constructor
 * reads the fields in exactly the order writeToParcel writes them. Adding, removing or moving a
 * field must be done at the same place in both, or every later field is read into the wrong
 * member.
 */
package com.allavik.homemaking.server.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.allavik.homemaking.provider.Contact;

/**
 * An order (care transaction). amount is a number held as a string. patientInfo is sent only for
 * category 11.
 */
public class Order implements Parcelable {
    /**
     * Boxed so that a missing id is null rather than 0 after parceling.
     */
    private Long id;
    /**
     * Kept as the text received; any arithmetic on it needs parsing first.
     */
    private String amount;
    private Integer careCategory;
    private String careCategoryDesc;
    private String createdDate;
    private Integer currentStatus;
    private String currentStatusDesc;
    private Task currentTask;
    private String dateStart;
    private String dateEnd;
    private String timeStart;
    private String timeEnd;
    private PatientInfo patientInfo;
    private Integer paymentStatus;
    private String paymentStatusDesc;
    private Integer paymentType;
    private String paymentTypeDesc;
    private Integer quantity;
    private Integer remainingQuantity;
    private Staff staffInfo;
    private Contact userContactInfo;

    public Order() {
    }

    protected Order(Parcel in) {
        // Each readValue returns the boxed object or null, so the casts here and below need no
        // null check.
        id = (Long) in.readValue(Long.class.getClassLoader());
        amount = in.readString();
        careCategory = (Integer) in.readValue(Integer.class.getClassLoader());
        careCategoryDesc = in.readString();
        createdDate = in.readString();
        currentStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        currentStatusDesc = in.readString();
        // Each nested read uses its own class's loader. A nested value written as null comes back
        // as null.
        currentTask = in.readParcelable(Task.class.getClassLoader());
        dateStart = in.readString();
        dateEnd = in.readString();
        timeStart = in.readString();
        timeEnd = in.readString();
        patientInfo = in.readParcelable(PatientInfo.class.getClassLoader());
        paymentStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        paymentStatusDesc = in.readString();
        paymentType = (Integer) in.readValue(Integer.class.getClassLoader());
        paymentTypeDesc = in.readString();
        quantity = (Integer) in.readValue(Integer.class.getClassLoader());
        remainingQuantity = (Integer) in.readValue(Integer.class.getClassLoader());
        staffInfo = in.readParcelable(Staff.class.getClassLoader());
        userContactInfo = in.readParcelable(Contact.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag before the value, which lets readValue restore nulls.
        dest.writeValue(id);
        dest.writeString(amount);
        dest.writeValue(careCategory);
        dest.writeString(careCategoryDesc);
        dest.writeString(createdDate);
        dest.writeValue(currentStatus);
        dest.writeString(currentStatusDesc);
        dest.writeParcelable(currentTask, flags);
        dest.writeString(dateStart);
        dest.writeString(dateEnd);
        dest.writeString(timeStart);
        dest.writeString(timeEnd);
        dest.writeParcelable(patientInfo, flags);
        dest.writeValue(paymentStatus);
        dest.writeString(paymentStatusDesc);
        dest.writeValue(paymentType);
        dest.writeString(paymentTypeDesc);
        dest.writeValue(quantity);
        dest.writeValue(remainingQuantity);
        dest.writeParcelable(staffInfo, flags);
        dest.writeParcelable(userContactInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable framework uses this to rebuild an Order, with all its nested objects, from a
     * parcel.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public Long getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public Integer getCareCategory() {
        return careCategory;
    }

    public String getCareCategoryDesc() {
        return careCategoryDesc;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public Integer getCurrentStatus() {
        return currentStatus;
    }

    public String getCurrentStatusDesc() {
        return currentStatusDesc;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    public Integer getPaymentStatus() {
        return paymentStatus;
    }

    public String getPaymentStatusDesc() {
        return paymentStatusDesc;
    }

    public Integer getPaymentType() {
        return paymentType;
    }

    public String getPaymentTypeDesc() {
        return paymentTypeDesc;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Integer getRemainingQuantity() {
        return remainingQuantity;
    }

    public Staff getStaffInfo() {
        return staffInfo;
    }

    public Contact getUserContactInfo() {
        return userContactInfo;
    }

    /**
     * The patient of a category 11 order: an id card number and a description.
     */
    public static class PatientInfo implements Parcelable {
        private String patientId;
        private String patientDesc;

        public PatientInfo() {
        }

        /**
         * Reads patientId then patientDesc, the order writeToParcel uses.
         */
        protected PatientInfo(Parcel in) {
            patientId = in.readString();
            patientDesc = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(patientId);
            dest.writeString(patientDesc);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Lets the framework rebuild a PatientInfo when readParcelable meets one nested in an
         * Order.
         */
        public static final Creator<PatientInfo> CREATOR = new Creator<PatientInfo>() {
            @Override
            public PatientInfo createFromParcel(Parcel in) {
                return new PatientInfo(in);
            }

            @Override
            public PatientInfo[] newArray(int size) {
                return new PatientInfo[size];
            }
        };

        public String getPatientDesc() {
            return patientDesc;
        }
    }
}
