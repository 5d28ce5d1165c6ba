/*
 * Declares car fields but moves none of them through the parcel: writeToParcel writes nothing and
 * the Parcel constructor reads nothing, so every field is null after a round trip.
 */
package com.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SignUp4Data implements Parcelable
{
	private String carBrand, carModel, cartYear, carType;
	private String servicesStatus;

	/**
	 * Consumes no bytes, matching writeToParcel, which writes none.
	 */
	public SignUp4Data(Parcel source)
	{
	}

	public static final Creator<SignUp4Data> CREATOR = new Parcelable.Creator<SignUp4Data>()
	{
		@Override
		public SignUp4Data createFromParcel(Parcel source)
		{
			return new SignUp4Data(source);
		}

		@Override
		public SignUp4Data[] newArray(int size)
		{
			return new SignUp4Data[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

	}

}
