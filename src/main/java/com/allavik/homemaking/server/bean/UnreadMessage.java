/*
 * Carries an unread-message summary: a total count plus a list of per-group entries, each with a
 * group id and a received count. The total is stored separately and is not computed from the list,
 * and the list may be null or empty.
 */
package com.allavik.homemaking.server.bean;

import java.util.List;

public class UnreadMessage {
    private int totalMessageCount;
    private List<OrderMessageGroups> orderMessageGroups;

    public int getTotalMessageCount() {
        return totalMessageCount;
    }

    public void setTotalMessageCount(int totalMessageCount) {
        this.totalMessageCount = totalMessageCount;
    }

    public List<OrderMessageGroups> getOrderMessageGroups() {
        return orderMessageGroups;
    }

    public void setOrderMessageGroups(List<OrderMessageGroups> orderMessageGroups) {
        this.orderMessageGroups = orderMessageGroups;
    }

    public static class OrderMessageGroups {
        private Long id;
        private int receivedCount;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getReceivedCount() {
            return receivedCount;
        }

        public void setReceivedCount(int receivedCount) {
            this.receivedCount = receivedCount;
        }
    }
}
