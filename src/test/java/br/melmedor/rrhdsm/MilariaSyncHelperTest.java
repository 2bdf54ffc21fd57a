/*
 * Robolectric tests of MilariaSyncHelper against the local stub server. Each test gets the shared
 * stub from StubSupport and snapshots the running threads. It then triggers the helper and calls
 * StubSupport.finish, which joins the new worker threads and idles the main looper. Posted UI work
 * has therefore run before the asserts check the dashboard images, the layout cache in
 * milaria_layout_prefs and the saved playback positions.
 */
package br.melmedor.rrhdsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cydarex.apksrebrand.smarters.view.activity.DashboardActivity;
import cydarex.apksrebrand.smarters.view.activity.MilariaMacAuth;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MilariaStubServer;

@RunWith(RobolectricTestRunner.class)
public class MilariaSyncHelperTest {

    private MilariaStubServer stub;
    private Context app;

    @Before
    public void startStub() throws Exception {
        stub = StubSupport.stub();
        app = RuntimeEnvironment.getApplication();
    }

    private Map<String, String> stubLayout() {
        String images = stub.baseUrl() + "/images/";
        Map<String, String> layout = new HashMap<>();
        layout.put("milaria_banner_url", images + "banner.png");
        layout.put("milaria_background_url", images + "background.png");
        layout.put("milaria_icon_live", images + "live.png");
        layout.put("milaria_icon_movies", images + "movies.png");
        layout.put("milaria_icon_series", images + "series.png");
        return layout;
    }

    /**
     * Reads the top-left pixel, so each expected colour tells which image file ended up in a view.
     * This throws ClassCastException if the drawable is not a BitmapDrawable.
     */
    private static int pixel(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    /**
     * Assumes each dashboard tile is a ViewGroup whose first child is the icon ImageView.
     */
    private static int tileIcon(View tile) {
        return pixel(((ImageView) ((ViewGroup) tile).getChildAt(0)).getDrawable());
    }

    @Test
    public void dashboardShowsTheLayoutServersImages() throws Exception {
        String mac = MilariaMacAuth.getMacAddress(app);
        // commit writes synchronously, so the username is stored before the dashboard is built.
        app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", "demo").commit();
        Set<Thread> before = StubSupport.threads();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Waits for the layout fetch and the image loads, then runs their UI callbacks, before any
        // pixel is read.
        StubSupport.finish(before);

        assertEquals(0xFF1F4E79, pixel(dashboard.findViewById(R.id.main_layout).getBackground()));
        View pager = dashboard.findViewById(R.id.my_pager);
        assertEquals(0xFFC0392B, pixel(pager.getBackground()));
        // The banner image is expected on both the pager and its parent.
        assertEquals(0xFFC0392B, pixel(((View) pager.getParent()).getBackground()));
        assertEquals(0xFF27AE60, tileIcon(dashboard.findViewById(R.id.live_tv)));
        assertEquals(0xFFF39C12, tileIcon(dashboard.findViewById(R.id.on_demand)));
        assertEquals(0xFF8E44AD, tileIcon(dashboard.findViewById(R.id.catch_up)));
        // getAll must equal the map exactly, so the helper may store no keys beyond these five.
        assertEquals(stubLayout(), app.getSharedPreferences("milaria_layout_prefs", Context.MODE_PRIVATE).getAll());
        // Log lines look like "METHOD path {params}", so "mac=" plus the value matches the mac
        // parameter of the layout request.
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("layout_config.php") && r.contains("mac=" + mac)));
    }

    @Test
    public void fetchLayoutConfigCachesOnlyASuccessfulReply() throws Exception {
        Set<Thread> before = StubSupport.threads();
        MilariaSyncHelper.fetchLayoutConfig(app, "demo", "00:1A:79:00:00:02");
        StubSupport.finish(before);
        assertEquals(stubLayout(), app.getSharedPreferences("milaria_layout_prefs", Context.MODE_PRIVATE).getAll());

        before = StubSupport.threads();
        // The second call uses a different user and MAC, and the cache must still equal stubLayout
        // afterwards. A reply that is not a success may neither overwrite nor clear it.
        MilariaSyncHelper.fetchLayoutConfig(app, "ninguem", "00:1A:79:00:00:03");
        StubSupport.finish(before);
        assertEquals(stubLayout(), app.getSharedPreferences("milaria_layout_prefs", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void savedProgressComesBackPerStream() throws Exception {
        Set<Thread> before = StubSupport.threads();
        MilariaSyncHelper.saveProgress("demo", 101, "movie", 1200, 5400);
        MilariaSyncHelper.saveProgress("demo", 102, "series", 300, 2400);
        StubSupport.finish(before);
        // getProgress answers synchronously on the calling thread. Comparing the policy's string
        // before and after shows the call leaves the caller's StrictMode policy as it was.
        StrictMode.ThreadPolicy guard = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(guard);
        assertEquals(1200, MilariaSyncHelper.getProgress("demo", 101));
        assertEquals(guard.toString(), StrictMode.getThreadPolicy().toString());
        assertEquals(300, MilariaSyncHelper.getProgress("demo", 102));
        // A stream that was never saved gets an empty JSON object from the stub, which comes back
        // as 0.
        assertEquals(0, MilariaSyncHelper.getProgress("demo", 999));

        int sent = stub.requests.size();
        before = StubSupport.threads();
        // A blank username sends nothing: the request count stays the same, and getProgress
        // returns 0 for it.
        MilariaSyncHelper.saveProgress(" ", 101, "movie", 60, 5400);
        StubSupport.finish(before);
        assertEquals(0, MilariaSyncHelper.getProgress(" ", 101));
        assertEquals(sent, stub.requests.size());
    }
}
