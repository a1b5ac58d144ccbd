/*
 * Serializable page of WithDrawCashItemBean entries; fields and accessors come from BasePageBean.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

public class WithDrawCashListBean extends BasePageBean<WithDrawCashItemBean> implements Serializable
{

    private static final long serialVersionUID = -2724509299086116175L;

}
