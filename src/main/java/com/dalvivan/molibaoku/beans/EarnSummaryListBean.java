/*
 * Serializable wrapper around one EarnSummaryItemBean exposed as the list property; the field
 * holds a single object rather than a collection.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

public class EarnSummaryListBean implements Serializable{
    private static final long serialVersionUID = 192527591851706792L;
    private EarnSummaryItemBean list;
    public EarnSummaryItemBean getList() {
        return list;
    }
    public void setList(EarnSummaryItemBean list) {
        this.list = list;
    }
}
