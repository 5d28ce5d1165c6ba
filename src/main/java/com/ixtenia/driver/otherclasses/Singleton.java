/*
 * Holds app-wide state in one eagerly created instance reached through getInstance. It stores
 * three JSON objects (general, driver details and advance booking) that start out empty, a
 * Context, and strings for registration, passenger and sign-up data. Access goes through plain
 * getters and setters with no synchronisation, so the last writer wins. SetName stores six sign-up
 * fields at once and logs the name.
 */
package com.ixtenia.driver.otherclasses;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Singleton {
	
	/**
	 * Starting as empty objects means the getters return non-null until a setter is passed null.
	 */
	private JSONObject _jsonObject = new JSONObject();
	private JSONObject _jsonDriverDetails = new JSONObject();
	private JSONObject _jsonAdvanceBookingDetails = new JSONObject();
	
	public String getGender() {
		return _gender;
	}

	public void setGender(String _gender) {
		this._gender = _gender;
	}

	private Context context;
	
	/**
	 * Built when the class loads; the private constructor keeps this the only instance.
	 */
	private static Singleton singleton = new Singleton();
	private String regId;
	private String _name;
	private String _phoneNo;
	private String _password;
	private String _confPassword;
	private String _email;
	private String _gender;
	
	private String _refId;
	private String _callerEmail;
	
	private Singleton(){}
	
	public JSONObject getJsonAdvanceBookingDetails() {
		return _jsonAdvanceBookingDetails;
	}

	public void setJsonAdvanceBookingDetails(JSONObject _jsonAdvanceBookingDetails) {
		this._jsonAdvanceBookingDetails = _jsonAdvanceBookingDetails;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Whatever context is stored here stays reachable for the life of the process until it is
	 * replaced.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	public static Singleton getInstance(){
		return singleton;
	}	
	
	public void setJsonDriverDetails(JSONObject jsonObject){
		_jsonDriverDetails = jsonObject;
	}
	
	public JSONObject getJsonDriverDetails(){
		return _jsonDriverDetails;
	}
	
	public void setJsonObject(JSONObject jsonObject){
		_jsonObject = jsonObject;
	}
	
	public JSONObject getJsonObject(){
		return _jsonObject;
	}
	
	public void setRefId(String refId){
		_refId = refId;
	}
	
	public String getRefId(){
		return _refId;
	}
		
	public void setRegId(String regId){
		this.regId = regId;
	}
	
	public String getRegId(){
		return regId;
	}
	
	public void setPassengerEmail(String callerEmail){
		_callerEmail = callerEmail;
	}
		
	public String getPassengerEmail(){
		return _callerEmail;
	}
	
	/**
	 * Overwrites all six fields together, including any gender set earlier through setGender.
	 */
	public void SetName(String name, String phoneno, String password, 
			               String conf_password, String email, String gender){
		_name = name;
		_phoneNo = phoneno;
		_password = password;
		_confPassword = conf_password;
		_email = email;
		_gender = gender;
		Log.e("Singleton data recvd", _name);
	}
	
	public String getName(){
		return _name;
	}
	
	/**
	 * Changes only the email, leaving the other sign-up fields as set by SetName.
	 */
	public void setEmail(String email){
		_email = email;
	}
		
	public String getEmail(){
		return _email;
	}
	
	public String getPassword(){
		return _password;
	}
	
	public String getConfPassword(){
		return _confPassword;
	}
	
	public String getPhoneNumber(){
		return _phoneNo;
	}
	
}
