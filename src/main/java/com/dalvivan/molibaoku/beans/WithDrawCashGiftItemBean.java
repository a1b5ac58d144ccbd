/*
 * One gift that the balance can be exchanged for, read by Gson. Every field, including price and
 * type, stays text as sent.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

/**
 * A gift that the balance can be exchanged for.
 */
public class WithDrawCashGiftItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String price;
    private String thumb;
    /**
     * Text here, unlike the int type of WithDrawCashItemBean.
     */
    private String type;
    private String link;

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getThumb() {
        return thumb;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
