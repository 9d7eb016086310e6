/*
 * Base for the Robolectric tests. Before each test it clears the shared account, turns off touch
 * mode, and starts an HTTPS server from StandInServer on the port of the app's service address,
 * serving files from stubs. Every request passes through gate, so a test can drain its permits to
 * hold back the answers and then release them to step the account through its states. The helpers
 * drive screens and the main looper, and waitFor polls against a deadline because the app's
 * network work runs on other threads.
 */
package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in back end (stubs/) at the app's service address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackEndTest {
    static final String USER = "demo", PASS = "demo1234";
    Context context;
    HttpsServer backEnd;
    /** Each request to the back end takes a permit: draining them holds its answers. */
    final Semaphore gate = new Semaphore(Integer.MAX_VALUE);

    @Before
    public void startBackEnd() throws Exception {
        // A static field lives across tests in one JVM, so it is cleared to keep one test's
        // account out of the next.
        MainActivity.mainTVServices = null;
        // a TV has a D-pad, no touch screen: lists keep their selection
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        context = RuntimeEnvironment.getApplication();
        // Taking the port from service_url lets the app's Post reach this server unchanged.
        backEnd = StandInServer.create(Uri.parse(context.getString(R.string.service_url)).getPort(), new File("stubs"));
        backEnd.setExecutor(request -> {
            // Permits are taken and never returned, so after drainPermits, release(n) lets exactly
            // n more requests through. Because each request runs inline on the server's own
            // thread, a blocked acquire also holds every later request, in order.
            gate.acquireUninterruptibly();
            request.run();
        });
        backEnd.start();
    }

    @After
    public void stopBackEnd() {
        // Stopping with no delay frees the port for the next test's server.
        backEnd.stop(0);
    }

    /** The home screen, signed in with the stand-in's account and Online. */
    MainActivity home() {
        // Saved before the screen is built, so the account reads them when it is made.
        new SaveInformation(context).SaveUserPass(USER, PASS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.TV_READY);
        return main;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen that from started, after its background work. */
    static Intent next(Activity from) {
        // peek waits without consuming; get then removes the intent, so a second call waits for
        // the next screen started.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static void keyUp(Activity screen, int keyCode) {
        // Only onKeyUp is called, so the screens must act on key-up alone.
        screen.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Answers the speech recogniser that screen started with words. */
    static void say(Activity screen, String words) {
        // Removes the recogniser request, checks its action, and answers it with one result
        // holding the whole phrase.
        Intent recogniser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());
        shadowOf(screen).receiveResult(recogniser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
    }

    /** One second on the main looper: one status tick of MainActivity. */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    /** Idles the main looper until done holds, for at most 20 s. */
    static void waitFor(BooleanSupplier done) {
        // The deadline is 20 s of real time, in nanoseconds, and does not follow the looper's
        // clock. The 10 ms sleep gives the back end and background threads time to run.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Runs the main-thread tasks now due, such as AsyncTask onPostExecute calls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
