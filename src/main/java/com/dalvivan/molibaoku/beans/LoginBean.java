/*
 * Read by Gson from the backend's user data and written back as JSON by LoginManager. The
 * snake_case field names are the JSON keys, so renaming a field breaks both received and stored
 * data. Only is_verify and due_money have setters, so these two are the only fields that can be
 * changed on the shared instance before saving it again.
 */
package com.dalvivan.molibaoku.beans;

/**
 * The user as the backend sends it. Money is text with two decimals; next_count is the number of
 * apprentices.
 */
public class LoginBean {

    private String id;
    private String username;
    private String mobile_phone;
    private String truename;
    private String gender;
    private String is_verify;
    /**
     * The money fields stay strings as sent and are shown without numeric parsing.
     */
    private String total_money;
    private String due_money;
    private String share;
    private String task;
    private String disciple;
    /**
     * An int, so Gson needs a number or a numeric string here; when the key is absent the field
     * stays 0.
     */
    private int next_count;
    private String is_bind;
    private String openid;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public String getTruename() {
        return truename;
    }

    public String getGender() {
        return gender;
    }

    public String getIs_verify() {
        return is_verify;
    }

    public void setIs_verify(String is_verify) {
        this.is_verify = is_verify;
    }

    public String getTotal_money() {
        return total_money;
    }

    public String getDue_money() {
        return due_money;
    }

    public void setDue_money(String due_money) {
        this.due_money = due_money;
    }

    public String getShare() {
        return share;
    }

    public String getTask() {
        return task;
    }

    public String getDisciple() {
        return disciple;
    }

    public int getNext_count() {
        return next_count;
    }

    public String getIs_bind() {
        return is_bind;
    }

    public String getOpenid() {
        return openid;
    }
}
