/*
 * Keeps everything in one private SharedPreferences file named "tv". Each server's EPG and
 * on-demand answers get their own key by appending the server id, so id 3 gives "epg3" and
 * "ondemand3". Writes use apply, which updates the values in memory at once and writes them to
 * disk in the background.
 */
package com.cytazo.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps between starts: the user and password, the last EPG and on-demand answers
 * of each server, and the display font.
 */
public class SaveInformation
{
	private final SharedPreferences prefs;

	public SaveInformation(Context ctx)
	{
		prefs = ctx.getSharedPreferences("tv", Context.MODE_PRIVATE);
	}

	public void SaveUserPass(String user, String pass)
	{
		prefs.edit().putString("user", user).putString("pass", pass).apply();
	}

	public String GetUser()
	{
		// An empty text by default, so on a first start TVServices.InitalizeTVInfo stops with
		// ERROR_EMPTY_USER.
		return prefs.getString("user", "");
	}

	public String GetPass()
	{
		return prefs.getString("pass", "");
	}

	public void SaveEPG(int id, String json)
	{
		prefs.edit().putString("epg" + id, json).apply();
	}

	public String GetEPG(int id)
	{
		// null when nothing is saved for that server; TVServices.SavedEPGHash's catch turns that
		// into a null hash.
		return prefs.getString("epg" + id, null);
	}

	public void SaveOnDemandData(int id, String json)
	{
		prefs.edit().putString("ondemand" + id, json).apply();
	}

	public String GetOnDemandData(int id)
	{
		return prefs.getString("ondemand" + id, null);
	}

	public void SaveDisplayFont(int font)
	{
		prefs.edit().putInt("font", font).apply();
	}

	public int GetDisplayFont()
	{
		return prefs.getInt("font", 30);
	}
}
