/*
 * One apprentice row, filled by Gson from the backend's answer. Every field stays text as sent,
 * including the date and the is_chutu flag, which holds "1" as a string rather than a number or
 * boolean.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

/**
 * An apprentice; is_chutu is "1" once the apprentice has graduated.
 */
public class ApprenticeItemBean implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String createtime;
    private String is_chutu;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getIs_chutu() {
        return is_chutu;
    }
}
