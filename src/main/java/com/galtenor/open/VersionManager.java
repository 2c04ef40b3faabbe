package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.http.params.HttpParams;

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
    
    private native List a(int i, boolean flag, HttpParams httpparams, int j);
    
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
        String s1 = context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("runningGameId", null);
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
        String s1 = ((ActivityManager.RunningTaskInfo)((ActivityManager)context.getSystemService("activity")).getRunningTasks(1).get(0)).topActivity.getPackageName();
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
        if (GameUtil.getInstance().isSdcardReady())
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
    
    public static native void a(String s, ChapterDetail chapterdetail, boolean flag);
    
    public static native void a(String s, String s1);
    
    private native void a(String s, String s1, int i, String s2);
    
    public static native ChapterDetail b(String s);
    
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
