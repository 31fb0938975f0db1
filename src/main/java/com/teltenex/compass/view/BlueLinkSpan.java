/*
 * Clickable text span that draws its text light blue without underline and does nothing when
 * tapped.
 */
package com.teltenex.compass.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class BlueLinkSpan extends ClickableSpan {

	public BlueLinkSpan(Context context) {
		super();
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.parseColor("#71a7f8"));
		ds.setUnderlineText(false);
	}

	/**
	 * Empty on purpose: only the styling in updateDrawState matters.
	 */
	@Override
	public void onClick(View widget) {
	}

}
