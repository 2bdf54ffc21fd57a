/*
 * Gives the login screen a device identifier in MAC address form and a six-digit key, both cached
 * in one private preferences file so later calls return the same values. initLoginMacView shows
 * both values, wires the check and mode-switch buttons and starts a quiet check.
 * checkMacActivation sends mac and key as query parameters on a worker thread and posts the raw
 * body back to the main looper, where handleMacResponse parses it. On an activated reply carrying
 * credentials the server URL is stored, and on a user-triggered check the credential fields are
 * filled and login is submitted. A null context yields fixed values that are never stored.
 */
package cydarex.apksrebrand.smarters.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.melmedor.rrhdsm.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class MilariaMacAuth {

    private static final String TAG = "MilariaMacAuth";
    /**
     * Single preferences file read by getMacAddress and getDeviceKey and written by saveMac and
     * getDeviceKey.
     */
    private static final String PREF_NAME = "milaria_mac_prefs";
    private static final String KEY_MAC = "device_mac";

    /**
     * Provide a stable MAC identifier, trying several sources in turn and falling back to one
     * derived from ANDROID_ID or, failing that, a random one. The result is persisted.
     */
    public static String getMacAddress(Context context) {
        // With no context nothing can be read or saved, so this fixed value is returned on every
        // such call.
        if (context == null) return "00:1A:79:00:00:01";

        // 1. Check persistent storage first to stay consistent across app restarts
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String existingMac = prefs.getString(KEY_MAC, "");
            // A stored value is reused only if it has 17 characters and at least one colon, the
            // length of six two-digit hex groups joined by five colons; anything else falls
            // through to detection and is later overwritten by saveMac.
            if (existingMac != null && existingMac.length() == 17 && existingMac.contains(":")) {
                return existingMac.toUpperCase();
            }
        } catch (Exception ignored) {}

        // 2. Try the hardware addresses of the standard interfaces, then of any interface
        try {
            // Collections.list turns the enumeration into a list so it can be walked twice, first
            // for the named interfaces and then for any interface; if enumeration throws, the
            // catch skips both loops and the sysfs files are tried next.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                String name = nif.getName();
                if (name == null) continue;
                // We check standard interface names
                if (name.equalsIgnoreCase("wlan0") || name.equalsIgnoreCase("eth0") || name.equalsIgnoreCase("en0") || name.equalsIgnoreCase("eth1")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    // Only six-byte hardware addresses are formatted; null or other lengths move
                    // on to the next interface.
                    if (macBytes != null && macBytes.length == 6) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : macBytes) {
                            // For a byte argument %02X prints its unsigned value, so a byte of -1
                            // gives "FF"; bytes 0A 1B 2C 3D 4E 5F build "0A:1B:2C:3D:4E:5F:"
                            // before the trailing colon is removed.
                            sb.append(String.format("%02X:", b));
                        }
                        // Removes the colon left after the last group, giving the 17-character
                        // form.
                        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                        String macStr = sb.toString().toUpperCase();
                        // All-zero and 02:00:00:00:00:00 addresses are rejected so the search
                        // continues to other interfaces and sources.
                        if (!macStr.equals("02:00:00:00:00:00") && !macStr.equals("00:00:00:00:00:00")) {
                            saveMac(context, macStr);
                            return macStr;
                        }
                    }
                }
            }
            // No standard interface gave a usable address: take the first interface that does
            for (NetworkInterface nif : all) {
                // Same formatting and rejection as above without the name filter; the first
                // interface in enumeration order with a usable address wins.
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes != null && macBytes.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : macBytes) {
                        sb.append(String.format("%02X:", b));
                    }
                    if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                    String macStr = sb.toString().toUpperCase();
                    if (!macStr.equals("02:00:00:00:00:00") && !macStr.equals("00:00:00:00:00:00")) {
                        saveMac(context, macStr);
                        return macStr;
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Try reading from Linux system files directly
        String[] interfaces = {"wlan0", "eth0", "en0", "eth1", "dummy0"};
        // Each file is read for its first line only; a missing, unreadable or failing file moves
        // on to the next name, and dummy0 is tried here although the name filter above does not
        // include it.
        for (String iface : interfaces) {
            try {
                File file = new File("/sys/class/net/" + iface + "/address");
                if (file.exists() && file.canRead()) {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String macStr = reader.readLine();
                    reader.close();
                    if (macStr != null) {
                        macStr = macStr.trim().toUpperCase();
                        // The value must have 17 characters and at least one colon, and must not
                        // be one of the two rejected addresses, before it is saved.
                        if (macStr.length() == 17 && macStr.contains(":") && !macStr.equals("02:00:00:00:00:00") && !macStr.equals("00:00:00:00:00:00")) {
                            saveMac(context, macStr);
                            return macStr;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // 4. Try WifiManager
        try {
            // The service is fetched through the application context rather than the passed
            // context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String macStr = wifiInfo.getMacAddress();
                    // This check has no colon test, only the 17-character length and the two
                    // rejected addresses; upper-casing happens after the check.
                    if (macStr != null && macStr.length() == 17 && !macStr.equals("02:00:00:00:00:00") && !macStr.equals("00:00:00:00:00:00")) {
                        macStr = macStr.toUpperCase();
                        saveMac(context, macStr);
                        return macStr;
                    }
                }
            }
        } catch (Exception ignored) {}

        // 5. Generate stable virtual MAC based on ANDROID_ID (Secure Settings)
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The ID must have at least four non-space characters before filtering; after non-hex
            // characters are stripped it may be shorter or even empty, which the padding loop
            // covers.
            if (androidId != null && androidId.trim().length() >= 4) {
                androidId = androidId.replaceAll("[^A-Fa-f0-9]", "").toUpperCase();
                // Appends the 12-character filler until at least 12 characters exist; "ABC123"
                // becomes "ABC1230123456789AB", whose last six characters "6789AB" give
                // 00:1A:79:67:89:AB, and an empty result gives the same "6789AB" tail.
                while (androidId.length() < 12) {
                    androidId += "0123456789AB";
                }
                // Only the last six hex characters are used, so the same ID always yields the same
                // address.
                String lastSix = androidId.substring(androidId.length() - 6);
                String prefix = "00:1A:79";
                String generatedMac = prefix + ":" + lastSix.substring(0, 2) + ":" + lastSix.substring(2, 4) + ":" + lastSix.substring(4, 6);
                saveMac(context, generatedMac);
                return generatedMac;
            }
        } catch (Exception ignored) {}

        // 6. Fallback: random MAC with the same prefix
        Random random = new Random();
        // nextInt(256) ranges 0 to 255, so each of the three groups fits exactly two hex digits.
        String fallback = String.format("00:1A:79:%02X:%02X:%02X", random.nextInt(256), random.nextInt(256), random.nextInt(256));
        saveMac(context, fallback);
        return fallback;
    }

    /**
     * Stores the value upper-cased with an asynchronous apply; any failure is swallowed, so
     * callers still return the address, but it will be detected again on the next call.
     */
    private static void saveMac(Context context, String mac) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_MAC, mac.toUpperCase()).apply();
        } catch (Exception ignored) {}
    }

    private static final String KEY_DEVICE_KEY = "device_key";

    /**
     * Returns the stored device key, generating and saving a random 6-digit one on first use.
     */
    public static String getDeviceKey(Context context) {
        // Fixed key for a null context; it is returned without being stored.
        if (context == null) return "123456";

        // 1. Load from persistent storage to keep consistent
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String existing = prefs.getString(KEY_DEVICE_KEY, "");
            // Any stored value with at least four non-space characters is accepted and returned
            // trimmed, not only six-digit ones.
            if (existing != null && existing.trim().length() >= 4) {
                return existing.trim();
            }
        } catch (Exception ignored) {}

        // 2. Generate a new random 6-digit key
        Random random = new SecureRandom();
        // nextInt(900000) ranges 0 to 899999, so the code spans 100000 to 999999 and always has
        // six digits with no leading zero.
        int code = 100000 + random.nextInt(900000);
        String deviceKey = String.valueOf(code);

        // 3. Save it
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // If saving fails the generated key is still returned, but the next call generates a
            // different one.
            prefs.edit().putString(KEY_DEVICE_KEY, deviceKey).apply();
        } catch (Exception ignored) {}

        return deviceKey;
    }

    /**
     * Shows the MAC and device key on the login screen, sets up the check and mode-switch
     * listeners and starts a silent activation check.
     */
    public static void initLoginMacView(final LoginActivity activity) {
        if (activity == null) return;

        // Any exception during setup is logged below and the remaining steps, including the silent
        // check, are skipped.
        try {
            // Both lookups run on the caller's thread, so interface enumeration and file reads
            // happen here on first use before anything is cached.
            final String macAddress = getMacAddress(activity);
            final String deviceKey = getDeviceKey(activity);

            // Resolve view IDs, falling back to the compiled ones
            int macId = activity.getResources().getIdentifier("tv_device_mac", "id", activity.getPackageName());
            if (macId == 0) macId = R.id.tv_device_mac;
            final TextView tvDeviceMac = activity.findViewById(macId);

            int keyId = activity.getResources().getIdentifier("tv_device_key", "id", activity.getPackageName());
            if (keyId == 0) keyId = R.id.tv_device_key;
            final TextView tvDeviceKey = activity.findViewById(keyId);

            int statusId = activity.getResources().getIdentifier("tv_mac_status", "id", activity.getPackageName());
            if (statusId == 0) statusId = R.id.tv_mac_status;
            final TextView tvMacStatus = activity.findViewById(statusId);

            int checkId = activity.getResources().getIdentifier("rl_check_mac", "id", activity.getPackageName());
            if (checkId == 0) checkId = R.id.rl_check_mac;
            final View rlCheckMac = activity.findViewById(checkId);

            // Assign values in the UI
            if (tvDeviceMac != null) {
                tvDeviceMac.setText(macAddress);
            }
            if (tvDeviceKey != null) {
                tvDeviceKey.setText(deviceKey);
            }

            // Hook check button click listener
            if (rlCheckMac != null) {
                rlCheckMac.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tvMacStatus != null) {
                            // Feedback is shown before the request starts; passing true makes a
                            // failed check toast and an activated one fill the fields and submit.
                            tvMacStatus.setText("Verificando ativação...");
                            tvMacStatus.setTextColor(0xFF00D2FF);
                        }
                        checkMacActivation(activity, true);
                    }
                });
            }

            // Listeners that switch between MAC login and username/password login
            int macLayoutId = activity.getResources().getIdentifier("layout_mac_container", "id", activity.getPackageName());
            // These four IDs have no compiled fallback; if any lookup returns 0 the matching view
            // stays null and its switch listener is not set.
            int userLayoutId = activity.getResources().getIdentifier("linearlayout", "id", activity.getPackageName());
            int btnToUserId = activity.getResources().getIdentifier("btn_switch_to_user_pass", "id", activity.getPackageName());
            int btnToMacId = activity.getResources().getIdentifier("btn_switch_to_mac", "id", activity.getPackageName());

            final View layoutMac = macLayoutId != 0 ? activity.findViewById(macLayoutId) : null;
            final View layoutUser = userLayoutId != 0 ? activity.findViewById(userLayoutId) : null;
            View btnToUserPass = btnToUserId != 0 ? activity.findViewById(btnToUserId) : null;
            View btnToMac = btnToMacId != 0 ? activity.findViewById(btnToMacId) : null;

            // Both layouts must exist, since the listener hides one and shows the other.
            if (btnToUserPass != null && layoutMac != null && layoutUser != null) {
                btnToUserPass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutMac.setVisibility(View.GONE);
                        layoutUser.setVisibility(View.VISIBLE);
                        // Focus lands on username to let user start typing immediately
                        if (activity.usernameInput != null) activity.usernameInput.requestFocus();
                    }
                });
            }

            if (btnToMac != null && layoutMac != null && layoutUser != null) {
                btnToMac.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutUser.setVisibility(View.GONE);
                        layoutMac.setVisibility(View.VISIBLE);
                        // Returning to MAC mode moves focus back to the check button.
                        if (rlCheckMac != null) rlCheckMac.requestFocus();
                    }
                });
            }

            // Focus the MAC check button
            if (rlCheckMac != null) {
                rlCheckMac.requestFocus();
            }

            // Default the IPTV name
            if (activity.nameInput != null) {
                // Overwrites the name field on every initialization, before any server reply.
                activity.nameInput.setText("DEMO TV");
            }

            // Enable channel and EPG automation with a 1-day interval
            try {
                // Writes the flag and a one-day interval into two separate preference files on
                // each initialization, replacing earlier values; failures are ignored.
                activity.getSharedPreferences("automation_channels", Context.MODE_PRIVATE)
                        .edit()
                        .putString("automation_channels", "checked")
                        .putInt("automation_channels_days", 1)
                        .apply();

                activity.getSharedPreferences("automation_epg", Context.MODE_PRIVATE)
                        .edit()
                        .putString("automation_epg", "checked")
                        .putInt("automation_epg_days", 1)
                        .apply();
            } catch (Exception ignored) {}

            // Check activation in the background without toasts
            checkMacActivation(activity, false);

        } catch (Exception e) {
            Log.e(TAG, "Error initializing MAC view", e);
        }
    }

    /**
     * Checks the activation status of the MAC on the server.
     */
    public static void checkMacActivation(final LoginActivity activity, final boolean isUserTriggered) {
        if (activity == null) return;

        // Both values are resolved on the calling thread before the worker starts, so the worker
        // only reads these final copies.
        final String mac = getMacAddress(activity);
        final String key = getDeviceKey(activity);

        // A new thread is started per call, so repeated clicks run parallel requests and every
        // reply is handled in turn.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonResponse = "";
                HttpURLConnection conn = null;
                try {
                    String paramsString = "mac=" + URLEncoder.encode(mac, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
                    // The base URL comes from the system property milaria.mac_auth_url, or the
                    // default, with the path appended; encoding turns each colon into %3A, so
                    // 00:1A:79:67:89:AB is sent as 00%3A1A%3A79%3A67%3A89%3AAB.
                    URL url = new URL(System.getProperty("milaria.mac_auth_url", "https://mac-auth.example") + "/api/mac_auth.php?" + paramsString);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each wait at most 8000 ms before throwing, which is logged
                    // and leaves the response empty.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");

                    // Any status other than 200 leaves jsonResponse empty, which the handler
                    // treats the same as a network failure.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line breaks, so the lines are joined directly; JSON
                            // still parses because breaks only separate tokens.
                            result.append(line);
                        }
                        reader.close();
                        jsonResponse = result.toString();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to connect to mac_auth.php", e);
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignored) {}
                    }
                }

                // Copied into a final local so the posted runnable can capture it.
                final String result = jsonResponse;
                // Handle response parsing on the UI thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleMacResponse(activity, result, isUserTriggered);
                    }
                });
            }
        }).start();
    }

    static void handleMacResponse(LoginActivity activity, String jsonResponse, boolean isUserTriggered) {
        // A reply arriving after the activity started finishing is dropped.
        if (activity == null || activity.isFinishing()) return;

        // Prevent interference with credentials mode
        int userLayoutId = activity.getResources().getIdentifier("linearlayout", "id", activity.getPackageName());
        View layoutUser = userLayoutId != 0 ? activity.findViewById(userLayoutId) : null;
        // While the credentials layout is visible the whole reply is ignored, including saving the
        // server URL.
        if (layoutUser != null && layoutUser.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "Username/Password mode is visible. MAC response ignored.");
            return;
        }

        int statusId = activity.getResources().getIdentifier("tv_mac_status", "id", activity.getPackageName());
        if (statusId == 0) statusId = R.id.tv_mac_status;
        final TextView tvStatus = activity.findViewById(statusId);

        // An empty body covers network errors, non-200 replies and an empty 200 reply alike.
        if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
            if (tvStatus != null) {
                tvStatus.setText("Não foi possível conectar ao servidor.");
                tvStatus.setTextColor(0xFFFF4444);
            }
            if (isUserTriggered) {
                Toast.makeText(activity, "Erro de rede ao verificar ativação por MAC.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonResponse);
            // Missing keys default to not activated, zero and empty strings, so a partial reply
            // falls into the not-activated branch.
            boolean success = json.optBoolean("status", false);
            int activated = json.optInt("activated", 0);
            String username = json.optString("username", "");
            String password = json.optString("password", "");
            String serverUrl = json.optString("server_url", "");
            // server_url is preferred; dns_url is read only when server_url is missing or empty.
            if (serverUrl.isEmpty()) {
                serverUrl = json.optString("dns_url", "");
            }
            String message = json.optString("message", "");

            // Activation needs status true, activated exactly 1 and both credentials non-empty;
            // any other mix shows the pending message.
            if (success && activated == 1 && !username.isEmpty() && !password.isEmpty()) {
                // Save the server URL
                if (!serverUrl.isEmpty()) {
                    try {
                        // The same URL is written to two places, each in its own try so one
                        // failure does not skip the other.
                        activity.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                                .edit()
                                .putString("serverUrlMAG", serverUrl)
                                .apply();
                    } catch (Exception ignored) {}
                    try {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putString("url", serverUrl)
                                .apply();
                    } catch (Exception ignored) {}
                }

                if (isUserTriggered) {
                    // 1. Fill the credential fields
                    if (activity.usernameInput != null) activity.usernameInput.setText(username);
                    if (activity.passwordInput != null) activity.passwordInput.setText(password);
                    if (activity.nameInput != null) activity.nameInput.setText("DEMO TV");

                    if (tvStatus != null) {
                        tvStatus.setText("Acesso ativado! Conectando...");
                        tvStatus.setTextColor(0xFF00FF7F);
                    }

                    Toast.makeText(activity, "Conectando com acesso por MAC...", Toast.LENGTH_SHORT).show();

                    // 2. Submit the login
                    if (activity.rl_bt_submit != null) {
                        // Clicking the submit button runs its own listener; submitLogin is called
                        // directly only when that button is null.
                        activity.rl_bt_submit.performClick();
                    } else {
                        activity.submitLogin();
                    }
                } else {
                    // A silent check only updates the status text and leaves the fields and login
                    // untouched.
                    if (tvStatus != null) {
                        tvStatus.setText("Acesso ativado! Clique em CONECTAR POR MAC para acessar.");
                        tvStatus.setTextColor(0xFF00FF7F);
                    }
                }
            } else {
                // Not activated
                if (tvStatus != null) {
                    // A server message takes priority over the default pending text in both the
                    // status line and the toast.
                    tvStatus.setText(message.isEmpty() ? "Pendente de ativação pelo revendedor." : message);
                    tvStatus.setTextColor(0xFFFFD700);
                }
                if (isUserTriggered) {
                    Toast.makeText(activity, message.isEmpty() ? "Acesso não ativado. Informe seu MAC ao revendedor." : message, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // For malformed JSON only the text changes, so the previous color stays, and no toast
            // is shown even on a user-triggered check.
            Log.e(TAG, "Error parsing mac json response", e);
            if (tvStatus != null) {
                tvStatus.setText("Resposta inválida do servidor.");
            }
        }
    }
}
