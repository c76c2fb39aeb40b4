package com.allavik.homemaking.server.bean;

/**
 * The user's account balance.
 */
public class AccountInfo {
    private Double cashAmount;

    public Double getCashAmount() {
        return cashAmount;
    }
}
