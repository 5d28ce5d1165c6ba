/*
 * Describes one upload entry: an integer tag, a day, month and year with a flag saying whether
 * that date is set, a file path and link, and a flag for whether a picture is attached. All eight
 * values travel as a Parcelable, with the booleans encoded as ints.
 */
package com.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UpLoadData implements Parcelable
{
	/**
	 * Parameter order is tag, month, year, day; filePath and fileLink stay null and both flags
	 * stay false until their setters run.
	 */
	public UpLoadData(int tag, int m, int y, int d)
	{
		this.month = m;
		this.year = y;
		this.day = d;
		this.tag = tag;
	}

	/**
	 * Order must mirror writeToParcel; a flag reads as true only when its stored int is exactly 1,
	 * so any other value reads as false.
	 */
	public UpLoadData(Parcel in)
	{
		this.tag = in.readInt();
		this.month = in.readInt();
		this.year = in.readInt();
		this.day = in.readInt();
		this.filePath = in.readString();
		this.isDateSet = in.readInt() == 1;
		this.hasPicture = in.readInt() == 1;
		this.fileLink = in.readString();
	}

	/**
	 * Parcelling does not use the tag value itself; whatever int the caller chose is copied
	 * through unchanged.
	 */
	private int tag;
	private String filePath, fileLink;
	private int month, year, day;
	private boolean isDateSet = false;
	private boolean hasPicture = false;

	public int getTag()
	{
		return tag;
	}

	public void setTag(int tag)
	{
		this.tag = tag;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public boolean isDateSet()
	{
		return isDateSet;
	}

	public void setDateSet(boolean isDateSet)
	{
		this.isDateSet = isDateSet;
	}

	public boolean isHasPicture()
	{
		return hasPicture;
	}

	public void setHasPicture(boolean hasPicture)
	{
		this.hasPicture = hasPicture;
	}

	public String getFileLink()
	{
		return fileLink;
	}

	public void setFileLink(String fileLink)
	{
		this.fileLink = fileLink;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parcel layout is four ints, a string, two flag ints and a string; for example, tag 3
		// with isDateSet true writes 3 first and 1 in the fifth int slot.
		dest.writeInt(tag);
		dest.writeInt(month);
		dest.writeInt(year);
		dest.writeInt(day);
		dest.writeString(filePath);
		dest.writeInt(isDateSet ? 1 : 0);
		dest.writeInt(hasPicture ? 1 : 0);
		dest.writeString(fileLink);
	}

	public static final Creator<UpLoadData> CREATOR = new Parcelable.Creator<UpLoadData>()
	{
		@Override
		public UpLoadData createFromParcel(Parcel source)
		{
			return new UpLoadData(source);
		}

		@Override
		public UpLoadData[] newArray(int size)
		{
			return new UpLoadData[size];
		}
	};

}
