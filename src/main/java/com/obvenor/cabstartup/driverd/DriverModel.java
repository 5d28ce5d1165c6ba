package com.obvenor.cabstartup.driverd;

/**
 * One nearby driver from near_by_drivers.php. Coordinates stay as the server's text.
 */
public class DriverModel {

	private String id, email, name, lat, lng, imgUrl, vehType;
	private boolean selected;

	public DriverModel(String id, String email, String name, String lat, String lng, String imgUrl, String vehType) {
		this.id = id;
		this.email = email;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
		this.imgUrl = imgUrl;
		this.vehType = vehType;
	}

	/**
	 * Used by the group-chat picker, which keeps the selection in DriversAdapter.SelectedBox.
	 */
	public DriverModel(String id, String email, String name, String lat, String lng, String imgUrl, boolean selected) {
		this(id, email, name, lat, lng, imgUrl, null);
		this.selected = selected;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getVehType() {
		return vehType;
	}
}
