/*
 * Reads and writes the equalizer preset table, with name as the key for update and delete. The
 * constructor opens a writable database, and on first use that runs EqualizerDbHelper.onCreate and
 * seeds the defaults, so every method here works on one shared open connection.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EqualizerPresetDao {
	private EqualizerDbHelper dbHelper;
	private SQLiteDatabase database;

	public EqualizerPresetDao(Context context) {
		dbHelper = new EqualizerDbHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	private Cursor queryAllPresets() {
		// There is no ORDER BY, so list order is whatever SQLite returns.
		return database.rawQuery("SELECT * FROM equalizer", null);
	}

	public List<EqualizerPreset> getAllPresets() {
		List<EqualizerPreset> presets = new ArrayList<EqualizerPreset>();
		// Each row becomes a new preset, with band1 to band5 from age1 to age5; an empty table
		// gives an empty list.
		Cursor cursor = queryAllPresets();
		while (cursor.moveToNext()) {
			EqualizerPreset preset = new EqualizerPreset();
			preset.setName(cursor.getString(cursor.getColumnIndex("name")));
			preset.setBand1(cursor.getInt(cursor.getColumnIndex("age1")));
			preset.setBand2(cursor.getInt(cursor.getColumnIndex("age2")));
			preset.setBand3(cursor.getInt(cursor.getColumnIndex("age3")));
			preset.setBand4(cursor.getInt(cursor.getColumnIndex("age4")));
			preset.setBand5(cursor.getInt(cursor.getColumnIndex("age5")));
			presets.add(preset);
		}
		cursor.close();
		return presets;
	}

	public void insertPreset(EqualizerPreset preset) {
		database.beginTransaction();
		try {
			// A name already in the table breaks the UNIQUE constraint and throws; the transaction
			// then ends without being marked successful.
			database.execSQL("INSERT INTO equalizer VALUES(null, ?, ?, ?,?,?,?)",
					new Object[] { preset.getName(), preset.getBand1(),preset.getBand2(), preset.getBand3(),preset.getBand4(), preset.getBand5() });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Finds the row by the preset's current name and writes newName with its bands; if no row has
	 * that name, nothing changes.
	 */
	public void updatePreset(EqualizerPreset preset,String newName){
		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		cv.put("age1", preset.getBand1());
		cv.put("age2", preset.getBand2());
		cv.put("age3", preset.getBand3());
		cv.put("age4", preset.getBand4());
		cv.put("age5", preset.getBand5());
		database.update("equalizer", cv, "name = ?", new String[]{ preset.getName()});
	}
	
	public void deletePreset(EqualizerPreset preset){
		// A null name becomes the text "null" here, so only a row named "null" would be deleted.
		database.delete("equalizer", "name = ?", new String[]{String.valueOf(preset.getName())});
	}

}
