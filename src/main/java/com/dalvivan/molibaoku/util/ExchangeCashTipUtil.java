/*
 * Builds a vertical layout of the withdrawal tips: one text view per line of content, then one
 * image view per picture address, each image filled in by Universal Image Loader.
 */
package com.dalvivan.molibaoku.util;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Builds the withdrawal tips view: the lines of text, then the pictures.
 */
public class ExchangeCashTipUtil {

	public LinearLayout build(Activity activity, List<String> content, List<String> pics) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A null list of lines or pictures is skipped, so with both null the result is an empty
		// layout.
		if (content != null) {
			for (String line : content) {
				TextView text = new TextView(activity);
				text.setText(line);
				layout.addView(text);
			}
		}
		if (pics != null) {
			for (String pic : pics) {
				ImageView image = new ImageView(activity);
				// The view joins the layout first and the loader sets its picture later, so the
				// layout can be shown before any image arrives.
				layout.addView(image);
				ImageLoader.getInstance().displayImage(pic, image);
			}
		}
		return layout;
	}
}
