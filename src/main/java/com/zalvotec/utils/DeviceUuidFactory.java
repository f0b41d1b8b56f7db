/*
 * Gives a lazy, cached device id. The first call checks a static field, then the preferences file,
 * and only then derives a new UUID and stores it. Later calls return the cached value.
 */
package com.zalvotec.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A per-device UUID, made once from ANDROID_ID (or at random when that is missing or is the id
 * shared by many old devices) and kept in the preferences, so it stays the same across starts.
 */
public final class DeviceUuidFactory
	{
	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	/**
	 * A cache shared by all callers; it is read and written only inside the synchronized method.
	 */
	private static volatile UUID uuid;

	public static synchronized UUID getDeviceUuid(Activity activity)
		{
		if (uuid != null)
			return uuid;

		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS_FILE, 0);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		// A stored id takes precedence over ANDROID_ID, so a random id made once is kept.
		if (id != null)
			return uuid = UUID.fromString(id);

		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always maps to the
		// same value, even after the preferences are cleared.
		uuid = androidId != null && !BROKEN_ANDROID_ID.equals(androidId)
				? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
				: UUID.randomUUID();
		// apply() writes in the background; the static cache already holds the value for the calls
		// that follow.
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
		return uuid;
		}
	}
