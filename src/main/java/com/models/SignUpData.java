/*
 * Bundles three results into one Parcelable: a SignUp1Data, a SignUp2Data and a list of
 * UpLoadData. writeToParcel stores the two objects with writeValue and the list with writeList.
 * The Parcel constructor reads them back in the same order, so a null object or list comes back as
 * null.
 */
package com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SignUpData implements Parcelable
{
	private SignUp1Data step1;
	private SignUp2Data step2;
	private ArrayList<UpLoadData> step3;

	public SignUpData()
	{
	}

	public SignUpData(Parcel in)
	{
		// readValue needs this class loader to locate the Parcelable's creator; the cast holds
		// only if the writer stored that type in this slot.
		this.step1 = (SignUp1Data) in.readValue(SignUp1Data.class.getClassLoader());
		this.step2 = (SignUp2Data) in.readValue(SignUp2Data.class.getClassLoader());
		// Each list element is rebuilt through UpLoadData's CREATOR, found via the given class
		// loader.
		this.step3 = in.readArrayList(UpLoadData.class.getClassLoader());

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order step1, step2, step3 must match the reads in SignUpData(Parcel).
		dest.writeValue(step1);
		dest.writeValue(step2);
		dest.writeList(step3);

	}

	public SignUp1Data getStep1()
	{
		return step1;
	}

	public void setStep1(SignUp1Data step1)
	{
		this.step1 = step1;
	}

	public SignUp2Data getStep2()
	{
		return step2;
	}

	public void setStep2(SignUp2Data step2)
	{
		this.step2 = step2;
	}

	public ArrayList<UpLoadData> getStep3()
	{
		return step3;
	}

	public void setStep3(ArrayList<UpLoadData> step3)
	{
		this.step3 = step3;
	}

	public static final Creator<SignUpData> CREATOR = new Parcelable.Creator<SignUpData>()
	{
		@Override
		public SignUpData createFromParcel(Parcel source)
		{
			return new SignUpData(source);
		}

		@Override
		public SignUpData[] newArray(int size)
		{
			return new SignUpData[size];
		}
	};
}
