/*
 * Keeps maps, point-of-interest pools and their points in one SQLite database, reached through a
 * single shared instance. Reads build POIPool and Map objects from cursors: each pool's row is
 * loaded first, then its points with one query per pool. Most operations start a background thread
 * whose name begins with "DbAccess-" and report through DbResultListener on that thread, not on
 * the caller's. Every write holds the instance's monitor, so pool saves, POI saves, deletes and id
 * allocation do not interleave. New ids come from per-name counters in the sequence table rather
 * than from SQLite.
 */
package com.tormetor.applications.android.maps2go.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tormetor.applications.android.maps2go.Map;
import com.tormetor.applications.android.maps2go.exception.DbException;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;
import com.tormetor.poi.exception.UnknownRecordException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLiteOpenHelper opens the database file on the first getReadableDatabase or getWritableDatabase
 * call and runs onCreate when the file does not exist yet.
 */
public class DatabaseHelper extends SQLiteOpenHelper 
{		
	 private static final String LOG = "DatabaseHelper";

	 
	 /**
	  * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next
	  * time the database is opened.
	  */
	 private static final int DATABASE_VERSION = 1;
	 private static final String DATABASE_NAME = "maps2go";

	 // Table names
	 private static final String TABLE_POI_POOL = "poi_pool";
	 private static final String TABLE_POI = "poi";
	 private static final String TABLE_MAP = "map";
	 /**
	  * Holds one counter row per sequence name, keyed by the shared name column; see nextId.
	  */
	 private static final String TABLE_SEQUENCE = "sequence";

	 // Sequence columns
	 private static final String KEY_NEXT_VALUE = "next_value";
	 
	 // POI-table columns
	 private static final String KEY_NAME = "name";
	 /**
	  * pool_id is the key of the pool table and also the link column in the POI table that ties
	  * each point to its pool.
	  */
	 private static final String KEY_POOL_ID = "pool_id";
	 private static final String KEY_POI_ID = "poi_id";
	 private static final String KEY_LATITUDE = "latitude";
	 private static final String KEY_LONGITUDE = "longitude";
	 /**
	  * Written from a boolean, so it is stored as 1 or 0; every reader treats only 1 as visible.
	  */
	 private static final String KEY_IS_VISIBLE = "is_visible";
	 private static final String KEY_ICON = "icon";
	 private static final String KEY_PHONE_NUMBER = "phone_number";
	 private static final String KEY_DESCRIPTION = "description";
	 private static final String KEY_NOTES = "notes";
	 private static final String KEY_UNIQUE_ID = "unique_id";
	 private static final String KEY_EXTRA = "extra";
	 
	 // Map-table columns
	 private static final String KEY_MAP_ID = "map_id";
	 private static final String KEY_VERSION = "version";
	 private static final String KEY_PATH = "path";

	 // Table Create Statements
	 // Sequence table create statement
	 private static final String CREATE_TABLE_SEQUENCE = "CREATE TABLE " + TABLE_SEQUENCE 
		+ "(" 
			+ KEY_NAME + " TEXT PRIMARY KEY," 
			+ KEY_NEXT_VALUE + " INTEGER"
		+ ")";
	 
	 /**
	  * map_id is assigned from the MapId sequence in save(Map), not by SQLite, and version starts
	  * at 1 until updateMapVersion changes it.
	  */
	 private static final String CREATE_TABLE_MAP = "CREATE TABLE " + TABLE_MAP 
			+ "(" 
				+ KEY_MAP_ID + " INTEGER PRIMARY KEY," 
				+ KEY_NAME + " TEXT," 
				+ KEY_VERSION	+ " INTEGER," 
				+ KEY_PATH + " TEXT"
			+ ")";
	 	 
	 /**
	  * Only the name is required here; pool_id is filled from the POIPoolId sequence on first
	  * save.
	  */
	 private static final String CREATE_TABLE_POI_POOL = "CREATE TABLE " + TABLE_POI_POOL 
		+ "(" 
			+ KEY_POOL_ID + " INTEGER PRIMARY KEY," 
			+ KEY_NAME + " TEXT NOT NULL," 
			+ KEY_IS_VISIBLE	+ " INTEGER," 
			+ KEY_ICON + " TEXT"
		+ ")";
	 
