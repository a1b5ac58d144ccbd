package com.dalvivan.molibaoku.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The withdrawal tips: lines of text and picture URLs.
 */
public class WithDrawCashTipBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<String> content;
    private ArrayList<String> pics;

    public ArrayList<String> getContent() {
        return content;
    }

    public ArrayList<String> getPics() {
        return pics;
    }
}
