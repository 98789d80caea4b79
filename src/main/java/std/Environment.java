/*
 * Detects once, at class load, whether code runs on Android or standard Java and which class
 * library is present, and picks a cache directory for the platform. An override set through
 * setCacheDir takes precedence. Without one, Android asks the current Application, obtained by
 * reflection on the main thread, and standard Java uses the temp directory.
 */
package std;

import android.app.Application;

import java.io.File;

import std.concurrent.Exec;
import std.concurrent.Task;

public class Environment {

    private static File sCacheDir;
    private static JavaPlatform sJavaPlatform;
    private static JDK sJDK;

    static {
        if (System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")){
            sJavaPlatform = JavaPlatform.Android;

            // The presence of java.util.Optional separates a newer OpenJDK-based Android library
            // from Harmony.
            try {
                Class.forName("java.util.Optional");
                sJDK = JDK.OPEN_JDK;
            } catch (ClassNotFoundException ex) {
                sJDK = JDK.HARMONY;
            }

        } else {
            sJavaPlatform = JavaPlatform.JavaSE;
            sJDK = JDK.OPEN_JDK;
        }
    }

    private Environment(){
        // Throwing, rather than only being private, also stops reflective instantiation.
        throw new InternalError();
    }

    public static void setCacheDir(Optional<File> dir){
        sCacheDir = dir.isPresent() ? dir.get() : null;
    }

    public static File getCacheDir() {
        if (sCacheDir!=null)
            return sCacheDir;

        switch (getJavaPlatform()){
            case Android:{
                Application app;
                if (Exec.isMainThread()){
                    app = getApplicationUsingReflection();
                } else {
                    // Off the main thread, the lookup is posted to the main thread and this thread
                    // blocks until it returns.
                    app = Task.<Application>create(Exec.inMain(), ()->Result.ok(getApplicationUsingReflection())).await().get();
                }

                File defaultCacheDir = app.getCacheDir();
                File advancedCacheDir = app.getExternalCacheDir();

                if (advancedCacheDir==null)
                    return defaultCacheDir;

                // The external cache is chosen only when it has strictly more free space; on a tie
                // the internal one wins.
                long defaultFreeSpace = defaultCacheDir.getFreeSpace();

                return advancedCacheDir.getFreeSpace() > defaultFreeSpace
                        ? advancedCacheDir
                        : defaultCacheDir;
            }
            case JavaSE:{
                return new File(System.getProperty("java.io.tmpdir"));
            } default :
                throw new InternalError("not implemented "+getJavaPlatform());
        }
    }

    private static Application getApplicationUsingReflection(){
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application)activityThread.getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Exception e){
            throw new Panic(e);
        }
    }

    public static JavaPlatform getJavaPlatform(){
        return sJavaPlatform;
    }

    public enum JavaPlatform {
        Android, JavaSE
    }

    public enum JDK {
        OPEN_JDK, HARMONY
    }

    public static JDK getJavaDevelopmentKit(){
        return sJDK;
    }
}
