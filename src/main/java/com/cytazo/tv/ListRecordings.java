/*
 * Shows one of five lists chosen by the CONTENT_TYPE extra: PVR recording schedules (0), the
 * recordings of one schedule (1), finished programmes of one channel (2), on-demand items of a
 * category grouped by show (3), or the items of one such show (4). onCreate reads the extras into
 * fields, and UpdateView refills one shared RecordingListAdapter from TVServices, filtered by the
 * voice-search Sentence when a search is on. The adapter draws each row according to the runtime
 * class of its item. Clicks and D-pad keys go to handleSelectedItem or AskDeleteItem, which start
 * the player, the PVR setup screen, or this activity again with another type. The font size stored
 * in tvServices.saver sets the text size, and UpdateFonts needs the adapter that UpdateView
 * creates.
 */
package com.cytazo.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListRecordings extends AppCompatActivity {

    /**
     * Taken from MainActivity in onCreate; every list lookup, link lookup and deletion goes
     * through it.
     */
    private TVServices tvServices;

    /**
     * Intent extra keys. onCreate reads them, and this activity writes them when it starts itself
     * with type 1 or type 4.
     */
    public static final String CHANNEL_NAME = "channel_name";
    public static final String REC_ID = "rec_id";

    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_CHANNEL = "channel";
    public static final String CONTENT_CATEGORY = "category";
    public static final String ONDEMAND_SHOWNAME = "ondemand_show";

    /**
     * Public so the adapter can read them on each getView. The font value is a dip text size, and
     * UpdateFonts recomputes all three from the saved font and the orientation.
     */
    public int S30minuteFont, S30minuteWidth, S30minuteHeight;
    /**
     * List mode 0 to 4 from the CONTENT_TYPE extra. It picks the data source in UpdateView, the
     * click action in handleSelectedItem and the target of the back key.
     */
    private int type;

    private RecordingListAdapter sampleAdapter;

    /**
     * Starts as portrait and changes only in onConfigurationChanged, so the device's real
     * orientation at launch is not read.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Set only for type 2, and only when the passed channel number is positive. The back key
     * passes it to RecordingsMain.
     */
    private int channelid;
    private int rec_id;

    /**
     * category is used by types 3 and 4; ondemandshowname is the name prefix that type 4 filters
     * on.
     */
    private String category, ondemandshowname;

    //Search Capability
    private static final int SPEECH_REQUEST_CODE = 0;
    /**
     * Holds the current search words; while searchIsOn is true, UpdateView keeps only the entries
     * it matches.
     */
    Sentence sentence;

    /**
     * Create Search Intent
     */
    private void displaySpeechRecognizer() {
        // Free-form speech input; the result comes back to onActivityResult under
        // SPEECH_REQUEST_CODE.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /**
     * Handle Search Intent Response
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only the first recognition hypothesis is used.
                List<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                String spokenText = results.get(0);
                // Splits on runs of whitespace, so "evening  news" becomes ["evening", "news"].
                // The list is then rebuilt with these words as the filter.
                String[] word = spokenText.split("\\s+");
                sentence.Init(word);

                UpdateView();
            }
        }
        // Called for every request code, including the speech request handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //End Search Capability

    public class PVRec
    {
        /**
         * Row model built by UpdateView for types 0 and 1. show is the title line and desc the
         * second line. link and key are used for playback in type 1. recordId is the schedule id
         * used for deletion and for opening type 1.
         */
        public String show, link, desc, key;
        /**
         * Epoch seconds; they are multiplied by 1000 before being turned into a Date.
         */
        public long startT, endT;
        /**
         * interval 0 is shown as Weekly and any other value as Daily.
         */
        public int recordingsBeforeRoll, interval, channum, recordId;
        public boolean IsSeries, IsAvailable;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation must be stored before UpdateFonts, because the portrait font reduction
        // depends on it.
        this.orientation = newConfig.orientation;
        UpdateFonts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_recordings);
        sentence = new Sentence();
        tvServices = MainActivity.GetTvServices();

        Intent intent = getIntent();

        // Needs extras to be present; if CONTENT_TYPE is missing, getInt returns 0 and the PVR
        // list is shown.
        type = intent.getExtras().getInt(CONTENT_TYPE);

        if (type == 0)
        {
            Objects.requireNonNull(getSupportActionBar()).setTitle("PVR");
        }
        else if (type == 1)
        {
            // Schedule id that UpdateView passes to findRecording to list its recordings.
            rec_id = intent.getExtras().getInt(REC_ID);
            Objects.requireNonNull(getSupportActionBar()).setTitle("PVR");
        }
        else if (type == 2)
        {
            int cid = intent.getExtras().getInt(CONTENT_CHANNEL);
            String cname = intent.getExtras().getString(CHANNEL_NAME);
            // When cid is 0 or less, channelid keeps its default of 0, but the title still shows
            // cid.
            if (cid > 0)
                channelid = cid;
            Objects.requireNonNull(getSupportActionBar()).setTitle(cid + " " + cname);
        }
        else if (type == 3)
        {
            category  = intent.getExtras().getString(CONTENT_CATEGORY);
            Objects.requireNonNull(getSupportActionBar()).setTitle("Category");
        }
        else if (type == 4)
        {
            category  = intent.getExtras().getString(CONTENT_CATEGORY);
            ondemandshowname  = intent.getExtras().getString(ONDEMAND_SHOWNAME);
            Objects.requireNonNull(getSupportActionBar()).setTitle("Shows");
        }

        // Must run before UpdateFonts below, since it creates sampleAdapter, which UpdateFonts
        // notifies.
        UpdateView();

        ListView menuList = findViewById(R.id.mainlist);
        menuList.setOnItemClickListener(listClickListener);

        menuList.setOnItemSelectedListener(listSelectedListener);

        // A long press opens the font-size menu for the pressed row; returning true stops a normal
        // click from also firing.
        menuList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ShowFontSizeMenu(view);

                return true;
            }
        });

        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        S30minuteFont = tvServices.saver.GetDisplayFont();
        UpdateFonts();
    }

    /**
     * Derives the row scale from the saved font. Example: saved 33 in portrait becomes 28, so w =
     * 5 and 5/23 ≈ 0.22, which is raised to 0.5, giving 90 × 30. Saved 46 in landscape gives w =
     * 23, scale 1.0 and 180 × 60.
     */
    public void UpdateFonts()
    {
        S30minuteFont = tvServices.saver.GetDisplayFont();

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Portrait reduces the font by 5 only when it is above 10, so a saved font of 10 stays
            // 10.
            if (S30minuteFont > 10)
                S30minuteFont = S30minuteFont - 5;
        }

        double w,h;

        w = S30minuteFont - 23;
        h = 23;
        double relative_size = w / h;

        if (relative_size < 0.5)
            relative_size = 0.5;

        this.S30minuteWidth = (int)(180 * relative_size);
        this.S30minuteHeight = (int)(60 * relative_size);

        // Makes the list call getView again, which reads the new size fields.
        sampleAdapter.notifyDataSetChanged();
    }

    public void ShowFontSizeMenu(View view) {

        // The popup is anchored on the given row view; its items come from font_size_menu and are
        // handled by MenuOnItemClickListener.
        PopupMenu popup = new PopupMenu(this, view, 0);
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.font_size_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(MenuOnItemClickListener);
        popup.show();
    }

    /**
     * Both items start from the saved font rather than from S30minuteFont, which may hold the
     * portrait-reduced value. They store the new value, then reapply it. Increase has no upper
     * limit; reduce stops at 10, so saved 12 becomes 7 and then 10. Every path returns false.
     */
    PopupMenu.OnMenuItemClickListener MenuOnItemClickListener = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            switch (item.getItemId()) {
                case R.id.IncFont:
                    S30minuteFont = tvServices.saver.GetDisplayFont();
                    S30minuteFont = S30minuteFont + 5;
                    tvServices.saver.SaveDisplayFont(S30minuteFont);
                    UpdateFonts();
                    return false;

                case R.id.RedFont:
                    S30minuteFont = tvServices.saver.GetDisplayFont();
                    S30minuteFont = S30minuteFont - 5;
                    if (S30minuteFont < 10)
                        S30minuteFont = 10;

                    tvServices.saver.SaveDisplayFont(S30minuteFont);
                    UpdateFonts();
                    return false;
            }

            return false;
        }
    };

    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    View.OnClickListener handleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The cast needs the view's tag to hold an Integer list position.
            if (v instanceof TextView) {
                int pos = (Integer) v.getTag();
                handleSelectedItem(pos);
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back first clears an active search and shows the full list again. Only with no search
        // does it leave: type 0 returns to MainActivity, type 1 returns to the type 0 list, type 2
        // returns to RecordingsMain with its channel, and other types just finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sentence.searchIsOn()) {
                sentence.Clear();
                UpdateView();
                return true;
            }
            if (type == 0) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            else if (type == 1) {
                startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(CONTENT_TYPE, 0));
                finish();
            }
            else if (type == 2) {
                startActivity(new Intent(this, RecordingsMain.class).putExtra("SELECTED_CHANNEL", channelid));
                finish();
            }
            else {
                finish();
            }
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BOOKMARK:
                // getSelectedView returns null when no row has focus, for example in touch mode,
                // and then no menu is shown.
                View view = ((ListView) findViewById(R.id.mainlist)).getSelectedView();

                if (view != null)
                {
                    ShowFontSizeMenu(view);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:

                // Consumes only the key-up event, so up and down never reach super.onKeyUp.
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_LEFT:

                // In type 0, position 0 is the "Configure Recording" row and leaves the screen,
                // while any later row asks to delete that schedule. An invalid position (-1) does
                // nothing.
                if (type == 0) {
                    int pos = ((ListView) findViewById(R.id.mainlist)).getSelectedItemPosition();
                    if (pos == 0)
                        finish();
                    else if (pos > 0) {
                        // delete recording
                        AskDeleteItem(pos);
                    }
                }
                else
                    finish();
                break;

            // Starts voice search; the result is handled by onActivityResult.
            case KeyEvent.KEYCODE_SEARCH:
                displaySpeechRecognizer();
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Rewind finishes the activity and then falls through to super.onKeyUp.
                finish();
        }

        // Keys handled above with break, plus unhandled keys, still reach the default handling.
        return super.onKeyUp(keyCode, event);
    }

    public void AskDeleteItem (int pos)
    {
        // Only PVRec rows can be deleted; the String header row is ignored.
        Object pvrec = sampleAdapter.getItem(pos);
        if (pvrec instanceof PVRec) {
            PVRec item = (PVRec) pvrec;
            createAlert(item.show + "\nDelete Recording ?", 0, item.recordId, tvServices);
        }
    }

    /**
     * Only action 0 does anything on Yes: it asks TVServices to delete recId and shows a toast.
     * The list is not rebuilt here. The dialog cannot be cancelled by touch or back, so the user
     * must pick Yes or No.
     */
    public void createAlert(String message, final int action, int recId, TVServices tvServices) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ListRecordings.this);
        builder.setTitle("");
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (action == 0) {
                                    tvServices.DeleteRecording(ListRecordings.this, recId);
                                    Toast.makeText(ListRecordings.this, "Delete Recording ... ", Toast.LENGTH_LONG).show();
                                }


                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the list for the current type and search. The adapter is created once and reused,
     * cleared, refilled, and attached again at the end.
     */
    private void UpdateView() {

        if (sampleAdapter == null)
            sampleAdapter = new RecordingListAdapter(this, this);
        // rebuild the list from scratch so search results replace the previous entries
        sampleAdapter.clear();
        if (type == 2) {
            Channel c = tvServices.GetChannel(channelid);
            if (c != null) {
                // EPG end times are compared in epoch seconds.
                long ts_seconds = System.currentTimeMillis() / 1000;
                try {
                    JSONArray epgarray = c.epgArray;

                    // Walks the EPG array from its last entry to its first and keeps only
                    // programmes that have already ended. Any exception ends the walk silently and
                    // keeps the entries added so far.
                    for (int i = epgarray.length() - 1; i >= 0; i--) {
                        JSONObject jobject = epgarray.getJSONObject(i);

                        ChannelEPG epg = c.ParseEPG(jobject);

                        if (epg.endT < ts_seconds) {
                            if (this.sentence.searchIsOn()) {
                                if (this.sentence.Search(epg.name)) {
                                    sampleAdapter.add(epg);
                                }
                            } else {
                                sampleAdapter.add(epg);
                            }
                        }
                    }
                } catch (Exception ee) {
                }
            }
        }
        else if (type == 0) {
            // The header always sits at position 0, which is why the key handler and
            // handleSelectedItem treat position 0 or a String item as "configure".
            sampleAdapter.add("Configure Recording ... ");

            List<PVRecordings> recordings = tvServices.GetPVRRecordings();
            // With no recordings, only the header is shown, and the adapter is attached before the
            // early return.
            if (recordings == null) {
                ListView mainLV = findViewById(R.id.mainlist);
                mainLV.setAdapter(sampleAdapter);
                return;
            }

            for (int i = 0; i < recordings.size(); i++) {
                PVRecordings record = recordings.get(i);

                PVRec item = new PVRec();
                item.recordId = record.recordId;
                // The number comes from the position in the full list before search filtering, so
                // a search can show "3. Channel ..." with no 1 or 2.
                item.show = Integer.toString(i + 1) + ". Channel " + record.cid + " " + record.show;
                item.IsAvailable = record.isAvailable;
                item.IsSeries = record.IsSeries;
                item.interval = record.repeatInterval;
                item.recordingsBeforeRoll = record.maxBeforeRoll;
                item.startT = record.startepoch;
                item.endT = record.endepoch;
                item.channum = record.cid;
                item.desc = "";

                if (this.sentence.searchIsOn()) {
                    if (!this.sentence.Search(record.show))
                        continue;
                }

                // Formats epoch seconds and lowercases the marker, so 7:30PM becomes 7:30pm. The
                // end time shows only the time of day.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d h:mmaaa", Locale.US);
                SimpleDateFormat sdf2 = new SimpleDateFormat("h:mmaaa", Locale.US);
                Date sd = new Date(record.startepoch * 1000L);
                Date ed = new Date(record.endepoch * 1000L);
                String startt = sdf.format(sd);
                String endt = sdf2.format(ed);
                startt = startt.replace("AM", "am");
                startt = startt.replace("PM", "pm");
                endt = endt.replace("AM", "am");
                endt = endt.replace("PM", "pm");

                if (item.IsSeries) {
                    item.desc += "From:" + startt + " - To:" + endt + "\n";
                    item.desc += " Series Recording - ";
                    if (item.interval == 0)
                        item.desc += " Weekly - ";
                    else
                        item.desc += " Daily - ";
                    item.desc += "Max rec to roll " + item.recordingsBeforeRoll;
                } else {
                    item.desc = "From: " + startt + " - To: " + endt;
                }

                // channum switches to the channel's cnum when the channel is known; otherwise it
                // stays the cid.
                Channel c = tvServices.GetChannel(record.cid);

                if (c != null)
                    item.channum = c.cnum;

                sampleAdapter.add(item);
            }
        }
            else if (type == 1) {
            // Lists the individual recordings of the schedule passed in REC_ID; a missing or empty
            // schedule leaves the list empty.
            PVRecordings subscribe = tvServices.findRecording(rec_id);

            if (subscribe != null && subscribe.listRecordings != null && subscribe.listRecordings.size() > 0) {

                int cnt = 1;

                for (int j = 0; j<subscribe.listRecordings.size(); j++)
                {
                    PVRecordings.PVRRecording record = subscribe.listRecordings.get(j);
                    PVRec item = new PVRec();
                    // The text after the first '.' of recid is parsed as start epoch seconds, so
                    // "x.12345" gives 12345. Without a '.', indexOf returns -1 and the whole
                    // string is parsed. Non-numeric text throws NumberFormatException, which is
                    // not caught here.
                    String time = (record.recid.substring(record.recid.indexOf(".") + 1));
                    item.startT = Integer.parseInt(time);
                    // Each row carries the schedule's id, not the single recording's id.
                    item.recordId = subscribe.recordId;

                    // Rows are numbered only when there is more than one recording. cnt advances
                    // before the search check, so filtered rows keep their original numbers.
                    if (subscribe.listRecordings.size() > 1) {
                        item.show = Integer.toString(cnt) + " " + subscribe.show;
                        cnt++;
                    }
                    else
                        item.show = subscribe.show;

                    item.IsAvailable = true;
                    item.IsSeries = subscribe.IsSeries;
                    item.interval = subscribe.repeatInterval;
                    item.recordingsBeforeRoll = subscribe.maxBeforeRoll;
                    item.link = tvServices.GetServerLink(subscribe.cid);
                    // The stored link and key are what handleSelectedItem hands to the player.
                    item.link = record.link;
                    item.key = record.key;
                    item.desc = "";
                    item.channum = subscribe.cid;

                    if (this.sentence.searchIsOn()) {
                        if (!this.sentence.Search(subscribe.show))
                            continue;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d h:mmaaa", Locale.US);
                    // startT is a long, so the multiplication by 1000 does not overflow int.
                    Date sd = new Date(item.startT * 1000);
                    String startt = sdf.format(sd);
                    startt = startt.replace("AM", "am");
                    startt = startt.replace("PM", "pm");

                    if (item.IsSeries) {
                        item.desc += "Channel " + item.channum + " - " + startt + "\n";
                        item.desc += " Series Recording - ";
                        if (item.interval == 0)
                            item.desc += " Weekly - ";
                        else
                            item.desc += " Daily - ";
                        item.desc += "Max rec to roll " + item.recordingsBeforeRoll;
                    }
                    else
                        item.desc = "Channel " + item.channum + "\n " + startt;


                    sampleAdapter.add(item);
                }
            }
        }
        else if (type == 3)
        {
            // Groups neighbouring items by name prefix. A trailing P1, P2 or P3 is cut off first.
            // If the next item's trimmed name starts with that name, a single String row for the
            // group is added and matching items are skipped. Otherwise the item itself is added.
            // Example: "News P1", "News P2", "Movie" gives the String "News" and then the "Movie"
            // item. Only adjacent items are grouped, so the result depends on the list order.
            List<OnDemand.OnDemandItem> list = tvServices.GetShows(category);

            boolean done = false;

            if (list != null) {
                if (list.size() > 0) {
                    String showname = "";

                    // the inner loop advances i past every item grouped under the same show
                    for (int i = 0; i < list.size(); ) {
                        done = false;
                        OnDemand.OnDemandItem item = list.get(i);
                        showname = item.name;

                        if (showname.endsWith("P1") || showname.endsWith("P2") || showname.endsWith("P3")) {
                            showname = showname.substring(0, showname.length() - 2);
                            showname = showname.trim();
                        }

                        // The pre-increment moves i onto the next item, so after this loop i
                        // points at the first item that did not match, or past the end. The outer
                        // for loop relies on this and has no increment of its own.
                        while (list.size() > (++i)) {
                            OnDemand.OnDemandItem itemnext = list.get(i);
                            if (itemnext.name.trim().startsWith(showname)) {
                                // Later matches of a group already added are skipped; continue
                                // goes back to the condition, which moves i on again.
                                if (done)
                                    continue;

                                sampleAdapter.add(showname);
                                done = true;
                            }
                            else
                                break;
                        }

                        if (done == false) {
                            sampleAdapter.add(item);
                        }
                    }
                }
            }
        }
        else if (type == 4)
        {
            // Keeps every item whose trimmed name starts with the show name that a type 3 group
            // row passed in.
            List<OnDemand.OnDemandItem> list = tvServices.GetShows(category);

            if (list != null) {
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        OnDemand.OnDemandItem item = list.get(i);
                        if (item.name.trim().startsWith(ondemandshowname)) {
                            sampleAdapter.add(item);
                        }
                    }
                }
            }
        }

        ListView mainLV = findViewById(R.id.mainlist);

        mainLV.setAdapter(sampleAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Built with resource id 0; getView inflates its own layout, so the default ArrayAdapter view
     * is never used. It keeps the activity to read its size fields and type.
     */
    public class RecordingListAdapter extends ArrayAdapter<Object> {
        private final ListRecordings activity;

        public RecordingListAdapter(ListRecordings activity, Context appContext ) {
            super(appContext, 0);
            this.activity = activity;
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            try {
                Object iter = getItem(position);

                // Recycled row views are reused; a new one is inflated only when none is given.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    view = inflater.inflate(R.layout.list_single_recordings, null, true);
                }

                TextView textView = (TextView) view.findViewById(R.id.main);
                TextView textDesc = (TextView) view.findViewById(R.id.desc);

                Resources r = getResources();

                int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.S30minuteWidth, r.getDisplayMetrics());
                int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.S30minuteHeight, r.getDisplayMetrics());

                // The font in dip is converted to pixels and then set as a pixel size, so font 20
                // at density 2 gives 40 px.
                int newFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.S30minuteFont, r.getDisplayMetrics());

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFontSize);

                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setLayoutParams(params);

                textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFontSize);

                ViewGroup.LayoutParams dparams = textDesc.getLayoutParams();
                dparams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                dparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textDesc.setLayoutParams(dparams);

                // On-demand rows are numbered position + 1. Season and episode are added only when
                // non-empty, and the start line only when start is above 0. Commas in type are
                // replaced by spaces.
                if (iter instanceof OnDemand.OnDemandItem) {
                    OnDemand.OnDemandItem item = (OnDemand.OnDemandItem) iter;
                    String show = Integer.toString(position + 1) + ". " + item.name + "  ";

                    if (item.season.length() > 0)
                        show += " Season:" + item.season;
                    if (item.number.length() > 0)
                        show += " Episode:" + item.number;

                    String desc = "";

                    if (item.start > 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d h:mmaaa", Locale.US);
                        Date sd = new Date(item.start * 1000L);
                        String startt = sdf.format(sd);
                        startt = startt.replace("AM", "am");
                        startt = startt.replace("PM", "pm");
                        desc = startt + "\n";
                    }
                    desc += "[" + item.progType + "] \n";
                    desc += "[ " + item.type.replaceAll(",", " ") + "]\n";
                    desc += item.desc;

                    textView.setText(show);
                    textDesc.setText(desc);
                    textDesc.setVisibility(View.VISIBLE);
                }
                else if (iter instanceof String) {
                    textView.setText((String) iter);
                    // String rows are the PVR header or a show group. INVISIBLE hides the
                    // description but keeps its space in the layout.
                    textDesc.setVisibility(View.INVISIBLE);
                }
                else if (iter instanceof PVRec) {
                    PVRec item = (PVRec) iter;
                    // In type 0 the suffix points out that the D-pad centre or left key deletes
                    // this schedule.
                    if (type == 0)
                        textView.setText(item.show + "     << delete ");
                    else
                        textView.setText(item.show);

                    textDesc.setVisibility(View.VISIBLE);

                    textDesc.setText(item.desc);
                }
                else if (iter instanceof ChannelEPG) {
                    ChannelEPG item = (ChannelEPG) iter;
                    textView.setText(item.formattedEPG);

                    textDesc.setVisibility(View.VISIBLE);
                    textDesc.setText(item.formattedDesc);
                }

                return view;
            } catch (Exception ee) {
                // Any failure while drawing is printed, and the row gets a null view.
                System.out.println(ee.toString());
            }

            return null;
        }
    }

    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            handleSelectedItem(position);
        }
    };

    /**
     * Acts on a chosen row by type. Type 0 opens ConfigurePVR for the header, or this activity in
     * type 1 for a schedule. Type 1 plays an available recording with its link and key. Type 2
     * plays a finished programme's recordingUrl. Types 3 and 4 play an item through its server
     * link plus "&tmsid=". Types 0 and 3 finish this screen when they open another list.
     */
    private void handleSelectedItem(int position)
    {
        if (type == 0) {
            Object object = sampleAdapter.getItem(position);

            if (object instanceof String) {
                startActivity(new Intent(getApplicationContext(), ConfigurePVR.class));
                finish();
            }
            else {
                // Any row that is not the header is taken to be a PVRec; UpdateView adds only
                // these two kinds in type 0.
                PVRec item = (PVRec) object;
                startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(CONTENT_TYPE, 1).putExtra(REC_ID, item.recordId));
                finish();
            }
        }
        else if (type == 1) {
            Object object = sampleAdapter.getItem(position);

            if (object instanceof PVRec) {
                PVRec item = (PVRec) object;

                if (item.IsAvailable) {

                    String link = item.link;
                    String key = item.key;

                    startActivity(new Intent(getApplicationContext(), PlayerActivity.class).setData(Uri.parse(link)).putExtra("IsLive", false).putExtra("ChanID", 0).putExtra("content_link", link).putExtra("content_key", key));

                }
            }
        }
        else if (type == 2) {
            Object object = sampleAdapter.getItem(position);

            if (object instanceof ChannelEPG) {
                ChannelEPG item = (ChannelEPG) object;
                String link = item.recordingUrl;
                String key = "";
                String show = item.name;

                startActivity(new Intent(getApplicationContext(), PlayerActivity.class).putExtra("IsLive", 0).putExtra("content_link", link).putExtra("content_key", key).putExtra("ConDisplay", show));

            }
        }
        else if (type == 3) {
            Object object = sampleAdapter.getItem(position);

            if (object instanceof OnDemand.OnDemandItem) {
                OnDemand.OnDemandItem item = (OnDemand.OnDemandItem) object;

                String link = tvServices.GetServerLinkById(item.ServerID) + "&tmsid=" + item.TMSId;
                String key = "";
                String show = item.name;

                startActivity(new Intent(getApplicationContext(), PlayerActivity.class).putExtra("IsLive", 0).putExtra("content_link", link).putExtra("content_key", key).putExtra("ConDisplay", show));

            }
            else if (object instanceof String) {
                // A group row opens type 4 with the same category and the group's name as the
                // prefix.
                startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(CONTENT_TYPE, 4).putExtra(CONTENT_CATEGORY, category).putExtra(ONDEMAND_SHOWNAME, (String)object));
                finish();
            }
        }
        else if (type == 4) {
            Object object = sampleAdapter.getItem(position);

            if (object instanceof OnDemand.OnDemandItem) {
                OnDemand.OnDemandItem item = (OnDemand.OnDemandItem) object;

                String link = tvServices.GetServerLinkById(item.ServerID) + "&tmsid=" + item.TMSId;
                String key = "";
                String show = item.name;

                startActivity(new Intent(getApplicationContext(), PlayerActivity.class).putExtra("IsLive", 0).putExtra("content_link", link).putExtra("content_key", key).putExtra("ConDisplay", show));
            }
        }
        else {
            // Types above 4 only respond to a String row, by opening ConfigurePVR.
            Object object = sampleAdapter.getItem(position);

            if (object instanceof String) {
                startActivity(new Intent(getApplicationContext(), ConfigurePVR.class));
                finish();
            }
        }

    }
}
