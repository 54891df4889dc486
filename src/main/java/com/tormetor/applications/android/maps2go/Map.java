/*
 * Describes one stored map by name, file path, version and database id, and converts lists of maps
 * to and from a maps XML document. The static save writes the maps root and has each map write its
 * own map element, while load hands the stream to a SAX parser. A single map can also be stored
 * through the database helper.
 */
package com.tormetor.applications.android.maps2go;

import android.content.Context;
import android.util.Xml;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.sax.parser.SaxMapParser;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.exception.PointOfInterestException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Map implements Serializable {
    private static final long serialVersionUID = 3092387753137608006L;
    /**
     * <code>maps</code>
     */
    public static final String TAG_ROOT = "maps";
    /**
     * <code>map</code>
     */
    public static final String TAG_MAP = "map";
    /**
     * <code>name</code>
     */
    public static final String ATTR_NAME = "name";
    /**
     * <code>version</code>
     */
    public static final String ATTR_VERSION = "version";
    /**
     * Preferences start latitude
     */
    public static final String PREF_VIEW_LATITUDE_SFX = ":latitude";
    /**
     * Preferences start longitude
     */
    public static final String PREF_VIEW_LONGITUDE_SFX = ":longitude";
    /**
     * Preferences start zoom level
     */
    public static final String PREF_VIEW_ZOOM_SFX = ":zoomLevel";
    /**
     * Preferences map edit start latitude
     */
    public static final String PREF_EDIT_LATITUDE_SFX = "OL:latitude";
    /**
     * Preferences map edit start longitude
     */
    public static final String PREF_EDIT_LONGITUDE_SFX = "OL:longitude";
    /**
     * Preferences map edit start zoom level
     */
    public static final String PREF_EDIT_ZOOM_SFX = "OL:zoomLevel";
    private String name = null;
    private String path = null;
    /**
     * Zero means no version, and save then leaves the version attribute out.
     */
    private int version = 0;
    /**
     * Database id; it is not part of the XML that save writes.
     */
    private int mapId;

    /**
     * Create a new map instance.
     */
    public Map() {
    }

    /**
     * Create a new map instance.
     *
     * @param name the name of this map
     * @param path the mapurl of this map
     */
    public Map(String name, String path) {
        super();
        this.name = name;
        this.path = path;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    /**
     * Get the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the path.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Get the version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Set the version.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Writes one element such as <map name="City" version="3">/x/maps/maps/city.map</map>. The
     * path becomes the element text, and the version appears only when above 0. The serializer
     * must already be positioned inside the maps root.
     */
    public void save(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag(null, Map.TAG_MAP);
        {
            xmlSerializer.attribute(null, Map.ATTR_NAME, this.getName());
            if (this.getVersion() > 0) {
                xmlSerializer.attribute(null, Map.ATTR_VERSION, String.valueOf(this.getVersion()));
            }
            xmlSerializer.text(this.getPath());
        }
        xmlSerializer.endTag(null, Map.TAG_MAP);
    }

    /**
     * Produces a maps root with one map element per list entry, in list order, and an empty root
     * for an empty list. The stream is flushed, not closed. Any failure, including a null list,
     * becomes a PointOfInterestException.
     */
    public static void save(List<Map> maps, OutputStream mapsOutput) throws PointOfInterestException {
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(mapsOutput, Maps2GoApplication.XML_ENCODING);
            xmlSerializer.startDocument(null, true);
            xmlSerializer.setFeature(Maps2GoApplication.XML_INDENT_OUTPUT, true);
            // maps root
            xmlSerializer.startTag(null, Map.TAG_ROOT);
            {
                for (Map map : maps) {
                    map.save(xmlSerializer);
                }
            }
            xmlSerializer.endTag(null, Map.TAG_ROOT);
            xmlSerializer.endDocument();
            xmlSerializer.flush();
        } catch (Throwable error) {
            throw new PointOfInterestException(error.getMessage());
        }
    }

    public static List<Map> load(InputStream mapInput) throws PointOfInterestException {
        try {
            return SaxMapParser.parse(mapInput);
        } catch (Throwable error) {
            // An empty file gives null rather than an empty list, so callers must handle null;
            // every other error is wrapped.
            if (error instanceof EOFException) {
                // got an empty file - no maps
                return null;
            }
            throw new PointOfInterestException(error.getMessage());
        }
    }

    /**
     * Stores this map through the shared database helper with no result listener.
     */
    public void save(Context context) throws IOException {
        DatabaseHelper.getDatabaseHelper(context).save(this, null);
    }
}
