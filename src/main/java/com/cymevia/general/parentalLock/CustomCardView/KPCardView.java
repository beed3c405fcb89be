/*
 * A FrameLayout whose background is one GradientDrawable it owns. The radius and colour setters
 * change that drawable in place, so the view needs no other styling.
 */
package com.cymevia.general.parentalLock.CustomCardView;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * A rounded, coloured container.
 */
public class KPCardView extends FrameLayout {

	private final GradientDrawable mBackground = new GradientDrawable();

	public KPCardView(Context context) {
		super(context);
		setBackground(mBackground);
	}

	public void setRadius(float radius) {
		mBackground.setCornerRadius(radius);
	}

	public void setCardBackgroundColor(int color) {
		mBackground.setColor(color);
	}
}
