/*
 * Application base class that keeps a static instance, fixes the font scale of its context, tracks
 * whether any Wi-Fi network is present and runs the content update or repair. A call to
 * startHttpUpdated claims a single-run flag. A new thread then posts the package identifier to the
 * server-info URL, stores the returned updater URL and org in BaseConfig, and hands off to
 * HttpUpdater. The updater reports through updaterNotify, which forwards each event to the
 * UpdateActivity last registered by weak reference. onCleanup or a failed lookup releases the
 * flag, and subclasses supply app-specific hooks through the abstract methods.
 */
package com.landedor.go.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowMetrics;

import com.landedor.httpupdater.HttpUpdater;
import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterNotify;
import com.landedor.httpupdater.HttpUpdaterProgress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONStringer;

public abstract class LandedorApplication extends Application {
    private final static String TAG = "sttungo";

    private Runnable httpupdateraction;
    /**
     * Set while a server-info lookup and the update or repair after it are in progress;
     * compareAndSet in startHttpUpdated makes overlapping calls return without starting a second
     * run.
     */
    private final AtomicBoolean httpupdatenow = new AtomicBoolean(false);
    /**
     * Held in a field so onQueryMetwork can call networkContinue on the running updater; cleared
     * in onCleanup.
     */
    private HttpUpdater httpupdater = null;
    /**
     * Last known Wi-Fi state, compared in the network callback so BaseConfig is told only when it
     * changes.
     */
    private boolean wifivalid = false;
    private static LandedorApplication instance;


    /**
     * Weak so the application does not keep a finished activity alive; every notify callback
     * checks for null and drops the event when no activity is registered.
     */
    private WeakReference<UpdateActivity> currentUpdateActivity =  new WeakReference<>(null);
    
    /**
     * Set in onCreate, so it is null before the application has been created.
     */
    public static LandedorApplication getInstance() {
        return instance;
    }

    /**
     * From API 30 this uses the bounds of the current window; earlier versions read the default
     * display's metrics.
     */
    public static Point getScreenSize(Activity activity) {
        int width;
        int height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            final Rect r = metrics.getBounds();
            width = r.width();
            height = r.height();
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        return new Point(width, height);
    }

