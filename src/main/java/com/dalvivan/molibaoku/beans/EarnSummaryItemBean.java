package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

/**
 * The item of EarnSummaryListBean; no screen reads its fields.
 */
public class EarnSummaryItemBean implements Serializable {

    private static final long serialVersionUID = 1L;
}