	 // POI table create statement
	 private static final String CREATE_TABLE_POI = "CREATE TABLE " + TABLE_POI 
		 + "(" 
			 + KEY_POI_ID + " INTEGER PRIMARY KEY," 
			 + KEY_POOL_ID + " INTEGER NOT NULL," 
			 + KEY_LATITUDE	+ " INTEGER NOT NULL," 
			 + KEY_LONGITUDE + " REAL NOT NULL," 
			 + KEY_NAME + " TEXT NOT NULL,"
			 + KEY_DESCRIPTION + " TEXT,"
			 + KEY_PHONE_NUMBER + " TEXT,"
			 + KEY_NOTES + " TEXT,"
			 + KEY_UNIQUE_ID + " TEXT,"
			 + KEY_EXTRA + " TEXT"
		+ ")";

	 
	 /**
	  * Created lazily by getDatabaseHelper, so every caller in the process shares it and locks the
	  * same monitor.
	  */
	 private static DatabaseHelper dbHelper;
	 
	 /**
	  * Synchronized so two concurrent first calls cannot create two helpers; the context of the
	  * first call is kept and later contexts are ignored.
	  */
	 public static synchronized DatabaseHelper getDatabaseHelper(Context context) 
	 {
	    	if (dbHelper == null) 
	    	{
	    		dbHelper = new DatabaseHelper(context);
	        }
	        return dbHelper;
	 }
	 
	 private DatabaseHelper(Context context) 
	 {
	    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	 }

	 @Override
	 public void onCreate(SQLiteDatabase db) 
	 {
	    	// creating required tables
		 	// create sequence table
		    db.execSQL(CREATE_TABLE_SEQUENCE);
		 
	    	// creating maps table
	       	db.execSQL(CREATE_TABLE_MAP);
	 	        
	     	// creating POI pool table
	    	db.execSQL(CREATE_TABLE_POI_POOL);
	 
	        // creating POI table
	    	db.execSQL(CREATE_TABLE_POI);
	 }

	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	 {
	 }
	 
