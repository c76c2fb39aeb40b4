/*
 * Carries one review as a read-only value: the class has getters but no setters, so nothing here
 * changes its fields.
 */
package com.allavik.homemaking.server.bean;

/**
 * A customer's rating of a visit: rate is 1 (good), 0 (fair) or -1 (poor).
 */
public class Review {
    private String comments;
    private String createdDate;
    private int rate;

    public String getComments() {
        return comments;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public int getRate() {
        return rate;
    }
}
