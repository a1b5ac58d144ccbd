/*
 * A page of per-apprentice rows, each with a username and today's amount and time as text. list
 * and maxpage come from BasePageBean.
 */
package com.dalvivan.molibaoku.beans;

/**
 * A page of the apprentices' earnings today.
 */
public class EarnBeanApprentice extends BasePageBean<EarnBeanApprentice.EarnItemBeanApprentice> {

    /**
     * Static, so Gson can create rows without an instance of the outer page class.
     */
    public static class EarnItemBeanApprentice {
        private String id;
        private String username;
        private String today_money;
        private String today_time;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getToday_money() {
            return today_money;
        }

        public String getToday_time() {
            return today_time;
        }
    }
}
