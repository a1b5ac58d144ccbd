/*
 * Serializable wrapper around one WithDrawCashTipBean exposed as the list property; it holds a
 * single object rather than a collection.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

public class WithDrawCashTipListBean implements Serializable{
    private static final long serialVersionUID = -7829201469343082150L;
    private WithDrawCashTipBean list;

    public WithDrawCashTipBean getList() {
        return list;
    }

    public void setList(WithDrawCashTipBean list) {
        this.list = list;
    }
    
}
