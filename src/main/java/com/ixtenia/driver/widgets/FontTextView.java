package com.ixtenia.driver.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the app's typeface (assets/fonts/DejaVuSans.ttf). FontButton and
 * FontEditText use the same Typeface, which is loaded once and shared.
 */
public class FontTextView extends TextView {

	private static final String FONT = "fonts/DejaVuSans.ttf";
	private static Typeface typeface;

	public FontTextView(Context context) {
		super(context);
		init();
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The layout editor cannot read the app's assets. The style from XML (e.g. bold) is kept.
		if (!isInEditMode()) {
			setTypeface(getAppTypeface(getContext()), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
		}
	}

	static synchronized Typeface getAppTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT);
		}
		return typeface;
	}
}
