/*
 * Talks to a remote media-sync service over HTTP. Playback position is posted and read back per
 * user and stream, and a layout config of image URLs is fetched, cached in SharedPreferences and
 * drawn onto dashboard views. Every endpoint is built from MEDIA_SYNC_URL, so one system property
 * moves them all. saveProgress, fetchLayoutConfig and applyDashboardCustomizations each start a
 * new thread, while getProgress blocks its caller. Every method that makes a request catches and
 * drops exceptions. applyDashboardCustomizations reads the same five preference keys that
 * fetchLayoutConfig writes, so an earlier fetch supplies fallback URLs when a later reply is not
 * usable.
 */
package br.melmedor.rrhdsm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class MilariaSyncHelper {

    /**
     * Read once, when the class loads, from the system property milaria.media_sync_url, with a
     * fixed fallback. Setting the property after that has no effect on the URLs derived below,
     * since they are static finals too.
     */
    private static final String MEDIA_SYNC_URL = System.getProperty("milaria.media_sync_url", "https://media-sync.example");
    private static final String API_URL = MEDIA_SYNC_URL + "/milaria/api/sync_history.php";
    private static final String LAYOUT_API_URL = MEDIA_SYNC_URL + "/milaria/api/layout_config.php";
    /**
     * Preference file shared by fetchLayoutConfig, which writes it, and
     * applyDashboardCustomizations, which reads it and writes it back; both use the same five
     * milaria_* keys.
     */
    private static final String PREFS_LAYOUT = "milaria_layout_prefs";
    private static final int LAYOUT_TV_DEFAULT = R.layout.new_dashboard_layout_without_freetrail_tv;

    /**
     * View ids looked up in the host activity's current layout. findViewById gives null when an id
     * is absent, and each UI step below checks for that before touching the view.
     */
    private static final int ID_MY_PAGER = R.id.my_pager;
    private static final int ID_LIVE_TV = R.id.live_tv;
    private static final int ID_ON_DEMAND = R.id.on_demand;
    private static final int ID_CATCH_UP = R.id.catch_up;
    private static final int ID_MAIN_LAYOUT = R.id.main_layout;

    // Sincroniza asincronamente o progresso do player para o servidor
    public static void saveProgress(final String username, final int streamId, final String streamType, final int position, final int duration) {
        // Blank usernames and non-positive stream ids return before any thread starts, so nothing
        // is sent.
        if (username == null || username.trim().isEmpty() || streamId <= 0) {
            return;
        }
        // A fresh thread per call keeps the caller from waiting. Nothing orders these threads, so
        // two quick saves may reach the server in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(API_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setDoOutput(true);

                    // Form-encoded body: only the two strings are URL-encoded, and the ints go in
                    // as decimal text. E.g. user "a b", stream 7, type "movie", 30 of 120 gives
                    // action=save&username=a+b&stream_id=7&stream_type=movie&position=30&duration=120.
                    // A null streamType makes encode throw, the catch absorbs it, and nothing is
                    // sent.
                    String postData = "action=save" +
                            "&username=" + URLEncoder.encode(username, "UTF-8") +
                            "&stream_id=" + streamId +
                            "&stream_type=" + URLEncoder.encode(streamType, "UTF-8") +
                            "&position=" + position +
                            "&duration=" + duration;

                    OutputStream os = conn.getOutputStream();
                    // After encoding the body is plain ASCII, so the default charset used by
                    // getBytes does not change the bytes sent.
                    os.write(postData.getBytes());
                    os.flush();
                    os.close();

                    // Waits for the server's reply so the POST completes before disconnect. The
                    // status value is discarded, so a server error goes unreported.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    // Falhas são ignoradas
                }
            }
        }).start();
    }

    // Recupera a última posição salva no servidor
    public static int getProgress(String username, int streamId) {
        // Same guard as saveProgress. 0 also means "nothing saved", so callers cannot tell a
        // failure from a real position of 0.
        if (username == null || username.trim().isEmpty() || streamId <= 0) {
            return 0;
        }

        // The guard is lifted only for this request: the caller's policy is put back at the end.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        // permitAll lets the request run even on a thread whose policy forbids network I/O, such
        // as the main thread. The caller then blocks for up to 2.5 s to connect plus 2.5 s to
        // read.
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            // Ignore
        }

        try {
            // Only the username needs encoding; the stream id is a positive int. E.g. user "ana",
            // stream 42 gives ...sync_history.php?action=get&username=ana&stream_id=42.
            String getUrl = API_URL + "?action=get&username=" + URLEncoder.encode(username, "UTF-8") + "&stream_id=" + streamId;
            URL url = new URL(getUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);

            // For an error status such as 404, getInputStream throws, which ends in the catch and
            // a return of 0.
            InputStream is = conn.getInputStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body has no token and leaves result empty.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            String result = s.hasNext() ? s.next() : "";
            is.close();
            conn.disconnect();

            // Expects a JSON object. A missing position key, non-JSON text or a non-numeric
            // position all end in a return of 0.
            if (result != null && !result.isEmpty()) {
                JSONObject json = new JSONObject(result);
                if (json.has("position")) {
                    return json.getInt("position");
                }
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            // Also runs when a found position is returned from inside the try, so the caller's
            // policy is restored on every path past the guard.
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return 0;
    }

    // Retorna o ID do layout do dashboard (new_dashboard_layout_without_freetrail_tv)
    public static int getDashboardLayoutId(Context context) {
        // The context is ignored; every call returns the same layout resource.
        return R.layout.new_dashboard_layout_without_freetrail_tv;
    }

    // Busca de forma assíncrona a configuração do layout e salva nas preferências
    public static void fetchLayoutConfig(final Context context, final String username, final String mac) {
        // Only a null context stops the call. A null username or mac is sent as an empty string.
        if (context == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String safeUsername = username != null ? username : "";
                    String safeMac = mac != null ? mac : "";

                    // E.g. a null username and mac "00:11" give
                    // ...layout_config.php?action=get&username=&mac=00%3A11.
                    String getUrl = LAYOUT_API_URL + "?action=get&username=" + URLEncoder.encode(safeUsername, "UTF-8") +
                            "&mac=" + URLEncoder.encode(safeMac, "UTF-8");
                    URL url = new URL(getUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);

                    // Unlike applyDashboardCustomizations, the status code is not checked first.
                    // An error status makes getInputStream throw, and the catch drops it with the
                    // preferences unchanged.
                    InputStream is = conn.getInputStream();
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    String result = s.hasNext() ? s.next() : "";
                    is.close();
                    conn.disconnect();

                    if (result != null && !result.isEmpty()) {
                        JSONObject json = new JSONObject(result);
                        // Preferences change only when status is "success". A field missing from
                        // the reply is then stored as an empty string, which replaces any earlier
                        // cached URL and makes applyDashboardCustomizations skip that image later.
                        if ("success".equals(json.optString("status"))) {
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_LAYOUT, Context.MODE_PRIVATE);
                            // apply() updates the in-memory preferences at once and writes them to
                            // disk in the background.
                            prefs.edit()
                                    .putString("milaria_banner_url", json.optString("banner_url", ""))
                                    .putString("milaria_background_url", json.optString("background_url", ""))
                                    .putString("milaria_icon_live", json.optString("icon_live", ""))
                                    .putString("milaria_icon_movies", json.optString("icon_movies", ""))
                                    .putString("milaria_icon_series", json.optString("icon_series", ""))
                                    .apply();
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }).start();
    }

    // Procura recursivamente a primeira ImageView na hierarquia da view
    private static ImageView findImageView(View view) {
        // Depth-first, children in index order, and the view itself counts, so the first ImageView
        // found wins. A null view is neither type and yields null, which lets callers pass a
        // missing findViewById result straight in.
        if (view instanceof ImageView) {
            return (ImageView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ImageView iv = findImageView(vg.getChildAt(i));
                if (iv != null) return iv;
            }
        }
        return null;
    }

    // Baixa um Bitmap a partir de uma URL
    private static Bitmap downloadBitmap(String urlString) {
        // Called only from the background thread in applyDashboardCustomizations. A null or blank
        // URL, any fetch error or data BitmapFactory cannot decode all give null, so callers test
        // for null instead of catching.
        if (urlString == null || urlString.trim().isEmpty()) return null;
        try {
            URL url = new URL(urlString);
            InputStream is = url.openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    // Aplica o fundo, o banner e os ícones do dashboard conforme a configuração do servidor
    public static void applyDashboardCustomizations(final Activity activity) {
        // Network and decoding all happen on one new thread. Each view change is posted to the UI
        // thread on its own, in the order background, banner, live, movies, series, and only when
        // that bitmap was obtained.
        if (activity == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pega o usuário logado e MAC address
                    SharedPreferences loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                    // Missing login or MAC values become empty strings in the query, as in
                    // fetchLayoutConfig.
                    String prefUsername = loginPrefs.getString("username", "");
                    
                    SharedPreferences macPrefs = activity.getSharedPreferences("milaria_mac_prefs", Context.MODE_PRIVATE);
                    String prefMac = macPrefs.getString("device_mac", "");
                    if (prefMac == null) prefMac = "";

                    // Consulta o servidor para pegar as informacoes iniciais
                    String getUrl = LAYOUT_API_URL + "?action=get&username=" + URLEncoder.encode(prefUsername != null ? prefUsername : "", "UTF-8") + "&mac=" + URLEncoder.encode(prefMac, "UTF-8");
                    URL url = new URL(getUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    String result = "";
                    // Unlike fetchLayoutConfig, the status is checked first, so a non-200 reply
                    // leaves result empty and the cached URLs are used. A connection that fails
                    // outright still throws to the outer catch, and then nothing is applied.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        Scanner s = new Scanner(is).useDelimiter("\\A");
                        result = s.hasNext() ? s.next() : "";
                        is.close();
                    }
                    conn.disconnect();

                    // Loaded before parsing so they serve as fallbacks when the reply is empty or
                    // lacks status "success", and key by key when a field is absent. A body that
                    // is not valid JSON throws instead, and nothing is applied.
                    SharedPreferences prefs = activity.getSharedPreferences(PREFS_LAYOUT, Context.MODE_PRIVATE);
                    String bgUrl = prefs.getString("milaria_background_url", "");
                    String bannerUrl = prefs.getString("milaria_banner_url", "");
                    String liveUrl = prefs.getString("milaria_icon_live", "");
                    String moviesUrl = prefs.getString("milaria_icon_movies", "");
                    String seriesUrl = prefs.getString("milaria_icon_series", "");

                    if (result != null && !result.isEmpty()) {
                        JSONObject json = new JSONObject(result);
                        if ("success".equals(json.optString("status"))) {
                            bgUrl = json.optString("background_url", bgUrl);
                            bannerUrl = json.optString("banner_url", bannerUrl);
                            liveUrl = json.optString("icon_live", liveUrl);
                            moviesUrl = json.optString("icon_movies", moviesUrl);
                            seriesUrl = json.optString("icon_series", seriesUrl);

                            // Se houve atualização remota, persistimos localmente no cache
                            prefs.edit()
                                    .putString("milaria_banner_url", bannerUrl)
                                    .putString("milaria_background_url", bgUrl)
                                    .putString("milaria_icon_live", liveUrl)
                                    .putString("milaria_icon_movies", moviesUrl)
                                    .putString("milaria_icon_series", seriesUrl)
                                    .apply();
                        }
                    }

                    // Fundo: desenha a imagem sobre uma cor sólida escura
                    if (bgUrl != null && !bgUrl.isEmpty()) {
                        // Downloads run one after another on this thread, so a slow image delays
                        // every later one.
                        final Bitmap bgBitmap = downloadBitmap(bgUrl);
                        if (bgBitmap != null) {
                            int sw = bgBitmap.getWidth();
                            int sh = bgBitmap.getHeight();
                            // The copy has the source's size and is filled with the opaque colour
                            // first, so translucent pixels show that colour instead of what lies
                            // behind the layout. E.g. a 1920x1080 PNG with alpha becomes a
                            // 1920x1080 ARGB_8888 bitmap with the fill under its clear areas.
                            final Bitmap mobileBg = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(mobileBg);
                            canvas.drawColor(0xFF0F141F);
                            canvas.drawBitmap(bgBitmap, 0, 0, null);
                            
                            // View changes must happen on the UI thread. Each posted step looks
                            // its view up again, checks for null and drops any exception, so a
                            // failed step does not stop the others.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View mLayout = activity.findViewById(ID_MAIN_LAYOUT);
                                        if (mLayout != null) {
                                            mLayout.setBackgroundColor(0xFF0F141F);
                                            mLayout.setBackground(new BitmapDrawable(activity.getResources(), mobileBg));
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    }

                    // Banner
                    if (bannerUrl != null && !bannerUrl.isEmpty()) {
                        final Bitmap bannerBitmap = downloadBitmap(bannerUrl);
                        if (bannerBitmap != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View pager = activity.findViewById(ID_MY_PAGER);
                                        if (pager != null) {
                                            // The same bitmap goes onto the pager and its direct
                                            // parent, each through its own drawable, so the banner
                                            // also shows in parts of the parent the pager does not
                                            // cover.
                                            pager.setBackground(new BitmapDrawable(activity.getResources(), bannerBitmap));
                                            // A top-level view's parent is not a View, hence the
                                            // instanceof check before the cast.
                                            if (pager.getParent() instanceof View) {
                                                ((View) pager.getParent()).setBackground(new BitmapDrawable(activity.getResources(), bannerBitmap));
                                            }
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    }

                    // Ícones (Live, Filmes, Séries)
                    if (liveUrl != null && !liveUrl.isEmpty()) {
                        final Bitmap icLive = downloadBitmap(liveUrl);
                        if (icLive != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View liveTv = activity.findViewById(ID_LIVE_TV);
                                        // The id may name a container; the first ImageView inside
                                        // it gets the icon, and nothing changes if there is none.
                                        ImageView iv = findImageView(liveTv);
                                        if (iv != null) {
                                            iv.setImageBitmap(icLive);
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    }

                    if (moviesUrl != null && !moviesUrl.isEmpty()) {
                        final Bitmap icMovies = downloadBitmap(moviesUrl);
                        if (icMovies != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View onDemand = activity.findViewById(ID_ON_DEMAND);
                                        // Same lookup as the live icon, applied to the on-demand
                                        // tile with the movies image.
                                        ImageView iv = findImageView(onDemand);
                                        if (iv != null) {
                                            iv.setImageBitmap(icMovies);
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    }

                    if (seriesUrl != null && !seriesUrl.isEmpty()) {
                        final Bitmap icSeries = downloadBitmap(seriesUrl);
                        if (icSeries != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View catchUp = activity.findViewById(ID_CATCH_UP);
                                        // Same lookup again, applied to the catch-up tile with the
                                        // series image.
                                        ImageView iv = findImageView(catchUp);
                                        if (iv != null) {
                                            iv.setImageBitmap(icSeries);
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    }

                } catch (Exception e) {}
            }
        }).start();
    }
}
