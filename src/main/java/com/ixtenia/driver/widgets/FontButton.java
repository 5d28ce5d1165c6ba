/*
 * Button that takes the shared app typeface when constructed while keeping the bold or italic
 * style set in XML; in the layout editor it keeps the default font.
 */
package com.ixtenia.driver.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button drawn in the app's typeface, shared with FontTextView.
 */
public class FontButton extends Button {

	public FontButton(Context context) {
		super(context);
		init();
	}

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			// Uses NORMAL when no typeface has been set yet.
			setTypeface(FontTextView.getAppTypeface(getContext()), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
		}
	}
}
