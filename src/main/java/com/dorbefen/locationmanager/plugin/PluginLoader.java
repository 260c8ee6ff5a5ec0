/*
 * Decides whether a plugin feature is enabled for the host app and starts plugin classes by
 * reflection. isActive reads the configured event from TSConfig, then verifyPlugin compares a
 * manifest meta-data value with a digest that checkHash builds from the plugin name and the app's
 * package name. When verification fails, a debuggable app is still treated as active. The result
 * is cached in the singleton's loaded field: once true it is never recomputed, while false repeats
 * the checks on every call. loadPlugins maps event codes from a JSON object to class names and has
 * loadPlugin start each class.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies and loads plugins registered for plugin events.
 */
public class PluginLoader {
    private static final String unusedText = Application.decodeString("");
    private static final String unusedLabel = Application.decodeString("");
    private static final String unusedTag = Application.decodeString("");

    /**
     * Shared instance; getInstance reads it without a lock and only the synchronized
     * createInstance assigns it after checking it again.
     */
    private static PluginLoader instance;

    public static final int EVENT_PLUGIN        = 1;

    /**
     * Maps an event code to the class name that loadPlugins passes to loadPlugin; only
     * EVENT_PLUGIN is registered.
     */
    private static final Map<Integer, String> classNames = new HashMap<Integer, String>();
    static {
        classNames.put(EVENT_PLUGIN, Application.decodeString(""));
    }
    /**
     * Trailing package-name segments that verifyPlugin may strip before a second hash check.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""));
    
    
    /**
     * Becomes true after a successful verification or on a debuggable app, and is then never
     * reset.
     */
    private Boolean loaded = false;
    /**
     * Null means the debuggable flag has not been read yet; after the first call it holds the
     * cached answer.
     */
    private Boolean debuggable = null;
    
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    
    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }
    
    /**
     * Returns null when the app has no meta-data bundle, the key is absent, or the package cannot
     * be found.
     */
    private String readMetaDataString(Context context, String name) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return null;
            }
            String data = appInfo.metaData.getString(name);
            return (data == null) ? null : data;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    
    /**
     * Puts the delimiter only between elements, so [x, y] gives x, delimiter, y, and an empty list
     * gives an empty string.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();
        boolean loopOnce = true;
        for (String s : list) {
            if (loopOnce) {
                loopOnce = false;
            } else {
                sb.append(delim);
            }
            sb.append(s);
        }
        return sb.toString();
    }
    
    private void logError(String plugin, String packageName) {
        TSLog.logger.error(TSLog.error(plugin + Application.decodeString("") + packageName));
    }
    
    // Compares the hex digest of plugin, package name and a fixed suffix with the expected hash.
    private boolean checkHash(String packageName, String plugin, String expectedHash) {
        final MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(Application.decodeString(""));
        } catch (Exception e) {
            logError(Application.decodeString("") + plugin, packageName); return false;
        }
        try
        {
            byte[] hash = digester.digest((plugin + Application.decodeString("") + packageName + Application.decodeString("") + Application.decodeString("")).getBytes(Application.decodeString("")));
            // Signum 1 makes the digest read as a non-negative number, so the formatted text has
            // no minus sign.
            BigInteger bi = new BigInteger(1, hash);
            // The width is two characters per digest byte, e.g. 64 for a 32-byte digest, so
            // leading zero bytes still appear in the text compared below.
            String check = String.format(Application.decodeString("") + hash.length * 2 + Application.decodeString(""), bi);
            if (check.equalsIgnoreCase(expectedHash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }
        return false;
    }
    
    private void loadPlugin(Context context, String clazz) {
        Class<?> plugin;
        Method getInstanceMethod;
        try {
            plugin = Class.forName(clazz);
            // The factory method must be public and take one Context; any lookup failure is logged
            // and the plugin is skipped.
            getInstanceMethod = plugin.getMethod(Application.decodeString(""), Context.class);
        } catch (ClassNotFoundException e) {
            Log.e(Application.decodeString(""), e.toString());
            return;
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), e.toString());
            return;
        } catch (Exception e) {
            Log.e(Application.decodeString(""), e.toString());
            return;
        }
        String runMethodName = Application.decodeString("");
        try {
            Method runMethod = plugin.getMethod(runMethodName);
            // The Class object is passed as the receiver, which only works if the factory method
            // is static; its return value becomes the target of the no-argument run method.
            runMethod.invoke(getInstanceMethod.invoke(plugin, context));
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.decodeString(""), e.toString());
        }
    }
    
    // Reads the debuggable application flag through reflection and caches the result.
    private boolean isDebuggable(Context context) {
        // Returns the cached answer so the reflection and package lookup happen at most once per
        // successful read.
        if (debuggable != null) {
            return debuggable;
        }
        String packageName = context.getPackageName();
        try {
            Field flagDebuggableField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
            
            // getInt receives the Field itself as receiver, so this reads a static constant and
            // masks it against the app's flags.
            boolean result = ((context.getPackageManager().getApplicationInfo(packageName, 0).flags & flagDebuggableField.getInt(flagDebuggableField)) != 0);
            debuggable = result;
            return result;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        // Any failure is cached as not debuggable, so later calls do not retry.
        debuggable = false;
        return debuggable;
    }
    
    private boolean verifyPlugin(Context context, String plugin) {
        String packageName = context.getPackageName();
        // The plugin name is also the meta-data key that holds the expected hash.
        String signedHash = readMetaDataString(context, plugin);
        if (signedHash == null) {
            logError(Application.decodeString("") + plugin, Application.decodeString("") + plugin + Application.decodeString(""));
            return false;
        }
        try {
            if (checkHash(packageName, plugin, signedHash)) {
                return true;
            } else {
                // The separator is passed to split as a regular expression; an empty package name
                // yields one empty part, so the index below stays valid.
                String[] parts = packageName.split(Application.decodeString(""));
                String lastPart = parts[parts.length - 1];
                if (knownSuffixes.contains(lastPart)) {
                    // Drops only the last part, e.g. parts [x, y, z] with z listed are retried as
                    // x and y joined by the delimiter.
                    packageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.decodeString(""));
                    if (checkHash(packageName, plugin, signedHash)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }
        // The logged package name is the shortened one when the retry ran.
        logError(Application.decodeString("") + plugin, packageName);
        return false;
    }
    
    /**
     * Returns true without further work once verified; otherwise it repeats config lookup,
     * verification and the debuggable check.
     */
    public boolean isActive(Context context) {
        if (!loaded) {

            TSConfig config = TSConfig.getInstance(context);
            int pluginEvent = config.getPluginForEvent(Application.decodeString(""));
            // Zero or a negative value means no plugin is configured, so only the debuggable check
            // can enable the feature.
            if (pluginEvent > 0) {
                String namePlugin    = null;
                if (pluginEvent == EVENT_PLUGIN) {
                    namePlugin = Application.decodeString("");
                }

                if (namePlugin != null) {
                    loaded = verifyPlugin(context, namePlugin);
                }
            }
            // The debuggable check runs only after verification fails or is not attempted.
            if (!loaded) {
                if (isDebuggable(context)) {
                    loaded = true;
                }
            }
        }
        return loaded;
    }

    public void onPluginEvent(Context context, int pluginEvent) {
        if (pluginEvent == EVENT_PLUGIN) {
            TSConfig config = TSConfig.getInstance(context);
            // Records the event mapping first so the isActive call below can find it; the boolean
            // isActive returns is not used here.
            config.setPluginForEvent(EVENT_PLUGIN, Application.decodeString(""));
            isActive(context);
        }
    }

    public void loadPlugins(Context context, JSONObject pluginMap) {
        Iterator keys = pluginMap.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                int eventCode = pluginMap.getInt(key);
                // A code missing from classNames yields null, and loadPlugin's generic catch then
                // logs the failure from Class.forName.
                String namePlugin = classNames.get(eventCode);
                loadPlugin(context, namePlugin);
            } catch (JSONException e) {
                // A non-integer value skips only that key and the loop continues with the rest.
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }
}
