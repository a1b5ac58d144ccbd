package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

/**
 * An article or a task of the share and task lists. link is the page the article screen shows;
 * tasks also carry starttime, count and status.
 */
public class ArticleItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String price;
    private String date;
    private String recom;
    private String litpic;
    private String link;
    private String starttime;
    private String count;
    private int status;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDate() {
        return date;
    }

    public String getRecom() {
        return recom;
    }

    public String getLitpic() {
        return litpic;
    }

    public String getLink() {
        return link;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }
}
