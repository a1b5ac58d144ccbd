/*
 * One exchange record read by Gson. The kinds differ: type is read as an int but status as text,
 * so a type check compares numbers while a status check compares strings.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

/**
 * A cash (type 0) or goods (type 1) exchange record; status "1" done, "0" failed.
 */
public class WithDrawCashItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int type;
    private String type_name;
    /**
     * The amount stays text as sent.
     */
    private String money;
    private String status;
    private String createtime;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getType_name() {
        return type_name;
    }

    public String getMoney() {
        return money;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatetime() {
        return createtime;
    }
}
