package com.ixtenia.driver.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers and shared lists. Never instantiated.
 */
public class Utils {

	/**
	 * Request codes the callers' onActivityResult check: 22 gallery, 23 camera.
	 */
	public static final int SELECT_PICTURE = 22, REQUEST_CAMERA = 23;

	/**
	 * Base URL ending in "/". GET_DRIVER_URL and VEHICHLE_TYPES_URL are relative to it; the other
	 * URLs below are complete.
	 */
	public static final String SERVER_URL = Data.URL_SERVER;

	public static final String GET_DRIVER_URL = "webservices/get_driver.php";

	public static final String VEHICHLE_TYPES_URL = "webservices/vehicle_types.php";

	public static final String GET_PASSENGER_URL = SERVER_URL + "webservices/get_passenger.php";

	public static final String GET_DRIVER_JOURNEY_HISTORY = SERVER_URL + "webservices/journey_history.php";

	/**
	 * No query string; the caller appends "?txtb_pid=...".
	 */
	public static final String DRIVER_RESPONSE_TO_PASSENGER_CALL = SERVER_URL + "webservices/driver_response_to_passenger_call.php";

	public static final String DRIVER_CALL_REJECT_RESPONSE = SERVER_URL + "webservices/driver_call_reject_response.php";

	/**
	 * Six y/n flags (wifi, ac, charging, pet, card, child) and four y/n flags (german, french,
	 * spain, uk) from the driver's get_driver.php reply. ProfileOneFragment writes them before
	 * ProfileTwoActivity reads them.
	 */
	public static String taxiServices, driverLang;

	/**
	 * In every list below, index 0 is the hint that the spinners disable.
	 */
	public static final String[] countriesList = {"Select Country", "Australia", "Austria",
			"Belgium", "Brazil", "Bulgaria", "Canada", "China", "Croatia", "Cyprus", "Czech Republic",
			"Denmark", "Egypt", "Estonia", "Finland", "France", "Germany", "Greece", "Hungary",
			"India", "Ireland", "Italy", "Japan", "Latvia", "Lithuania", "Luxembourg", "Malta",
			"Mexico", "Morocco", "Netherlands", "New Zealand", "Norway", "Pakistan", "Poland",
			"Portugal", "Romania", "Russia", "Saudi Arabia", "Slovakia", "Slovenia", "South Africa",
			"Spain", "Sweden", "Switzerland", "Turkey", "Ukraine", "United Arab Emirates",
			"United Kingdom", "United States"};

	/**
	 * Indexes 1 to 23 follow the brand switch of SignUpStep2 and ProfileTwoActivity, which picks
	 * the model list below by position.
	 */
	public static final String[] carBrands = {"Select Brand", "Audi", "BMW", "Chevrolet",
			"Citroen", "Dacia", "Fiat", "Ford", "Honda", "Hyundai", "Kia", "Mazda", "Mercedes",
			"Mitsubishi", "Nissan", "Opel", "Peugeot", "Porsche", "Renault", "Seat", "Skoda",
			"Toyota", "Volkswagen", "Volvo"};

