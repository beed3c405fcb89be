/*
 * Builds the dialog's whole view tree in code and returns its root; nothing here sets text or
 * listeners. The tree is a dimmed root, a centred wrapper, a card, and a padded vertical column.
 * The column holds a header, a message, and an inner container where the equation block and the
 * feedback block overlap. Every size comes from the size argument, and the views that other code
 * must find get the fixed IDs below.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.general.parentalLock.CustomCardView.KPCardView;

/**
 * Builds the parental lock dialog's views in code: a card with a title, an exit button, a
 * message, and an inner container that holds either the equation with its four answers or the
 * feedback message.
 */
public class ParentalLockLayoutGenerator {

	/**
	 * Fixed IDs let other code find each view with findViewById; each one must stay distinct.
	 */
	public static final int PARENTAL_CARDVIEW_ID = 0x0C1E0001;
	public static final int ANIMATABLE_VIEW = 0x0C1E0002;
	public static final int EXIT_BUTTON_ID = 0x0C1E0003;
	public static final int PARENTAL_DIALOG_TITLE_ID = 0x0C1E0004;
	public static final int PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID = 0x0C1E0005;
	public static final int INNER_VIEW_CONTAINER_ID = 0x0C1E0006;
	public static final int EQUATION_VIEW_CONTAINER_ID = 0x0C1E0007;
	public static final int EQUATION_TEXT_VIEW_ID = 0x0C1E0008;
	public static final int ANSWER_1_TEXT_VIEW_ID = 0x0C1E0009;
	public static final int ANSWER_2_TEXT_VIEW_ID = 0x0C1E000A;
	public static final int ANSWER_3_TEXT_VIEW_ID = 0x0C1E000B;
	public static final int ANSWER_4_TEXT_VIEW_ID = 0x0C1E000C;
	public static final int FEEDBACK_MESSAGE_CONTAINER_ID = 0x0C1E000D;
	public static final int FEEDBACK_MESSAGE_TEXT_VIEW_ID = 0x0C1E000E;
	public static final int FEEDBACK_ACTION_TEXT_VIEW_ID = 0x0C1E000F;

	private static final int[] ANSWER_IDS = {ANSWER_1_TEXT_VIEW_ID, ANSWER_2_TEXT_VIEW_ID,
			ANSWER_3_TEXT_VIEW_ID, ANSWER_4_TEXT_VIEW_ID};
	private static final int TEXT_COLOR = Color.parseColor("#0b2e4f");
	private static final int ANSWER_BACKGROUND = Color.WHITE;
	private static final int DIM_BACKGROUND = Color.argb(0x99, 0, 0, 0);
	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	private static TextView createTextView(Context context, int id, float textSize) {
		TextView textView = new TextView(context);
		textView.setId(id);
		textView.setTextColor(TEXT_COLOR);
		textView.setGravity(Gravity.CENTER);
		// Raw pixels rather than sp, so the text follows only the size argument and ignores the
		// user's font scale.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		return textView;
	}

	/**
	 * @param size - the dialog's width in pixels; the text and the answers are sized from it
	 */
	public static View generateParentalLockView(Context context, int size) {
		// Example: size 800 gives a margin of 20, a title of 57.1 px, a message of 36.4 px, an
		// equation of 80 px, and answer text of 66.7 px in boxes 133 px high.
		int margin = size / 40;

		FrameLayout root = new FrameLayout(context);
		root.setBackgroundColor(DIM_BACKGROUND);

		// The card sits in a wrap-sized wrapper centred in the root. The wrapper has its own ID,
		// separate from the card's.
		FrameLayout animatableView = new FrameLayout(context);
		animatableView.setId(ANIMATABLE_VIEW);
		root.addView(animatableView, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));

		KPCardView cardView = new KPCardView(context);
		cardView.setId(PARENTAL_CARDVIEW_ID);
		animatableView.addView(cardView, new FrameLayout.LayoutParams(MATCH, WRAP));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(margin, margin, margin, margin);
		cardView.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));

		// A RelativeLayout keeps the title centred across the whole header while the exit button
		// is pinned to the right edge, independent of each other.
		RelativeLayout header = new RelativeLayout(context);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(WRAP, WRAP);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		header.addView(createTextView(context, PARENTAL_DIALOG_TITLE_ID, size / 14f), titleParams);
		View exitButton = new View(context);
		exitButton.setId(EXIT_BUTTON_ID);
		// The exit button is a square of size/14 px, drawn by XViewDrawable in the text colour.
		exitButton.setBackground(new XViewDrawable(context, TEXT_COLOR));
		RelativeLayout.LayoutParams exitParams = new RelativeLayout.LayoutParams(size / 14, size / 14);
		exitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		header.addView(exitButton, exitParams);
		content.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

		content.addView(createTextView(context, PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID, size / 22f),
				new LinearLayout.LayoutParams(MATCH, WRAP));

		RelativeLayout innerContainer = new RelativeLayout(context);
		innerContainer.setId(INNER_VIEW_CONTAINER_ID);
		// This is the only child with a fixed width. The others are MATCH_PARENT inside wrap-sized
		// parents, so this width is what sets the dialog's width.
		content.addView(innerContainer, new LinearLayout.LayoutParams(size, WRAP));

		LinearLayout equationContainer = new LinearLayout(context);
		equationContainer.setId(EQUATION_VIEW_CONTAINER_ID);
		equationContainer.setOrientation(LinearLayout.VERTICAL);
		equationContainer.addView(createTextView(context, EQUATION_TEXT_VIEW_ID, size / 10f),
				new LinearLayout.LayoutParams(MATCH, WRAP));
		LinearLayout answers = new LinearLayout(context);
		// The four answers share the row equally: zero width with weight 1 each, height size/6,
		// and a margin on every side.
		for (int answerId : ANSWER_IDS) {
			TextView answer = createTextView(context, answerId, size / 12f);
			answer.setBackgroundColor(ANSWER_BACKGROUND);
			LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(0, size / 6, 1f);
			answerParams.setMargins(margin, margin, margin, margin);
			answers.addView(answer, answerParams);
		}
		equationContainer.addView(answers, new LinearLayout.LayoutParams(MATCH, WRAP));
		// The equation and feedback containers both fill the inner container and overlap.
		innerContainer.addView(equationContainer, new RelativeLayout.LayoutParams(MATCH, MATCH));

		LinearLayout feedbackContainer = new LinearLayout(context);
		feedbackContainer.setId(FEEDBACK_MESSAGE_CONTAINER_ID);
		feedbackContainer.setOrientation(LinearLayout.VERTICAL);
		feedbackContainer.setGravity(Gravity.CENTER);
		// INVISIBLE rather than GONE, so the feedback block is still measured and laid out while
		// hidden.
		feedbackContainer.setVisibility(View.INVISIBLE);
		feedbackContainer.addView(createTextView(context, FEEDBACK_MESSAGE_TEXT_VIEW_ID, size / 14f));
		feedbackContainer.addView(createTextView(context, FEEDBACK_ACTION_TEXT_VIEW_ID, size / 12f));
		innerContainer.addView(feedbackContainer, new RelativeLayout.LayoutParams(MATCH, MATCH));

		// The root has no layout params of its own; the container the caller adds it to decides
		// its size.
		return root;
	}
}
