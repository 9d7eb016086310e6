/*
 * Represents one backend account and talks to it through JSON commands that are posted to
 * WorkerWebServices.php, using the account fields set in the constructor. Each public call builds
 * a request with "ver", "com", "id", "sec" and "user", then sends it through postDataPrivate. A
 * reply is accepted only when its "sec" equals a fixed value and its "sta" is "success". The EPG
 * path has two routes: GetFullEPG downloads and saves the data through parent.saver, and
 * PrepareUsingData rebuilds the same state from that saved copy. Both routes end in ParseEPG,
 * which fills orderChannels and updates the parent's Channel objects. The order field doubles as a
 * reachability flag.
 */
package com.cytazo.tv;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server
{
	public int id;
	public String ServerUrl;
	public String Username;
	public String AccountID;
	public String key;
	public String streamServer;
	public String ServerLink;
	public String token;
	public int order;
	public String type;
	public String name;
	public boolean simulator;
	/**
	 * Holds Integer channel ids in the order of the "chan" array, and index j lines up with the
	 * j-th "url" and "rl" entries. It stays null until ParseEPG runs, and ServerHasChannel then
	 * returns false.
	 */
	public List orderChannels;

	public TVServices parent;
	public Server(TVServices parent, String id, String ServerUrl, String AppToken, String key, String StreamPort, String streamServer, String AccountID, String username, boolean simulator)
	{
		this.parent = parent;
		
		// A non-numeric id throws NumberFormatException here, so the constructor fails.
		this.id = Integer.parseInt(id);
		this.ServerUrl = ServerUrl;
		this.Username = username;
		this.AccountID = AccountID;
		this.key = key;
		
		if (streamServer.length() > 0) this.streamServer = "http://" + streamServer + "/";
		else this.streamServer = "";
		
		ServerLink = this.ServerUrl.replace("https://", "http://") + "/live/OnDemand.php";
	}
	
	public void SetServerUnreachable()
	{
		// Any negative order means unreachable. The field starts at 0, so a fresh server counts as
		// reachable.
		order = -1;
	}
	
	public boolean IsReachable()
	{
		return order >= 0;
	}

	public boolean ServerHasChannel(int ChannelID)
	{
		if (orderChannels == null) return false;
		for (int i = 0; i < orderChannels.size(); i++)
			if ((Integer) orderChannels.get(i) == ChannelID)
				return true;
		
		return false;
	}

	public boolean GetListShows()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("ver", "1.00");
			json.put("com", "GetListShows");
			json.put("id", AccountID);
			json.put("sec", key);
			json.put("user", Username);
			
			String result = this.postDataPrivate(ServerUrl + "/IPTVWebServices/WorkerWebServices.php", json.toString());
			// Null covers both an exception during the request and a non-200 reply.
			if (result == null) return false;
			
			try
			{
				json = new JSONObject(result);
				String sec = json.getString("sec");
				
				// The reply's status is trusted only after its "sec" field matches this fixed
				// value.
				if (! sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return false;
				String status = json.getString("sta");

				if (status.equals("success")) return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean GetOnDemandToken()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("ver", "1.00");
			json.put("com", "GetOnDemandToken");
			json.put("id", AccountID);
			json.put("sec", key);
			json.put("user", Username);
			
			String result = this.postDataPrivate(ServerUrl + "/IPTVWebServices/WorkerWebServices.php", json.toString());
			if (result == null) return false;
			
			try
			{
				json = new JSONObject(result);
				String sec = json.getString("sec");
				
				if (! sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return false;
				if (json.getString("sta").equals("success"))
				{
					// The token is replaced only on success, so a failed call leaves the previous
					// token in place.
					token = json.getString("token");
					return true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	private String postDataPrivate(String Url, String json) throws IOException
	{
		String result = null;
		try
		{
			MyHttpClient client = new MyHttpClient(true, parent.ctx, Url);			
			DataOutputStream wr = new DataOutputStream(client.GetOutputStream());
			// The body is "json=" followed by the raw JSON text, written as bytes without URL
			// encoding.
			wr.writeBytes("json=" + json);
			
			wr.flush();
			wr.close();

			int responseCode = client.GetResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.GetInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
		 
				// readLine strips line breaks, so a multi-line reply is joined into a single
				// string without them.
				while ((inputLine = in.readLine()) != null)
				{
					response.append(inputLine);
				}
				in.close();
				result = response.toString();
			}
		}
		catch (Exception e) {}
		
		return result;
	}
	
	public String GetHash()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("ver", "1.00");
			json.put("com", "GetEPGHash");
			json.put("id", AccountID);
			json.put("sec", key);
			json.put("user", Username);

			String result = this.postDataPrivate(ServerUrl + "/IPTVWebServices/WorkerWebServices.php", json.toString());
			if (result == null) return null;

			try
			{
				json = new JSONObject(result);
				String sec = json.getString("sec");

				if (!sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return null;

				if (json.getString("sta").equals("success")) return json.getString("value");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
		}
		return null;		
	}
	
	/**
	 * The request uses the baseUrl, key and id arguments rather than the matching fields; only
	 * Username comes from the object.
	 */
	public JSONObject DownloadFullEPG(String baseUrl, String key, String id, boolean simulator)
	{
		JSONObject epgJSON;
		JSONObject json = new JSONObject();
		try
		{
			json.put("ver", "1.00");
			json.put("com", "GetEPG");
			json.put("id", id);
			json.put("sec", key);
			json.put("user", Username);

			String jsonString = this.postDataPrivate(baseUrl + "/IPTVWebServices/WorkerWebServices.php", json.toString());
			if (jsonString == null) return null;

			epgJSON = new JSONObject(jsonString);
			String sec = epgJSON.getString("sec");

			if (!sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return null;
			if (epgJSON.getString("sta").equals("success"))
			{
				// The raw reply text is saved under this server's id, so PrepareUsingData can
				// later rebuild the same state without the network.
				parent.saver.SaveEPG(this.id, jsonString);
				return epgJSON;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}	

	// "url" and "rl" entries are matched by index to the channel ids listed in "chan"
	private boolean ParseEPG(JSONObject json) throws Exception
	{	
		JSONArray channel_array = json.getJSONArray("chan");
		// Each parse replaces the previous list instead of appending to it.
		orderChannels = new ArrayList(100);
		
		if (channel_array != null && channel_array.length() > 0)
		{
			for (int j=0; j < channel_array.length(); j++)
			{
				String value = channel_array.getString(j);
				Integer channel_id = Integer.parseInt(value);
				orderChannels.add(channel_id);
			}
		}
		
		String server = ServerUrl.replace("https://", "http://");
		JSONArray url_array = json.getJSONArray("url");
		if (url_array != null && url_array.length() > 0)
		{
			for (int j=0; j < url_array.length(); j++)
			{
				String url = url_array.getString(j);
				// Entries are matched by index, so with "chan" ["5","7"] and "url" ["a","b"],
				// channel 7 gets "b". A "url" array longer than "chan" throws here, and the
				// callers catch it.
				int channel_id = (Integer) orderChannels.get(j);
				Channel chan = parent.GetChannel(channel_id);
				if (chan != null)
				{
					if (streamServer.length() > 0)
						chan.ParseLivePath(streamServer, url);
					else
					{
						chan.liveUrl = server + "/" + url;
						chan.live_sec_key = "";
					}
					
					chan.SetServerID(id, server);
				}
			}
		}

		JSONArray epg_list = json.getJSONArray("rl");
		if (epg_list != null && epg_list.length() > 0)
		{
			for (int j=0; j < epg_list.length(); j++)
			{
				Object obj = epg_list.get(j);
				int channel_id = (Integer) orderChannels.get(j);
				Channel chan = parent.GetChannel(channel_id);
				if (chan != null)
				{
					// Each "rl" entry must be a JSONArray, or the cast throws and the whole parse
					// fails.
					chan.epgArray = (JSONArray) obj;
				}
			}
		}
		return true;
	}

	public boolean PrepareUsingData()
	{
		String jsonString;
		JSONObject json;
		try
		{
			// Missing or malformed saved data throws, and the catch below turns that into a plain
			// false.
			jsonString = parent.saver.GetEPG(id);
			json = new JSONObject(jsonString);
			String sec = json.getString("sec");

			if (! sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return false;
			if (json.getString("sta").equals("success"))
			{
				return ParseEPG(json);
			}
			return false;
		}
		catch(Exception e) {}

		return false;
	}	
	
	public boolean GetFullEPG(boolean fromNetwork, SaveInformation saver)
	{
		try
		{
			// Any download failure, parse failure or exception marks the server unreachable
			// through SetServerUnreachable.
			JSONObject json = DownloadFullEPG(this.ServerUrl, this.key, this.AccountID, fromNetwork);

			if (json == null)
			{
				SetServerUnreachable();
				return false;
			}
			return ParseEPG(json);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		SetServerUnreachable();
		
		return false;
	}
	
	public JSONObject DownloadOnDemand()
	{
		JSONObject json;
		// A valid cached copy is returned without any network call. A cached copy whose "sec" does
		// not match returns null at once rather than falling back to the network.
		String val = parent.saver.GetOnDemandData(id);
		if (val != null && ! val.isEmpty())
		{
			try
			{
				json = new JSONObject(val);
				String sec = json.getString("sec");

				if (! sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return null;
				if (json.getString("sta").equals("success"))
				{
					return json;
				}
			}
			catch(Exception e) {}
		}
		
		json = new JSONObject();
		try
		{
			json.put("ver", "1.00");
			json.put("com", "GetOnDemand");
			json.put("id", Username);
			json.put("sec", key);
			json.put("user", Username);

			String jsonString = this.postDataPrivate(this.ServerUrl + "/IPTVWebServices/WorkerWebServices.php", json.toString());
			if (jsonString == null) return null;
			
			// An empty reply body is treated like a failed request.
			if (jsonString.length() <= 0) return null;
			
			try
			{
				json = new JSONObject(jsonString);
				String sec = json.getString("sec");

				if (! sec.equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) return null;
				if (json.getString("sta").equals("success"))
				{
					// Only successful replies are cached, and the next call then returns that
					// cached copy.
					parent.saver.SaveOnDemandData(this.id, jsonString);
					return json;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;		
	}	
}
