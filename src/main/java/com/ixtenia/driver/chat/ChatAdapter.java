/*
 * Adapts a list of ChatMessage into ListView rows built in code, each a vertical layout with a
 * small grey header above a rounded bubble. getItemViewType splits rows into two kinds by isIn, so
 * ListView only hands getView a recycled row of the same kind, and the side and colours fixed once
 * in createRow stay correct. getView reuses the holder kept in the row's tag and resets the body's
 * text, icon and click handler on every call. The adapter keeps the caller's list itself rather
 * than a copy, so later changes to that list are what getCount and getView read.
 */
package com.ixtenia.driver.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chat bubbles. Messages the driver sent are the "green" rows (view type 1), on the right;
 * received ones are grey, on the left. A voice message shows a play icon, and a tap on it is
 * reported to the listener with the tapped TextView.
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
	 */
	static final int TYPE_IN = 0, TYPE_GREEN = 1;
	/**
	 * Bubble fills for sent and received rows, chosen in createRow.
	 */
	private static final int GREEN = Color.rgb(76, 175, 80), GREY = Color.rgb(230, 230, 230);

	private Context mContext;
	private ArrayList<ChatMessage> messages;
	/**
	 * May be null; taps on voice messages do nothing until setListener is called.
	 */
	private OnItemClickListener listener;

	/**
	 * Receives the tapped body TextView and the row's position, so a handler can pass that same
	 * view to setPlayIcon.
	 */
	public interface OnItemClickListener {
		void onClickItem(View view, int position);
	}

	public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
		mContext = context;
		this.messages = messages;
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot in the list rather than a message.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns; ListView keeps a
		// separate pool of recycled rows for each.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return messages.get(position).isIn() ? TYPE_IN : TYPE_GREEN;
	}

	/**
	 * Shows a pause icon while the voice message plays and a play icon otherwise, tinted to read
	 * on the bubble's colour.
	 */
	public void setPlayIcon(TextView view, boolean playing, boolean green) {
		// mutate gives this drawable its own state, so the colour filter below does not tint other
		// users of the same system icon.
		Drawable icon = mContext.getResources().getDrawable(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play).mutate();
		// White on the green bubble and dark grey on the grey one, matching the text colours set
		// in createRow.
		icon.setColorFilter(green ? Color.WHITE : Color.DKGRAY, PorterDuff.Mode.SRC_IN);
		view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	private static class ViewHolder {
		TextView header;
		TextView body;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row kind decides both which recycled view can arrive here and the icon tint.
		final boolean green = getItemViewType(position) == TYPE_GREEN;
		ViewHolder holder;
		// A new row is built only when ListView has none to recycle; the holder goes into the tag
		// so later binds skip building the views again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createRow(holder, green);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatMessage message = messages.get(position);
		holder.header.setText(message.getSender() + "  " + message.getDate() + message.getTime());

		// The constant comes first, so a null type falls to the text branch instead of throwing.
		if ("voice".equals(message.getType())) {
			holder.body.setText("Voice message");
			setPlayIcon(holder.body, false, green);
			// A new listener on each bind captures this call's position, so a recycled row reports
			// the message it now shows.
			holder.body.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClickItem(v, position);
					}
				}
			});
		} else {
			holder.body.setText(message.getMessage());
			// These resets are needed because the row may last have shown a voice message; without
			// them it would keep the play icon and stay clickable.
			holder.body.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			holder.body.setOnClickListener(null);
			holder.body.setClickable(false);
		}
		return convertView;
	}

	private View createRow(ViewHolder holder, boolean green) {
		// For example, on a screen with density 2 this is 16 px, and the row's top and bottom
		// padding pad / 2 is 8 px.
		int pad = dp(8);

		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.VERTICAL);
		// Puts header and bubble on the end side for sent messages and the start side for received
		// ones.
		row.setGravity(green ? Gravity.END : Gravity.START);
		row.setPadding(pad, pad / 2, pad, pad / 2);

		holder.header = new TextView(mContext);
		holder.header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		holder.header.setTextColor(Color.GRAY);
		row.addView(holder.header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		GradientDrawable bubble = new GradientDrawable();
		bubble.setCornerRadius(dp(10));
		bubble.setColor(green ? GREEN : GREY);

		holder.body = new TextView(mContext);
		holder.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		holder.body.setTextColor(green ? Color.WHITE : Color.BLACK);
		holder.body.setBackgroundDrawable(bubble);
		holder.body.setPadding(pad, pad, pad, pad);
		holder.body.setCompoundDrawablePadding(pad);
		holder.body.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(holder.body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return row;
	}

	/**
	 * Converts density-independent pixels to whole pixels for this screen; the fraction is
	 * dropped, so at density 1.5 the value 10 gives 15 px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
	}
}
