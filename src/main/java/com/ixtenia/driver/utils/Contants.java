/*
 * Holds seven distinct integer notification IDs as static constants; the private constructor keeps
 * this a pure holder class that is never instantiated.
 */
package com.ixtenia.driver.utils;

public final class Contants {
	private Contants() {
		// prevent instantiation
	}
	
	public static final int NOTI_ID_PASSENGER_CALLING = 9841;
	public static final int NOTI_ID_PASS_END_RIDE = 6589;
	public static final int NOTI_ID_PASS_RESPONSE_RECEIVED = 2356;
	public static final int NOTI_ID_PASS_RESPONSE_REJECTED = 6984;
	public static final int NOTI_ID_PASS_START_TRIP = 6545;
	public static final int NOTI_ID_ACCOUNT_VERIFY = 2489;
	
	public static final int NOTI_ID_ADMIN = 3545;
}
