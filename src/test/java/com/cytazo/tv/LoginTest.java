/*
 * Drives sign-in against the running back end: a home screen with no usable saved account starts
 * LoginActivity, and the page checks its fields on the sign-in click, saves the account and lets
 * the home screen reach Online. A refused password or a back end that is down instead ends in the
 * login page or in a retrying error status. The waits poll through tick until the app's background
 * work has produced the state asked for.
 */
package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends BackEndTest {

    /** Ticks the home screen until it opens the login page. */
    static Intent loginPage(MainActivity main) {
        // The home screen starts the login page some ticks later, so this peeks without taking the
        // intent until one is there; getNextStartedActivity then takes it off the queue, so a
        // later check does not see it again.
        waitFor(() -> {
            tick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    /**
     * Nothing is checked or sent until the click, so an empty string reaches the page as typed and
     * can trigger the required-field error.
     */
    static void signIn(LoginActivity page, String user, String pass) {
        ((EditText) page.findViewById(R.id.username)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(pass);
        page.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void noUserOpensTheLoginPageWhoseEntryIsSavedAndSignsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the page takes its intent off the queue, so the null check below sees only what
        // the tile click itself started.
        LoginActivity page = open(LoginActivity.class, loginPage(main));
        // the tiles that need data open nothing before the account is loaded
        main.findViewById(R.id.mainview_live_control).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // An empty user name and the password abcd both fail: each field gets its own error and
        // the page stays open.
        signIn(page, "", "abcd");
        EditText user = page.findViewById(R.id.username), pass = page.findViewById(R.id.password);
        assertEquals(context.getString(R.string.error_field_required), user.getError().toString());
        assertEquals(context.getString(R.string.error_invalid_password), pass.getError().toString());
        assertFalse(page.isFinishing());

        // Valid input finishes the page and writes both values to SaveInformation; the home screen
        // then uses them and reaches Online.
        signIn(page, USER, PASS);
        assertTrue(page.isFinishing());
        assertEquals(USER, new SaveInformation(context).GetUser());
        assertEquals(PASS, new SaveInformation(context).GetPass());
        waitFor(() -> {
            tick();
            return status(main).equals("Online");
        });
    }

    @Test
    public void quicklyTypedDigitsAreEachTypedOnce() {
        // No MainActivity is built here, so the static TVServices is given a fresh instance by
        // hand.
        MainActivity.mainTVServices = new TVServices(context);
        EditText user = open(LoginActivity.class, new Intent(context, LoginActivity.class)).findViewById(R.id.username);
        // Each digit goes as a down then an up event; if both events typed, the text would read
        // 112200 instead of 120.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0}) {
            user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        assertEquals("120", user.getText().toString());
    }

    @Test
    public void refusedPasswordOpensTheLoginPage() {
        // With a wrong saved password the home screen's login is refused, so it opens the login
        // page and sets its state to ERROR_OPENED_LOGINPAGE.
        new SaveInformation(context).SaveUserPass(USER, "wrong-password");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loginPage(main);
        assertEquals(TVServices.ERROR_OPENED_LOGINPAGE, MainActivity.GetTvServices().GetState());
    }

    @Test
    public void connectionFailureShowsTheErrorAndRetries() {
        // With the back end stopped before the home screen starts, every request fails to connect.
        backEnd.stop(0);
        new SaveInformation(context).SaveUserPass(USER, PASS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> {
            tick();
            return status(main).startsWith("Error: " + TVServices.ERROR_CONNECTION_ERROR);
        });
        // The status holds the code -3, then text containing Connect, then the retry notice,
        // including its trailing space.
        assertTrue(status(main), status(main).matches("Error: -3 .*Connect.*, retrying ... "));
        // a failed attempt leaves lastUpdate, so the next retry is not skipped
        assertEquals(0, MainActivity.GetTvServices().lastUpdate);
    }
}
