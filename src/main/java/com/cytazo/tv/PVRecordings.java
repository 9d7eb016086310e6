/*
 * Builds one PVR subscription from an element of the "pvr" array in the GetPVR answer, copying its
 * settings and its recordings. Every key read here is required: a missing one throws JSONException
 * and no object is made. isAvailable is fixed at construction to whether at least one recording
 * exists, and recordings keep the answer's order.
 */
package com.cytazo.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One PVR subscription of the account and the recordings that the server made for it.
 * repeatInterval 0 is weekly, any other value daily; times are epoch seconds.
 */
public class PVRecordings
{
	public int recordId;
	public int cid;
	public String show;
	public boolean isAvailable;
	public boolean IsSeries;
	/**
	 * Sent back as AddRecording's interval: 0 weekly, anything else daily. It matters only when
	 * IsSeries is true.
	 */
	public int repeatInterval;
	/**
	 * AddRecording's max: how many recordings a series keeps before the oldest rolls off.
	 */
	public int maxBeforeRoll;
	public long startepoch, endepoch;
	public List<PVRRecording> listRecordings = new ArrayList<PVRRecording>();

	public static class PVRRecording
	{
		/** "<subscription>.<start epoch seconds>" */
		public String recid;
		public String link;
		public String key;
	}

	public PVRecordings(JSONObject json) throws JSONException
	{
		recordId = json.getInt("id");
		cid = json.getInt("cid");
		show = json.getString("show");
		IsSeries = json.getBoolean("series");
		repeatInterval = json.getInt("interval");
		maxBeforeRoll = json.getInt("max");
		startepoch = json.getLong("start");
		endepoch = json.getLong("end");
		JSONArray rec = json.getJSONArray("rec");
		for (int i = 0; i < rec.length(); i++)
		{
			PVRRecording r = new PVRRecording();
			r.recid = rec.getJSONObject(i).getString("recid");
			r.link = rec.getJSONObject(i).getString("link");
			r.key = rec.getJSONObject(i).getString("key");
			listRecordings.add(r);
		}
		isAvailable = listRecordings.size() > 0;
	}
}
