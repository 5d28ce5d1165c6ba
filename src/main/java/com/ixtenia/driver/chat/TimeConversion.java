/*
 * Formats a millisecond timestamp string with the pattern "dd/MM/yyyy hh:mm:ss a". It then splits
 * the text on spaces into a date part and a 12-hour time with its AM/PM marker.
 */
package com.ixtenia.driver.chat;

import android.text.format.DateFormat;

public class TimeConversion {
  public static String getDateTime(String dateInMilliseconds) {
    return DateFormat.format("dd/MM/yyyy hh:mm:ss a", Long.parseLong(dateInMilliseconds)).toString();
  }
  public static String getTime(String milliSeconds) {
	    String[] timeDate = getDateTime(milliSeconds).split(" ");
	    // Index 1 holds hh:mm:ss and index 2 holds the AM/PM marker, e.g. "02:15:30 PM".
	    return (timeDate.length != 0) ? timeDate[1]+" " +timeDate[2] : null;
	    }
  public static String getDate(String milliSeconds) {
	    String[] timeDate = getDateTime(milliSeconds).split(" ");
	    return (timeDate.length != 0) ? timeDate[0] : null;
	    }
  
}
