/*
 * Binds a list of JobsRecord to list_item_jobs rows. The constructor keeps the list and context,
 * configures and initialises the shared ImageLoader singleton, and creates the layout inflater.
 * The loader uses disc and memory caching, exact scaling, a 300 ms fade-in and a 100 MB disc
 * cache. getView reuses recycled rows through a ViewHolder stored as the view tag. It fills six
 * labelled text views from the record at that position and hands the image URL to the loader,
 * which fetches it asynchronously.
 */
package com.ixtenia.driver.jobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenor.cabstartup.driverd.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class JobsListAdapter extends BaseAdapter {
	
    /**
     * Static, so it is shared by all instances and replaced by each new adapter's constructor.
     */
    private static LayoutInflater inflater = null;
    
    List<JobsRecord> mjobs;
    
    Context mContext;
    ImageLoader imgLoader;
    
    /**
     * The list is read directly rather than copied, so getCount and getView always see its current
     * contents.
     */
    public JobsListAdapter(Context context, List<JobsRecord> myJobs){

      mjobs = myJobs;
       mContext = context;
       
       imgLoader = ImageLoader.getInstance();

   	// These options become the defaults used by displayImage in getView.
   	DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheOnDisc(true).cacheInMemory(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(300)).build();

   	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .defaultDisplayImageOptions(defaultOptions)
        .memoryCache(new WeakMemoryCache())
        .discCacheSize(100 * 1024 * 1024).build();

    ImageLoader.getInstance().init(config);

      /*****  Creation of Inflator************/
      inflater = ( LayoutInflater )mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Caches the seven child views so findViewById runs only when a row is first inflated, not
     * each time it is recycled.
     */
    public static class ViewHolder
    {
    	public TextView status;
    	public TextView name;
    	public TextView dateTime;
    	public TextView startAddress;
    	public TextView endAddress;
    	public TextView etsTime;
    	public ImageView imgPassenge;
    }
    
	@Override
	public int getCount() {
		return mjobs.size();
	}

	@Override
	public Object getItem(int position) {
		return mjobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi=convertView;
		ViewHolder holder;

        if(convertView==null)
        {
        	// A null convertView means no recycled row is available, so a new one is inflated and
        	// its holder is built.
        	vi = inflater.inflate(R.layout.list_item_jobs, null);

			holder = new ViewHolder();
			
			holder.status = (TextView)vi.findViewById(R.id.txt_status);
			holder.name = (TextView)vi.findViewById(R.id.txt_name);
			holder.dateTime = (TextView)vi.findViewById(R.id.txt_date);
			holder.startAddress = (TextView)vi.findViewById(R.id.txt_sAddress);
			holder.endAddress = (TextView)vi.findViewById(R.id.txt_endAddress);
			holder.etsTime = (TextView)vi.findViewById(R.id.txt_etsTime);
			holder.imgPassenge = (ImageView)vi.findViewById(R.id.img_passenger);
			
			// The tag is what the else branch below reads back when this row is recycled.
			vi.setTag(holder);
        }
        else {
            holder = (ViewHolder)vi.getTag();
        }
        
        if (mjobs.size() <= 0)
        {
            holder.status.setText("No Data");
        }
        else
        {
        	holder.status.setText("Status: "+mjobs.get(position).getStatus());
			holder.name.setText("Name: "+mjobs.get(position).getName());
			holder.dateTime.setText("Date & Time: "+mjobs.get(position).getDateTime());
			holder.startAddress.setText("Cross Street: "+mjobs.get(position).getsAddress());
			holder.endAddress.setText("Destination: "+mjobs.get(position).geteAddress());
			holder.etsTime.setText("ETS to Pick Up Location: "+mjobs.get(position).getEtsPickUp());
			
			// The image is fetched off the UI thread using the caching and fade-in defaults set in
			// the constructor.
			imgLoader.displayImage(mjobs.get(position).getImgUrl(), holder.imgPassenge);
        }
        
        return vi;
		
	}

}
