/*
 * Keeps one app-wide SQLite handle for the database file named in the server config, under the
 * app's data directory. When that file cannot be opened, a bundled raw resource is copied into
 * place first. The stored schema version in the phone table is then compared with
 * SqlMapRegistry.version inside a transaction. Constructing the manager loads the registry, so
 * that version is set before openDatabase reads it. openDatabase always closes an existing handle
 * first, waiting briefly for locks to clear, and then reopens it.
 */
package com.briribex.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.data.config.ServerConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseManager {

	private static DatabaseManager instance = new DatabaseManager();
	private SQLiteDatabase database;
	private String dbPath = null;
	private Context context;
	
	private DatabaseManager() {
		context = ApplicationBase.getInstance().getApplicationContext();
		SqlMapRegistry.getInstance();
		database = null;
	}

	/**
	 * Probes the file by opening it. If that fails, it copies the raw resource byte for byte. It
	 * returns whether the file was already openable, but openDatabase ignores the result.
	 */
	private boolean prepareDbFile() {
		boolean exist = false;
		FileOutputStream fos = null;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (db != null) {
				exist = true; //fileExist
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!exist){
			//创建文件
			File file = new File(dbPath);
			File dir = file.getParentFile();
			if(!dir.exists()){
				dir.mkdirs();
			}
			try {
				
				fos = new FileOutputStream(dbPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStream inputStream = context.getResources().openRawResource(ServerConfig.getInstance(context).getDbResId());
			
			byte[] buffer = new byte[8192];
			int count = 0;
			try {
				// Copying stops once read returns 0 or -1.
				while ((count = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					fos.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				inputStream.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return exist;
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Polls every 20 ms for at most 100 tries, about 2 seconds, and then returns even if the
	 * database is still locked. It returns at once when no handle is open.
	 */
	public void waitForDbUnlock() {
		int i = 0;
		if (this.database == null) {
			return;
		}
		do{
			if(!(this.database.isDbLockedByOtherThreads() || database.isDbLockedByCurrentThread())){
				return;
			}
			try {
				Thread.sleep(20L);
				++i;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(i < 100);
	}

	public SQLiteDatabase openDatabase(Context context) {
		if(database != null){
			closeDatabase();
		}
		if (database == null) {
			dbPath = buildDbPath(context);
			prepareDbFile(); //判断是否需要创建
			// Makes one more attempt when the first open fails, leaving database null if both
			// fail.
			if (!createDatabase(dbPath)) {
				createDatabase(dbPath); //创建完数据库
			}
			// Upgrade is only tried when a handle exists, and it is retried once after a failure.
			if ((database != null) && (!upgradeDatabase())) {
				upgradeDatabase(); //升级数据库
			}
		}
		return database;
	}

	public void closeDatabase() {
		waitForDbUnlock();
		if ((database != null) && (database.isOpen())) {
			database.close();
		}
		database = null;
	}

	private boolean createDatabase(String dbPath) {
		try {
			database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * When the stored version is lower than the registry version, runs onUpgrade and writes the
	 * new version, and only then marks the transaction successful. An equal or higher version
	 * commits nothing but still returns true. Any exception, such as a missing phone table,
	 * returns false and reopens the file.
	 */
	private boolean upgradeDatabase() {
		if (database == null) {
			return false;
		}
		boolean result = false;
		try {
			//启动事务
			database.beginTransaction();
			try {
				int dbVersion = readDbVersion();
				if (dbVersion < SqlMapRegistry.version) {
					onUpgrade(database, dbVersion, SqlMapRegistry.version);
					writeDbVersion();
					//结束事务（如果没有设置成功，则回滚）
					database.setTransactionSuccessful();
				}
				
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				//结束事务
				database.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!result) {
			database.close();
			database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		}
		return result;
	}

	private int readDbVersion() {
		// Defaults to 1 when no dbversion row exists. For example, with no row and a registry
		// version of 3, the upgrade runs from 1 to 3.
		int result = 1;
		Cursor cursor = database
				.rawQuery(
						"select pvalue from phone where pkey='dbversion'",
						null);
		while ((cursor != null) && (cursor.moveToNext())) {
			result = Integer.valueOf(cursor.getString(0)).intValue();
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return result;
	}

	private void writeDbVersion() {
		// Stores the version as text, e.g. '3', which readDbVersion parses back with
		// Integer.valueOf.
		database.execSQL(String.format("insert or replace into phone (pkey,pvalue) values('dbversion','%d')", SqlMapRegistry.version));
	}
	
	private String buildDbPath(Context context){
		// The data directory comes from the argument's context, while the file name comes from the
		// config of the context saved at construction.
		return context.getApplicationInfo().dataDir + "/" + ServerConfig.getInstance(this.context).getDbName();
	}

	/**
	 * Runs inside the upgrade transaction before the version row is written, so schema changes and
	 * the new version are committed together.
	 */
	private void onUpgrade(SQLiteDatabase db,
			int dbVersion, int newVersion) {
	}
}
