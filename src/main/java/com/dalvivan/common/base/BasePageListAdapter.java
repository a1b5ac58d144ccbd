/*
 * Adapts a list that the caller owns to list rows. getCount reads the list's size on each call, so
 * refilling the same list and notifying the adapter shows the new rows. getView inflates a row
 * only when no recycled view is given, then hands the row to handleLayout.
 */
package com.dalvivan.common.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list the caller keeps and refills. Each row is inflated from
 * buildLayoutId() and filled by handleLayout.
 */
public abstract class BasePageListAdapter extends BaseAdapter {

	protected Activity mContext;
	private List<?> mData;

	public BasePageListAdapter(Activity context, List<?> data) {
		mContext = context;
		mData = data;
	}

	public abstract int buildLayoutId();

	public abstract void handleLayout(View view, int position, Object item);

	@Override
	public int getCount() {
		// A null list gives zero rows rather than failing.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows that are recycled skip inflation and keep the values of the position they showed
		// before. handleLayout must therefore set every field it uses on each call.
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(buildLayoutId(), parent, false);
		}
		handleLayout(convertView, position, getItem(position));
		return convertView;
	}
}
