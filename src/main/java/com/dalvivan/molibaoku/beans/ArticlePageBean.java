/*
 * Serializable page of ArticleItemBean entries, with all page fields inherited from BasePageBean.
 */
package com.dalvivan.molibaoku.beans;

import java.io.Serializable;

public class ArticlePageBean extends BasePageBean<ArticleItemBean> implements Serializable
{

    private static final long serialVersionUID = -5825072173751472178L;

}
