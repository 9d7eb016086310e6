/*
 * Starts playback as soon as the screen is created. It joins the link and key passed by the caller
 * back into one URI and shows the caller's label over the video.
 */
package com.cytazo.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays content_link, with content_key as its query string where one is given, and shows
 * ConDisplay over the video.
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        String link = intent.getStringExtra("content_link");
        String key = intent.getStringExtra("content_key");
        // A null or empty key leaves the link unchanged: "path" with key "k" plays "path?k", and
        // with key "" plays "path". This undoes the split that Channel.ParseLivePath makes.
        if (key != null && key.length() > 0)
            link += "?" + key;
        VideoView video = (VideoView) findViewById(R.id.video_view);
        video.setVideoURI(Uri.parse(link));
        video.start();
        ((TextView) findViewById(R.id.con_display)).setText(intent.getStringExtra("ConDisplay"));
    }
}
