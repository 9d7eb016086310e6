/*
 * Builds one mixed list, with the on-demand categories first and then every channel. rows holds
 * the same objects in the same order, so a click position tells which kind of row was picked. A
 * category opens ListRecordings with content type 3 and leaves this screen underneath. A channel
 * opens content type 2 for that channel and finishes this screen.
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
 * On Demand home: the on-demand categories, then the channels whose past programmes can be played.
 * The channel given by SELECTED_CHANNEL is the selected row.
 */
public class RecordingsMain extends AppCompatActivity {

    /** Category names (String) and Channels, in list order. */
    private final List<Object> rows = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_main);
        TVServices tvServices = MainActivity.GetTvServices();
        Objects.requireNonNull(getSupportActionBar()).setTitle("On Demand");
        // The default 0 selects the first row unless some channel has id 0.
        int selected = getIntent().getIntExtra("SELECTED_CHANNEL", 0);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (String category : tvServices.GetCategories()) {
            rows.add(category);
            adapter.add(category);
        }
        // The selected row is the number of categories plus the channel's index; for example, 3
        // categories and the matching channel second gives row 4. With no match, row 0 stays
        // selected.
        int selection = 0;
        for (Channel c : tvServices.GetChannels()) {
            if (c.id == selected)
                selection = rows.size();
            rows.add(c);
            adapter.add(c.cnum + "  " + c.name + " - past programmes");
        }
        final ListView list = (ListView) findViewById(R.id.recordings_main_list);
        list.setAdapter(adapter);
        // selection is reassigned in the loop, so the Runnable can only capture it through this
        // final copy, which Java requires.
        final int selectedRow = selection;
        // once the list is in its window, where a D-pad (not touch mode) keeps the selection
        list.post(new Runnable() {
            public void run() {
                list.setSelection(selectedRow);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object row = rows.get(position);
                if (row instanceof Channel) {
                    Channel c = (Channel) row;
                    // ListRecordings' Back comes back here with this channel selected.
                    startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_TYPE, 2).putExtra(ListRecordings.CONTENT_CHANNEL, c.id).putExtra(ListRecordings.CHANNEL_NAME, c.name));
                    finish();
                }
                else
                    startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_TYPE, 3).putExtra(ListRecordings.CONTENT_CATEGORY, (String) row));
            }
        });
    }
}
