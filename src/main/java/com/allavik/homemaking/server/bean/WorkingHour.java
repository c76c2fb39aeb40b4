/*
 * Read-only schedule value: one general rule string plus lists of hour ranges and rules, all kept
 * as plain strings that this class never parses or checks.
 */
package com.allavik.homemaking.server.bean;

import java.util.List;

/**
 * A staff member's working hours: the hour ranges, a general rule and further rules.
 */
public class WorkingHour {
    private String generalRule;
    private List<String> hourList;
    private List<String> ruleList;

    public String getGeneralRule() {
        return generalRule;
    }

    public List<String> getHourList() {
        return hourList;
    }

    public List<String> getRuleList() {
        return ruleList;
    }
}
