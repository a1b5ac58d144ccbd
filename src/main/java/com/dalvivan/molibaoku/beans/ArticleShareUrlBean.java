package com.dalvivan.molibaoku.beans;

/**
 * What sharing an article sends: its read link, picture, title and description.
 */
public class ArticleShareUrlBean {

    private String url;
    private String litpic;
    private String title;
    private String description;

    public String getUrl() {
        return url;
    }

    public String getLitpic() {
        return litpic;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
