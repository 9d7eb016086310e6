/*
 * Collects the shows from each server's on-demand answer into one list, tagging each show with its
 * server. Category questions are answered by splitting each item's type on commas. Categories are
 * worked out on every call and never stored, so GetShows and GetCategories each rescan every item.
 */
package com.cytazo.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-demand shows of all servers. An item's type is a comma-separated list of categories.
 */
public class OnDemand
{
	public List<OnDemandItem> items = new ArrayList<OnDemandItem>();

	public static class OnDemandItem
	{
		public String name, season, number, progType, type, desc, TMSId;
		public long start;
		public int ServerID;
	}

	/** Adds the shows of one server's GetOnDemand answer. */
	public void Add(JSONObject json, int serverId) throws JSONException
	{
		// "shows" and each show's "name" and "tmsid" are required; a missing one throws
		// JSONException and keeps the items already added from this answer. Other fields fall back
		// to an empty text or 0.
		JSONArray shows = json.getJSONArray("shows");
		for (int i = 0; i < shows.length(); i++)
		{
			JSONObject show = shows.getJSONObject(i);
			OnDemandItem item = new OnDemandItem();
			item.name = show.getString("name");
			item.season = show.optString("season");
			item.number = show.optString("number");
			item.start = show.optLong("start");
			item.progType = show.optString("progType");
			item.type = show.optString("type");
			item.desc = show.optString("desc");
			item.TMSId = show.getString("tmsid");
			item.ServerID = serverId;
			items.add(item);
		}
	}

	public List<OnDemandItem> GetShows(String category)
	{
		List<OnDemandItem> list = new ArrayList<OnDemandItem>();
		// Matching is exact and case-sensitive after trimming. For example, type "Drama, Comedy"
		// gives "Drama" and "Comedy", so GetShows("Comedy") includes the item and
		// GetShows("comedy") does not.
		for (OnDemandItem item : items)
			if (GetCategories(item).contains(category))
				list.add(item);
		return list;
	}

	/** Every category of every item, each once, in the order first seen. */
	public List<String> GetCategories()
	{
		List<String> list = new ArrayList<String>();
		// Duplicates are found by exact text, so "News" and "news" both appear.
		for (OnDemandItem item : items)
			for (String category : GetCategories(item))
				if (!list.contains(category))
					list.add(category);
		return list;
	}

	private static List<String> GetCategories(OnDemandItem item)
	{
		List<String> list = new ArrayList<String>();
		// type is never null because optString gives an empty text for a missing key. Empty
		// pieces, as from ",," or a trailing comma, are dropped.
		for (String category : item.type.split(","))
			if (category.trim().length() > 0)
				list.add(category.trim());
		return list;
	}
}
