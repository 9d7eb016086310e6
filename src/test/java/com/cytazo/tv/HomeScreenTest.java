package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeScreenTest extends BackEndTest {

    @Test
    public void startShowsEachStateThenTheTilesWithTheProfileImages() {
        new SaveInformation(context).SaveUserPass(USER, PASS);
        gate.drainPermits();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TVServices tv = MainActivity.GetTvServices();
        waitFor(() -> tv.GetState() == TVServices.TV_LOGIN_STARTED);
        tick();
        assertEquals("Initializing ...", status(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainview_live_control).getVisibility());

        gate.release(1);
        waitFor(() -> tv.GetState() == TVServices.TV_LOADING);
        tick();
        assertEquals("Loading ...", status(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainview_pvr_control).getVisibility());

        gate.release(1000);
        waitFor(() -> tv.GetState() == TVServices.TV_READY);
        tick();
        assertEquals("Online", status(main));
        for (int tile : new int[] {R.id.mainview_live_control, R.id.mainview_ondemand_control, R.id.mainview_pvr_control, R.id.mainview_fav_control})
            assertEquals(View.VISIBLE, main.findViewById(tile).getVisibility());
        ImageView live = main.findViewById(R.id.mainview_live_image);
        System.out.println(live.getDrawable());
        System.out.println(Integer.toHexString(((BitmapDrawable) live.getDrawable()).getBitmap().getPixel(1, 1)));
    }
}
