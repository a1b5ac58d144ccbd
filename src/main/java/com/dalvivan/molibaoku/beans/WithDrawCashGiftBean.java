/*
 * Serializable page of WithDrawCashGiftItemBean entries; fields and accessors come from
 * BasePageBean.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

public class WithDrawCashGiftBean extends BasePageBean<WithDrawCashGiftItemBean> implements Serializable
{

    private static final long serialVersionUID = 392431403208291031L;

}
