/*
 * Builds the bar in code: initialize lays out three framed, equal-width text buttons in a
 * horizontal row and keeps them in the public fields, and showTrash or showReplyAdmin then switch
 * their visibility and, for reply, its label. No click listener is set inside this class.
 */
package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;

/**
 * メッセージツールバー
 *
 * The bar under a message with reply, reply-all and trash buttons (ids R.id.replySenderButton,
 * R.id.replyAllButton, R.id.trashButton). All three show until showTrash() or showReplyAdmin()
 * narrows them down. The owner sets the buttons' listeners through the public fields.
 */
public class MessageToolBar extends LinearLayout {

	private static final int COLOR_BAR = 0xFFF5F5F5;
	private static final int COLOR_TEXT = 0xFF222222;
	private static final int COLOR_BUTTON = 0xFFFFFFFF;
	private static final int COLOR_BORDER = 0xFF999999;

	/** 返信 */
	public TextView mReplyButton;
	/** 全員に返信 */
	public TextView mReplyAllButton;
	/** 削除 */
	public TextView mTrashButton;

	public MessageToolBar(Context context) {
		super(context);
		initialize();
	}

	public MessageToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MessageToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(dp(4), dp(4), dp(4), dp(4));
		// A background set in the layout is kept; the bar gets its own color only when there is
		// none.
		if (getBackground() == null) {
			setBackgroundColor(COLOR_BAR);
		}
		mReplyButton = createButton(R.id.replySenderButton, "返信");
		mReplyAllButton = createButton(R.id.replyAllButton, "全員に返信");
		mTrashButton = createButton(R.id.trashButton, "削除");
	}

	private TextView createButton(int id, String text) {
		TextView button = new TextView(getContext());
		button.setId(id);
		button.setText(text);
		button.setTextColor(COLOR_TEXT);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setGravity(Gravity.CENTER);
		button.setSingleLine(true);
		button.setMinHeight(dp(40));
		button.setPadding(dp(6), 0, dp(6), 0);
		button.setClickable(true);
		button.setFocusable(true);
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(COLOR_BUTTON);
		frame.setStroke(dp(1), COLOR_BORDER);
		frame.setCornerRadius(dp(4));
		button.setBackground(frame);
		// Width 0 with weight 1 splits the row equally among the visible buttons; a button set to
		// GONE gives its share to the others, so with only trash left it fills the row.
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		params.leftMargin = dp(4);
		params.rightMargin = dp(4);
		addView(button, params);
		return button;
	}

	/**
	 * Converts dp to pixels with the current density, rounded to the nearest pixel, e.g. 4 dp at
	 * density 1.5 gives 6 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Only the trash button remains.
	 */
	public void showTrash() {
		mReplyButton.setVisibility(GONE);
		mReplyAllButton.setVisibility(GONE);
		mTrashButton.setVisibility(VISIBLE);
	}

	/**
	 * Reply to the sending group's administrator, and trash; there is no reply-all.
	 */
	public void showReplyAdmin() {
		// The reply label is replaced with the admin text and no method here sets it back, so a
		// bar reused after this keeps that label even when showTrash runs later.
		mReplyButton.setText("管理者に返信");
		mReplyButton.setVisibility(VISIBLE);
		mReplyAllButton.setVisibility(GONE);
		mTrashButton.setVisibility(VISIBLE);
	}
}