	public static final String[] audi = {"Select Model", "A1", "A3", "A4", "A5", "A6", "A8", "Q3", "Q5", "Q7", "TT"};
	public static final String[] bmw = {"Select Model", "1 Series", "2 Series", "3 Series", "5 Series", "7 Series", "X1", "X3", "X5"};
	public static final String[] chevrolet = {"Select Model", "Aveo", "Captiva", "Cruze", "Orlando", "Spark", "Trax"};
	public static final String[] citroen = {"Select Model", "C1", "C3", "C4", "C4 Picasso", "C5", "Berlingo"};
	public static final String[] dacia = {"Select Model", "Sandero", "Logan", "Duster", "Lodgy", "Dokker"};
	public static final String[] fiat = {"Select Model", "500", "Panda", "Punto", "Tipo", "Doblo", "Qubo"};
	public static final String[] ford = {"Select Model", "Fiesta", "Focus", "Mondeo", "C-Max", "S-Max", "Galaxy", "Kuga", "Tourneo Custom"};
	public static final String[] honda = {"Select Model", "Jazz", "Civic", "Accord", "CR-V", "HR-V"};
	public static final String[] hyundai = {"Select Model", "i10", "i20", "i30", "i40", "ix35", "Tucson", "Santa Fe"};
	public static final String[] kia = {"Select Model", "Picanto", "Rio", "Ceed", "Optima", "Carens", "Sportage", "Sorento"};
	public static final String[] mazda = {"Select Model", "Mazda2", "Mazda3", "Mazda6", "CX-3", "CX-5", "MX-5"};
	public static final String[] mercedes = {"Select Model", "A-Class", "B-Class", "C-Class", "E-Class", "S-Class", "V-Class", "Vito"};
	public static final String[] mitsubishi = {"Select Model", "Colt", "Lancer", "ASX", "Outlander", "Shogun"};
	public static final String[] nissan = {"Select Model", "Micra", "Note", "Juke", "Qashqai", "X-Trail", "Leaf"};
	public static final String[] opel = {"Select Model", "Corsa", "Astra", "Insignia", "Meriva", "Zafira", "Vivaro"};
	public static final String[] peugeot = {"Select Model", "108", "208", "308", "508", "2008", "3008", "5008", "Partner"};
	public static final String[] porsche = {"Select Model", "911", "Boxster", "Cayman", "Cayenne", "Macan", "Panamera"};
	public static final String[] renault = {"Select Model", "Clio", "Megane", "Laguna", "Scenic", "Captur", "Kadjar", "Trafic"};
	public static final String[] seat = {"Select Model", "Ibiza", "Leon", "Toledo", "Alhambra", "Ateca"};
	public static final String[] skoda = {"Select Model", "Fabia", "Rapid", "Octavia", "Superb", "Yeti", "Roomster"};
	public static final String[] toyota = {"Select Model", "Aygo", "Yaris", "Auris", "Corolla", "Avensis", "Prius", "Verso", "RAV4"};
	public static final String[] volkswagon = {"Select Model", "Polo", "Golf", "Jetta", "Passat", "Touran", "Sharan", "Tiguan", "Caravelle"};
	public static final String[] volvo = {"Select Model", "V40", "V60", "V70", "S60", "S80", "XC60", "XC90"};

	/** "Select Year", then the current year down to 1990. */
	public static final String[] modelYears = yearsDownTo(1990);

	private static String[] yearsDownTo(int last) {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String[] years = new String[year - last + 2];
		years[0] = "Select Year";
		for (int i = 1; i < years.length; i++) {
			years[i] = String.valueOf(year - i + 1);
		}
		return years;
	}

	/**
	 * Mutable: SignUpStep2 clears it and refills it from the vehicle-types reply, hint first.
	 */
	public static final List<String> vehicleTypes = new ArrayList<String>();

	static {
		vehicleTypes.add("Select Vehicle Type");
	}

	public static void print(String text) {
		Log.i("Utils", "" + text);
	}

	public static boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public static boolean hasEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void cancelNoti(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	/**
	 * Universal Image Loader keeps the first configuration it is given, so this initialises it
	 * only when no adapter has done so yet.
	 */
	public static void imageLoader(Context context, String url, ImageView view) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).cacheInMemory(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(defaultOptions)
					.memoryCache(new WeakMemoryCache())
					.discCacheSize(100 * 1024 * 1024).build();

			loader.init(config);
		}
		loader.displayImage(url, view);
	}

	/**
	 * color is a colour value, not a resource id; callers resolve it with getColor.
	 */
	public static CharSequence setColorSpan(String text, int start, int end, int color) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * Opens the dialer with the number filled in. The context may be the application context,
	 * hence the new-task flag.
	 */
	public static void call(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * At most two decimals, none when they are zero: 12.5 gives "12.5", 12.0 gives "12".
	 */
	public static String formatAmount(Double amount) {
		return new DecimalFormat("##.##").format(amount);
	}

	public static String formattedDateForInvoice(Date date) {
		return new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US).format(date);
	}

	/**
	 * Rotation in degrees stored for a picked image, or -1 when the provider has no row for it.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
		int orientation = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orientation = cursor.getInt(0);
			}
			cursor.close();
		}
		return orientation;
	}

	/**
	 * The picture comes back as the Bitmap extra "data".
	 */
	public static void startCameraByIntent(Activity activity) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
	}

	public static void startCameraByIntent(Fragment fragment) {
		fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
	}

	/**
	 * The picked image comes back as the result's data Uri.
	 */
	public static void startGalleryByIntent(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
	}

	public static void startGalleryByIntent(Fragment fragment) {
		fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
	}
}
