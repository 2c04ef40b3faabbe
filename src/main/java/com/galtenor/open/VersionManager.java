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

/**
 * Process-wide singleton. init must supply a Context before any method that reads context or
 * builds a path from it.
 */
public final class VersionManager
{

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
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized VersionManager getInstance()
    {
        if (instance == null)
           instance = new VersionManager();
        return instance;
    }
    
    public final native void b(HttpParams params);
    
    /**
     * Asks the update server at the spare domain for page i (from 1) of j chapters, newest first;
     * j == -1 asks for all of them. The server answers GET /chapters?page=i&size=j with a JSON
     * array of chapter objects. No spare domain means no update: an empty list and no request.
     * A failed request gives null. Both callers pass false as flag, which changes nothing here.
     */
    private List a(int i, boolean flag, HttpParams httpparams, int j)
    {
        List list = new ArrayList();
        String s = GameUtil.getSpareDomain(context);
        if (s == null || s.length() == 0)
           return list;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)(new URL((new StringBuilder()).append(s).append("/chapters?page=").append(i).append("&size=").append(j).toString())).openConnection();
            if (httpparams != null)
            {
                connection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(httpparams));
                connection.setReadTimeout(HttpConnectionParams.getSoTimeout(httpparams));
            }
            InputStream inputstream = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputstream.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            inputstream.close();
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int k = 0; k < array.length(); k++)
                list.add(toDetail(array.getJSONObject(k)));
        }
        catch (Exception exception)
        {
            Log.d(logTag, (new StringBuilder()).append("list chapters e:").append(exception).toString());
            list = null;
        }
        finally
        {
            if (connection != null)
               connection.disconnect();
        }
        return list;
    }

    /**
     * The same JSON object serves the server's list and the kept details.
     */
    private static ChapterDetail toDetail(JSONObject jsonobject)
    {
        ChapterDetail chapterdetail = new ChapterDetail();
        chapterdetail.version = jsonobject.optString("version", null);
        chapterdetail.url = jsonobject.optString("url", null);
        chapterdetail.md5 = jsonobject.optString("md5", null);
        chapterdetail.size = jsonobject.optLong("size");
        chapterdetail.force = jsonobject.optString("force", null);
        return chapterdetail;
    }

    private static JSONObject toJson(ChapterDetail chapterdetail) throws JSONException
    {
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("version", chapterdetail.version);
        jsonobject.put("url", chapterdetail.url);
        jsonobject.put("md5", chapterdetail.md5);
        jsonobject.put("size", chapterdetail.size);
        jsonobject.put("force", chapterdetail.force);
        return jsonobject;
    }

    private SharedPreferences getChapterPrefs()
    {
        return context.getSharedPreferences("excl_lb_chapters", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }
    
    /**
     * Reads a system property by reflection on android.os.SystemProperties. It returns an empty
     * string when the property is unset, when the result is null, or when reflection fails.
     */
    private static String getSystemProperty(String s)
    {
        try
        {
            Method method = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", new Class[] {
                String.class, String.class
            });
            method.setAccessible(true);
            String s1 = (String)method.invoke(null, new Object[] {
                s, ""
            });
            if (s1 != null)
               return s1;
        }
        catch (Exception exception) { }
        return "";
    }
    
    public final boolean isGameRunning(String s)
    {
        // From API 11 this uses multi-process mode, so it sees runningGameId written by another
        // process.
        String s1 = context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("runningGameId", null);
        boolean flag;
        // A null gameId never matches, even when no running game is stored.
        if (s != null && s.equals(s1))
           flag = true;
        else
           flag = false;
        Log.d(logTag, (new StringBuilder()).append("gameRunning gameId ").append(s).append("=").append(flag).append(" currentGameId=").append(s1).toString());
        return flag;
    }

    public final boolean isPackageForeground(String s)
    {
        // Only the topmost task is checked; get(0) throws on an empty task list.
        String s1 = ((ActivityManager.RunningTaskInfo)((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).topActivity.getPackageName();
        Log.d(logTag, (new StringBuilder()).append("runPackageName=").append(s1).toString());
        boolean flag = false;
        // An empty package name counts as not in the foreground.
        if (s1.length() > 0)
        {
            boolean flag1 = s1.equals(s);
            flag = false;
            if (flag1)
               flag = true;
        }
        return flag;
    }

    public final native String a(long l);

    /**
     * Prefers a hidden folder named after the package on external storage, e.g.
     * /sdcard/.com.example.app/. If the card is not ready it falls back to
     * /data/data/com.example.app/. Both paths end with a slash.
     */
    public final String getGameDir()
    {
        String s = context.getPackageName();
        String s1 = null;
        if (GameUtil.isSdCardMounted())
           s1 = (new StringBuilder()).append(Environment.getExternalStorageDirectory().toString()).append("/.").append(s).append("/").toString();
        if (s1 == null)
           s1 = (new StringBuilder()).append("/data/data/").append(s).append("/").toString();
        return s1;
    }

    public final List listPage(int i, int j)
    {
        // Passes false and no params; listPageWithParams passes -1 as the last argument instead.
        return a(i, false, null, j);
    }

    public final List listPageWithParams(int i, HttpParams httpparams)
    {
        return a(i, false, httpparams, -1);
    }

    public final native List a(HttpParams httpparams);
    
    private native String j();
    
    /**
     * GameUtil is given this context only if it has none yet, so an earlier context is kept.
     */
    public final void init(Context context1)
    {
        context = context1;
        if (GameUtil.getInstance().getContext() == null)
            GameUtil.getInstance().init(context1);
    }
    
    public static void put(String s, ChapterDetail chapterdetail)
    {
        // Forwards to the native method with the flag set to true.
        a(s, chapterdetail, true);
    }
    
    /**
     * With flag true the detail is kept under key s in the app's private prefs, so it outlives the
     * process; with false what is kept under s is removed.
     */
    public static void a(String s, ChapterDetail chapterdetail, boolean flag)
    {
        VersionManager versionmanager = getInstance();
        synchronized (versionmanager.syncLock)
        {
            SharedPreferences.Editor editor = versionmanager.getChapterPrefs().edit();
            try
            {
                if (flag)
                   editor.putString(s, toJson(chapterdetail).toString());
                else
                   editor.remove(s);
                editor.commit();
            }
            catch (JSONException jsonexception)
            {
                Log.d(versionmanager.logTag, (new StringBuilder()).append("keep detail e:").append(jsonexception).toString());
            }
        }
    }
    
    public static native void a(String s, String s1);
    
    private native void a(String s, String s1, int i, String s2);
    
    /**
     * The detail kept under key s, or null when nothing is kept.
     */
    public static ChapterDetail b(String s)
    {
        VersionManager versionmanager = getInstance();
        synchronized (versionmanager.syncLock)
        {
            String s1 = versionmanager.getChapterPrefs().getString(s, null);
            if (s1 == null)
               return null;
            try
            {
                return toDetail(new JSONObject(s1));
            }
            catch (JSONException jsonexception)
            {
                Log.d(versionmanager.logTag, (new StringBuilder()).append("read detail e:").append(jsonexception).toString());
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
     * Creates the conveying marker file and its parent directories if missing. Errors are printed,
     * not thrown.
     */
    private void ensureConveyingFile()
    {
        File file = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getPath()).append("/.").append(context.getPackageName()).append("/game_res/conveying").toString());
        try
        {
            if (!file.exists())
            {
                File file1 = file.getParentFile();
                file1.mkdirs();
                file.createNewFile();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
    }

    /**
     * Any exception during the check counts as the file being absent.
     */
    public final boolean conveyingExists()
    {
        boolean flag;
        File file;
        file = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getPath()).append("/.").append(context.getPackageName()).append("/game_res/conveying").toString());
        try
        {
            flag = file.exists();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * A missing file is not an error, and the result of delete is ignored.
     */
    public final void deleteConveying()
    {
        File file = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getPath()).append("/.").append(context.getPackageName()).append("/game_res/conveying").toString());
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

    private static VersionManager instance = null;
    private final String logTag;
    private Object lock;
    private ChapterTask cache;
    private Context context;
    private Object syncLock;
    private String currentGameId;
}
