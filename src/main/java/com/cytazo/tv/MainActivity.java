/*
 * Runs the home screen: four tiles (live, favourites, PVR, on demand) that open other screens, and
 * a status line fed by one shared TVServices object. A Handler chain calls UpdateViewMainActivity
 * once a second while the activity is resumed. Each tick reads the service state, starts an
 * InitalizeTVServices background load when one is due, shows or hides the tiles and applies
 * profile images once loading has finished. The background task only writes into the TVServices
 * object, so the screen learns its outcome solely through this polling. The highlighted tile is
 * kept in tile_selection and changed by clicks and D-pad keys; spoken commands open screens
 * directly.
 */
package com.cytazo.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Holds only the newest background load; a due tick replaces it with a new task without
     * waiting for the previous one.
     */
    InitalizeTVServices mAuthTask = null;
    /**
     * Ticks since the last reload; while the service is not ready, going past 30 resets it to 0,
     * which forces another reload.
     */
    public int delayedDownload = 0;
    /**
     * Delay in milliseconds between status ticks.
     */
    private int tryInterval =  1000;
    /**
     * Set by onPause so the chain stops at its next run; onResume clears it before posting again.
     */
    private boolean finishTimer = false;
    /**
     * Id of the highlighted tile, restored after resume and after a layout change.
     */
    private int tile_selection = R.id.main_view;
    /**
     * Image-loading progress: 0 nothing seen, 1 a login start was seen, 2 ready and images must be
     * applied, 3 images applied.
     */
    private int update_complete = 0;
    TextView txStatus;
    private Handler mHandler;
    /**
     * Start time of the last reload, used for the 10-hour refresh.
     */
    private long lastUpdateTime;

    /**
     * Lets other activities, such as LoginActivity, work on the same instance; it stays null until
     * a MainActivity has run onCreate.
     */
    public static TVServices GetTvServices(){
        return mainTVServices;
    }
    /**
     * Static, so it outlives this activity instance and is built once per process.
     */
    public static TVServices mainTVServices;

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the chain; onResume starts a fresh one.
            if (finishTimer)
                return;
            UpdateViewMainActivity();
            // Reposting itself keeps ticks coming every tryInterval milliseconds.
            mHandler.postDelayed(mStatusChecker, tryInterval);
        }
    };
    /**
     * Needed after every setContentView, because new views carry no listeners and no version text.
     */
    private void SetControl(){


        LinearLayout tile = (LinearLayout) findViewById(R.id.mainview_pvr_control);
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTile(R.id.mainview_pvr_control);
                showPvr();
            }
        });
        tile = (LinearLayout)findViewById(R.id.mainview_fav_control);

        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTile(R.id.mainview_fav_control);
                showFav();
            }
        });
        tile = (LinearLayout) findViewById(R.id.mainview_ondemand_control);
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTile(R.id.mainview_ondemand_control);
                showOnDemand();
            }
        });

        tile = (LinearLayout) findViewById(R.id.mainview_live_control);
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTile(R.id.mainview_live_control);
                showMainChannelList();
            }
        });
        try {
            // Any lookup failure is swallowed, leaving the version label as the layout defines it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView txVersion = (TextView) findViewById(R.id.version);
            txVersion.setText("v." + pInfo.versionName);
        } catch (Exception e) {
        }
    }

    /**
     * One status tick: decides whether to reload, updates the status text and tile visibility, and
     * applies profile images when due.
     */
    private void UpdateViewMainActivity() {

        // Read once here, so the status text below reflects the state from before any reload this
        // tick starts.
        int state = mainTVServices.GetState();
        // While not ready the counter runs 0..31; at 31 it resets, so a reload starts every 31
        // ticks, about 31 s at 1000 ms. Once ready it keeps climbing and only the 10-hour rule
        // (36,000,000 ms) reloads.
        if ((state != TVServices.TV_READY && delayedDownload > 30))
            delayedDownload = 0;

        // reload on first tick after a reset, and at least every 10 hours
        if (delayedDownload == 0 || ((lastUpdateTime + 10 * 60 * 60 * 1000) < System.currentTimeMillis())) {
            lastUpdateTime = System.currentTimeMillis();
            // Marks the data empty before the task runs; LoginActivity also sets TV_EMPTY_DATA
            // after saving new credentials.
            mainTVServices.state = TVServices.TV_EMPTY_DATA;
            // The task itself skips the work when tv.lastUpdate lies within the last 60 s.
            mAuthTask = new InitalizeTVServices(mainTVServices);
            mAuthTask.execute();
        }
        delayedDownload++;
        if (state == TVServices.TV_LOGIN_STARTED) {
            txStatus.setText("Initializing ...");

            // Records that a load began, so a later TV_READY leads to image loading.
            update_complete = 1;
        } else if (state == TVServices.TV_LOADING){
            txStatus.setText("Loading ...");
        } else if (state == TVServices.TV_READY){
            txStatus.setText("Online");
            // Moves to 2 only after 1 was seen, so images are applied once per observed login.
            if (update_complete == 1)
                update_complete = 2;

        } else if (state < 0) {
            if (state == TVServices.ERROR_EMPTY_USER || state == TVServices.INVALID_USER_PASS) {
                // After the login page opens, the state is overwritten; a successful login there
                // sets it to TV_EMPTY_DATA.
                showLoginPage();
                mainTVServices.state = TVServices.ERROR_OPENED_LOGINPAGE;
            } else if (state == TVServices.ERROR_CONNECTION_ERROR) {
                // No retry is started here; the 31-tick reload rule above retries.
                txStatus.setText("Error: " + state + " " + mainTVServices.lasterror + ", retrying ... ");
            } else {
                txStatus.setText("Error: " + state + " " + mainTVServices.lasterror + " ");
            }
        }
        // Reads the state again, since the reload above may have replaced it after the first read.
        if (mainTVServices.GetState() != TVServices.TV_READY) {
            int visibility = View.INVISIBLE;
            ((LinearLayout)findViewById(R.id.mainview_live_control)).setVisibility(visibility);
            ((LinearLayout)findViewById(R.id.mainview_pvr_control)).setVisibility(visibility);
            ((LinearLayout)findViewById(R.id.mainview_ondemand_control)).setVisibility(visibility);
            ((LinearLayout)findViewById(R.id.mainview_fav_control)).setVisibility(visibility);
            ((ImageView)findViewById(R.id.mainview_logoimage)).setVisibility(visibility);

        } else {
            int visibility = View.VISIBLE;
            ((LinearLayout)findViewById(R.id.mainview_live_control)).setVisibility(visibility);
            ((LinearLayout)findViewById(R.id.mainview_pvr_control)).setVisibility(visibility);
            ((LinearLayout)findViewById(R.id.mainview_ondemand_control)).setVisibility(visibility);
            ((LinearLayout)findViewById(R.id.mainview_fav_control)).setVisibility(visibility);
            ((ImageView)findViewById(R.id.mainview_logoimage)).setVisibility(visibility);
        }

        // Each image is a file name under the app's files directory; a null name or a missing file
        // leaves the current image in place.
        if(update_complete ==2 ){
            if (mainTVServices.proffavpic != null ){
                File imgFile = new  File(this.getFilesDir(), mainTVServices.proffavpic);
                if(imgFile.exists()){
                    ImageView myImage = (ImageView) findViewById(R.id.mainview_fav_image);
                    myImage.setImageURI(Uri.fromFile(imgFile));
                }

            }
            if (mainTVServices.profondemandpic != null ){
                File imgFile = new  File(this.getFilesDir(), mainTVServices.profondemandpic);
                if(imgFile.exists()){
                    ImageView myImage = (ImageView) findViewById(R.id.mainview_ondemand_image);
                    myImage.setImageURI(Uri.fromFile(imgFile));
                }

            }
            if (mainTVServices.profpvrpic != null ){
                File imgFile = new  File(this.getFilesDir(), mainTVServices.profpvrpic);
                if(imgFile.exists()){
                    ImageView myImage = (ImageView) findViewById(R.id.mainview_pvr_image);
                    myImage.setImageURI(Uri.fromFile(imgFile));
                }

            }
            if (mainTVServices.proflivepic != null ){
                File imgFile = new  File(this.getFilesDir(), mainTVServices.proflivepic);
                if(imgFile.exists()){
                    ImageView myImage = (ImageView) findViewById(R.id.mainview_live_image);
                    myImage.setImageURI(Uri.fromFile(imgFile));
                }

            }
            if (mainTVServices.proflogomain != null ){
                File imgFile = new  File(this.getFilesDir(), mainTVServices.proflogomain);
                if(imgFile.exists()){
                    ImageView myImage = (ImageView) findViewById(R.id.mainview_logoimage);
                    myImage.setImageURI(Uri.fromFile(imgFile));
                }

            }
            if (mainTVServices.profbackpic != null ){
                File imgFile = new  File(this.getFilesDir(), mainTVServices.profbackpic);
                if(imgFile.exists()){
                    // The background is decoded into a bitmap and set on the root layout.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath());
                    BitmapDrawable background = new BitmapDrawable(bitmap);
                    ((LinearLayout) findViewById(R.id.main_view)).setBackground(background);
                }

            }
            // Stops reapplying on later ticks; onConfigurationChanged sets it back to 2 for the
            // new views.
            update_complete = 3;
        }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //check orientation change
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A fresh view tree replaces the old one, losing listeners, highlight and images.
            setContentView(R.layout.activity_main_portrait);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_main);
        }
        SetControl();
        // The status line, the tile highlight and the profile images belong to the old layout too.
        txStatus = (TextView)findViewById( R.id.status );
        selectTile(tile_selection);
        // Sending 3 back to 2 makes the next tick load the images into the new views.
        if (update_complete == 3)
            update_complete = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastUpdateTime = System.currentTimeMillis();
        int orientation =  getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main_portrait);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_main);
        }
        // A recreated activity reuses the existing instance and its loaded data.
        if (mainTVServices == null) {
            mainTVServices = new TVServices(this);
            mainTVServices.LoginMobile = false;
        }

        // Created on the main thread, so ticks run there and may touch views.
        mHandler = new Handler();
        // The post runs after onCreate returns, so txStatus and the listeners are set up before
        // the first tick; onResume puts its own post in its place.
        mHandler.post(mStatusChecker);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        txStatus = (TextView)findViewById( R.id.status );
        txStatus.setText("Initializing ...");
        SetControl();

        tile_selection=R.id.mainview_live_control;
        // A zero lastUpdate lets the first task pass its 60 s check.
        mainTVServices.lastUpdate=0;
        selectTile(tile_selection);
    }

    @Override
    public void onResume(){
        super.onResume();
        selectTile(tile_selection);
        // Must be cleared before posting, or the first tick would stop the chain at once.
        finishTimer = false;
        // Drops the tick that onCreate or an earlier chain left pending, so one chain runs; it
        // starts with an immediate tick.
        mHandler.removeCallbacks(mStatusChecker);
        mHandler.post(mStatusChecker);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pending ticks are not removed; the next one sees the flag and stops.
        finishTimer = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Opens recordings without checking the service state, unlike the other three tiles.
     */
    private void showPvr() {
        startActivity(new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_TYPE, 0));
    }
    private void showFav() {
        // Does nothing until the state reaches at least TV_READY.
        if (mainTVServices.GetState() < TVServices.TV_READY)
            return;
        Intent myIntent = new Intent(this, MainChannelList.class);
        // Favourites pass regular 1; the full channel list passes 0.
        myIntent.putExtra("regular", 1);
        startActivity(myIntent);
    }

    private void showMainChannelList(){
        if (mainTVServices.GetState() < TVServices.TV_READY)
            return;
        Intent myIntent = new Intent(this, MainChannelList.class);
        myIntent.putExtra("regular", 0);
        startActivity(myIntent);
    }

    private void showOnDemand(){
        if (mainTVServices.GetState() < TVServices.TV_READY)
            return;
        startActivity (new Intent(this, RecordingsMain.class).putExtra("SELECTED_CHANNEL",0));
    }

    private void showLoginPage(){
        startActivity (new Intent(this, LoginActivity.class));
    }

    /**
     * Shows msg in a modal dialog that only its OK button closes.
     */
    public void debug(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("PVR Recording ...");
        TextView showText = new TextView(this);
        showText.setText(msg);
        showText.setGravity(Gravity.CENTER_HORIZONTAL);
        showText.setTextSize(24);
        showText.setTextColor(Color.BLACK);
        builder.setView(showText)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Request code matched in onActivityResult to recognise the speech result.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result, the recognizer's best guess, is used.
            String spokenText = results.get(0);

            // Each word is checked separately: "live, please" gives "live," and "please", and the
            // replaceAll strips the comma to "live".
            String[] items = spokenText.split("\\s+");
            for (int i=0; i < items.length; i++)
            {
                String item=items[i];
                item = item.replaceAll("[^\\w]", "");
                // Every word is looked up, so one phrase can start more than one screen;
                // non-negative results are ignored.
                int retValue = mainTVServices.FindMatchingCommand(item);
                // negative values are voice commands
                if (retValue < 0 )
                    switch (retValue) {
                        case -3:
                            showMainChannelList();
                            break;
                        case -5:
                            showFav();
                            break;
                        case -2:
                            showOnDemand();
                            break;
                        case -4:
                            showPvr();
                            break;
                    }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Loads all service data off the main thread into the shared TVServices object.
     */
    public class InitalizeTVServices extends AsyncTask<Void, Void, Boolean> {
        private TVServices tv;

        InitalizeTVServices(TVServices tvx) {
            tv = tvx;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Skips everything when the last update is under 60000 ms old.
                if (System.currentTimeMillis() > (tv.lastUpdate + 60000)) {
                    // The remaining loads run only when initialisation returns true, in this
                    // order.
                    if (tv.InitalizeTVInfo() == true) {
                        tv.GetProfile();
                        tv.UpdateEPG(false);
                        tv.RetrivePVRRecording();
                        tv.UpdateOnDemand();
                        tv.UpdateOnDemandToken();
                    }
                }


            } catch (Exception ex) {
                // Any exception ends the load with empty data and a message the status line shows.
                tv.state = TVServices.TV_EMPTY_DATA;
                tv.lasterror = "Invalid Data ";
                return false;
            }

            return true;
        }

        /**
         * Nothing to do here; the UI sees the result only through the polled state.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Clears the highlight on all four tiles, then highlights tileId, which must be one of the four
     * tile ids.
     */
    private void selectTile(int tileId){
        // Stored first so onResume and onConfigurationChanged can restore it.
        tile_selection = tileId;
        LinearLayout tile = (LinearLayout)findViewById(R.id.mainview_fav_control);
        // All four tiles are cleared each time, so only one stays highlighted.
        tile.setBackground(getApplicationContext().getDrawable(R.drawable.tvguideempty));
        tile.setSelected(false);
        tile = (LinearLayout)findViewById(R.id.mainview_pvr_control);
        tile.setBackground(getApplicationContext().getDrawable(R.drawable.tvguideempty));
        tile.setSelected(false);
        tile = (LinearLayout)findViewById(R.id.mainview_ondemand_control);
        tile.setBackground(getApplicationContext().getDrawable(R.drawable.tvguideempty));
        tile.setSelected(false);
        tile = (LinearLayout)findViewById(R.id.mainview_live_control);
        tile.setBackground(getApplicationContext().getDrawable(R.drawable.tvguideempty));
        tile.setSelected(false);

        tile = (LinearLayout)findViewById(tileId);
        tile.setBackground(getApplicationContext().getDrawable(R.drawable.tvguideselected));
        tile.setSelected(true);
    }

    /**
     * Arrow keys treat live as a left column and on demand, PVR and favourites as a right column
     * from top to bottom; left always returns to live.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                if (tile_selection == R.id.mainview_live_control)
                    selectTile(R.id.mainview_live_control);
                else if(tile_selection == R.id.mainview_fav_control)
                    selectTile(R.id.mainview_pvr_control);
                else if (tile_selection == R.id.mainview_pvr_control)
                    selectTile(R.id.mainview_ondemand_control);
                else if (tile_selection == R.id.mainview_ondemand_control)
                    selectTile(R.id.mainview_ondemand_control);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (tile_selection == R.id.mainview_live_control)
                    selectTile(R.id.mainview_live_control);
                else if(tile_selection == R.id.mainview_ondemand_control)
                    selectTile(R.id.mainview_pvr_control);
                else if (tile_selection == R.id.mainview_fav_control)
                    selectTile(R.id.mainview_fav_control);
                else if (tile_selection == R.id.mainview_pvr_control)
                    selectTile(R.id.mainview_fav_control);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                selectTile(R.id.mainview_live_control);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (tile_selection == R.id.mainview_live_control)
                    selectTile(R.id.mainview_ondemand_control);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                // Opens the screen of the highlighted tile, same as clicking it.
                if (tile_selection == R.id.mainview_live_control)
                    showMainChannelList();
                else if (tile_selection == R.id.mainview_ondemand_control)
                    showOnDemand();
                else if (tile_selection == R.id.mainview_pvr_control)
                    showPvr();
                else if (tile_selection == R.id.mainview_fav_control)
                    showFav();
                break;

            case KeyEvent.KEYCODE_SEARCH:
                // Opens the speech recognizer; its result arrives in onActivityResult.
                displaySpeechRecognizer();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_BACK:
                // Returning without calling super skips the default handling of the back key
                // release.
                return false;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
