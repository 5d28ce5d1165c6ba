/*
 * Mutable holder for one job's text fields, written through setters and read through getters. No
 * value is checked or converted, so each field holds exactly what the caller passed and is null
 * until set.
 */
package com.ixtenia.driver.jobs;

/**
 * One advance-booking job from advance_booking_jobs.php.
 */
public class JobsRecord {

	/**
	 * sAddress and eAddress keep their one-letter prefix in lower case in the getter and setter
	 * names, for example getsAddress and seteAddress.
	 */
	private String status, name, dateTime, sAddress, eAddress, etsPickUp, imgUrl;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getsAddress() {
		return sAddress;
	}

	public void setsAddress(String sAddress) {
		this.sAddress = sAddress;
	}

	public String geteAddress() {
		return eAddress;
	}

	public void seteAddress(String eAddress) {
		this.eAddress = eAddress;
	}

	public String getEtsPickUp() {
		return etsPickUp;
	}

	public void setEtsPickUp(String etsPickUp) {
		this.etsPickUp = etsPickUp;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
