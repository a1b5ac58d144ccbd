/*
 * Plain holder for an int is_push value and a lasttime string; the two package-private fields are
 * declared after their getters and setters.
 */
package com.dalvivan.molibaoku.beans;

public class SettingBean {
    
    public int getIs_push() {
        return is_push;
    }
    public void setIs_push(int is_push) {
        this.is_push = is_push;
    }
    public String getLasttime() {
        return lasttime;
    }
    public void setLasttime(String lasttime) {
        this.lasttime = lasttime;
    }


    int is_push;
    String lasttime;
    
}
