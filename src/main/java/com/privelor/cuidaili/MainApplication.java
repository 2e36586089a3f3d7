/*
 * Keeps process-wide state for the activities: the service mode, the last location fix, request
 * codes for startActivityForResult and a sign-in record. The record lives in the private
 * "userInfo" SharedPreferences file, so it outlasts the process. Each method re-fetches that file,
 * and every write commits synchronously before returning.
 */
package com.privelor.cuidaili;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application{
	public ArrayList<JSONObject> classArray; 

	public String APP_VERSION = "3.0";

	/**
	 * 0 means the restaurant flow and any other value the hotel flow, as
	 * MainActivity.onClassSelected reads it.
	 */
	public int service_mode = 0;
	public double longitude = 0;
	public double latitude = 0;
	int call_time = 30;
	
	int LOGIN_ACTIVITY = 1;
	int RESTDETAIL_ACTIVITY = 2;
	int HOTELDETAIL_ACTIVITY = 3;
	int FEEDBACK_ACTIVITY = 4;
	
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	public void setUserInfo(JSONObject user_info){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// The flag is staged before parsing. If "name" is missing, signin true, id and phone_num
		// are still committed, while name and point are skipped.
		editor.putBoolean("signin", true);
		try {
			editor.putString("id", user_info.getString("id"));
			editor.putString("phone_num", user_info.getString("phone_num"));
			editor.putString("name", user_info.getString("name"));
			editor.putString("point", user_info.getString("point"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.commit();
	}
	
	public boolean isSignin(){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		return sharedPreferences.getBoolean("signin", false);
	}
	
	public void signout(){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// Only the flag is cleared. The id, phone number and points stay in the file, and the
		// getters keep returning them.
		editor.putBoolean("signin", false);
		editor.commit();
	}
	
	public String getUserID(){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		// Returns "" when no id has been stored.
		return sharedPreferences.getString("id", "");
	}
	
	public String getUserPhonenum(){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		return sharedPreferences.getString("phone_num", "");
	}
	
	public String getUserPoint(){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		return sharedPreferences.getString("point", "");
	}
	
	public void setUserPoint(String point){
		sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putString("point", point);
		editor.commit();
	}

}
