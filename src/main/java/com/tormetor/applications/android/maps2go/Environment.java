/*
 * Keeps the app's on-disk folder layout and the in-memory lists of maps and POI pools, and
 * persists them as three XML files. Static initialisation derives the root, storage and
 * environment-file paths from a stored preference, and the constructor turns those into
 * per-instance paths and creates the folders. load parses environment.xml, then reads the maps and
 * pools files whose paths it names into one shared static instance, which getInstance hands out.
 * save writes environment.xml and, on request, the two list files after it.
 */
package com.tormetor.applications.android.maps2go;

import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.tormetor.applications.android.maps2go.exception.IOException;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.sax.parser.SaxEnvironmentParser;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.exception.PointOfInterestException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * The repository(xml based) for all Maps and POI's.
 *
 */
public class Environment implements Serializable {
    private static final long serialVersionUID = 7390478317123418177L;
    public static final String APP_NAME = "Maps2Go";
    private static final String ROOT_PATH = "RootPath";
    private static final String MAPS_FILE_NAME = "maps.xml";
    private static final String POOLS_FILE_NAME = "pools.xml";
    private static final String STORAGE_DIRECTORY_NAME = "storage";
    private static final String POI_POOLS_DIRECTORY_NAME = "poi";
    private static final String ENVIRONMENT_FILE_NAME = "environment.xml";
    /**
     * Read from the default shared preferences under the RootPath key, falling back to a maps2go
     * folder in external storage. This runs at class load, so the application context must already
     * be available by then.
     */
    private static String rootPath = PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getAppContext()).getString(ROOT_PATH, android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "maps2go" + File.separator);
    private static String storagePath = null;
    private static String environmentFileName = null;
    static {
        // Forces a trailing separator so plain concatenation works: a stored /x/maps becomes
        // /x/maps/, storagePath becomes /x/maps/storage/ and environmentFileName becomes
        // /x/maps/storage/environment.xml.
        if (!rootPath.endsWith(File.separator)) {
            rootPath = rootPath + File.separator;
        }
        storagePath = rootPath + STORAGE_DIRECTORY_NAME + File.separator;
        environmentFileName = storagePath + ENVIRONMENT_FILE_NAME;
    }

    /**
     * <code>maps2go</code>
     */
    public static final String TAG_ROOT = "maps2go";
    /**
     * <code>pools</code>
     */
    public static final String TAG_POOLS = "pools";
    /**
     * <code>maps</code>
     */
    public static final String TAG_MAPS = "maps";
    /**
     * <code>activeMap</code>
     */
    public static final String ATTR_ACTIVE_MAP = "activeMap";
    /**
     * Only load assigns this shared instance; it stays null until an environment file has been
     * parsed.
     */
    private static Environment singleton = null;
    private List<Map> maps = new ArrayList<Map>();
    private List<POIPool> poiPools = new ArrayList<POIPool>();
    private Map activeMap = null;
    private String activeMapName = null;
    /**
     * mapsFilePath and poiFilePath name the maps.xml and pools.xml list files in the storage
     * folder, while mapsPath and poiPoolsPath are folders under the root.
     */
    private String mapsFilePath = null;
    private String poiFilePath = null;
    private String mapsPath = null;
    private String poiPoolsPath = null;
    /**
     * Not written by the XML save methods; only the object-serialization save carries it.
     */
    private String lastMapDownloadRootPath;

    /**
     * Create a new instance.
     */
    @Deprecated
    public Environment() {
        // With root /x/maps/, both list files go under /x/maps/storage/, map data under
        // /x/maps/maps/ and pools under /x/maps/poi/.
        this.mapsFilePath = storagePath + MAPS_FILE_NAME;
        this.poiFilePath = storagePath + POOLS_FILE_NAME;
        this.mapsPath = rootPath + Map.TAG_ROOT + File.separator;
        this.poiPoolsPath = rootPath + POI_POOLS_DIRECTORY_NAME + File.separator;
        // The root uses mkdirs because its parents may be missing; the three subfolders need only
        // mkdir, since the root exists by the time they are made.
        File tmpFile = new File(rootPath);
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        tmpFile = new File(mapsPath);
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }
        tmpFile = new File(storagePath);
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }
        tmpFile = new File(poiPoolsPath);
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }
    }

    /**
     * Get all maps.
     */
    public List<Map> getMaps() {
        return maps;
    }

    /**
     * Set all maps.
     */
    private void setMaps(List<Map> maps) {
        // Resolves activeMapName against the new list by taking the first map with an equal name.
        // If the name is null or nothing matches, activeMap keeps its previous value, and a null
        // list is stored as is.
        this.maps = maps;

        // set the activeMap according to the activeMapName
        if (activeMapName != null && this.maps != null) {
            for (Map tmpMap : this.maps) {
                if (activeMapName.equals(tmpMap.getName())) {
                    setActiveMap(tmpMap);
                    break;
                }
            }
        }
    }

    /**
     * Get all POI pools.
     */
    public List<POIPool> getPoiPools() {
        return poiPools;
    }

    /**
     * Set all POI pools.
     */
    private void setPoiPools(List<POIPool> poiPools) {
        this.poiPools = poiPools;
    }

    /**
     * Get the active map.
     */
    public Map getActiveMap() {
        return activeMap;
    }

    /**
     * Set the active map.
     */
    public void setActiveMap(Map activeMap) {
        // Keeps activeMapName in step with the map, so a later save writes this map's name; null
        // clears both.
        this.activeMap = activeMap;
        if (this.activeMap != null)
            activeMapName = this.activeMap.getName();
        else
            activeMapName = null;
    }

    /**
     * Get the maps path.
     */
    public String getMapsPath() {
        return mapsPath;
    }

    /**
     * Set the maps path.
     */
    public void setMapsPath(String mapsPath) {
        this.mapsPath = mapsPath;
    }

    /**
     * Get the maps file path.
     */
    public String getMapsFilePath() {
        return mapsFilePath;
    }

    /**
     * Set the maps file path.
     */
    public void setMapsFilePath(String mapsFilePath) {
        this.mapsFilePath = mapsFilePath;
    }

    /**
     * Get the pools (POI pools) file path.
     */
    public String getPoolsPath() {
        // Returns the pools.xml list file path; the pool folder comes from getPoiPoolsPath.
        return poiFilePath;
    }

    /**
     * Set the pools (POI pools) file path.
     */
    public void setPoolsPath(String poolsPath) {
        this.poiFilePath = poolsPath;
    }

    /**
     * Get the active map's name.
     */
    public String getActiveMapName() {
        return activeMapName;
    }

    /**
     * Set the active map's name.
     */
    public void setActiveMapName(String activeMapName) {
        // Changes only the name, while activeMap stays as it is until setMaps or setActiveMap
        // resolves it.
        this.activeMapName = activeMapName;
    }

    /**
     * Persist this environment class.
     */
    public void save(java.io.ObjectOutputStream out) throws IOException {
        // Any serialization failure is rethrown as the app's own IOException, which keeps only the
        // message.
        try {
            out.writeObject(this);
        } catch (Throwable error) {
            throw new IOException(error.getMessage());
        }
    }

    /**
     * Flattens this environment class.
     */
    public void save(OutputStream outputStream, boolean savePoolEntries) throws PointOfInterestException {
        // Produces, for example, <maps2go
        // activeMap="City"><maps>/x/maps/storage/maps.xml</maps><pools>/x/maps/storage/pools.xml</pools></maps2go>,
        // with an empty activeMap when no map is active. The caller's stream is flushed but not
        // closed.
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(outputStream, Maps2GoApplication.XML_ENCODING);
            xmlSerializer.startDocument(null, true);
            xmlSerializer.setFeature(Maps2GoApplication.XML_INDENT_OUTPUT, true);
            xmlSerializer.startTag(null, Environment.TAG_ROOT);
            xmlSerializer.attribute(null, Environment.ATTR_ACTIVE_MAP, this.getActiveMapName() != null ? this.getActiveMapName() : "");
            // map list reference
            xmlSerializer.startTag(null, Environment.TAG_MAPS);
            xmlSerializer.text(this.getMapsFilePath());
            xmlSerializer.endTag(null, Environment.TAG_MAPS);
            // POI pools list reference
            xmlSerializer.startTag(null, Environment.TAG_POOLS);
            xmlSerializer.text(this.getPoolsPath());
            xmlSerializer.endTag(null, Environment.TAG_POOLS);
            xmlSerializer.endTag(null, Environment.TAG_ROOT);
            xmlSerializer.endDocument();
            xmlSerializer.flush();
        } catch (Throwable error) {
            throw new PointOfInterestException(error.getMessage());
        }

        // persist maps
        if (savePoolEntries) {
            OutputStream outs = null;
            try {
                outs = new FileOutputStream(this.getMapsFilePath());
                Map.save(this.getMaps(), outs);
            } catch (Throwable error) {
                throw new PointOfInterestException(error.getMessage());
            } finally {
                if (outs != null) {
                    try {
                        outs.close();
                        outs = null;
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        if (savePoolEntries) {
            OutputStream outs = null;
            try {
                outs = new FileOutputStream(this.getPoolsPath());
                POIPool.save(this.getPoiPools(), outs, savePoolEntries);
            } catch (Throwable error) {
                throw new PointOfInterestException(error.getMessage());
            } finally {
                if (outs != null) {
                    try {
                        outs.close();
                        outs = null;
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
    }

    /**
     * Loads the Environment class.
     *
     * @return the resulting environment instance
     * @throws PointOfInterestException
     */
    public static Environment load() throws PointOfInterestException {
        // When environment.xml is missing or unreadable, the current singleton is returned
        // unchanged, which is null on a first run.
        File environmentFile = new File(environmentFileName);
        if (environmentFile.exists() && environmentFile.canRead()) {
            InputStream ins = null;

            // load environment
            try {
                ins = new FileInputStream(environmentFile);
                singleton = SaxEnvironmentParser.parse(ins);
            } catch (Throwable error) {
                // An EOFException counts as an empty environment file: the singleton is cleared
                // and the list files are skipped. Any other error aborts the load.
                if (error instanceof EOFException) {
                    // got an empty file - reset the singleton
                    singleton = null;
                } else {
                    // fail otherwise
                    throw new PointOfInterestException(error.getMessage());
                }
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                        ins = null;
                    } catch (Throwable ignore) {
                    }
                }
            }

            // By this point the singleton already holds the parsed instance. A missing or
            // unreadable list file throws but leaves that partly filled instance in place.
            if (singleton != null) {
                // load maps
                try {
                    ins = new FileInputStream(singleton.getMapsFilePath());
                    // Map.load gives null for an empty maps file, and setMaps stores that null as
                    // the list.
                    singleton.setMaps(Map.load(ins));
                } catch (Throwable error) {
                    throw new PointOfInterestException(error.getMessage());
                } finally {
                    if (ins != null) {
                        try {
                            ins.close();
                            ins = null;
                        } catch (Throwable ignore) {
                        }
                    }
                }

                // load POI pools
                try {
                    ins = new FileInputStream(singleton.getPoolsPath());
                    singleton.setPoiPools(POIPool.load(ins));
                } catch (Throwable error) {
                    throw new PointOfInterestException(error.getMessage());
                } finally {
                    if (ins != null) {
                        try {
                            ins.close();
                            ins = null;
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
        }

        return singleton;
    }

    /**
     * Gets the singleton instance of this Environment class load if necessary.
     *
     * @return the singleton of this class
     */
    public static Environment getInstance() {
        // A failed load is only logged. The result is whatever load left behind: null if the
        // environment file failed, or the partly filled instance if a list file failed. While it
        // stays null, the next call tries again.
        if (singleton == null) {
            try {
                singleton = Environment.load();
            } catch (Throwable error) {
                Log.e(APP_NAME, error.getMessage());
            }
        }
        return singleton;
    }

    /**
     * Gets the POI pool object with the specified name.
     *
     * @param poolName the name to get a pool for
     * @return the newly found pool - null if not found
     */
    public POIPool getPOIPool(String poolName) {
        // search the pool by name
        for (POIPool pool : poiPools) {
            // Exact, case-sensitive match; the first pool found wins, and null means no pool has
            // that name.
            if (pool.getName().equals(poolName)) {
                return pool;
            }
        }
        // found nothing
        return null;
    }

    public String getPoiPoolsPath() {
        return poiPoolsPath;
    }

    public String getLastMapDownloadRootPath() {
        return lastMapDownloadRootPath;
    }

    public void setLastMapDownloadRootPath(String lastMapDownloadRootPath) {
        this.lastMapDownloadRootPath = lastMapDownloadRootPath;
    }

    /**
     * Always reports false.
     */
    public boolean isMigrated() {
        return false;
    }

    /**
     * Always writes to the static environmentFileName. Errors are logged and swallowed, so callers
     * get no sign of failure.
     */
    public void save(boolean savePoolEntries) {
        File saveFile = new File(environmentFileName);
        OutputStream environmentOutput = null;
        try {
            environmentOutput = new FileOutputStream(saveFile);
            this.save(environmentOutput, savePoolEntries);
        } catch (Throwable error) {
            Log.e(APP_NAME, error.getMessage());
        } finally {
            if (environmentOutput != null) {
                try {
                    environmentOutput.close();
                    environmentOutput = null;
                } catch (Throwable ignore) {
                }
            }
        }
    }
}
