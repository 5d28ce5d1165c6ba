/*
 * Renders each conversation row with its participant names, a reformatted timestamp and an avatar,
 * reading straight from the list object the inbox screen appends to. The constructor also
 * configures and initialises the shared image loader that fetches remote avatars. getView inflates
 * a fresh row on every call and fills it from the row at that position.
 */
package com.ixtenia.driver.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvenor.cabstartup.driverd.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ixtenia.driver.widgets.CircularImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ConversationAdater extends BaseAdapter{

	private ImageLoader imgLoader;
	private Context context;
	/**
	 * This is the caller's list, not a copy, so getCount reflects rows appended after construction
	 * once notifyDataSetChanged is called.
	 */
	private ArrayList<ModelConversationList> data;
	private LayoutInflater inflater;
	/**
	 * Incoming times are parsed as day/month/year with hours and an AM/PM marker. They are shown
	 * as 12-hour time followed by day, short month name and year.
	 */
	private final String inFormat = "dd/MM/yyyy HH:mm:ss a";
	private final String outFormat = "hh:mm a dd MMM yyyy";
	private SimpleDateFormat inFormatter = new SimpleDateFormat(inFormat,Locale.US);
	private SimpleDateFormat outFormatter = new SimpleDateFormat(outFormat,Locale.US);


	public ConversationAdater(Context context,ArrayList<ModelConversationList> data)
	{
		this.context = context;
		this.data = data;
		imgLoader = ImageLoader.getInstance(); 
		// Create global configuration and initialize ImageLoader with this configuration
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(true).cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(300)).build();
		
		// The disk cache limit is 100 × 1024 × 1024 = 104,857,600 bytes. The memory cache holds
		// bitmaps through weak references.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCache(new WeakMemoryCache())
		.discCacheSize(100 * 1024 * 1024).build();
		
		// Initialisation is applied to the process-wide loader singleton every time an adapter is
		// constructed.
		ImageLoader.getInstance().init(config);

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" }) @Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// `convertView` is ignored and a new row is inflated every time, so no image or text from
		// another position can carry over.
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//pass xml file to layout through layoutInflater
		View itemview = inflator.inflate(R.layout.item_list_conversation_list, null);

		//initialise the controls
		TextView tv_name, tv_date;
		CircularImageView iv_image;

		tv_name = (TextView) itemview.findViewById(R.id.tv_name_conversation_list);
		iv_image = (CircularImageView) itemview.findViewById(R.id.iv_conversation_list);
		tv_date = (TextView) itemview.findViewById(R.id.tv_date_conversation_list);


		//set values for controls
		tv_name.setText(data.get(position).getName().trim());

		// If the time does not match the input pattern, the date view keeps whatever text the
		// layout gives it.
		try {
			Date mDate = inFormatter.parse(data.get(position).getDate().trim());
			tv_date.setText(outFormatter.format(mDate));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// A value of "group_chat" sets the group icon as the background, and an empty value shows
		// the default avatar. Any other value shows the default avatar first, then the loader
		// replaces it with the downloaded image.
		if (data.get(position).getImage_url().compareTo("group_chat")==0) {
			iv_image.setBackgroundResource(R.drawable.group_chat_icon);
		}
		else if (data.get(position).getImage_url().compareTo("")==0) {
			iv_image.setImageResource(R.drawable.avatar_user);
		}
		else {
			
			iv_image.setImageResource(R.drawable.avatar_user);
			imgLoader.displayImage(data.get(position).getImage_url(), iv_image);
		}

		
		return itemview;
	}

	public ArrayList<ModelConversationList> getData(){
		return data;
	}
}
