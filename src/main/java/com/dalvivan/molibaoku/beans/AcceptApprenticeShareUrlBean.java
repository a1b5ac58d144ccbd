package com.dalvivan.molibaoku.beans;

/**
 * The invitation link that takes apprentices.
 */
public class AcceptApprenticeShareUrlBean {

    private String url;

    public String getUrl() {
        return url;
    }
}
