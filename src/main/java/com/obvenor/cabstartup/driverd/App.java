package com.obvenor.cabstartup.driverd;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app-wide Volley queue and an in-memory copy of the signed-in driver's profile. The
 * profile is filled from get_driver.php by ActivityIxteNiaDriver and is lost with the process.
 */
public class App extends Application {

	private RequestQueue mRequestQueue;

	private String mAddress, mAcceptedCalls, mJobsNo, mTripsNo, mCity, mName, mEmail, mUserType,
			mImage, mRating, mCountry, mId, mContectNo, mGender;

	/**
	 * Created on first use and kept for the life of the process.
	 */
	public synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public void setmAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public void setmAcceptedCalls(String mAcceptedCalls) {
		this.mAcceptedCalls = mAcceptedCalls;
	}

	public void setmJobsNo(String mJobsNo) {
		this.mJobsNo = mJobsNo;
	}

	public void setmTripsNo(String mTripsNo) {
		this.mTripsNo = mTripsNo;
	}

	public void setmCity(String mCity) {
		this.mCity = mCity;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmEmail() {
		return mEmail;
	}

	public void setmEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public void setmUserType(String mUserType) {
		this.mUserType = mUserType;
	}

	public String getmImage() {
		return mImage;
	}

	public void setmImage(String mImage) {
		this.mImage = mImage;
	}

	public void setmRating(String mRating) {
		this.mRating = mRating;
	}

	public void setmCountry(String mCountry) {
		this.mCountry = mCountry;
	}

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public void setmContectNo(String mContectNo) {
		this.mContectNo = mContectNo;
	}

	public void setmGender(String mGender) {
		this.mGender = mGender;
	}
}
