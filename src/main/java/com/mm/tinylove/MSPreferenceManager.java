/*
 * Wraps Android SharedPreferences in static helpers that any part of the app can call without
 * holding a Context. Each call fetches its preference file from TinyLoveApplication.getInstance(),
 * so the application must already exist. Most values go to the file named by PREFERENCE_NAME. User
 * contact versions have their own file, and the saveName overloads and the Spf accessors open a
 * file of that name instead. Each writer opens a fresh Editor and commits it synchronously before
 * returning, so a read that follows sees the new value. Lists are stored as string sets and
 * rebuilt as lists when read.
 */
package com.mm.tinylove;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MSPreferenceManager {

	/**
	 * Key of the saved access token inside the main preference file; SplashActivity treats an
	 * empty or missing value as not logged in.
	 */
	private static final String ACCOUNT_TOKEN = "tokenTinylove";

	private static final String PREFERENCE_NAME = "preference";

	private static final String APP_CONTACT_VERSION = "APP_CONTACT_VERSION";
	public static final String REGISTER_INFO = "registerInfo";
	public static final String GENDER_FLAG="genderSetFlag";

	/**
	 * Like REGISTER_INFO, FULL_UPDATE_INFO through LAST_MODIFY_CONTACT_INFO serve as names of
	 * separate preference files, opened by the matching Spf accessors at the bottom of the class,
	 * not as keys in the main file.
	 */
	public static final String FULL_UPDATE_INFO = "lastFullUpdate";
	public static final String ADD_UPDATE_INFO = "lastAddUpdate";
	public static final String CONTACT_DOWM_INFO = "contactDowmFlag";

	public static final String CONTACT_ALLNO_INFO = "contactAllNo";
	public static final String CONTACT_INDEX_INFO = "contactIndex";
	public static final String LAST_MODIFY_CONTACT_INFO = "lastContactModify";

	// ---save accessToken
	public static void saveAccessToken(String accessToken) {
		Editor editor = getSharePreferencesEditor();
		editor.putString(ACCOUNT_TOKEN, accessToken).commit();
	}

	/**
	 * Falls back to an empty string, not null, when no token has been saved.
	 */
	public static String getAccessToken() {
		SharedPreferences spf = getSharePreferences();
		return spf.getString(ACCOUNT_TOKEN, "");
	}

	public static void setUserContactVersion(String user, String value) {
		Editor editor = getAppContactVersonSpfEditor();
		editor.putString(user, value).commit();
	}

	/**
	 * Versions live in a separate file keyed by the user string; null means no version was stored
	 * for that user.
	 */
	public static String getUserContactVersion(String user) {
		SharedPreferences spf = getAppContactVersonSpf();
		return spf.getString(user, null);
	}

	// save key-value
	public static void saveValue(String key, String value) {
		Editor editor = getSharePreferencesEditor();
		editor.putString(key, value).commit();
	}
	public static void saveValue(String key, int value) {
		Editor editor = getSharePreferencesEditor();
		editor.putInt(key, value).commit();
	}
	
	public static void saveValue(String key, long value) {
		Editor editor = getSharePreferencesEditor();
		editor.putLong(key, value).commit();
	}


	/**
	 * Pairs keys[i] with values[i], so values must be at least as long as keys; a null keys array
	 * commits an empty edit, and all pairs land in one commit.
	 */
	public static void saveValue(String[] keys, String[] values) {
		Editor editor = getSharePreferencesEditor();
		int length = keys == null ? 0 : keys.length;
		for (int i = 0; i < length; i++) {
			editor.putString(keys[i], values[i]);
		}
		editor.commit();
	}

	/**
	 * Each value goes through the put method for its runtime type. A null value, or a type outside
	 * String, Integer, Float, Boolean and Long, is skipped and leaves any earlier value under that
	 * key untouched: keys {a, b} with values {3, 2.5d} store a as int 3 and skip b, because Double
	 * matches no branch.
	 */
	public static void saveValue(String[] keys, Object[] values) {
		Editor editor = getSharePreferencesEditor();
		int length = keys == null ? 0 : keys.length;
		for (int i = 0; i < length; i++) {
			Object value = values[i];
			if (value instanceof String) {
				editor.putString(keys[i], (String) value);
			} else if (value instanceof Integer) {
				editor.putInt(keys[i], (Integer) value);
			} else if (value instanceof Float) {
				editor.putFloat(keys[i], (Float) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(keys[i], (Boolean) value);
			} else if (value instanceof Long){
				editor.putLong(keys[i], (Long) value);
			}
		}
		editor.commit();
	}

	/**
	 * NewApi is suppressed because putStringSet needs API level 11.
	 */
	@SuppressLint("NewApi")
	public static void saveValue(String key, Set<String> value) {
		Editor editor = getSharePreferencesEditor();
		editor.putStringSet(key, value);
		editor.commit();
	}

	@SuppressLint("NewApi")
	public static void saveValue(String saveName, String key,
			Set<String> value) {
		Editor editor = getSharePreferencesEditor(saveName);
		editor.putStringSet(key, value);
		editor.commit();
	}

	/**
	 * Keeps only Character and String elements, each turned into a string; other elements are
	 * dropped, order is lost and duplicates collapse in the HashSet, so the list ["x", 'x', 5] is
	 * saved as the one-element set {x}.
	 */
	public static void saveValue(String saveName, String key,
			List<Object> values) {
		Set<String> value = new HashSet<String>();
		for (int i = 0; i < values.size(); i++) {
			Object o = values.get(i);
			if (o instanceof Character) {
				value.add(((Character) o).toString());
			} else if (o instanceof String) {
				value.add((String) o);
			}
		}
		saveValue(saveName, key, value);

	}

	/**
	 * Same filtering as the overload above, but the set is written into the main preference file.
	 */
	public static void saveValue(String key, List<Object> values) {
		Set<String> value = new HashSet<String>();
		for (int i = 0; i < values.size(); i++) {
			Object o = values.get(i);
			if (o instanceof Character) {
				value.add(((Character) o).toString());
			} else if (o instanceof String) {
				value.add((String) o);
			}
		}
		saveValue(key, value);

	}

	/**
	 * The trailing Object parameter keeps this signature apart from the List<Object> overload,
	 * whose erasure would otherwise be identical; its incoming value is ignored and it only serves
	 * as the loop variable.
	 */
	public static void saveValue(String saveName, String key,
			List<Character> values, Object o) {
		Set<String> value = new HashSet<String>();
		for (int i = 0; i < values.size(); i++) {
			o = values.get(i);
			value.add(o.toString());
		}
		saveValue(saveName, key, value);
	}

	// remove value
	public static void removeValue(String... keys) {
		Editor editor = getSharePreferencesEditor();
		// A null or empty keys array still commits, removing nothing; each removed key is echoed
		// to standard output.
		if (keys != null) {
			for (String key : keys) {
				System.out.println("Remove Key:" + key);
				editor.remove(key);
				System.out.println("Remove value");
			}
		}
		editor.commit();
	}

	// get string value
	public static String getStringValue(String key) {
		SharedPreferences pref = getSharePreferences();
		return pref.getString(key, null);
	}

	public static String getStringValue(String saveName, String key) {
		SharedPreferences pref = getSharePreferencesByName(saveName);
		return pref.getString(key, null);
	}

	// get Char Value
	public static String getCharacterValue(String key) {
		// Characters are saved as strings, so this reads the same string entry that getStringValue
		// would.
		SharedPreferences pref = getSharePreferences();
		return pref.getString(key, null);
	}

	// get int value

	public static int getIntValue(String key) {
		SharedPreferences pref = getSharePreferences();
		return pref.getInt(key, 0);
	}
	public static long getLongValue(String key){
		SharedPreferences pref = getSharePreferences();
		 // A missing key yields 1 here, whereas getIntValue falls back to 0.
		 return pref.getLong(key, 1);
	}

	// get string set value
	@SuppressLint("NewApi")
	public static Set<String> getStringSetValue(String key) {
		SharedPreferences pref = getSharePreferences();
		return pref.getStringSet(key, null);
	}

	/**
	 * Expects the key to hold a saved set: getStringSetValue returns null for a missing key, and
	 * the ArrayList copy constructor needs a non-null collection; list order follows the set's
	 * iteration, not the saved order.
	 */
	public static List<String> getStringListValue(String key) {
		Set<String> set = getStringSetValue(key);
		List<String> list = new ArrayList<String>(set);
		return list;
	}

	/**
	 * Rebuilds each character from the first char of its stored string, reversing the
	 * Character-to-String step in saveValue; the same saved-set precondition applies.
	 */
	public static List<Character> getCharacterListValue(String key) {
		Set<String> set = getStringSetValue(key);
		List<Character> list = new ArrayList<Character>();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			list.add(iter.next().charAt(0));
		}
		return list;
	}

	@SuppressLint("NewApi")
	public static Set<String> getStringSetValue(String saveName, String key) {
		SharedPreferences pref = getSharePreferencesByName(saveName);
		return pref.getStringSet(key, null);
	}

	public static List<String> getStringListValue(String saveName, String key) {
		Set<String> set = getStringSetValue(saveName, key);
		List<String> list = new ArrayList<String>(set);
		return list;
	}

	public static List<Character> getCharacterListValue(String saveName,
			String key) {
		Set<String> set = getStringSetValue(saveName, key);
		List<Character> list = new ArrayList<Character>();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			list.add(iter.next().charAt(0));
		}
		return list;
	}

	/**
	 * Looks each key up in one getAll snapshot, so values keep their stored types, a missing key
	 * yields null in its slot and a null keys array gives an empty array.
	 */
	public static Object[] getValue(String[] keys) {
		SharedPreferences pref = getSharePreferences();
		Map<String, ?> maps = pref.getAll();
		int length = keys == null ? 0 : keys.length;
		Object[] values = new Object[length];
		for (int i = 0; i < length; i++) {
			values[i] = maps.get(keys[i]);
		}
		return values;
	}

	public static SharedPreferences getSharePreferences() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static Editor getSharePreferencesEditor() {
		return getSharePreferences().edit();
	}

	public static SharedPreferences getAppContactVersonSpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				APP_CONTACT_VERSION, Context.MODE_PRIVATE);
	}

	public static Editor getAppContactVersonSpfEditor() {
		return getAppContactVersonSpf().edit();
	}

	public static SharedPreferences getRegisterInfoSpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				REGISTER_INFO, Context.MODE_PRIVATE);
	}

	public static Editor getRegisterInfoSpfEditor() {
		return getRegisterInfoSpf().edit();
	}

	public static SharedPreferences getFullUpdateSpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				FULL_UPDATE_INFO, Context.MODE_PRIVATE);
	}

	public static Editor getFullUpdateSpfEditor() {
		return getFullUpdateSpf().edit();
	}
	public static SharedPreferences getAddUpdateSpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				ADD_UPDATE_INFO, Context.MODE_PRIVATE);
	}

	public static Editor getAddUpdateSpfEditor() {
		return getAddUpdateSpf().edit();
	}

	public static SharedPreferences getContactAllNoSpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				CONTACT_ALLNO_INFO, Context.MODE_PRIVATE);
	}

	public static Editor getContactAllNoSpfEditor() {
		return getContactAllNoSpf().edit();
	}

	public static SharedPreferences getContactIndexSpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				CONTACT_INDEX_INFO, Context.MODE_PRIVATE);
	}

	public static Editor getContactIndexSpfEditor() {
		return getContactIndexSpf().edit();
	}

	public static SharedPreferences getLastModifySpf() {
		return TinyLoveApplication.getInstance().getSharedPreferences(
				LAST_MODIFY_CONTACT_INFO, Context.MODE_PRIVATE);
	}

	public static Editor getLastModifySpfEditor() {
		return getLastModifySpf().edit();
	}

	/**
	 * Backs every saveName overload; a name not used before opens a new, empty preference file.
	 */
	public static SharedPreferences getSharePreferencesByName(String saveName) {
		return TinyLoveApplication.getInstance().getSharedPreferences(saveName,
				Context.MODE_PRIVATE);
	}

	public static Editor getSharePreferencesEditor(String saveName) {
		return getSharePreferencesByName(saveName).edit();
	}
}
