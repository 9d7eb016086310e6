/*
 * Drives MainActivity against the back end and checks the sign-in states and their status texts,
 * moving between the tiles by D-pad and click, voice commands, rotation, the status timer and the
 * debug dialog. Tests that check a middle state drain gate first, so the load stops at a known
 * request, then release permits to let it go on. Image checks read one pixel of a drawable and
 * compare it with a fixed colour, which tells the layout's image from the profile's.
 */
package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeScreenTest extends BackEndTest {

    /**
     * Every tile, so a check can assert that exactly one of them is selected.
     */
    static final int[] TILES = {R.id.mainview_live_control, R.id.mainview_ondemand_control, R.id.mainview_pvr_control, R.id.mainview_fav_control};

    static int pixel(MainActivity main, int image) {
        // Expects each image to be a BitmapDrawable; any other drawable makes the cast fail the
        // test.
        return ((BitmapDrawable) ((ImageView) main.findViewById(image)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void startShowsEachStateThenTheTilesWithTheProfileImages() {
        new SaveInformation(context).SaveUserPass(USER, PASS);
        // With no permits the Login request waits in the back end, so the account stays at
        // TV_LOGIN_STARTED.
        gate.drainPermits();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TVServices tv = MainActivity.GetTvServices();
        waitFor(() -> tv.GetState() == TVServices.TV_LOGIN_STARTED);
        // One second lets the status timer show the current state.
        tick();
        assertEquals("Initializing ...", status(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainview_live_control).getVisibility());
        // Until the profile arrives, the layout's own image is shown.
        assertEquals(0xFFC62828, pixel(main, R.id.mainview_live_image));

        // One permit lets the Login answer through, and the next request waits, so the state stops
        // at TV_LOADING.
        gate.release(1);
        waitFor(() -> tv.GetState() == TVServices.TV_LOADING);
        tick();
        assertEquals("Loading ...", status(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainview_pvr_control).getVisibility());

        // Enough permits for every remaining request of the load.
        gate.release(1000);
        waitFor(() -> tv.GetState() == TVServices.TV_READY);
        tick();
        assertEquals("Online", status(main));
        for (int tile : TILES)
            assertEquals(View.VISIBLE, main.findViewById(tile).getVisibility());
        // the profile's images (stubs/*.png) in place of the layout's
        assertEquals(0xFFFF5252, pixel(main, R.id.mainview_live_image));
        assertEquals(0xFFFFD740, pixel(main, R.id.mainview_fav_image));
        assertEquals(0xFF18FFFF, pixel(main, R.id.mainview_logoimage));
    }

    @Test
    public void dpadMovesBetweenTheTilesAndEnterOpensTheirScreens() {
        MainActivity main = home();
        assertTrue(main.findViewById(R.id.mainview_live_control).isSelected());
        // Each pair is a key and the tile that must then be selected. Live sits alone on the left,
        // and on-demand, pvr and fav form a column on its right, top to bottom. A move off an edge
        // keeps the current selection.
        int[][] moves = {
                {KeyEvent.KEYCODE_DPAD_RIGHT, R.id.mainview_ondemand_control},
                {KeyEvent.KEYCODE_DPAD_UP, R.id.mainview_ondemand_control},
                {KeyEvent.KEYCODE_DPAD_DOWN, R.id.mainview_pvr_control},
                {KeyEvent.KEYCODE_DPAD_DOWN, R.id.mainview_fav_control},
                {KeyEvent.KEYCODE_DPAD_DOWN, R.id.mainview_fav_control},
                {KeyEvent.KEYCODE_DPAD_UP, R.id.mainview_pvr_control},
                {KeyEvent.KEYCODE_DPAD_RIGHT, R.id.mainview_pvr_control},
                {KeyEvent.KEYCODE_DPAD_LEFT, R.id.mainview_live_control}};
        for (int[] move : moves) {
            keyUp(main, move[0]);
            // Exactly the expected tile is selected after each move.
            for (int tile : TILES)
                assertEquals(tile == move[1], main.findViewById(tile).isSelected());
        }

        // Both ENTER and DPAD_CENTER open the selected tile's screen.
        keyUp(main, KeyEvent.KEYCODE_ENTER);
        Intent live = next(main);
        assertEquals(MainChannelList.class.getName(), live.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check.
        assertEquals(0, live.getIntExtra("regular", -1));
        keyUp(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        keyUp(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(RecordingsMain.class.getName(), next(main).getComponent().getClassName());

        main.findViewById(R.id.mainview_fav_control).performClick();
        assertEquals(1, next(main).getIntExtra("regular", -1));
        // A click also moves the selection to the clicked tile.
        assertTrue(main.findViewById(R.id.mainview_fav_control).isSelected());
        main.findViewById(R.id.mainview_pvr_control).performClick();
        assertEquals(0, next(main).getIntExtra(ListRecordings.CONTENT_TYPE, -1));
    }

    @Test
    public void spokenWordsOpenTheMatchingScreen() {
        MainActivity main = home();
        keyUp(main, KeyEvent.KEYCODE_SEARCH);
        // The phrase has extra words, a capital letter and a '!', and must still open the
        // favourites list, with regular 1.
        say(main, "show my Favourites!");
        Intent opened = next(main);
        assertEquals(MainChannelList.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("regular", -1));
    }

    @Test
    public void rotationSwapsTheLayoutAndTheTilesKeepWorking() {
        new SaveInformation(context).SaveUserPass(USER, PASS);
        // Set before the screen is built, so the portrait layout is used.
        RuntimeEnvironment.setQualifiers("port");
        gate.drainPermits();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.TV_LOGIN_STARTED);
        tick();
        gate.release(1000);
        waitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.TV_READY);
        tick();
        View root = main.findViewById(R.id.main_view);
        // portrait stacks the tiles in main_view itself
        assertSame(root, main.findViewById(R.id.mainview_live_control).getParent());

        RuntimeEnvironment.setQualifiers("+land");
        // assertSame shows the screen handles the change itself and is not rebuilt, so it must
        // bind the new landscape views.
        controller.configurationChange(new Configuration(main.getResources().getConfiguration()));
        assertSame(main, controller.get());
        // In landscape, the tiles sit inside another view, not directly in main_view.
        assertFalse(main.findViewById(R.id.main_view) == main.findViewById(R.id.mainview_live_control).getParent());
        tick();
        assertEquals("Online", status(main));
        // Selection, profile image and click handling must all survive the layout swap.
        assertTrue(main.findViewById(R.id.mainview_live_control).isSelected());
        assertEquals(0xFFFF5252, pixel(main, R.id.mainview_live_image));
        main.findViewById(R.id.mainview_ondemand_control).performClick();
        assertEquals(RecordingsMain.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void statusTicksOncePerIntervalAfterPauseAndResume() {
        new SaveInformation(context).SaveUserPass(USER, PASS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.TV_READY);
        // Pausing and resuming must not start a second timer: one second later, delayedDownload
        // has risen by exactly one.
        controller.pause().resume();
        // Runs the work posted by resume before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        int ticks = main.delayedDownload;
        tick();
        assertEquals(ticks + 1, main.delayedDownload);
    }

    @Test
    public void debugShowsAModalMessageThatOkCloses() {
        MainActivity main = home();
        main.debug("Recording scheduled");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Recording scheduled", ((TextView) shadowOf(dialog).getView()).getText().toString());
        // Back does not close the dialog; only the positive button does.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }
}
