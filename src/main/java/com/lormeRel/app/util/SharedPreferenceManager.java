/*
 * Keeps the signed-in user's details, login and registration flags, tokens and a few UI values in
 * the app's default SharedPreferences file, so they survive restarts. Each setter opens an editor,
 * writes one key and commits it synchronously. Each getter reads that key, with a fixed default
 * when it is absent. Every instance reads and writes the same default file, so a value written
 * through one instance is visible through any other. clearData wipes the whole file at once.
 */
package com.lormeRel.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Each setter and getter uses its own fixed, case-sensitive key string, so renaming a key orphans
 * values already stored under the old name.
 */
public class SharedPreferenceManager {

	/**
	 * Set only in the constructor; every method checks it for null, and when it is null setters do
	 * nothing and getters return their defaults.
	 */
	SharedPreferences moSharedPreferences;

	/**
	 * The application context is used so this object keeps no reference to a short-lived context
	 * such as an Activity.
	 */
	public SharedPreferenceManager(Context mContext) {
		moSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext.getApplicationContext());
	}

	public void setProUser(boolean proUser){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putBoolean("proUser", proUser);
			// commit() writes synchronously on the calling thread, and its boolean result is
			// ignored here and in every other setter, so a failed write goes unnoticed.
			editor.commit();
		}
	}

	public boolean isProUser(){

		if (moSharedPreferences != null) {
		// Returns false both when the key is absent and when false was stored, so callers cannot
		// tell the two apart.
		return	moSharedPreferences.getBoolean("proUser",false);
		}else {
			return false;
		}

	}

	public boolean isLoggged(){

		if (moSharedPreferences != null) {
		// The key is "LoggedIn", with a capital L; a key spelled differently elsewhere would be a
		// separate value.
		return	moSharedPreferences.getBoolean("LoggedIn",false);
		}else {
			return false;
		}

	}

	public void setLoggedIn(boolean logged){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putBoolean("LoggedIn",logged);
			editor.commit();
		}
	}
	public String getUserType(){

		if (moSharedPreferences != null) {
		// Unlike the other string getters, this defaults to an empty string, not null, so callers
		// should test for emptiness rather than null.
		return	moSharedPreferences.getString("UserType","");
		}else {
			return "";
		}

	}
	public void setUserType(String type){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			// Per the SharedPreferences.Editor contract, putting a null string removes the key, so
			// a later getUserType() returns "" again; the same applies to the other string
			// setters.
			editor.putString("UserType",type);
			editor.commit();
		}
	}

	public void setUserId(int userId){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putInt("userId", userId);
			editor.commit();
		}
	}

	public int getUserId(){

		if (moSharedPreferences != null) {
			// A default of 0 means an unset id reads the same as a stored id of 0.
			return	moSharedPreferences.getInt("userId",0);
		}else {
			return 0;
		}

	}

	public void setUserRegistered(boolean registered){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putBoolean("registered", registered);
			editor.commit();
		}
	}

	public boolean isUserRegistered(){

		if (moSharedPreferences != null) {
			return	moSharedPreferences.getBoolean("registered",false);
		}else {
			return false;
		}

	}

	public String getUserEmail(){

		if (moSharedPreferences != null) {
			// Returns null when no email was stored, so callers must handle null before using the
			// result.
			return	moSharedPreferences.getString("UserEmail",null);
		}else {
			return null;
		}

	}

	public void setUserEmail(String UserEmail){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("UserEmail", UserEmail);
			editor.commit();
		}
	}

	public String getUserImage(){

		if (moSharedPreferences != null) {
			return	moSharedPreferences.getString("UserImage",null);
		}else {
			return null;
		}

	}

	public void setUserImage(String UserImage){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("UserImage", UserImage);
			editor.commit();
		}
	}

	public String getUserPhone(){

		if (moSharedPreferences != null) {
			return	moSharedPreferences.getString("UserPhone",null);
		}else {
			return null;
		}

	}
	public void setUserPhone(String user){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("UserPhone", user);
			editor.commit();
		}
	}
	public String getUserName(){

		if (moSharedPreferences != null) {
			return	moSharedPreferences.getString("UserName",null);
		}else {
			return null;
		}

	}
	public void setUserName(String user){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("UserName", user);
			editor.commit();
		}
	}
	/**
	 * Stored under "IMEI" as an opaque string; this class does no formatting or validation.
	 */
	public String getIMEI(){

		if (moSharedPreferences != null) {
			return	moSharedPreferences.getString("IMEI",null);
		}else {
			return null;
		}

	}
	public void setIMEI(String user){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("IMEI", user);
			editor.commit();
		}
	}

	public void setResponseCode(int responseCode){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putInt("ResponseCode", responseCode);
			editor.commit();
		}
	}

	public int getResponseCode(){
		if (moSharedPreferences != null) {
			// An unset value reads as 0, the same as a stored 0.
			return moSharedPreferences.getInt("ResponseCode",0);
		}else {
			return 0;
		}
	}
	public String getToken(){

		if (moSharedPreferences != null) {
			// Returns null until setToken has stored a non-null value, and again after clearData.
			return	moSharedPreferences.getString("token",null);
		}else {
			return null;
		}

	}
	public void setToken(String user){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("token", user);
			editor.commit();
		}
	}
	/**
	 * editor.clear() removes every key in the default preferences file, including values not
	 * written by this class. Login state, tokens and the FCM upload flag are all reset together.
	 */
	public void clearData(){
		if(moSharedPreferences != null){
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.clear();
			editor.commit();
		}
	}
	public void setFCMDeviceToken(String time){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			// The value is stored under "lsRefreshedToken", a key unrelated to this method's name,
			// so other code reading this key directly must use that exact string.
			editor.putString("lsRefreshedToken", time);
			editor.commit();
		}
	}

	public String getFCMDeviceToken(){
		if (moSharedPreferences != null) {
			return	moSharedPreferences.getString("lsRefreshedToken",null);
		}else {
			return null;
		}
	}
	public void setFCMTokenUploaded(boolean uploaded){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putBoolean("FCMTokenUploaded", uploaded);
			editor.commit();
		}
	}
	public boolean isFCMTokenUploaded(){
		if (moSharedPreferences != null) {
			// Reads false until setFCMTokenUploaded(true) is called, and again after clearData.
			return	moSharedPreferences.getBoolean("FCMTokenUploaded",false);
		}else {
			return false;
		}
	}
	public void setTempCreateTravelerDetails(String s){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("TempCreateTravelerDetails", s);
			editor.commit();
		}
	}
	public String getTempCreateTravelerDetails(){
		if (moSharedPreferences != null) {
			// Holds whatever string the caller passes; this class does not parse it.
			return	moSharedPreferences.getString("TempCreateTravelerDetails",null);
		}else {
			return null;
		}

	}
	public void setURLLive(boolean uploaded){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putBoolean("isURLLive", uploaded);
			editor.commit();
		}
	}
	public boolean isURLLive(){
		if (moSharedPreferences != null) {
			// Defaults to false when the flag has never been written.
			return	moSharedPreferences.getBoolean("isURLLive",false);
		}else {
			return false;
		}
	}
	public void setMyActivityID(int uploaded){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putInt("MyActivityID", uploaded);
			editor.commit();
		}
	}
	public int getMyActivityID(){
		if (moSharedPreferences != null) {
			// As with the other int values, an absent key and a stored 0 both read as 0.
			return	moSharedPreferences.getInt("MyActivityID",0);
		}else {
			return 0;
		}
	}
	public void setChatClicked(int uploaded){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putInt("ChatClicked", uploaded);
			editor.commit();
		}
	}
	public int getChatClicked(){
		if (moSharedPreferences != null) {
			// Absent key reads as 0.
			return	moSharedPreferences.getInt("ChatClicked",0);
		}else {
			return 0;
		}
	}
	public void setProfilePicture(String uploaded){
		if (moSharedPreferences != null) {
			SharedPreferences.Editor editor = moSharedPreferences.edit();
			editor.putString("ProfilePicture", uploaded);
			editor.commit();
		}
	}
	public String getProfilePicture(){
		// Uses the key "ProfilePicture", which is separate from the "UserImage" key read by
		// getUserImage, so the two values are stored and cleared independently.
		if (moSharedPreferences != null) {
			return	moSharedPreferences.getString("ProfilePicture",null);
		}else {
			return null;
		}
	}

}
