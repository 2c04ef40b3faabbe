/*
 * Singleton that, once init has given it a Context, fetches pages of chapter details as JSON from
 * the server at GameUtil's spare domain. It keeps single details as JSON text in the
 * "excl_lb_chapters" prefs, tells whether a game id or package is currently running, and manages
 * an empty "conveying" marker file. The static put, a and b(String) go through getInstance, and
 * every prefs read or write of a detail is serialized on that instance's syncLock. Almost every
 * method dereferences context, so init must run on the shared instance before them.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VersionManager
{

    /**
     * Private, so getInstance is the only way to get an instance; context stays null until init is
     * called.
     */
    private VersionManager()
    {
        logTag = "VersionManager";
        lock = new Object();
        cache = null;
        context = null;
        syncLock = new Object();
        currentGameId = null;
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same moment still
     * create just one instance.
     */
    public static synchronized VersionManager getInstance()
    {
        if (instance == null)
           instance = new VersionManager();
        return instance;
    }
    
    public final native void b(HttpParams params);
    
    /**
     * Asks the update server at the spare domain for one page (from 1) of size chapters, newest
     * first; size == -1 asks for all of them. The server answers GET /chapters?page=page&size=size
     * with a JSON array of chapter objects. No spare domain means no update: an empty list and no
     * request.
     * A failed request gives null. Both callers pass false as flag, which changes nothing here.
     */
    private List a(int page, boolean flag, HttpParams params, int size)
    {
        // Starts empty and is returned unchanged when there is no spare domain; any failure later
        // replaces it with null.
        List list = new ArrayList();
        String domain = GameUtil.getSpareDomain(context);
        if (domain == null || domain.length() == 0)
           return list;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(domain + "/chapters?page=" + page + "&size=" + size).openConnection();
            // Timeouts are set only when params are given; listPage passes null, so its request
            // keeps the connection's default timeouts.
            if (params != null)
            {
                // The connection timeout and the socket timeout from params become the connect and
                // read timeouts.
                connection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params));
                connection.setReadTimeout(HttpConnectionParams.getSoTimeout(params));
            }
            // For an HTTP error status getInputStream throws, which ends in the catch below and
            // gives null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is buffered in memory, 4096 bytes per read, before any parsing
            // starts.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8 and must be a top-level JSON array; an object or
            // malformed text throws JSONException and gives null.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // The list keeps the server's array order.
            for (int k = 0; k < array.length(); k++)
                list.add(toDetail(array.getJSONObject(k)));
        }
        catch (Exception exception)
        {
            Log.d(logTag, "list chapters e:" + exception);
            // A failure partway through the array drops the entries already parsed as well.
            list = null;
        }
        finally
        {
            // Runs on success and on failure alike.
            if (connection != null)
               connection.disconnect();
        }
        return list;
    }

    /**
     * The same JSON object serves the server's list and the kept details.
     */
    private static ChapterDetail toDetail(JSONObject json)
    {
        ChapterDetail detail = new ChapterDetail();
        detail.version = json.optString("version", null);
        detail.url = json.optString("url", null);
        detail.md5 = json.optString("md5", null);
        detail.size = json.optLong("size");
        detail.force = json.optString("force", null);
        return detail;
    }

    /**
     * Writes the same five keys that toDetail reads; JSONObject.put with a null value leaves the
     * key out, and toDetail reads that back as null.
     */
    private static JSONObject toJson(ChapterDetail detail) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("version", detail.version);
        json.put("url", detail.url);
        json.put("md5", detail.md5);
        json.put("size", detail.size);
        json.put("force", detail.force);
        return json;
    }

    /**
     * From API 11 on, MODE_MULTI_PROCESS makes other processes reread the file; below that it
     * falls back to private mode.
     */
    private SharedPreferences getChapterPrefs()
    {
        return context.getSharedPreferences("excl_lb_chapters", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }
    
    /**
     * Calls the hidden android.os.SystemProperties.get(key, "") through reflection; a failed
     * lookup, or a null result, gives the empty string.
     */
    private static String getSystemProperty(String key)
    {
        try
        {
            Method method = Class.forName("android.os.SystemProperties").getDeclaredMethod("get",
                String.class, String.class);
            method.setAccessible(true);
            String value = (String) method.invoke(null, key, "");
            if (value != null)
               return value;
        }
        catch (Exception exception) { }
        return "";
    }
    
    /**
     * True only when gameId equals the "runningGameId" stored in the multi-process
     * "excl_lb_gameInfo" prefs; a null gameId, or no stored id, gives false.
     */
    public final boolean isGameRunning(String gameId)
    {
        String runningGameId = context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("runningGameId", null);
        boolean running = gameId != null && gameId.equals(runningGameId);
        Log.d(logTag, "gameRunning gameId " + gameId + "=" + running + " currentGameId=" + runningGameId);
        return running;
    }

    /**
     * Compares the package of the top activity of the most recent running task with packageName;
     * an empty top package name gives false.
     */
    public final boolean isPackageForeground(String packageName)
    {
        String topPackage = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
        Log.d(logTag, "runPackageName=" + topPackage);
        boolean foreground = false;
        if (topPackage.length() > 0)
            foreground = topPackage.equals(packageName);
        return foreground;
    }

    public final native String a(long l);

    /**
     * With an SD card mounted this is a hidden directory under external storage, e.g. "<external
     * root>/.p.q/" for package p.q; otherwise "/data/data/p.q/". Both end in a slash.
     */
    public final String getGameDir()
    {
        String packageName = context.getPackageName();
        String dir = null;
        if (GameUtil.isSdCardMounted())
           dir = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
        if (dir == null)
           dir = "/data/data/" + packageName + "/";
        return dir;
    }

    /**
     * One page of the given size, using the connection's default timeouts.
     */
    public final List listPage(int page, int size)
    {
        return a(page, false, null, size);
    }

    /**
     * Asks for every chapter (size -1) with the timeouts from params; the page number is still
     * sent.
     */
    public final List listPageWithParams(int page, HttpParams params)
    {
        return a(page, false, params, -1);
    }

    public final native List a(HttpParams httpparams);
    
    private native String j();
    
    /**
     * Sets the context that later calls rely on, and initializes GameUtil only if it has no
     * context yet, so GameUtil keeps the first context it was given.
     */
    public final void init(Context context)
    {
        this.context = context;
        if (GameUtil.getInstance().getContext() == null)
            GameUtil.getInstance().init(context);
    }
    
    public static void put(String key, ChapterDetail detail)
    {
        // Forwards with keep set to true.
        a(key, detail, true);
    }
    
    /**
     * With keep true the detail is kept under key in the app's private prefs, so it outlives the
     * process; with false what is kept under key is removed.
     */
    public static void a(String key, ChapterDetail detail, boolean keep)
    {
        // Edits and reads of the chapter prefs in this process all hold the shared instance's
        // syncLock, so they cannot interleave.
        VersionManager manager = getInstance();
        synchronized (manager.syncLock)
        {
            SharedPreferences.Editor editor = manager.getChapterPrefs().edit();
            try
            {
                // With keep false the detail is ignored and may be null.
                if (keep)
                   editor.putString(key, toJson(detail).toString());
                else
                   editor.remove(key);
                // Commits synchronously in both branches.
                editor.commit();
            }
            catch (JSONException e)
            {
                // Nothing is committed after a JSONException, so the value already stored under
                // key stays as it was.
                Log.d(manager.logTag, "keep detail e:" + e);
            }
        }
    }
    
    public static native void a(String s, String s1);
    
    private native void a(String s, String s1, int i, String s2);
    
    /**
     * The detail kept under key, or null when nothing is kept.
     */
    public static ChapterDetail b(String key)
    {
        VersionManager manager = getInstance();
        synchronized (manager.syncLock)
        {
            String json = manager.getChapterPrefs().getString(key, null);
            // A missing key gives null without any parsing.
            if (json == null)
               return null;
            try
            {
                return toDetail(new JSONObject(json));
            }
            catch (JSONException e)
            {
                // Text that does not parse as a JSON object is logged and treated like a missing
                // key.
                Log.d(manager.logTag, "read detail e:" + e);
                return null;
            }
        }
    }
    
    public final native ChapterDetail a(String s);
    
    public final native void b();
    
    public final native void b(Context context1);
    
    private native Map k();
    
    public final native Map c();
    
    public final native boolean h();
    
    public final native String d();
    
    public final native String i();

    /**
     * Creates the empty marker game_res/conveying under "/." plus the package name on external
     * storage, making parent directories first; unlike getGameDir, it does not check whether the
     * SD card is mounted.
     */
    private void ensureConveyingFile()
    {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/conveying");
        try
        {
            if (!file.exists())
            {
                File dir = file.getParentFile();
                // If mkdirs fails, createNewFile throws, and that exception is only printed.
                dir.mkdirs();
                file.createNewFile();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
    }

    /**
     * Same path as ensureConveyingFile; an exception thrown by the check counts as the file being
     * absent.
     */
    public final boolean conveyingExists()
    {
        boolean exists;
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/conveying");
        try
        {
            exists = file.exists();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            exists = false;
        }
        return exists;
    }

    /**
     * Deletes the marker if it exists; the result of delete is ignored, so a failed delete is not
     * reported.
     */
    public final void deleteConveying()
    {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/conveying");
        try
        {
            if (file.exists())
               file.delete();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
    }

    /**
     * Created lazily by getInstance and shared by the static helpers.
     */
    private static VersionManager instance = null;
    private final String logTag;
    private Object lock;
    private ChapterTask cache;
    /**
     * Set by init; the prefs helpers, the running checks, getGameDir, the server request and the
     * conveying methods all dereference it.
     */
    private Context context;
    /**
     * The lock held for every read and write of a chapter detail in the prefs.
     */
    private Object syncLock;
    private String currentGameId;
}
