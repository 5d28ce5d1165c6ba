/*
 * Carries the step-1 personal details between screens as a Parcelable. writeToParcel writes the
 * nine strings in a fixed order and the Parcel constructor, reached through CREATOR, reads them
 * back in the same order. Parcel reads are positional, so the two lists must change together. The
 * no-argument constructor leaves every field null for the setters to fill.
 */
package com.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for the personal details of sign-up (and profile) step 1. image is the path
 * of a local picture file, or null when none was picked.
 */
public class SignUp1Data implements Parcelable
{
	/**
	 * Any of these may be null; writeString and readString carry a null through unchanged.
	 */
	private String address, city, country, fullName, gender, mail, password, image, phoneNumber;

	public SignUp1Data()
	{

	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them.
	 */
	public SignUp1Data(Parcel in)
	{
		// Swapping two reads, for example city before address, would silently exchange their
		// values rather than fail.
		this.address = in.readString();
		this.city = in.readString();
		this.country = in.readString();
		this.fullName = in.readString();
		this.gender = in.readString();
		this.mail = in.readString();
		this.password = in.readString();
		this.image = in.readString();
		this.phoneNumber = in.readString();
	}

	@Override
	public int describeContents()
	{
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This is the wire order; a new field must be appended here and read at the same place in
		// the Parcel constructor.
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(country);
		dest.writeString(fullName);
		dest.writeString(gender);
		dest.writeString(mail);
		dest.writeString(password);
		dest.writeString(image);
		dest.writeString(phoneNumber);
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public String getMail()
	{
		return mail;
	}

	public void setMail(String mail)
	{
		this.mail = mail;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild objects from a Parcel, so it must
	 * stay public, static and named this way.
	 */
	public static final Creator<SignUp1Data> CREATOR = new Parcelable.Creator<SignUp1Data>()
	{
		@Override
		public SignUp1Data createFromParcel(Parcel source)
		{
			return new SignUp1Data(source);
		}

		@Override
		public SignUp1Data[] newArray(int size)
		{
			// Used when a Parcel holds an array of these; it only allocates, and createFromParcel
			// fills the elements.
			return new SignUp1Data[size];
		}
	};

}
