package com.dalvivan.molibaoku.beans;

import java.util.ArrayList;

/**
 * One page of a list answer: the page's items and the number of pages.
 */
public class BasePageBean<T> {

    private ArrayList<T> list;
    private int maxpage;

    public ArrayList<T> getList() {
        return list;
    }

    public int getMaxpage() {
        return maxpage;
    }
}
