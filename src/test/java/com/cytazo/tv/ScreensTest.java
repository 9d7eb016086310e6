/*
 * Checks the screens that the home tiles lead to: MainChannelList lists all channels or only the
 * favourites and plays a row live, PlayerActivity joins the link and key into the video URI, and
 * ShowApps starts the app picked from the launcher list.
 */
package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** The channel lists, the player and the app list. */
public class ScreensTest extends BackEndTest {

    /**
     * regular 0 lists every channel and 1 only the favourites; tests reach the activity again
     * through the list's context.
     */
    static ListView channels(int regular) {
        return open(MainChannelList.class, new Intent().putExtra("regular", regular)).findViewById(R.id.channel_list);
    }

    @Test
    public void liveListsEveryChannelWithWhatIsOnAndPlaysItLive() {
        home();
        ListView list = channels(0);
        assertEquals(3, list.getCount());
        // Each row is the number and name, then on a second line what is on now.
        assertTrue(((String) list.getAdapter().getItem(0)).matches("1  News One\n.* Business Today"));

        list.performItemClick(null, 2, 2);
        Intent play = next((MainChannelList) list.getContext());
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("IsLive", false));
        assertEquals(201, play.getIntExtra("ChanID", 0));
        // The link and key reach the player as separate extras, just as the channel's entry gives
        // them.
        assertEquals("http://localhost:18080/hls/201.m3u8", play.getStringExtra("content_link"));
        assertEquals("key=k201", play.getStringExtra("content_key"));
        assertEquals("3 Sport Live", play.getStringExtra("ConDisplay"));
    }

    @Test
    public void favouritesListOnlyTheFavouriteChannels() {
        home();
        ListView list = channels(1);
        assertEquals(2, list.getCount());
        // Only favourites count here, so Sport Live is row 1 in this list though row 2 in the full
        // one.
        assertTrue(((String) list.getAdapter().getItem(1)).startsWith("3  Sport Live"));
        list.performItemClick(null, 0, 0);
        assertEquals("http://localhost:18443/live/101.m3u8", next((MainChannelList) list.getContext()).getStringExtra("content_link"));
    }

    @Test
    public void playerPlaysTheLinkWithItsKeyAndShowsWhatPlays() {
        PlayerActivity player = open(PlayerActivity.class, new Intent().putExtra("content_link", "http://localhost:18080/hls/201.m3u8")
                .putExtra("content_key", "key=k201").putExtra("ConDisplay", "3 Sport Live"));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        // The player joins them as link?key, e.g. 201.m3u8?key=k201, and starts playback at once.
        assertEquals("http://localhost:18080/hls/201.m3u8?key=k201", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("3 Sport Live", ((TextView) player.findViewById(R.id.con_display)).getText().toString());
    }

    @Test
    public void appListShowsTheLauncherAppsAndStartsTheOneClicked() {
        ShowApps apps = open(ShowApps.class, new Intent());
        ListView list = apps.findViewById(R.id.apps_list);
        assertTrue(list.getCount() > 0);
        ShowApps.AppDetail app = (ShowApps.AppDetail) list.getAdapter().getItem(0);
        assertEquals("com.cytazo.tv", app.name.toString());
        list.performItemClick(null, 0, 0);
        // The first app listed is this package, and clicking it starts its launcher activity,
        // MainActivity.
        assertEquals(MainActivity.class.getName(), next(apps).getComponent().getClassName());
    }
}
