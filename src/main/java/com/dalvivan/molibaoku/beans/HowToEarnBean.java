package com.dalvivan.molibaoku.beans;

/**
 * The URL of the how-to-earn page.
 */
public class HowToEarnBean {

    private String url;

    public String getUrl() {
        return url;
    }
}
