/*
 * Serializable page of ApprenticeItemBean entries; all paging fields come from BasePageBean.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

public class ApprenticePageBean extends BasePageBean<ApprenticeItemBean> implements Serializable
{

    private static final long serialVersionUID = -1244366960601253713L;

}
