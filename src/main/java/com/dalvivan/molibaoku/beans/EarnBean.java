/*
 * A page of earnings: list and maxpage come from BasePageBean, with EarnItemBean rows. The row
 * class is static because Gson cannot create a non-static inner class without an outer instance.
 */
package com.dalvivan.molibaoku.beans;

/**
 * A page of the user's earnings.
 */
public class EarnBean extends BasePageBean<EarnBean.EarnItemBean> {

    public static class EarnItemBean {
        private String rid;
        private String typename;
        /**
         * revenue is kept as text, not parsed into a number.
         */
        private String revenue;
        private String createtime;

        public String getRid() {
            return rid;
        }

        public String getTypename() {
            return typename;
        }

        public String getRevenue() {
            return revenue;
        }

        public String getCreatetime() {
            return createtime;
        }
    }
}
