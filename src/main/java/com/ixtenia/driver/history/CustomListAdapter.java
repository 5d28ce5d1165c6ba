/*
 * Binds each journey map built by ActivityHistory to a history row, reusing inflated rows through
 * a ViewHolder kept in the row's tag. Each row shows the trip id, name, total amount, start and
 * end addresses, end time, a cash or card icon and an image loaded with Picasso. The chat button
 * opens ChatActivity1 with the stored userId and the journey's id. The call button passes the
 * journey's contact number to Utils.call.
 */
package com.ixtenia.driver.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.CircularImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> param;
	private Context mContext;
	private String phone ="";
	private String rId;
	private SharedPreferences sp;
	public CustomListAdapter(Context context,ArrayList<HashMap<String, String>> p){
		param = p;
		mContext = context;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public int getCount() {
		return param.size();

	}

	@Override
	public Object getItem(int position) {
		return param.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.driver_history_list_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try
		{
			holder.tripId.setText(mContext.getString(R.string.trip_id)+" "+param.get(position).get("tripID"));
			holder.userName.setText(param.get(position).get("name"));
			// When paymentAmount is null the total view is not set, so a recycled row keeps the
			// amount it showed for its previous item.
			if (param.get(position).get("paymentAmount") != null) {
				// The currency symbol comes from the currency preference and defaults to "$".
				holder.totalAmount.setText(mContext.getString(R.string.total_amount_tv) +"  "+ formateAmount(param.get(position).get("paymentAmount")) +"  "+ sp.getString("currency", "$"));
			}

			holder.startLoc.setText(mContext.getString(R.string.driver_history_start_location)+"  "+param.get(position).get("startAddress"));
			holder.endLoc.setText(mContext.getString(R.string.driver_history_end_ride)+"  "+param.get(position).get("endAddress"));

				holder.dateTime.setText(param.get(position).get("endTime"));
				// Any value other than cash, compared ignoring case, shows the card icon.
				if(param.get(position).get("paymentType").compareToIgnoreCase("cash") == 0)
				{
					holder.paymentType.setBackground(mContext.getResources().getDrawable(R.drawable.ic_cash));

				}
				else
				{
					holder.paymentType.setBackground(mContext.getResources().getDrawable(R.drawable.ic_payment_card));

				}
				// A null or empty image url falls back to the placeholder avatar.
				if( param != null && param.get(position) != null && param.get(position).get("image") != null && !param.get(position).get("image").isEmpty() && param.get(position).get("image") != "" ) {
					Picasso.with(mContext).load(param.get(position).get("image")).resize(300, 300).placeholder(R.drawable.avatar_user).centerCrop()
					.into(holder.userImage);
				} else {
					// Cancelling first stops a Picasso load started for the row's previous item
					// from landing on this recycled view later.
					Picasso.with(mContext).cancelRequest(holder.userImage);
					holder.userImage.setImageResource(R.drawable.avatar_user);
				}

		}catch(Exception ex){
			Toast.makeText(mContext, ex.toString(),Toast.LENGTH_LONG).show();
		}
		
		// Listeners are replaced on every bind, so they capture the current position rather than
		// the one the recycled view first showed.
		holder.chatBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The static flag on ChatActivity1 is set before launching. RECIVER_IDS is the
				// stored userId, a comma, then this journey's id, e.g. "12,34".
				ChatActivity1.isFromInbox = true;
				Intent chatIntent = new Intent(mContext,ChatActivity1.class);
				chatIntent.putExtra("RECIVER_IDS",sp.getString("userId", "")+","+param.get(position).get("id"));
				chatIntent.putExtra("name",param.get(position).get("name"));
				mContext.startActivity(chatIntent);
				
				
			}
		});
		
		holder.callBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Utils.call(mContext, param.get(position).get("contactNo"));
			}
		});

		return convertView;
	}

	public static class ViewHolder {
		public TextView userName;
		public TextView totalAmount;
		public TextView dateTime;
		public TextView endLoc;
		public TextView startLoc;
		public Button paymentType;
		public CircularImageView userImage;
		public Button callBtn;
		public Button chatBtn;
		public TextView tripId;

		public ViewHolder(View v) {
			userName = (TextView) v.findViewById(R.id.name_tv);
			totalAmount =(TextView) v.findViewById(R.id.total_amount_tv);
			dateTime =(TextView) v.findViewById(R.id.date_time_tv);
			endLoc =(TextView) v.findViewById(R.id.end_ride_tv);
			startLoc =(TextView) v.findViewById(R.id.start_loc_tv);
			paymentType =(Button) v.findViewById(R.id.payment_imgView);
			userImage =(CircularImageView) v.findViewById(R.id.user_imgView);
			callBtn = (Button) v.findViewById(R.id.call_btn);
			chatBtn = (Button) v.findViewById(R.id.chat_btn);
			tripId = (TextView) v.findViewById(R.id.tripId_tv);

		}
	}
	
	// Total shown is the stored fee and tax added to the trip payment
	private String formateAmount(String payment) {

		// Missing fee and tax preferences count as "0". With fee 1.5, tax 0.75 and payment 10 the
		// sum prints as "12.25". With only a payment of 10 it prints "10", because ##.## drops
		// trailing zeros. A non-numeric value throws NumberFormatException, which getView catches.
		String temp = new DecimalFormat("##.##").format(Double.parseDouble(sp.getString("fee", "0")) + Double.parseDouble(sp.getString("tax", "0")) + Double.parseDouble(payment));
		Log.i("format Amount: ", temp);

		return temp;
	}
}
