/*
 * Walks the sign-in path and narrates it on the real console: it waits for the login page, types
 * the account, then polls the home screen, printing its status and visible tiles whenever they
 * change, until it reads Online or the round limit passes.
 */
package com.cytazo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a user does, under Robolectric, with the stand-in back end of stubs/ running:
 * MainActivity opens with no saved user, so the login page opens; the stand-in's account is typed
 * in and the home screen is printed until it is Online. Not a test (surefire leaves it out):
 * mvn -q test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
public class StartApp extends BackEndTest {

    @Test
    public void start() throws Exception {
        // The real stdout is kept for progress lines while System.out is silenced, and it is
        // restored in finally even if a step throws.
        PrintStream console = System.out;
        // MyHttpClient prints the CA at every request
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> { tick(); return shadowOf(main).peekNextStartedActivity() != null; });
            Intent login = shadowOf(main).getNextStartedActivity();
            console.println("Home screen: " + status(main) + "; opened " + login.getComponent().getShortClassName());
            // The recorded login intent is built into a page here, since started activities are
            // only recorded, not launched.
            LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            ((EditText) page.findViewById(R.id.username)).setText(USER);
            ((EditText) page.findViewById(R.id.password)).setText(PASS);
            page.findViewById(R.id.email_sign_in_button).performClick();
            console.println("Signed in as " + USER);
            String shown = "";
            // 120 rounds of a tick plus 100 ms bound the wait to about 12 seconds plus the time
            // the ticks take.
            for (int second = 0; second < 120 && !shown.startsWith("Online"); second++) {
                tick();
                Thread.sleep(100);
                // A line is the status plus the visible tiles' names with mainview_ and _control
                // cut off, e.g. Online | live ondemand pvr fav.
                String now = status(main) + " |";
                for (int tile : new int[] {R.id.mainview_live_control, R.id.mainview_ondemand_control, R.id.mainview_pvr_control, R.id.mainview_fav_control})
                    if (main.findViewById(tile).getVisibility() == View.VISIBLE)
                        now += " " + main.getResources().getResourceEntryName(tile).replace("mainview_", "").replace("_control", "");
                if (!now.equals(shown))
                    console.println("Home screen: " + now);
                // shown is replaced every round, so the loop stops on the first line that starts
                // with Online.
                shown = now;
            }
        } finally {
            System.setOut(console);
        }
    }
}