    /**
     * Returns true only when the reply parses, its error field equals SUCCEED ignoring case, and
     * result holds a non-empty updaterurl. A missing key makes JSONObject throw into the catch, so
     * every failure path ends as false. In client-debug builds the identifier is the package name
     * with .debug appended.
     */
    private static boolean _httpServerInfo() {
        try {
            String clientdebug = "";
            if (BaseConfig.isClientDebug())
                clientdebug = ".debug";

            String postdata = new JSONStringer().object()
                    .key("identifier").value(BaseConfig.getPackagename()+clientdebug)
                    .endObject().toString();

            String reply = httpPostString(BaseConfig.getServerinfoUrl(), postdata);
            // An empty string is also what httpPostString returns after all its attempts fail.
            if (reply.isEmpty())
                return false;

            JSONObject obj = new JSONObject(reply);
            String error = obj.getString("error");
            if (!"SUCCEED".equalsIgnoreCase(error)) {
                String message = obj.getString("message");
                String desc = obj.getString("errordesc");
                Log.i(TAG, "httpServerInfo " + error + "(" + desc +") : " + message);
                return false;
            }

            obj = obj.getJSONObject("result");

            String updaterurl = obj.getString("updaterurl");
            if (updaterurl.isEmpty()) {
                Log.i(TAG, "HttpUpdate serverinfo bad updaterurl " + updaterurl);
                return false;
            }

            String org = obj.getString("org");

            // Stored so that startHttpUpdate and startHttpRepair can read the updater settings
            // from BaseConfig afterwards.
            BaseConfig.setUpdaterUrlAndOrg(updaterurl, org);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "httpServerInfo Exception", e);
            return false;
        }
    }

    /**
     * Makes up to three attempts with 15-second connect and read timeouts and no pause between
     * them. Any exception is logged and the next attempt starts, including the IOException
     * HttpURLConnection raises from getInputStream on an error status. Returns the whole body
     * decoded as UTF-8 on the first success, or an empty string when all three fail.
     */
    private static String httpPostString(String postUrl, String postString) {
        for (int i = 0; i < 3; i++) {
            try {
                URL url = new URL(postUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);         //设置连接超时为15秒
                connection.setReadTimeout(15000);            //设置读取超时为15秒
                connection.setUseCaches(false);               //设置是否支持缓存
                connection.setRequestMethod("POST");          //设置请求的方式
                connection.setDoOutput(true);                 // a request body needs it on the JDK's connection
                connection.setRequestProperty("Content-Type", "text/plain");

                try(OutputStream os = connection.getOutputStream()) {
                    os.write(postString.getBytes(StandardCharsets.UTF_8));
                }

                try (InputStream input = connection.getInputStream()) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] byteData = new byte[1024];
                        while (true) {
                            // Reads in 1024-byte chunks until read returns -1 at end of stream.
                            int len = input.read(byteData);
                            if (-1 == len) {
                                return bos.toString("UTF-8");
                            }
                            bos.write(byteData, 0, len);
                        }
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "httpPostString " + postUrl, e);
            }
        }

        return "";
    }

    public abstract void onInitApplication();

    /** Adds the application's own keys to the page's __init__ object before it is closed. */
    public abstract void onWebViewPageFinished(JSONStringer jsonStringer) throws Exception;

    public abstract void onUILoginShow();

    public abstract Drawable getApplicationIcon();

    /** The object that the shared WebView registers as the page's androidapp. */
    public abstract JaveScriptObject createJaveScriptObject();

    public abstract boolean needBackPressed();

    public abstract String getAppVersionName();

    public abstract boolean isDebugVersionNow();

    /**
     * Called from UpdateActivity.onCreate; replacing the reference makes the newest activity the
     * one that receives updater events.
     */
    void setCurrentUpdateActivity(UpdateActivity activity) {
        currentUpdateActivity = new WeakReference<>(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before BaseConfig and the subclass hook run, so code they call can already use
        // getInstance.
        instance = this;

        BaseConfig.initByApplication(this);
        onInitApplication();

        // Initial state read before the callback is registered, so the callback only acts on
        // changes from it.
        wifivalid = isNetworkWifi();

        ConnectivityManager cm = getApplicationContext().getSystemService(ConnectivityManager.class);
        if (cm != null)
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    // Rechecks all networks rather than only the one passed in, matching how
                    // isNetworkWifi defines Wi-Fi.
                    boolean wifi = isNetworkWifi();
                    if (wifivalid!=wifi){
                        wifivalid = wifi;
                        BaseConfig.setWifiValid(wifivalid);
                        Log.i(TAG, "ConnectivityManager.isNetworkWifi "+wifi);
                    }
                }
            });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources seen by the application use a font scale of 1.
        super.attachBaseContext(LandedorContextWrapper.wrap(base));
    }

    /**
     * Receives HttpUpdater events and passes them to the registered UpdateActivity; onQueryMetwork
     * and onCleanup also act on the application's own state.
     */
    private final HttpUpdaterNotify updaterNotify = new HttpUpdaterNotify() {
        @Override
        public void onBegin() {
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onBegin();
        }

        @Override
        public void onQueryMetwork() {
            // On Wi-Fi the updater continues without asking the user.
            if (isNetworkWifi()) {
                httpupdater.networkContinue();
                return;
            }

            UpdateActivity activity = currentUpdateActivity.get();
            // With no activity to host the dialog, networkContinue is not called here.
            if (activity==null)
                return;

            // The positive button continues the run on the current network; the negative button or
            // cancelling the dialog finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.nowifi_dialog_title)
                .setMessage(R.string.nowifi_dialog_content)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.nowifi_dialog_ok, (dialog, which) -> httpupdater.networkContinue())
                .setNegativeButton(R.string.nowifi_dialog_cancel, (dialog, which) -> activity.finish())
                .setOnCancelListener(dialog -> activity.finish())
                .show();
        }

        @Override
        public void onError(HttpUpdaterError e, String r) {
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onError(e, r);
        }

        @Override
        public void onProgress(HttpUpdaterProgress p, int count, String detail) {
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onProgress(p, count, detail);
        }

        @Override
        public void onUpdateDone() {
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onUpdateDone();
        }

        @Override
        public void onRepairDone() {
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onRepairDone();
        }

        // Releasing the updater and clearing the flag after a run allows the next startHttpUpdated
        // call to run.
        @Override
        public void onCleanup() {
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onCleanup();

            httpupdater = null;
            httpupdatenow.set(false);
        }
    };

    /**
     * Passing true selects tryUpdate and false selects tryRepair. The action is stored before the
     * thread starts, so the thread sees it. The server lookup and then the chosen action both run
     * on that new thread.
     */
    public void startHttpUpdated(boolean update) {
        if (!httpupdatenow.compareAndSet(false, true))
            return;

        if (update)
            httpupdateraction = () -> startHttpUpdate();
        else
            httpupdateraction = () -> startHttpRepair();

        new Thread(() -> {
            getHttpServerInfo();
        }).start();
    }

    /**
     * Runs on the background thread. If the lookup fails, httpupdatenow is reset, so a later
     * startHttpUpdated call tries again.
     */
    private void getHttpServerInfo() {
        if (_httpServerInfo()) // 向服务端获取发布服务器
            httpupdateraction.run();
        else {
            httpupdatenow.set(false);
            UpdateActivity activity = currentUpdateActivity.get();
            if (activity!=null)
                activity.onGetServerInfoError();
        }
    }
    /**
     * Creates a fresh HttpUpdater for each run, rooted at BaseConfig's inner store, and reads the
     * URL and paths after _httpServerInfo has stored its result.
     */
    private void startHttpUpdate() {
        try {
            httpupdater = new HttpUpdater(BaseConfig.getStoreInner());

            httpupdater.tryUpdate(BaseConfig.getUpdaterurl(), BaseConfig.getMainPath(), BaseConfig.getMainCache(), updaterNotify);
        } catch (Exception e) {
            Log.e(TAG, "tryUpdate", e);
        }
    }

    /**
     * Same setup as startHttpUpdate but calls tryRepair with the same URL and paths.
     */
    private void startHttpRepair() {
        try {
            httpupdater = new HttpUpdater(BaseConfig.getStoreInner());

            httpupdater.tryRepair(BaseConfig.getUpdaterurl(), BaseConfig.getMainPath(), BaseConfig.getMainCache(), updaterNotify);
        } catch (Exception e) {
            Log.e(TAG, "startRepair", e);
        }
    }

    /**
     * True when any network, not only the default one, reports a Wi-Fi transport; a missing
     * ConnectivityManager or network list counts as no Wi-Fi.
     */
    public boolean isNetworkWifi() {
        ConnectivityManager cm = getApplicationContext().getSystemService(ConnectivityManager.class);
        if (cm==null)
            return false;

        Network[] ns = cm.getAllNetworks();
        if (ns==null)
            return false;

        for (Network network:ns) {
            NetworkCapabilities cap = cm.getNetworkCapabilities(network);
            if (cap!=null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }

        return false;
    }
}
