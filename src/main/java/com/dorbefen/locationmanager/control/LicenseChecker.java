/*
 * Decides whether the app holds a valid license by reading a key from the manifest meta-data and
 * comparing it with a hash built from an environment token and the package name. isLicensed runs
 * performVerification and caches the outcome in static flags. performVerification picks the token
 * from a chain of class-presence checks, reads the key through readLicenseKey, and tries
 * matchesHash first on the full package name and then on the name with a known trailing segment
 * removed. Each failure goes through reportFailure, which logs a boxed message and posts a
 * notifier to the main-thread handler. A debuggable app always counts as licensed.
 */
package com.dorbefen.locationmanager.control;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseFailureNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the license key declared in the application manifest.
 */
public class LicenseChecker {
    private static final String lookupString1 = Application.decodeString("");
	private static final String lookupString2 = Application.decodeString("");
	private static final String lookupString3 = Application.decodeString("");
	private static final String lookupString4 = Application.decodeString("");
	private static final String lookupString5 = Application.decodeString("");
	private static final String lookupString6 = Application.decodeString("");
	private static final String lookupString7 = Application.decodeString("");
	private static final String lookupString8 = Application.decodeString("");
	private static final String lookupString9 = Application.decodeString("");
	private static final String lookupString10 = Application.decodeString("");
	private static final String lookupString11 = Application.decodeString("");
	private static final String lookupString12 = Application.decodeString("");
	private static final String lookupString13 = Application.decodeString("");
	private static final String lookupString14 = Application.decodeString("");
	private static final String lookupString15 = Application.decodeString("");
	private static final String lookupString16 = Application.decodeString("");
	private static final String lookupString17 = Application.decodeString("");
	private static final String lookupString18 = Application.decodeString("");
	private static final String lookupString19 = Application.decodeString("");

	/**
	 * Trailing package-name segments that performVerification may strip before it retries the hash
	 * match.
	 */
	private static final List<String> knownSuffixes = Arrays.asList(new String[] {
			Application.decodeString(""), Application.decodeString(""), Application.decodeString(""),
			Application.decodeString(""), Application.decodeString(""), Application.decodeString(""), Application.decodeString("")
	});

	// Track whether verification has been performed
	private static boolean verificationDone = false;

	// Track whether the license key was found in the manifest
	private static boolean keyFound = false;

	// Cached result of the most recent verification
	private static boolean licensed = false;

	/**
	 * Created lazily by getHandler and then reused, so every failure notifier is posted to the
	 * same main-looper handler.
	 */
	private static android.os.Handler mainHandler;

	/**
	 * Builds a lookup key from device environment indicators.
	 */
	public static String buildLookupKey() {
		// The first check that holds picks the token, in the order rooted, hooking, debug classes,
		// emulator, otherwise the last branch. performVerification repeats this chain, so both
		// build the same key on the same device.
		String envToken = isRooted() ? ""
				: hasHookingFramework() ? ""
				: hasDebugClasses() ? ""
				: isEmulator() ? ""
				: "";
		return Application.decodeString(envToken);
	}

