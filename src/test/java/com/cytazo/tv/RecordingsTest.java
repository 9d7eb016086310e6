/*
 * Exercises the on-demand and PVR screens against the back end's data. Each test reaches the
 * signed-in state through home(), then opens screens directly and follows the intent each one
 * starts via next(), building the following screen from that intent as navigation would. The
 * screen type is the CONTENT_TYPE number: 0 the PVR list, 1 one subscription's recordings, 2 a
 * channel's past programmes, 3 a category, 4 the parts of one show.
 */
package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The PVR and on-demand screens: ListRecordings, RecordingsMain and ConfigurePVR. */
public class RecordingsTest extends BackEndTest {

    /**
     * putExtras copies every extra of the given intent, so an intent started by another screen can
     * be passed straight in; the type is put last, so it replaces any CONTENT_TYPE already among
     * those extras.
     */
    ListRecordings recordings(int type, Intent extras) {
        return open(ListRecordings.class, new Intent(context, ListRecordings.class).putExtras(extras).putExtra(ListRecordings.CONTENT_TYPE, type));
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.mainlist);
    }

    /**
     * Returns the adapter's item, not the row view, so tests check the objects the screen binds:
     * ChannelEPG, PVRec or String.
     */
    static Object row(Activity screen, int position) {
        return list(screen).getAdapter().getItem(position);
    }

    @Test
    public void onDemandHomeOpensCategoriesAndChannelsWithTheGivenChannelSelected() {
        home();
        RecordingsMain main = open(RecordingsMain.class, new Intent(context, RecordingsMain.class).putExtra("SELECTED_CHANNEL", 102));
        ListView list = main.findViewById(R.id.recordings_main_list);
        // categories Drama, SciFi, Food, Sport, then channels 101, 102, 201
        assertEquals(7, list.getCount());
        // Position 5 is channel 102: the four categories take 0 to 3, then 101 is 4 and 102 is 5.
        assertEquals(5, list.getSelectedItemPosition());

        // The click works with a null view, so the handlers use only the position; next() takes
        // the one intent it starts.
        list.performItemClick(null, 0, 0);
        Intent category = next(main);
        // A category opens type 3 with its name, while a channel opens type 2 with its id and
        // display name.
        assertEquals(3, category.getIntExtra(ListRecordings.CONTENT_TYPE, -1));
        assertEquals("Drama", category.getStringExtra(ListRecordings.CONTENT_CATEGORY));

        list.performItemClick(null, 5, 5);
        Intent channel = next(main);
        assertEquals(2, channel.getIntExtra(ListRecordings.CONTENT_TYPE, -1));
        assertEquals(102, channel.getIntExtra(ListRecordings.CONTENT_CHANNEL, -1));
        assertEquals("Movie Max", channel.getStringExtra(ListRecordings.CHANNEL_NAME));
    }

    @Test
    public void pastProgrammesAreTheEndedOnesNewestFirstAndPlay() {
        home();
        ListRecordings past = recordings(2, new Intent().putExtra(ListRecordings.CONTENT_CHANNEL, 101));
        // Only ended programmes are listed, newest first, so the oldest of the three is the last
        // row.
        assertEquals(3, list(past).getCount());
        ChannelEPG newest = (ChannelEPG) row(past, 0), oldest = (ChannelEPG) row(past, 2);
        assertEquals("World News", newest.name);
        assertEquals("Weather", ((ChannelEPG) row(past, 1)).name);
        // the first programme of the channel's array
        assertTrue(oldest.startT < newest.startT);

        list(past).performItemClick(null, 0, 0);
        Intent play = next(past);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // A past programme plays its recordingUrl, with its name as the display text.
        assertEquals(newest.recordingUrl, play.getStringExtra("content_link"));
        assertEquals("World News", play.getStringExtra("ConDisplay"));
    }

    @Test
    public void voiceSearchFiltersTheListAndBackClearsIt() {
        home();
        ListRecordings past = recordings(2, new Intent().putExtra(ListRecordings.CONTENT_CHANNEL, 101));
        // The search key starts voice input and say() delivers the spoken text; capitals and the
        // double space still match, leaving 2 of the 3 rows.
        keyUp(past, KeyEvent.KEYCODE_SEARCH);
        say(past, "WORLD  news");
        assertEquals(2, list(past).getCount());

        // While a search is on, Back clears it and restores all rows instead of leaving the
        // screen.
        keyUp(past, KeyEvent.KEYCODE_BACK);
        assertEquals(3, list(past).getCount());
        assertFalse(past.isFinishing());
    }

    @Test
    public void categoryGroupsThePartsOfAShowAndPlaysThroughTheServerLink() {
        home();
        ListRecordings drama = recordings(3, new Intent().putExtra(ListRecordings.CONTENT_CATEGORY, "Drama"));
        assertEquals(2, list(drama).getCount());
        // The parts of Star Voyage are grouped into a single row that holds only the show name as
        // a String.
        assertEquals("Star Voyage", row(drama, 0));

        list(drama).performItemClick(null, 1, 1);
        String link = next(drama).getStringExtra("content_link");
        // A single show plays through the server's OnDemand.php link, with a freshly issued hex
        // token and the show's tmsid.
        assertTrue(link, link.matches("http://localhost:18443/live/OnDemand\\.php\\?token=[0-9a-f]+&tmsid=GF0204"));

        list(drama).performItemClick(null, 0, 0);
        Intent group = next(drama);
        assertEquals("Star Voyage", group.getStringExtra(ListRecordings.ONDEMAND_SHOWNAME));
        // Type 4 is opened from the group row's intent, which carries the show name, and lists
        // that show's two parts.
        ListRecordings parts = recordings(4, group);
        assertEquals(2, list(parts).getCount());
        list(parts).performItemClick(null, 1, 1);
        assertTrue(next(parts).getStringExtra("content_link").endsWith("&tmsid=SV0102"));
    }

    @Test
    public void pvrListOpensConfigureAndRecordingsAndDeletesOnTheServer() {
        home();
        ListRecordings pvr = recordings(0, new Intent());
        // Row 0 opens ConfigurePVR and each subscription follows it, so two rows means one
        // subscription.
        assertEquals(2, list(pvr).getCount());
        ListRecordings.PVRec rec = (ListRecordings.PVRec) row(pvr, 1);
        assertTrue(rec.show.endsWith("World News"));

        list(pvr).performItemClick(null, 0, 0);
        assertEquals(ConfigurePVR.class.getName(), next(pvr).getComponent().getClassName());

        // Each step begins from a newly opened list, so the state left by the previous click does
        // not carry over.
        pvr = recordings(0, new Intent());
        list(pvr).performItemClick(null, 1, 1);
        Intent opened = next(pvr);
        assertEquals(1, opened.getIntExtra(ListRecordings.CONTENT_TYPE, -1));
        assertEquals(rec.recordId, opened.getIntExtra(ListRecordings.REC_ID, -1));

        pvr = recordings(0, new Intent());
        // Delete is reached through the centre key on the selected row and a confirmation dialog;
        // its positive button deletes and starts the list again, which is reopened from that
        // intent to see one row left.
        list(pvr).setSelection(1);
        keyUp(pvr, KeyEvent.KEYCODE_DPAD_CENTER);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pvr = recordings(0, next(pvr));
        assertEquals(1, list(pvr).getCount());
        assertNull(MainActivity.GetTvServices().findRecording(rec.recordId));
    }

    @Test
    public void recordingsOfASubscriptionPlay() {
        home();
        // The first subscription's id chooses whose recordings are listed; this one has two.
        int recId = MainActivity.GetTvServices().GetPVRRecordings().get(0).recordId;
        ListRecordings recs = recordings(1, new Intent().putExtra(ListRecordings.REC_ID, recId));
        assertEquals(2, list(recs).getCount());
        ListRecordings.PVRec rec = (ListRecordings.PVRec) row(recs, 0);
        assertEquals("1 World News", rec.show);

        list(recs).performItemClick(null, 0, 0);
        Intent play = next(recs);
        // A recording plays its own link with its own key, both passed unchanged in the intent.
        assertEquals(rec.link, play.getStringExtra("content_link"));
        assertEquals(rec.key, play.getStringExtra("content_key"));
        assertTrue(rec.link.endsWith(".m3u8"));
    }

    @Test
    public void configureSchedulesAProgrammeThatThenShowsInThePvrList() {
        home();
        ConfigurePVR configure = open(ConfigurePVR.class, new Intent(context, ConfigurePVR.class));
        // Daily lists the programmes still to come; clicking one subscribes to it and starts the
        // PVR list.
        configure.findViewById(R.id.pvr_daily).performClick();
        ListView programmes = configure.findViewById(R.id.pvr_programmes);
        // to come: 101 World News, Late Debate; 102 Night Train; 201 Tennis Open
        assertEquals(4, programmes.getCount());
        assertTrue(((String) programmes.getAdapter().getItem(1)).endsWith("Late Debate"));
        programmes.performItemClick(null, 1, 1);

        ListRecordings pvr = recordings(0, next(configure));
        // The new subscription follows the existing one, so it is row 2; its description shows the
        // daily interval and the roll limit of 5.
        assertEquals(3, list(pvr).getCount());
        ListRecordings.PVRec rec = (ListRecordings.PVRec) row(pvr, 2);
        assertTrue(rec.show.endsWith("Channel 101 Late Debate"));
        assertTrue(rec.desc.contains(" Daily - Max rec to roll 5"));
    }

    @Test
    public void fontMenuSavesAndAppliesBiggerAndSmaller() {
        home();
        ListRecordings pvr = recordings(0, new Intent());
        list(pvr).setSelection(1);
        keyUp(pvr, KeyEvent.KEYCODE_MENU);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is taken from the shadow and called directly with menu items, so no
        // menu view has to be clicked.
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();

        click.onMenuItemClick(menu.getMenu().findItem(R.id.IncFont));
        // Bigger saves 35, and in portrait the screen's font becomes 35 - 5 = 30.
        assertEquals(35, MainActivity.GetTvServices().saver.GetDisplayFont());
        // portrait takes 5 off
        assertEquals(30, pvr.S30minuteFont);

        // From a saved 12, Smaller saves 10, and the screen font is also 10, not 10 - 5 = 5, so at
        // this size the portrait reduction is not applied.
        MainActivity.GetTvServices().saver.SaveDisplayFont(12);
        click.onMenuItemClick(menu.getMenu().findItem(R.id.RedFont));
        assertEquals(10, MainActivity.GetTvServices().saver.GetDisplayFont());
        assertEquals(10, pvr.S30minuteFont);
    }

    @Test
    public void backGoesWhereTheTypeSays() {
        home();
        ListRecordings pvr = recordings(0, new Intent());
        // Back from type 0 returns to MainActivity and finishes the list.
        keyUp(pvr, KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.class.getName(), next(pvr).getComponent().getClassName());
        assertTrue(pvr.isFinishing());

        ListRecordings recs = recordings(1, new Intent());
        keyUp(recs, KeyEvent.KEYCODE_BACK);
        // Back from type 1 returns to the PVR list, type 0.
        assertEquals(0, next(recs).getIntExtra(ListRecordings.CONTENT_TYPE, -1));

        ListRecordings past = recordings(2, new Intent().putExtra(ListRecordings.CONTENT_CHANNEL, 201));
        keyUp(past, KeyEvent.KEYCODE_BACK);
        Intent back = next(past);
        assertEquals(RecordingsMain.class.getName(), back.getComponent().getClassName());
        // Back from type 2 opens RecordingsMain with the same channel selected.
        assertEquals(201, back.getIntExtra("SELECTED_CHANNEL", -1));

        ListRecordings category = recordings(3, new Intent().putExtra(ListRecordings.CONTENT_CATEGORY, "Food"));
        keyUp(category, KeyEvent.KEYCODE_BACK);
        // Back from type 3 only finishes and starts no activity, so the screen beneath shows
        // again.
        assertTrue(category.isFinishing());
        assertNull(shadowOf(category).getNextStartedActivity());
    }
}
