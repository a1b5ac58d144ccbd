package com.dalvivan.molibaoku.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Paging state of a list screen: the pages received, held by number and joined in order, the
 * current page, the page count, the newest id shown (maxid) and the one request that may run.
 */
public class PageHelper {

	private final TreeMap<Integer, List<?>> mPages = new TreeMap<Integer, List<?>>();
	private int mCurrentPage;
	private int mMaxPage;
	private String mMaxid;
	private String mRunningUrl;

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
	}

	/**
	 * True while no page is shown, so a failure now leaves nothing on screen.
	 */
	public boolean isCurrentPageFirst() {
		return mCurrentPage == 0;
	}

	public void setMaxPage(int maxPage) {
		mMaxPage = maxPage;
	}

	public boolean hasNextPage() {
		return mCurrentPage < mMaxPage;
	}

	public void setMaxid(String maxid) {
		mMaxid = maxid;
	}

	public void setPageData(int page, List<?> data) {
		mPages.put(page, data == null ? new ArrayList<Object>() : data);
	}

	/**
	 * All rows of the pages held, in page order.
	 */
	@SuppressWarnings("rawtypes")
	public List getDataList() {
		List<Object> all = new ArrayList<Object>();
		for (Map.Entry<Integer, List<?>> page : mPages.entrySet()) {
			all.addAll(page.getValue());
		}
		return all;
	}

	public void clear() {
		mPages.clear();
		mCurrentPage = 0;
		mMaxPage = 0;
		mMaxid = null;
	}

	public void clearIfDataEmpty() {
		if (getDataList().isEmpty()) {
			clear();
		}
	}

	public String appendFirstPage(String url) {
		return JUrl.append(url, "page", "1");
	}

	public String appendNextPageAndMaxid(String url) {
		url = JUrl.append(url, "page", String.valueOf(mCurrentPage + 1));
		if (mMaxid != null && mMaxid.length() > 0) {
			url = JUrl.append(url, "maxid", mMaxid);
		}
		return url;
	}

	public boolean isRequestRunning() {
		return mRunningUrl != null;
	}

	public boolean equalsRunningUrl(String url) {
		return url != null && url.equals(mRunningUrl);
	}

	public void setRequestStart(String url) {
		mRunningUrl = url;
	}

	public void setRequestEnd() {
		mRunningUrl = null;
	}
}
