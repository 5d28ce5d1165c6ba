/*
 * Holds car details plus service and language selections as plain strings and carries them between
 * Android components as a Parcelable. writeToParcel writes the nine fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order. Those two
 * methods must change together, or each value lands in the wrong field. An object made with the
 * no-argument constructor has every field null except servicesData and langData, which start with
 * pipe-separated default lists.
 */
package com.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SignUp2Data implements Parcelable
{
	private String carBrand, carModel, cartYear, regNo, carType;
	/**
	 * Defaults apply only to objects built with the no-argument constructor; the Parcel
	 * constructor replaces them with whatever was written, null included.
	 */
	private String servicesStatus, servicesData = "wifi|ac|charging|pet|card|child";
	private String langStatus, langData = "uk|usa|italy|china";

	public SignUp2Data()
	{

	}

	/**
	 * Reads strings strictly in the order writeToParcel wrote them, for example the third string
	 * read always goes into cartYear.
	 */
	public SignUp2Data(Parcel in)
	{
		this.carBrand = in.readString();
		this.carModel = in.readString();
		this.cartYear = in.readString();
		this.regNo = in.readString();
		this.carType = in.readString();
		this.servicesStatus = in.readString();
		this.servicesData = in.readString();
		this.langStatus = in.readString();
		this.langData = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order is the parcel layout and must match SignUp2Data(Parcel) field for field.
		dest.writeString(carBrand);
		dest.writeString(carModel);
		dest.writeString(cartYear);
		dest.writeString(regNo);
		dest.writeString(carType);
		dest.writeString(servicesStatus);
		dest.writeString(servicesData);
		dest.writeString(langStatus);
		dest.writeString(langData);

	}

	public String getRegNo()
	{
		return regNo;
	}

	public void setRegNo(String regNo)
	{
		this.regNo = regNo;
	}

	public String getCarBrand()
	{
		return carBrand;
	}

	public void setCarBrand(String carBrand)
	{
		this.carBrand = carBrand;
	}

	public String getCarModel()
	{
		return carModel;
	}

	public void setCarModel(String carModel)
	{
		this.carModel = carModel;
	}

	public String getCartYear()
	{
		return cartYear;
	}

	public void setCartYear(String cartYear)
	{
		this.cartYear = cartYear;
	}

	public String getCarType()
	{
		return carType;
	}

	public void setCarType(String carType)
	{
		this.carType = carType;
	}

	public String getServicesStatus()
	{
		return servicesStatus;
	}

	public void setServicesStatus(String servicesStatus)
	{
		this.servicesStatus = servicesStatus;
	}

	public String getServicesData()
	{
		return servicesData;
	}

	public void setServicesData(String servicesData)
	{
		this.servicesData = servicesData;
	}

	public String getLangStatus()
	{
		return langStatus;
	}

	public void setLangStatus(String langStatus)
	{
		this.langStatus = langStatus;
	}

	public String getLangData()
	{
		return langData;
	}

	public void setLangData(String langData)
	{
		this.langData = langData;
	}

	/**
	 * Android uses CREATOR to rebuild instances from a parcel and to size arrays when unparcelling
	 * typed arrays.
	 */
	public static final Creator<SignUp2Data> CREATOR = new Parcelable.Creator<SignUp2Data>()
	{
		@Override
		public SignUp2Data createFromParcel(Parcel source)
		{
			return new SignUp2Data(source);
		}

		@Override
		public SignUp2Data[] newArray(int size)
		{
			return new SignUp2Data[size];
		}
	};

}
