/*
 * Shows the account's channels, either all of them or only the favourites, each with the programme
 * on now; a click plays that channel live. channels mirrors the adapter rows, so a click position
 * picks the Channel. Its live path, key and display text go to PlayerActivity as extras, with
 * IsLive set to true.
 */
package com.cytazo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The account's channels, chosen by the "regular" extra: 0 lists all of them, 1 only the
 * favourites. A click plays the channel live.
 */
public class MainChannelList extends AppCompatActivity {

    private final List<Channel> channels = new ArrayList<Channel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_channel_list);
        TVServices tvServices = MainActivity.GetTvServices();
        // Any value other than 1 lists every channel, including a missing extra, which reads as 0.
        int regular = getIntent().getIntExtra("regular", 0);
        Objects.requireNonNull(getSupportActionBar()).setTitle(regular == 1 ? "Favourites" : "Live");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Read once, so every row is judged against the same instant.
        long now = System.currentTimeMillis() / 1000;
        for (Channel c : tvServices.GetChannels()) {
            if (regular == 1 && !c.favourite)
                continue;
            channels.add(c);
            adapter.add(c.cnum + "  " + c.name + "\n" + NowOn(c, now));
        }
        ListView list = (ListView) findViewById(R.id.channel_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Channel c = channels.get(position);
                // content_link and content_key carry the two halves that ParseLivePath split;
                // PlayerActivity joins them again.
                startActivity(new Intent(getApplicationContext(), PlayerActivity.class).putExtra("IsLive", true).putExtra("ChanID", c.id).putExtra("content_link", c.liveUrl).putExtra("content_key", c.live_sec_key).putExtra("ConDisplay", c.cnum + " " + c.name));
            }
        });
    }

    /** The programme running at now (epoch seconds), or an empty text. */
    private String NowOn(Channel c, long now) {
        // Parses entries in order and returns the first whose range [start, end) holds now. For
        // example, start 100 and end 200 match at now 100 but not at now 200. A JSON error ends
        // the scan with an empty text, as does no match.
        try {
            for (int i = 0; i < c.epgArray.length(); i++) {
                ChannelEPG epg = c.ParseEPG(c.epgArray.getJSONObject(i));
                if (epg.startT <= now && now < epg.endT)
                    return epg.formattedEPG;
            }
        } catch (Exception e) {
        }
        return "";
    }
}
