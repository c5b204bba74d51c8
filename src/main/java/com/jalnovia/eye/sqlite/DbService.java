/*
 * The helper is a process-wide singleton built on the application context and creates the device
 * table on first open. Every write method is synchronized on the instance, so saves, batch
 * removals and close do not interleave.
 */
package com.jalnovia.eye.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnovia.eye.entity.Device;

import java.util.List;

/**
 * Local store of the devices the app has saved: one table keyed by device id.
 */
public class DbService extends SQLiteOpenHelper {
	private static final String DB_NAME = "eye.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "device";
	private static DbService instance;
	private final Context appContext;

	private DbService(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.appContext = context;
	}

	public static synchronized DbService getInstance(Context context) {
		// The instance is rebuilt when the given context's application context is a different
		// object from the stored one; otherwise every caller shares one helper.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new DbService(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// device_id is the primary key, which is what lets the replace-on-conflict insert
		// overwrite an earlier save of the same device.
		db.execSQL("CREATE TABLE " + TABLE + " (device_id TEXT PRIMARY KEY, name TEXT, address TEXT, port INTEGER, "
				+ "username TEXT, pwd TEXT, stream INTEGER, channels INTEGER, is_camera INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Saves the device, replacing a stored row with the same id. */
	public synchronized void addDeviceAll(Device device) {
		ContentValues values = new ContentValues();
		values.put("device_id", device.getDeviceId());
		values.put("name", device.getDevicename());
		values.put("address", device.address);
		values.put("port", device.port);
		values.put("username", device.username);
		values.put("pwd", device.pwd);
		values.put("stream", device.streamAll);
		values.put("channels", device.channels);
		values.put("is_camera", device.isCamera() ? 1 : 0);
		// On a clash with an existing id the whole stored row is deleted and the new values are
		// inserted, so a column left out here would not keep its old value.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Removes the stored rows of these devices. */
	public synchronized void batchRemoveDevice(List<Device> devices) {
		SQLiteDatabase db = getWritableDatabase();
		// The deletes run in one transaction, so either all of them take effect or none do.
		db.beginTransaction();
		try {
			for (Device d : devices) {
				// A device with no stored row matches nothing, and the batch carries on.
				db.delete(TABLE, "device_id = ?", new String[] { String.valueOf(d.getDeviceId()) });
			}
			db.setTransactionSuccessful();
		} finally {
			// Without a successful mark, which is skipped when a delete throws, endTransaction
			// rolls the batch back.
			db.endTransaction();
		}
	}

	/** Closes the database; the next call opens it again. */
	@Override
	public synchronized void close() {
		// Synchronized like the write methods, so the database is not closed in the middle of a
		// save or batch removal.
		super.close();
	}
}
