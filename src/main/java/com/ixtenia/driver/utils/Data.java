/*
 * Builds the app's server endpoint URLs from one base address and holds a few fixed option lists.
 * The base comes from the server.url system property and the directions address from
 * directions.url; each falls back to a local default.
 */
package com.ixtenia.driver.utils;

public class Data {


	/**
	 * Read once when the class loads, so setting server.url afterwards does not change this or any
	 * URL derived from it.
	 */
	public static final String BASE_SERVER_URL = System.getProperty("server.url", "http://localhost:8765/demo-admin");

	/**
	 * The trailing slash lets each endpoint be appended as a relative path, e.g. base plus
	 * json.php?tag=forgotPassword gives .../demo-admin/json.php?tag=forgotPassword.
	 */
	public static final String URL_SERVER = BASE_SERVER_URL + "/";

	/// Directions service (a setting, like the server base)
	public static final String URL_DIRECTIONS = System.getProperty("directions.url", "http://localhost:8765/maps/api/directions/");

	/// Driver Signup
	public static final String URL_REGISTER = URL_SERVER + "json.php?tag=driver_register";

	public static final String URL_UPDATE_DRIVER = URL_SERVER + "json.php?tag=update_driver_info";

	/**
	 * Unlike the other endpoints, this is a bare path with no server base in front, so a caller
	 * must join it to a host itself.
	 */
	public static final String UPLOAD_LICENSE_IMAGES = "/json.php";

	public static final String URL_FORGOT_PASSWORD = URL_SERVER + "json.php?tag=forgotPassword";

	public static final String URL_UPDATE_DRIVER_LOCATION = URL_SERVER + "webservices/update_driver_location.php";


	public static final String URL_UPLOAD = URL_SERVER + "json.php?tag=uploadTaxiFiles";

	public static final String URL_PAYMENT_HISTORY = URL_SERVER + "json.php?tag=userPaymentHistory";
	/**
	 * Ends in '?' so a caller can append query parameters directly.
	 */
	public static final String URL_GET_CHAT_HISTORY = URL_SERVER + "webservices/chat_history.php?";


	/**
	 * final fixes only the array reference; the elements of these arrays can still be reassigned.
	 */
	public static final String[] manufactures = {"Honda", "Toyota",};
	public static final String[] models = {"86", "88",};
	public static final String[] brands = {"Honda", "Toyota",};
	public static final String[] types = {"4X4", "11X11",};
}
