/*
 * Holds one channel from the sign-in answer, plus what its server's EPG adds. SetServerID fills
 * the server fields, ParseLivePath fills the live path and key, and ParseEPG turns one epgArray
 * entry into a ChannelEPG. ParseEPG reads serverLink and id, so SetServerID must run before it or
 * recordingUrl begins with the text "null". Every screen that lists channels reads the fields
 * directly.
 */
package com.cytazo.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One channel of the account, from the sign-in answer. Its server's EPG answer fills the live
 * path, the key and the programmes (epgArray, ordered by start time).
 */
public class Channel
{
	public int id;
	public int cnum;
	public String name;
	public boolean favourite;
	/**
	 * Starts empty, so a channel the EPG never reached shows no current programme and offers
	 * nothing to record.
	 */
	public JSONArray epgArray = new JSONArray();
	public String liveUrl;
	/**
	 * Stays empty until ParseLivePath runs, so a channel without a key plays its bare liveUrl.
	 */
	public String live_sec_key = "";
	public int serverId;
	public String serverLink;

	public Channel(int id, int cnum, String name, boolean favourite)
	{
		this.id = id;
		this.cnum = cnum;
		this.name = name;
		this.favourite = favourite;
	}

	/**
	 * url is "path" or "path?key": the path is played from streamServer, with the key as its query.
	 */
	public void ParseLivePath(String streamServer, String url)
	{
		// Only the first '?' splits the url; any later '?' stays in the key. For example,
		// streamServer "S/" and url "ch5.m3u8?k=1" give q 8, liveUrl "S/ch5.m3u8" and key "k=1".
		int q = url.indexOf('?');
		liveUrl = streamServer + (q < 0 ? url : url.substring(0, q));
		live_sec_key = q < 0 ? "" : url.substring(q + 1);
	}

	public void SetServerID(int id, String server)
	{
		serverId = id;
		serverLink = server;
	}

	/**
	 * One entry of epgArray: name, start and end in epoch seconds, desc.
	 */
	public ChannelEPG ParseEPG(JSONObject json) throws JSONException
	{
		ChannelEPG epg = new ChannelEPG();
		epg.name = json.getString("name");
		epg.startT = json.getLong("start");
		epg.endT = json.getLong("end");
		// Both formats use the default time zone and a 12-hour clock with no AM/PM marker. The
		// text is the weekday, month, day and start time, then " - ", the end time and the name.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d h:mm", Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm", Locale.US);
		// start and end are epoch seconds and Date takes milliseconds, hence the 1000L, which is a
		// long so the product cannot overflow int.
		epg.formattedEPG = sdf.format(new Date(epg.startT * 1000L)) + " - " + sdf2.format(new Date(epg.endT * 1000L)) + " " + epg.name;
		epg.formattedDesc = json.optString("desc");
		// For example, serverLink "L", id 7 and start 1000 give "L/archive/7/1000.m3u8".
		epg.recordingUrl = serverLink + "/archive/" + id + "/" + epg.startT + ".m3u8";
		return epg;
	}
}
