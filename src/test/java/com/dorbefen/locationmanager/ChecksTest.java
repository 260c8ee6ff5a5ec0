/*
 * Robolectric tests of the library's startup checks. The licence check on the test package must
 * fail, log an error and show its toast only once the main looper runs. A plugin event must be
 * saved to the config yet leave the plugin inactive. rereadConfig clears TSConfig's static
 * instance by reflection, so the next getInstance has to come from stored preferences as in a
 * fresh process; CommandTest uses it too.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.control.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Reads TSConfig anew from SharedPreferences, as a new process would. */
    static TSConfig rereadConfig(Application context) throws Exception {
        Field instance = TSConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field is set with a null target; nulling it discards the cached TSConfig.
        instance.set(null, null);
        return TSConfig.getInstance(context);
    }

    @Test
    public void licenceCheckRefusesThePackageWithoutKeyAndShowsTheFailure() {
        ShadowLog.clear();
        assertEquals("com.dorbefen.locationmanager", context.getPackageName());
        assertFalse(SettingsManager.isLicensed(context));
        LicenseChecker.checkLicense(context);
        assertFalse(LicenseChecker.isLicensed(context));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.ERROR));
        // No toast yet: the failure is shown through the main looper, so it appears only after
        // idle runs the queued work.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pluginEventIsRecordedButThePluginStaysUnverified() throws Exception {
        PluginLoader loader = PluginLoader.getInstance();
        loader.onPluginEvent(context, PluginLoader.EVENT_PLUGIN);
        // Reading the event back from a rebuilt config shows it was persisted, not only held in
        // memory.
        assertEquals(PluginLoader.EVENT_PLUGIN, rereadConfig(context).getPluginForEvent(""));
        assertFalse(loader.isActive(context));
        loader.loadPlugins(context, new JSONObject("{\"a\":1,\"b\":2}"));
    }
}
