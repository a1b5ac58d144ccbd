package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

/**
 * A share-earn channel: its tab name and the URL of its article list.
 */
public class ArticleChannelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String link;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
