/*
 * Holds the signed-in account for every screen and talks to the service through Post, which adds
 * the user, the key and the command name to each request. InitalizeTVInfo must come first: it
 * signs in, builds channels and servers, and sets TV_LOADING. The other loaders then run, and
 * UpdateOnDemandToken ends the load with TV_READY. The lists are built aside and replaced whole,
 * so a reader sees either the old list or the new one, and state is volatile so other threads see
 * its latest value.
 */
package com.cytazo.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account that every screen shares: sign-in at the service address (R.string.service_url),
 * then the profile, the EPG of each Server, the PVR subscriptions, the on-demand shows and their
 * tokens. state tells the screens how far it got; errors are negative.
 */
public class TVServices
{
	/**
	 * Negative codes are failures and 0 to 3 are the steps of a load, so a negative state means
	 * the load stopped.
	 */
	public static final int ERROR_OPENED_LOGINPAGE = -4;
	public static final int ERROR_CONNECTION_ERROR = -3;
	public static final int INVALID_USER_PASS = -2;
	public static final int ERROR_EMPTY_USER = -1;
	public static final int TV_EMPTY_DATA = 0;
	public static final int TV_LOGIN_STARTED = 1;
	public static final int TV_LOADING = 2;
	public static final int TV_READY = 3;

	public Context ctx;
	public SaveInformation saver;
	public volatile int state = TV_EMPTY_DATA;
	public String lasterror = "";
	/**
	 * Milliseconds since the epoch, set only when a load reaches TV_READY.
	 */
	public long lastUpdate;
	public String mUser, mPass;
	/**
	 * Sent as "mobile" with the Login command.
	 */
	public boolean LoginMobile;
	/** File names in ctx.getFilesDir(), null when the profile has no such image. */
	public String proflivepic, profondemandpic, profpvrpic, proffavpic, proflogomain, profbackpic;

	/** The account's key from the sign-in, sent as "sec" with its other commands. */
	private String key;
	private List<Server> servers = new ArrayList<Server>();
	private List<Channel> channels = new ArrayList<Channel>();
	/**
	 * null until the first RetrivePVRRecording, so GetPVRRecordings can return null; findRecording
	 * checks for it.
	 */
	private List<PVRecordings> recordings;
	private OnDemand onDemand = new OnDemand();

	public TVServices(Context context)
	{
		// Keeps the application context, so this shared object holds on to no screen.
		ctx = context.getApplicationContext();
		saver = new SaveInformation(ctx);
		mUser = saver.GetUser();
		mPass = saver.GetPass();
	}

	public int GetState()
	{
		return state;
	}

	/**
	 * Signs in and builds the account's servers and channels from the answer. Returns true, with
	 * the state TV_LOADING, when the rest of the account can be loaded.
	 */
	public boolean InitalizeTVInfo() throws JSONException
	{
		if (mUser == null || mUser.length() == 0)
		{
			state = ERROR_EMPTY_USER;
			return false;
		}
		state = TV_LOGIN_STARTED;
		// With key null, org.json's put drops "sec", so the Login request carries no earlier key.
		key = null;
		JSONObject json;
		try
		{
			// Any failure inside Post, including an answer without the expected "sec", becomes
			// ERROR_CONNECTION_ERROR with its text in lasterror.
			json = Post("Login", new JSONObject().put("pass", mPass).put("mobile", LoginMobile));
		}
		catch (Exception e)
		{
			lasterror = e.toString();
			state = ERROR_CONNECTION_ERROR;
			return false;
		}
		// A missing "sta" throws JSONException out of this method and leaves state at
		// TV_LOGIN_STARTED.
		if (!json.getString("sta").equals("success"))
		{
			state = INVALID_USER_PASS;
			return false;
		}
		key = json.getString("key");

		// channels is replaced before the servers are read, so a JSON error in "servers" leaves
		// the new channels and key with the old servers, and state stays TV_LOGIN_STARTED.
		List<Channel> chans = new ArrayList<Channel>();
		JSONArray array = json.getJSONArray("channels");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject c = array.getJSONObject(i);
			chans.add(new Channel(c.getInt("id"), c.getInt("num"), c.getString("name"), c.getBoolean("fav")));
		}
		channels = chans;