	 /**
	  * Runs on the caller's thread and returns every pool with its points, or an empty list when
	  * the table is empty. The pool cursor is read fully and closed before the POI queries start,
	  * and each pool then costs one extra query.
	  */
	 public List<POIPool> loadPoolsSync() {
		 
		 SQLiteDatabase db = this.getReadableDatabase();
		 List<POIPool> pools = new ArrayList<POIPool>();
		 
		 Log.d(LOG, "SELECT * FROM " + TABLE_POI_POOL);
		 
		 Cursor c = db.rawQuery("SELECT * FROM " + TABLE_POI_POOL, null);
 
		 // looping through all rows and adding to list
		 if (c.moveToFirst()) 
		 {
			 do 
			 {
				 POIPool pool = new POIPool(c.getInt(c.getColumnIndex(KEY_POOL_ID)));
				 pool.setName(c.getString(c.getColumnIndex(KEY_NAME)));
				 pool.setVisible(c.getShort(c.getColumnIndex(KEY_IS_VISIBLE)) == 1);
				 pool.setIcon(c.getString(c.getColumnIndex(KEY_ICON)));
				 pools.add(pool);
			 } while (c.moveToNext());
		 }
		 c.close();
		 
		 // One parameter array is reused; its single slot is overwritten with the current pool id
		 // before each query.
		 String[] parameters = new String[1];
		 for (POIPool pool : pools) {
			 
			 parameters[0] = Integer.toString(pool.getPoolId());
			 
			 c = db.rawQuery("SELECT * FROM " + TABLE_POI + " WHERE " + KEY_POOL_ID + " = ?", parameters);
			 
			 if (c.moveToFirst()) 
			 {
					do 
					{		
						PointOfInterest poi;
						// A row whose setters throw UnknownRecordException is logged and left out,
						// and the remaining rows still load.
						try {
							poi = new PointOfInterest(2);
							poi.setId(c.getInt(c.getColumnIndex(KEY_POI_ID)));
							poi.setPoolId(pool.getPoolId());
							poi.setLatitude(c.getInt(c.getColumnIndex(KEY_LATITUDE)));
							poi.setLongitude(c.getInt(c.getColumnIndex(KEY_LONGITUDE)));
							poi.setName(c.getString(c.getColumnIndex(KEY_NAME)));
							poi.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
							poi.setNotes(c.getString(c.getColumnIndex(KEY_NOTES)));
							poi.setPhoneNumber(c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)));
							poi.setUniqueId(c.getString(c.getColumnIndex(KEY_UNIQUE_ID)));
							poi.setExtra(c.getString(c.getColumnIndex(KEY_EXTRA)));
							// The point is added only after all its fields are set, so a row that
							// fails part-way never reaches the pool.
							pool.getPois().add(poi);
						} catch (UnknownRecordException e) {
							Log.d(LOG, e.getLocalizedMessage());
						}
					} while (c.moveToNext());
		 	 }
			 c.close();
		 }
		 return pools;
	}
	 
	 
	/**
	 * Wraps loadPoolsSync in a "DbAccess-LoadPools" thread; the listener receives the
	 * List<POIPool> on that thread and is skipped when null.
	 */
	public void loadPoolsAsync(final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<POIPool> pools = loadPoolsSync();
				if (listener != null)
					listener.OnResult(pools);
			}
		}, "DbAccess-LoadPools");
		t.start();
	}
	
		
	/**
	 * Retrieves all visible pools from database and passes them to the listener
	 */
	public void loadVisiblePools(final DbResultListener listener) 
	{
		// Runs entirely on the caller's thread and calls OnResult before returning; only pools
		// stored with is_visible equal to 1 are included.
		List<POIPool> pools = new ArrayList<POIPool>();

		SQLiteDatabase db = this.getReadableDatabase();
		Log.d(LOG, "SELECT * FROM " + TABLE_POI_POOL + " WHERE " + KEY_IS_VISIBLE + " = 1");
		
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_POI_POOL + " WHERE " + KEY_IS_VISIBLE + " = 1", null);
 
		// looping through all rows and adding to list
		 if (c.moveToFirst()) {
			 do {
				 POIPool pool = new POIPool(c.getInt(c.getColumnIndex(KEY_POOL_ID)));
				 pool.setName(c.getString(c.getColumnIndex(KEY_NAME)));
				 pool.setVisible(c.getShort(c.getColumnIndex(KEY_IS_VISIBLE)) == 1);
				 pool.setIcon(c.getString(c.getColumnIndex(KEY_ICON)));
				 pools.add(pool);
			 } while (c.moveToNext());
		 }
		 c.close();
		 
		 String[] parameters = new String[1];
		 for (POIPool pool : pools) {
			 
			 parameters[0] = Integer.toString(pool.getPoolId());
			 c = db.rawQuery("SELECT * FROM " + TABLE_POI + " WHERE " + KEY_POOL_ID + " = ?", parameters);
			 
			 if (c.moveToFirst()) {
					do 
					{		
						PointOfInterest poi;
						try {
							poi = new PointOfInterest(2);
							poi.setId(c.getInt(c.getColumnIndex(KEY_POI_ID)));
							poi.setPoolId(pool.getPoolId());
							poi.setLatitude(c.getInt(c.getColumnIndex(KEY_LATITUDE)));
							poi.setLongitude(c.getInt(c.getColumnIndex(KEY_LONGITUDE)));
							poi.setName(c.getString(c.getColumnIndex(KEY_NAME)));
							poi.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
							poi.setNotes(c.getString(c.getColumnIndex(KEY_NOTES)));
							poi.setPhoneNumber(c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)));
							poi.setUniqueId(c.getString(c.getColumnIndex(KEY_UNIQUE_ID)));
							poi.setExtra(c.getString(c.getColumnIndex(KEY_EXTRA)));
							pool.getPois().add(poi);
						} catch (UnknownRecordException e) {
							Log.d(LOG, e.getLocalizedMessage());
						}
					} while (c.moveToNext());
				 }
				 c.close();
		 }
		 
		 if (listener != null)
		 	listener.OnResult(pools);
	}
	
	 
	 /**
	  * Retrieves pool from database and passes it (or null) to the listener
	  * @param poolId pool identifier
	  */
	public void loadPool(final int poolId, final DbResultListener listener) 
	{
		// Looks up one pool by id. An unknown id gives OnResult(null) rather than onError, and in
		// that case the POI query is skipped.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				POIPool pool = null;

				SQLiteDatabase db = getReadableDatabase();
				Log.d(LOG, "SELECT * FROM " + TABLE_POI_POOL + " WHERE " + KEY_POOL_ID + " = ?" );

				String[] parameters = new String[1];
				parameters[0] = String.valueOf(poolId);
				Cursor c = db.rawQuery("SELECT * FROM " + TABLE_POI_POOL + " WHERE " + KEY_POOL_ID + " = ?", parameters);

				if (c.moveToFirst()) 
				{
					pool = new POIPool(c.getInt(c.getColumnIndex(KEY_POOL_ID)));
					pool.setName(c.getString(c.getColumnIndex(KEY_NAME)));
					pool.setVisible(c.getShort(c.getColumnIndex(KEY_IS_VISIBLE)) == 1);
					pool.setIcon(c.getString(c.getColumnIndex(KEY_ICON)));
				}
				c.close();
					 
				if (pool != null) 
				{
					parameters[0] = Integer.toString(poolId);
					c = db.rawQuery("SELECT * FROM " + TABLE_POI + " WHERE " + KEY_POOL_ID + " = ?", parameters);

					if (c.moveToFirst()) 
					{
						do 
						{	
							PointOfInterest poi;
							try {
								poi = new PointOfInterest(2);
								poi.setId(c.getInt(c.getColumnIndex(KEY_POI_ID)));
								// The requested id is used directly because the query matched on
								// it.
								poi.setPoolId(poolId);
								poi.setName(c.getString(c.getColumnIndex(KEY_NAME)));
								poi.setLatitude(c.getInt(c.getColumnIndex(KEY_LATITUDE)));
								poi.setLongitude(c.getInt(c.getColumnIndex(KEY_LONGITUDE)));
								poi.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
								poi.setNotes(c.getString(c.getColumnIndex(KEY_NOTES)));
								poi.setPhoneNumber(c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)));
								poi.setUniqueId(c.getString(c.getColumnIndex(KEY_UNIQUE_ID)));
								poi.setExtra(c.getString(c.getColumnIndex(KEY_EXTRA)));
								pool.getPois().add(poi);
							} catch (UnknownRecordException e) {
								Log.d(LOG, e.getLocalizedMessage());
							}
						} while (c.moveToNext());
					}
					c.close();
				}
				if (listener != null)
					listener.OnResult(pool);
			}
		}, "DbAccess-loadPool");
		t.start();
	}
	
	/**
	 * Retrieves all maps from database
	 * @return list of Map objects
	 */
	public List<Map> loadMapsSync() {
		 
		// Builds each map from its name and path first, then sets its id and version; an empty
		// table gives an empty list.
		List<Map> maps = new ArrayList<Map>();
 
	    String query = "SELECT * FROM " + TABLE_MAP;
		SQLiteDatabase db = getReadableDatabase();
		Map map;
		Log.d(LOG, query);
		Cursor c = db.rawQuery(query, null);
 
		// looping through all rows and adding to list
		if (c.moveToFirst()) 
		{
			do 
			{
				map = new Map(c.getString(c.getColumnIndex(KEY_NAME)), c.getString(c.getColumnIndex(KEY_PATH)));
				map.setMapId(c.getInt(c.getColumnIndex(KEY_MAP_ID)));
				map.setVersion(c.getInt(c.getColumnIndex(KEY_VERSION)));
				maps.add(map);
			} while (c.moveToNext());
		}
		
		c.close();

		return maps;
	}
	
	/**
	 * Retrieves all maps from database and passes them to the listener
	 */
	public void loadMaps(final DbResultListener listener) {

		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The listener is checked before querying, so with a null listener no query runs
				// at all.
				if (listener != null)
					listener.OnResult(loadMapsSync());
			}
		}, "DbAccess-loadMaps");
		t.start(); 
	}
	
	
	/**
	 * Retrieves map details from database and passes the map (or null) to the listener
	 */
	public void loadMap(final int mapId, final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
					// An unknown map id gives OnResult(null); this method has no error path.
					Map map = null;
					
					SQLiteDatabase db = getReadableDatabase();
					Log.d(LOG, "SELECT * FROM " + TABLE_MAP + " WHERE " + KEY_MAP_ID + " = ?");
					Cursor c = db.rawQuery("SELECT * FROM " + TABLE_MAP + " WHERE " + KEY_MAP_ID + " = ?", new String[]{String.valueOf(mapId)});

					if (c.moveToFirst()) 
					{
						map = new Map(c.getString(c.getColumnIndex(KEY_NAME)), c.getString(c.getColumnIndex(KEY_PATH)));
						map.setMapId(c.getInt(c.getColumnIndex(KEY_MAP_ID)));
						map.setVersion(c.getInt(c.getColumnIndex(KEY_VERSION)));
					}
					c.close();
				
					if (listener != null)
						listener.OnResult(map);
			}
		}, "DbAccess-loadMap");
		t.start(); 
	}


	/**
	 * Find POI Pool by name (case-insensitive); the listener gets the POIPool object
	 * or a NOT_FOUND DbException in case it was not found
	 * @param name POI Pool name
	 */
	public void loadPool(final String name, final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Upper-cases both sides so the match ignores case; the argument uses Locale.ROOT
				// so the device locale cannot change the mapping. If several pools match, only the
				// first row is used.
				POIPool pool = null;
				DbException dbError = null;
				
			    SQLiteDatabase db = getReadableDatabase();
			    Log.d(LOG, "SELECT * FROM " + TABLE_POI_POOL + " WHERE UPPER(" + KEY_NAME + ") = ?");
				Cursor c = db.rawQuery("SELECT * FROM " + TABLE_POI_POOL + " WHERE UPPER(" + KEY_NAME + ") = ?", new String[]{name.toUpperCase(Locale.ROOT)} );

				if (c.moveToFirst()) 
				{
					pool = new POIPool(c.getInt(c.getColumnIndex(KEY_POOL_ID)));
					pool.setName(c.getString(c.getColumnIndex(KEY_NAME)));
					pool.setVisible(c.getShort(c.getColumnIndex(KEY_IS_VISIBLE)) == 1);
					pool.setIcon(c.getString(c.getColumnIndex(KEY_ICON)));
				} else {
					 dbError = new DbException("NOT_FOUND");
				}
				c.close();
				 
				if (dbError != null) {
					if (listener != null)
						listener.onError(dbError);
				} else {
					if (listener != null)
						listener.OnResult(pool);
				}
				
			}
		}, "DbAccess-LoadPool");
		t.start();	    
	}

	
	/**
	 * Inserts or updates a pool, then saves each of its points, all under the helper's monitor so
	 * id allocation and writes stay together. A pool id of 0 means unsaved: a new id is drawn from
	 * the POIPoolId sequence and written back into the object. Any exception is logged and passed
	 * to onError; on success OnResult gets the same pool object with its ids filled in.
	 */
	public void save(final POIPool poiPool, final DbResultListener listener) {
		 
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					synchronized (DatabaseHelper.this)
					{
						SQLiteDatabase db = getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put(KEY_NAME, poiPool.getName());
						values.put(KEY_IS_VISIBLE, poiPool.isVisible());
						values.put(KEY_ICON, poiPool.getIcon());
					
						int result;
						
						if (poiPool.getPoolId() == 0) 
						{
							int poolId = nextId("com.tormetor.applications.android.maps2go.POIPoolId", db);
							poiPool.setPoolId(poolId);
						}
						
						// try updating pool
						result = db.update(TABLE_POI_POOL, values, KEY_POOL_ID + " = ?", new String[]{String.valueOf(poiPool.getPoolId())});
						
						// No row was updated, so the pool is not stored yet: it is inserted with
						// pool_id included, which the update values did not carry.
						if (result == 0) 
						{
							values = new ContentValues();
							values.put(KEY_POOL_ID, poiPool.getPoolId());
							values.put(KEY_NAME, poiPool.getName());
							values.put(KEY_IS_VISIBLE, poiPool.isVisible());
							values.put(KEY_ICON, poiPool.getIcon());
					
							/* Insert pool into database */
							db.insert(TABLE_POI_POOL, null, values);	
						}
					
						// go through all poi's and save them
						for (PointOfInterest poi : poiPool.getPois()) 
						{
							/* Check for assigned Id */
							if (poi.getPoolId() == 0) 
								poi.setPoolId(poiPool.getPoolId());
					
							// Points with pool id 0 were given this pool's id just above, while
							// points already carrying a pool id keep it. The private save
							// re-enters the monitor this thread already holds.
							save(poi);
						}
					}
					if (listener != null)
						listener.OnResult(poiPool);
				} catch(Throwable e) {
					Log.e(LOG, e.getMessage(), e);
					if (listener != null)
						listener.onError(e);
				}
			}
		}, "DbAccess-save");
		t.start();
	}

	 
	/**
	 * Always inserts a new row. Each call draws a fresh id from the MapId sequence, replaces any
	 * id the map had, and stores version 1.
	 */
	public void save(final Map map, final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					synchronized (DatabaseHelper.this)
					{
						SQLiteDatabase db = getWritableDatabase();
						
						/* Get next map Id from sequence */
						int mapId = nextId("com.tormetor.applications.android.maps2go.MapId", db);
						map.setMapId(mapId);
						
						ContentValues values = new ContentValues();
						values.put(KEY_NAME, map.getName());
						values.put(KEY_VERSION, 1); // Initial version
						values.put(KEY_PATH, map.getPath());
						values.put(KEY_MAP_ID, map.getMapId());
					
						/* Insert map into database */
						db.insert(TABLE_MAP, null, values);
					}
					if (listener != null)
						listener.OnResult(map);
				} catch(Throwable e) {
					Log.e(LOG, e.getMessage(), e);
					if (listener != null)
						listener.onError(e);
				}
			}
		}, "DbAccess-save");
		t.start();
	}
		 
	/**
	 * Sets the version column of the matching map on a background thread; an unknown id matches no
	 * row and changes nothing.
	 */
	public void updateMapVersion(final int mapId, final int version, final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (DatabaseHelper.this)
				{
					SQLiteDatabase db = getWritableDatabase();
				
					ContentValues values = new ContentValues();
					values.put(KEY_VERSION, version); 
					db.update(TABLE_MAP, values, KEY_MAP_ID + " = ?", new String[]{String.valueOf(mapId)});
				}
			}
		}, "DbAccess-updateMapVersion");
		t.start();
	}


	 
	/**
	 * Reports success only when exactly one pool row was deleted; zero rows gives onError with a
	 * DELETE-POOL DbException.
	 */
	public void deletePool(final int poolId, final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (DatabaseHelper.this)
				{
					SQLiteDatabase db = getWritableDatabase();
					if (db.delete(TABLE_POI_POOL, KEY_POOL_ID + " = ?", new String[]{String.valueOf(poolId)}) == 1)
					{
						if (listener != null)
							listener.OnResult(null);
					} else {
						if (listener != null)
							listener.onError(new DbException("DELETE-POOL"));
					}
				}
			}
		}, "DbAccess-deletePool");
		t.start();
	}
		 

	/**
	 * Follows the same contract as deletePool for the map table, with a DELETE_ERROR DbException
	 * when no row matched.
	 */
	public void deleteMap(final int mapId, final DbResultListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (DatabaseHelper.this)
				{
					SQLiteDatabase db = getWritableDatabase();
					if (db.delete(TABLE_MAP, KEY_MAP_ID + " = ?", new String[]{String.valueOf(mapId)}) == 1)
					{
						if (listener != null)
							listener.OnResult(null);
					} else if (listener != null)
						listener.onError(new DbException("DELETE_ERROR"));
				}
			}
		}, "DbAccess-deleteMap");
		t.start();
	}

	
	 
	/**
	 * Upserts one point synchronously on the caller's thread. A point id of 0 gets a new id from
	 * the POIId sequence, which is written back into the object. The update is tried first; when
	 * it changes no rows, the same values plus the id are inserted.
	 */
	private void save(final PointOfInterest poi)
	{
				synchronized (this)
				{
					SQLiteDatabase db = getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put(KEY_POOL_ID, poi.getPoolId());
					values.put(KEY_LATITUDE, poi.getLatitude());
					values.put(KEY_LONGITUDE, poi.getLongitude());
					values.put(KEY_NAME, poi.getName());
					values.put(KEY_PHONE_NUMBER, poi.getPhoneNumber());
					values.put(KEY_DESCRIPTION, poi.getDescription());
					values.put(KEY_NOTES, poi.getNotes());
					values.put(KEY_UNIQUE_ID, poi.getUniqueId());
					values.put(KEY_EXTRA, poi.getExtra());
					
			    
					if (poi.getId() == 0) 
					{
			    		/* Get next POI Id from sequence */
			    		int poiId = nextId("com.tormetor.applications.android.maps2go.POIId", db);
						poi.setId(poiId);
					}
			    	
					// try updating POI
					int result = db.update(TABLE_POI, values, KEY_POI_ID + " = ?", new String[]{String.valueOf(poi.getId())});
			    	
				    if (result == 0)
				    {
						// The id is added only for the insert, because the update already matched
						// on it in its where clause.
						values.put(KEY_POI_ID, poi.getId());
				    	
						/* Insert POI into database */
						db.insert(TABLE_POI, null, values);	
				    } 
				}
	 }

	 
	 /**
	  * If the current thread is one of this class's workers, all of which have names starting with
	  * "DbAccess-", the point is saved in place, so a save made from inside a worker runs in
	  * order. Otherwise a new "DbAccess-save" thread is started.
	  */
	 public void save(final PointOfInterest poi, final DbResultListener listener) 
	 {
	 	String threadName = Thread.currentThread().getName();
	 
	 	if (threadName != null)
	 	{
	 		// Already on a database thread: save directly
	 		if (threadName.startsWith("DbAccess-"))
	 		{
				save(poi);
	 		} else {
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						save(poi);
					}
				}, "DbAccess-save");
				t.start();
	 		}
	 	}
	 }
 

 	/**
 	 * Deletes the point by id and calls OnResult(null) whether or not a row matched.
 	 */
 	public void deletePoi(final int poiId, final DbResultListener listener) {
 		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
 				
				synchronized (DatabaseHelper.this)
				{
					SQLiteDatabase db = getWritableDatabase();
					db.delete(TABLE_POI, KEY_POI_ID + " = ?", new String[]{String.valueOf(poiId)});
				}
				if (listener != null)
					listener.OnResult(null);
			}
		}, "DbAccess-deletePoi");
		t.start();
 	}

	 
	/**
	 * Returns the next value of a named counter and advances it. A missing row counts as 1: the
	 * first call stores 2 and returns 1, and the next call reads 2, stores 3 and returns 2.
	 * Counters are kept per name, so pools, maps and points each number from 1. The caller
	 * supplies the writable database, and this method holds the same monitor as the write paths.
	 */
	private synchronized int nextId(String sequenceName, SQLiteDatabase db) 
	{
		int nextId = 1;
		Log.d(LOG, "SELECT * FROM " + TABLE_SEQUENCE + " WHERE " + KEY_NAME + " = ?");
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_SEQUENCE + " WHERE " + KEY_NAME + " = ?", new String[]{ sequenceName });
		
		if (c.moveToFirst()) 
		{
			nextId = c.getInt(c.getColumnIndex(KEY_NEXT_VALUE));
		}
		c.close();

		// Increase nextId by 1;
		ContentValues values = new ContentValues();
		values.put(KEY_NEXT_VALUE, ++nextId);
		// The update comes first; zero rows means this name is used for the first time, so its row
		// is inserted with the already incremented value.
		if (db.update(TABLE_SEQUENCE, values, KEY_NAME + " = ?", new String[]{sequenceName}) == 0)
		{
			values.put(KEY_NAME, sequenceName);
			db.insert(TABLE_SEQUENCE, null, values);
		}
		
		// nextId was incremented before it was stored, so subtracting 1 returns the value that was
		// read.
		return (nextId - 1);
	}
	 
	/**
	 * Callback pair for the asynchronous methods. Calls arrive on the worker thread, so a receiver
	 * that touches views must switch to the UI thread itself.
	 */
	public interface DbResultListener {
		void OnResult(Object result);
		void onError(Throwable error);
	}
}
