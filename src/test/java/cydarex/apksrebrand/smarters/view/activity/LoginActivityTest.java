/*
 * Robolectric tests of the login screen. The MAC-mode tests use the shared stub, whose
 * mac_auth.php always refuses. Each test starts LoginActivity through the manifest's launch
 * intent, as the host does. The tests cover a stable device MAC and key across starts, status
 * texts for refusal, network failure and replies that activate nothing, switching between the two
 * modes, and the submit path to the dashboard.
 */
package cydarex.apksrebrand.smarters.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.melmedor.rrhdsm.R;
import br.melmedor.rrhdsm.StubSupport;

import java.net.ServerSocket;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MilariaStubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private MilariaStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = StubSupport.stub();
    }

    /** Starts the launcher activity that the manifest names, as the host does. */
    static LoginActivity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (LoginActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSameMacAndKeyOnEveryStart() throws Exception {
        LoginActivity first = start();
        String mac = text(first, R.id.tv_device_mac);
        String key = text(first, R.id.tv_device_key);
        // The MAC must be six upper-case hex pairs. The key must be six digits with no leading
        // zero, e.g. 482913.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(key, key.matches("[1-9][0-9]{5}"));

        // A fresh activity must show the same MAC and key, so both are kept or derived the same
        // way on every start.
        LoginActivity second = start();
        assertEquals(mac, text(second, R.id.tv_device_mac));
        assertEquals(key, text(second, R.id.tv_device_key));
    }

    @Test
    public void checkButtonShowsTheServersRefusalOrANetworkError() throws Exception {
        Set<Thread> before = StubSupport.threads();
        LoginActivity activity = start();
        activity.findViewById(R.id.rl_check_mac).performClick();
        // The status text is set on the UI thread before the network reply arrives.
        assertEquals("Verificando ativação...", text(activity, R.id.tv_mac_status));
        StubSupport.finish(before);
        // The refusal text is the stub's message, shown both in the status view and as a toast.
        String refusal = "MAC " + text(activity, R.id.tv_device_mac) + " não ativado.";
        assertEquals(refusal, text(activity, R.id.tv_mac_status));
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        int closedPort;
        // Binding port 0 and closing the socket leaves a free local port with nothing listening,
        // so the next check is refused at connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("milaria.mac_auth_url", "http://127.0.0.1:" + closedPort);
        try {
            before = StubSupport.threads();
            activity.findViewById(R.id.rl_check_mac).performClick();
            StubSupport.finish(before);
            assertEquals("Não foi possível conectar ao servidor.", text(activity, R.id.tv_mac_status));
        } finally {
            // StubSupport sets the property only when it first creates the stub, so it must be
            // restored here for later tests.
            System.setProperty("milaria.mac_auth_url", stub.baseUrl());
        }
    }

    @Test
    public void repliesThatActivateNothingLeaveTheScreenWaiting() throws Exception {
        LoginActivity activity = start();
        // A reply that is not JSON gives the invalid-reply status.
        MilariaMacAuth.handleMacResponse(activity, "<html>erro</html>", true);
        assertEquals("Resposta inválida do servidor.", text(activity, R.id.tv_mac_status));
        // Even with status true, activated 0 only shows the pending status and does not fill the
        // username field with the returned credentials.
        MilariaMacAuth.handleMacResponse(activity, "{\"status\": true, \"activated\": 0, \"username\": \"u\", \"password\": \"p\"}", false);
        assertEquals("Pendente de ativação pelo revendedor.", text(activity, R.id.tv_mac_status));
        assertEquals("", activity.usernameInput.getText().toString());
    }

    @Test
    public void switchesBetweenMacAndUserPasswordModes() throws Exception {
        LoginActivity activity = start();
        View macMode = activity.findViewById(R.id.layout_mac_container);
        View userMode = activity.findViewById(R.id.linearlayout);
        // MAC mode is visible at start and the user and password form is hidden.
        assertEquals(View.VISIBLE, macMode.getVisibility());
        assertEquals(View.GONE, userMode.getVisibility());

        activity.findViewById(R.id.btn_switch_to_user_pass).performClick();
        assertEquals(View.GONE, macMode.getVisibility());
        assertEquals(View.VISIBLE, userMode.getVisibility());

        activity.findViewById(R.id.btn_switch_to_mac).performClick();
        assertEquals(View.VISIBLE, macMode.getVisibility());
        assertEquals(View.GONE, userMode.getVisibility());
    }

    @Test
    public void submitKeepsTheLoginAndOpensTheDashboard() throws Exception {
        LoginActivity activity = start();
        activity.findViewById(R.id.btn_switch_to_user_pass).performClick();
        activity.usernameInput.setText("demo");
        // With an empty password, no activity is started.
        activity.findViewById(R.id.rl_bt_submit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.passwordInput.setText("segredo");
        activity.findViewById(R.id.rl_bt_submit).performClick();
        assertEquals("demo", activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", null));
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A full submit stores the username, starts DashboardActivity and finishes the login
        // screen.
        assertTrue(activity.isFinishing());
    }
}