	/**
	 * Returns null when there is no meta-data, neither name is present, or the package lookup
	 * fails. Only a non-null result sets keyFound, which isLicensed also requires.
	 */
	private static String readLicenseKey(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = appInfo.metaData;
			if (meta == null) return null;

			String key = null;
			// The first meta-data name wins. The second is read only when the first is absent.
			if (meta.containsKey(Application.decodeString(""))) {
				key = meta.getString(Application.decodeString(""));
			} else if (meta.containsKey(Application.decodeString(""))) {
				key = meta.getString(Application.decodeString(""));
			}

			if (key != null) {
				keyFound = true;
			}

			return key;
		} catch (PackageManager.NameNotFoundException e) {
			String errorMsg = e.getMessage();

			// A missing own package is reported like any other license failure.
			reportFailure(context, Application.decodeString(""), errorMsg);

			return null;
		}
	}

	/**
	 * Joins the segments with the separator between them, so ["a","b"] with separator "x" gives
	 * "axb". An empty list gives "".
	 */
	private static String joinWithSeparator(List<String> segments, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String segment : segments) {
			if (!first) {
				sb.append(separator);
			}
			first = false;
			sb.append(segment);
		}
		return sb.toString();
	}

	private static void reportFailure(Context context, String headerText, String errorMsg) {
		StringBuffer sb = new StringBuffer();
		String pkgName = context.getPackageName();
		// The header carries the failure title and the package name. Later rows add the error text
		// and, in debuggable apps, one extra row.
		sb.append(TSLog.header(headerText + Application.decodeString("") + pkgName));
		sb.append(TSLog.boxRow(errorMsg));
		if (isDebuggable(context)) {
			sb.append(TSLog.boxRow(Application.decodeString("")));
		}
		sb.append(Application.decodeString(""));
		Log.e(Application.decodeString(""), sb.toString());
		// The notifier is posted to the main-looper handler, so it runs on the main thread
		// whichever thread called the check.
		getHandler().post(new LicenseFailureNotifier(context, headerText, errorMsg));
	}


	private static boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		}
	}

	/**
	 * Hashes the key, package name and fixed parts concatenated in that order. The format width is
	 * digest.length * 2, so a 32-byte digest gives 64. The digest is read as a non-negative
	 * BigInteger. A null digest means no match.
	 */
	private static boolean matchesHash(String pkgName, String lookupKey, String storedSig) {
		byte[] digest = hashString(lookupKey + Application.decodeString("") + pkgName + Application.decodeString("") + Application.decodeString(""));
		if (digest != null) {
			String computed = String.format(Application.decodeString("") + digest.length * 2 + Application.decodeString(""), new BigInteger(1, digest));
			// The comparison ignores case, so the stored key may use either letter case.
			return computed.equalsIgnoreCase(storedSig);
		}
		return false;
	}

	public static android.os.Handler getHandler() {
		if (mainHandler == null) {
			mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
		}

		return mainHandler;
	}

	/**
	 * Checks if app is debuggable.
	 */
	private static boolean isDebuggable(Context context) {
		String packageName = context.getPackageName();
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			try {
				Field flagDebuggable = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
				// The field is static, so getInt ignores its argument. The int is used as a bit
				// mask on appInfo.flags.
				int enumVal = flagDebuggable.getInt(flagDebuggable);
				return (appInfo.flags & enumVal) != 0;
			} catch (NoSuchFieldException e) {
				TSLog.logger.error(TSLog.error(e.getMessage()));
				return false;
			} catch (IllegalAccessException e) {
				TSLog.logger.error(TSLog.error(e.getMessage()));
				return false;
			}

		} catch (PackageManager.NameNotFoundException e) {}

		return false;
	}

	/**
	 * Any exception during lookup, creation or hashing is logged, and the method returns null,
	 * which matchesHash treats as a mismatch.
	 */
	private static byte[] hashString(String input) {
		try {
			// Hashing class and methods are resolved by reflection
			Class<?> hasherClass = Class.forName(Application.decodeString(""));
			Method factoryMethod = hasherClass.getMethod(Application.decodeString(""), String.class);
			Method hashMethod = hasherClass.getMethod(Application.decodeString(""), byte[].class);

			// The factory method is called with a name argument to get the hashing object. Its
			// result is then used as the receiver of the hash method.
			Object hasher = factoryMethod.invoke(hasherClass, Application.decodeString(""));

			return (byte[]) hashMethod.invoke(hasher, input.getBytes(Application.decodeString("")));
		} catch (ClassNotFoundException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (Exception e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		}

		return null;
	}

	private static boolean hasHookingFramework() {
		return classExists(Application.decodeString(""))
				|| classExists(Application.decodeString(""));
	}

	/**
	 * Returns true if license check has passed
	 */
	public static boolean isLicensed(Context context) {
		// Verification runs only while verificationDone is false. After a failure in a
		// non-debuggable app the flag is cleared again, so each call re-verifies and re-reports.
		if (!verificationDone) {
			licensed = performVerification(context);
		}
		return isDebuggable(context) || (verificationDone && licensed && keyFound); // !!NOTE: developer MUST set manifest license key to pass license check when publishing.
	}

	/**
	 * Runs the check only for its side effects: caching the flags and reporting failures. The
	 * result is discarded.
	 */
	public static void checkLicense(Context context) {
		isLicensed(context);
	}

	private static boolean hasDebugClasses() {
		return classExists(Application.decodeString("")) ||
				   classExists(Application.decodeString(""));
	}

	private static boolean isEmulator() {
		return classExists(Application.decodeString(""));
	}

	private static boolean isRooted() {
		return classExists(Application.decodeString(""))
				|| classExists(Application.decodeString(""));
	}

	private static boolean performVerification(Context context) {
		String key = Application.decodeString(isRooted() ? ""
				: hasHookingFramework() ? ""
				: hasDebugClasses() ? ""
				: isEmulator() ? ""
				: "");
		String packageName = context.getPackageName();
		String signature = readLicenseKey(context);
		boolean developmentMode = isDebuggable(context);

		// Set before any outcome is known. The failure paths below clear it again outside
		// development mode, so only success, or any result in a debuggable app, stays cached.
		markVerified();

		if (signature == null) {
			reportFailure(context,
					Application.decodeString(""),
					Application.decodeString(""));
			if (!developmentMode) {
				verificationDone = false;
			}
			return false;
		}

		try {
			if (matchesHash(packageName, key, signature)) return true;

			// split takes a regular expression. For parts ["a","b","c"] with "c" in knownSuffixes,
			// the second attempt hashes the join of ["a","b"].
			String[] parts = packageName.split(Application.decodeString(""));
			String lastSegment = parts[parts.length - 1];
			if (knownSuffixes.contains(lastSegment) &&
					matchesHash(joinWithSeparator(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.decodeString("")), key, signature)) {
				return true;
			}
		} catch (Exception e) {
			String message = TSLog.error(Application.decodeString("") +
					e.getMessage());
			Log.e(Application.decodeString(""), message);
		}

		// The failure text includes the stored key read from the manifest.
		String errMsg = Application.decodeString("") + signature;

		reportFailure(context, Application.decodeString(""), errMsg);

		if (!developmentMode) {
			verificationDone = false;
		}
		return false;
	}

	private static void markVerified() {
		verificationDone = true;
	}
}
