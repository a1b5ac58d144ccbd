/*
 * Gson target for the article channel response: BaseShareEerningFragment reads only category, the
 * channels that become its tabs, while list and maxpage are plain getter and setter pairs that are
 * stored as given.
 */
package com.dalvivan.molibaoku.beans;

import java.util.ArrayList;

public class ArticleChannelBaseBean{
    private ArrayList<ArticleChannelBean> category;
    private ArrayList<ArticleItemBean> list;
    private int maxpage;
    public ArrayList<ArticleChannelBean> getCategory() {
        return category;
    }
    public void setCategory(ArrayList<ArticleChannelBean> category) {
        this.category = category;
    }
    public ArrayList<ArticleItemBean> getList() {
        return list;
    }
    public void setList(ArrayList<ArticleItemBean> list) {
        this.list = list;
    }
    public int getMaxpage() {
        return maxpage;
    }
    public void setMaxpage(int maxpage) {
        this.maxpage = maxpage;
    }
    
   
}
