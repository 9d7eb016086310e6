/*
 * Lists every programme still to come on every channel and schedules the clicked one on the
 * account from a background task. channels and programmes are parallel lists, filled in the same
 * order as the adapter rows, so a row's position indexes both. The task adds the recording and
 * then reloads the PVR subscriptions. On success it replaces this screen with the PVR list
 * (content type 0); on failure it shows lasterror in a toast.
 */
package com.cytazo.tv;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Schedules a recording: the programmes still to come on every channel; the one clicked is
 * recorded once, weekly or daily, as the radio buttons say, then the PVR list opens.
 */
public class ConfigurePVR extends AppCompatActivity {

    private TVServices tvServices;
    private final List<Channel> channels = new ArrayList<Channel>();
    private final List<ChannelEPG> programmes = new ArrayList<ChannelEPG>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_pvr);
        tvServices = MainActivity.GetTvServices();
        Objects.requireNonNull(getSupportActionBar()).setTitle("Configure Recording");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Epoch seconds, to match startT. Only programmes that start strictly after now are
        // listed, so one already running is left out.
        long now = System.currentTimeMillis() / 1000;
        for (Channel c : tvServices.GetChannels()) {
            // A parse error on any entry ends that channel's loop, keeping the rows added before
            // it, and the next channel is still read.
            try {
                for (int i = 0; i < c.epgArray.length(); i++) {
                    ChannelEPG epg = c.ParseEPG(c.epgArray.getJSONObject(i));
                    if (epg.startT > now) {
                        channels.add(c);
                        programmes.add(epg);
                        adapter.add("Channel " + c.cnum + " " + epg.formattedEPG);
                    }
                }
            } catch (Exception e) {
            }
        }
        ListView list = (ListView) findViewById(R.id.pvr_programmes);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // pvr_single gives series false. pvr_weekly gives interval 0, and any other
                // choice, single included, gives 1. An empty max field sends 0, and text that is
                // not a number makes Integer.parseInt throw on the main thread.
                int repeat = ((RadioGroup) findViewById(R.id.pvr_repeat)).getCheckedRadioButtonId();
                String max = ((EditText) findViewById(R.id.pvr_max_before_roll)).getText().toString();
                new AddRecordingTask(channels.get(position).id, programmes.get(position), repeat != R.id.pvr_single,
                        repeat == R.id.pvr_weekly ? 0 : 1, max.length() > 0 ? Integer.parseInt(max) : 0).execute();
            }
        });
    }

    private class AddRecordingTask extends AsyncTask<Void, Void, Boolean> {
        private final int cid, interval, max;
        private final ChannelEPG epg;
        private final boolean series;

        AddRecordingTask(int cid, ChannelEPG epg, boolean series, int interval, int max) {
            this.cid = cid;
            this.epg = epg;
            this.series = series;
            this.interval = interval;
            this.max = max;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The PVR list is reloaded even when the add reports failure. If the reload
                // throws, false is returned and its message replaces lasterror, even after a
                // successful add.
                boolean added = tvServices.AddRecording(cid, epg, series, interval, max);
                tvServices.RetrivePVRRecording();
                return added;
            } catch (Exception e) {
                tvServices.lasterror = e.toString();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // finish removes this screen, so Back from the list does not return to it.
                startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_TYPE, 0));
                finish();
            }
            else
                Toast.makeText(ConfigurePVR.this, "Recording failed " + tvServices.lasterror, Toast.LENGTH_LONG).show();
        }
    }
}
