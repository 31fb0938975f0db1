/*
 * Plain Dialog that takes its theme resource at construction.
 */
package com.teltenex.compass.view;

import android.app.Dialog;
import android.content.Context;

public class ThemedDialog extends Dialog {
	public ThemedDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

}
