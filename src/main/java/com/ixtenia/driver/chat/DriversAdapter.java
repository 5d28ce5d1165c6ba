/*
 * Lists drivers with name, email, photo and a checkbox, and records which ones are checked in the
 * static `SelectedBox` list, indexed by row position. The constructor configures the shared image
 * loader and empties `SelectedBox`. That means callers must fill `SelectedBox` with one Boolean
 * per driver before rows are drawn, since getView reads the entry at each position. Rows are
 * recycled through a view holder kept in the view's tag.
 */
package com.ixtenia.driver.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenor.cabstartup.driverd.DriverModel;
import com.obvenor.cabstartup.driverd.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class DriversAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<DriverModel> allDrivers;
	ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * Entry n says whether driver n is checked. Being static, it is shared by every instance and
	 * readable from other classes without an adapter reference.
	 */
	public static List<Boolean> SelectedBox;
	static{
		SelectedBox = new ArrayList<Boolean>();
	}

	public DriversAdapter(Context context, ArrayList<DriverModel> listNearDrivers) {

		// Create global configuration and initialize ImageLoader with this configuration
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(true).cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(300)).build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCache(new WeakMemoryCache())
		.discCacheSize(100 * 1024 * 1024).build();
		
		ImageLoader.getInstance().init(config);
		// Selections from any earlier adapter are discarded here, so the list starts empty for
		// each new adapter.
		SelectedBox.clear();


		mContext = context;
		allDrivers = listNearDrivers;
	}

	public int getCount() {
		return allDrivers.size();
	}

	public Object getItem(int position) {
		return allDrivers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		public CheckBox chk;
		public ImageView imgDriver;
		public TextView txtName,txtEmail;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;
		// A new row is inflated only when there is nothing to recycle. A recycled row gets its
		// holder back from the tag, which avoids repeated view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_near_drivers, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);

		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtName.setText(allDrivers.get(position).getName());
		holder.txtEmail.setText(allDrivers.get(position).getEmail());
		imgLoader.displayImage(allDrivers.get(position).getImgUrl(), holder.imgDriver);
		final int pos = position;
		// The listener is replaced before setChecked is called. A recycled checkbox's old listener
		// therefore cannot write this row's state into another position's entry, and the new
		// listener just writes back the stored value.
		holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
					SelectedBox.set(pos,true);
				else
					SelectedBox.set(pos, false);

			}
		});
		holder.chk.setChecked(SelectedBox.get(pos));
		return convertView;
	}

	/**
	 * Looks up the four child views once per inflated row and keeps them for reuse when the row is
	 * recycled.
	 */
	private ViewHolder createViewHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.txtName = (TextView) view.findViewById(R.id.name);
		holder.imgDriver = (ImageView) view.findViewById(R.id.image);
		holder.txtEmail = (TextView) view.findViewById(R.id.email);
		holder.chk = (CheckBox) view.findViewById(R.id.chk);
		return holder;
	}
}
