/*
 * Creates the SQLite database of equalizer presets and fills it with defaults on first creation.
 * Each default name from the preseteq_valune string array is paired by index with a row of
 * presetBands, giving one row of a name and five band values per name. Version 1 with an empty
 * onUpgrade, so the schema is only ever made by onCreate.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.techappdeveloper.musicplayer.R;

public class EqualizerDbHelper extends SQLiteOpenHelper {

	private Context context;
//the freq of default preset
	private int presetBands[][] = { { 300, 0, 0, 0,300 }, { 500, 300, -200, 400,400 },
			{ 600, 0, 200, -200, 100 }, { 0, 0, 0, 0,0 }, { 200, 0, 0, 200,-100 }, { 400, 100, 900, 300 ,0},
			{ 500, 300, 0, 100, 300 }, { 400, 200, -200, 200,500 ,}, { -100, 200, 500, 100,-200 },
			{ 500, 300, -100, 300,500 }, { 1200, 200, -400, 400, 600 },
			{ 600, 0, 0, -900, 500 }, { 800, 500, -200, 0,0 },
			{ 200, 400, 200, 600, 500 }, { 600, 0, 300, 100,600 },{ -600, 200, 600, 400, -500 },{ 600, 0, 400, 200, -900 }};

	EqualizerDbHelper(Context context) {
		super(context, "x_equilzer.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All inserts run in one transaction: if any of them throws, for example on a duplicate
		// name, which breaks the UNIQUE column, the table is left with no rows.
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS equalizer(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR UNIQUE,"
					+ " age1 INTEGER not null, age2 INTEGER not null, age3 INTEGER not null, age4 INTEGER not null, age5 INTEGER not null)");

			String names[] = context.getResources().getStringArray(R.array.preseteq_valune);
			//insert the default preset into db
			for (int i = 0; i < names.length; i++) {
				// The null first value lets AUTOINCREMENT assign the id; the five bands fill age1
				// to age5 in order.
				db.execSQL("INSERT INTO equalizer VALUES(null, ?, ?, ?,?,?,?)", new Object[] { names[i], presetBands[i][0], presetBands[i][1], presetBands[i][2], presetBands[i][3], presetBands[i][4] });
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