		List<Server> list = new ArrayList<Server>();
		array = json.getJSONArray("servers");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject s = array.getJSONObject(i);
			list.add(new Server(this, s.getString("id"), s.getString("url"), s.getString("apptoken"), s.getString("key"),
					s.getString("port"), s.getString("stream"), s.getString("account"), mUser, false));
		}
		servers = list;
		state = TV_LOADING;
		return true;
	}

	/** Stores the profile's images as files for MainActivity. */
	public void GetProfile() throws Exception
	{
		// "pics" is required; each image in it is optional.
		JSONObject pics = Post("GetProfile", new JSONObject()).getJSONObject("pics");
		proflivepic = SavePicture(pics, "live");
		profondemandpic = SavePicture(pics, "ondemand");
		profpvrpic = SavePicture(pics, "pvr");
		proffavpic = SavePicture(pics, "fav");
		proflogomain = SavePicture(pics, "logo");
		profbackpic = SavePicture(pics, "back");
	}

	private String SavePicture(JSONObject pics, String name) throws Exception
	{
		// A null return means no file was written for that image.
		if (!pics.has(name))
			return null;
		String file = "profile_" + name + ".png";
		// MODE_PRIVATE replaces any earlier file of the same name, so a new sign-in overwrites the
		// old profile images.
		FileOutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
		out.write(Base64.decode(pics.getString(name), Base64.DEFAULT));
		out.close();
		return file;
	}

	/**
	 * Each server's EPG comes from the saved answer while the server's hash matches the hash
	 * saved in it, else from the server. fromNetwork skips the saved answer.
	 */
	public void UpdateEPG(boolean fromNetwork)
	{
		for (Server s : servers)
		{
			String hash = s.GetHash();
			// && evaluates left to right and stops early, so PrepareUsingData runs only when the
			// saved hash matches; GetFullEPG runs for every other server.
			if (!fromNetwork && hash != null && hash.equals(SavedEPGHash(s.id)) && s.PrepareUsingData())
				continue;
			s.GetFullEPG(fromNetwork, saver);
		}
	}

	private String SavedEPGHash(int serverId)
	{
		try
		{
			// A missing saved answer, bad JSON or no "hash" all give null, and a non-null server
			// hash never equals null.
			return new JSONObject(saver.GetEPG(serverId)).getString("hash");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void RetrivePVRRecording() throws Exception
	{
		// The new list replaces the old one only after every entry parses, so a failure keeps the
		// earlier subscriptions.
		JSONArray array = Post("GetPVR", new JSONObject()).getJSONArray("pvr");
		List<PVRecordings> list = new ArrayList<PVRecordings>();
		for (int i = 0; i < array.length(); i++)
			list.add(new PVRecordings(array.getJSONObject(i)));
		recordings = list;
	}

	public List<PVRecordings> GetPVRRecordings()
	{
		return recordings;
	}

	public PVRecordings findRecording(int recId)
	{
		if (recordings != null)
			for (PVRecordings r : recordings)
				if (r.recordId == recId)
					return r;
		return null;
	}

	/**
	 * Schedules epg on channel cid: once, or as a series (interval 0 weekly, else daily) keeping
	 * max recordings before the oldest rolls off.
	 */
	public boolean AddRecording(int cid, ChannelEPG epg, boolean series, int interval, int max) throws Exception
	{
		JSONObject json = new JSONObject().put("cid", cid).put("show", epg.name).put("start", epg.startT).put("end", epg.endT)
				.put("series", series).put("interval", interval).put("max", max);
		// Returns true only when "sta" is "success"; a missing "sta" throws instead.
		return Post("AddPVR", json).getString("sta").equals("success");
	}

	/**
	 * Deletes the subscription on the server in the background, then opens the PVR list anew in
	 * place of context.
	 */
	public void DeleteRecording(final Context context, final int recId)
	{
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// doInBackground runs off the main thread and onPostExecute runs on it, so the
				// network calls never block the screen.
				try {
					Post("DeletePVR", new JSONObject().put("rec", recId));
					RetrivePVRRecording();
					return true;
				} catch (Exception e) {
					lasterror = e.toString();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// The list opens whether or not the delete worked; a failure only records its
				// message in lasterror.
				context.startActivity(new Intent(context, ListRecordings.class).putExtra(ListRecordings.CONTENT_TYPE, 0));
				if (context instanceof Activity)
					((Activity) context).finish();
			}
		}.execute();
	}

	public void UpdateOnDemand() throws JSONException
	{
		// Built aside and assigned at the end, so a JSON error in any server's answer keeps the
		// previous shows. Servers whose GetListShows is false, and null answers, are skipped.
		OnDemand shows = new OnDemand();
		for (Server s : servers)
		{
			if (!s.GetListShows())
				continue;
			JSONObject json = s.DownloadOnDemand();
			if (json != null)
				shows.Add(json, s.id);
		}
		onDemand = shows;
	}

	/** The last step of a load: the servers' tokens, then TV_READY. */
	public void UpdateOnDemandToken()
	{
		// TV_READY is set after the loop whatever each server did.
		for (Server s : servers)
			s.GetOnDemandToken();
		lastUpdate = System.currentTimeMillis();
		state = TV_READY;
	}

	public List<OnDemand.OnDemandItem> GetShows(String category)
	{
		return onDemand.GetShows(category);
	}

	public List<String> GetCategories()
	{
		return onDemand.GetCategories();
	}

	/** The on-demand link of a server, with its token as the query string. */
	public String GetServerLinkById(int serverId)
	{
		for (Server s : servers)
			if (s.id == serverId)
				return s.ServerLink + "?token=" + s.token;
		return null;
	}

	public String GetServerLink(int cid)
	{
		// null for an unknown channel, and also when SetServerID never ran for it.
		Channel c = GetChannel(cid);
		return c == null ? null : c.serverLink;
	}

	public Channel GetChannel(int cid)
	{
		for (Channel c : channels)
			if (c.id == cid)
				return c;
		return null;
	}

	public List<Channel> GetChannels()
	{
		return channels;
	}

	/** Negative values are the home screen's voice commands; other words give 0. */
	public int FindMatchingCommand(String word)
	{
		// Locale.US lowers case the same way on every device, so "Favorites" gives -5 and "tv"
		// gives 0.
		switch (word.toLowerCase(Locale.US))
		{
			case "live":
			case "channels":
				return -3;
			case "demand":
			case "ondemand":
				return -2;
			case "pvr":
			case "recordings":
				return -4;
			case "favourites":
			case "favorites":
				return -5;
		}
		return 0;
	}

	/** Sends one command to the service address; the answer must carry the service's "sec". */
	private JSONObject Post(String com, JSONObject json) throws Exception
	{
		// These puts change the caller's object and replace any keys of the same names, so a
		// command cannot send its own "ver", "com", "id", "sec" or "user".
		json.put("ver", "1.00");
		json.put("com", com);
		json.put("id", mUser);
		json.put("sec", key);
		json.put("user", mUser);
		MyHttpClient client = new MyHttpClient(true, ctx, ctx.getString(R.string.service_url) + "/IPTVWebServices/WorkerWebServices.php");
		DataOutputStream wr = new DataOutputStream(client.GetOutputStream());
		// The body is "json=" followed by the JSON text, not URL-encoded. writeBytes keeps only
		// the low eight bits of each char.
		wr.writeBytes("json=" + json);
		wr.close();
		// A status other than 200 throws before the body is read.
		if (client.GetResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + client.GetResponseCode());
		BufferedReader in = new BufferedReader(new InputStreamReader(client.GetInputStream()));
		StringBuilder response = new StringBuilder();
		String line;
		// readLine drops the line breaks, which leaves the JSON unchanged because they fall
		// between its tokens.
		while ((line = in.readLine()) != null)
			response.append(line);
		in.close();
		JSONObject answer = new JSONObject(response.toString());
		// Every answer must carry "sec" equal to this fixed value, or it is refused with an
		// IOException; a missing "sec" throws JSONException.
		if (!answer.getString("sec").equals("982d6f71cb0af61d78abb6244b99a48a8769a099"))
			throw new IOException("Invalid answer");
		return answer;
	}
}
