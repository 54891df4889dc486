/*
 * Holds a named list of points of interest together with its file name, path, visibility and icon,
 * and moves it between memory, XML streams and files. The static save writes each pool's metadata
 * as a poiPool element under a pools root and, if asked, writes each pool's POIs to the file at
 * its path. The static stream-based load reads that list back and then fills each pool from its
 * path, so it depends on those POI files existing. transfer and receive carry a single pool with
 * its POIs inline in one XML stream, while save() and export() write into an export directory.
 */
package com.tormetor.poi;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.exception.PointOfInterestException;
import com.tormetor.poi.sax.parser.SaxKmlParser;
import com.tormetor.poi.sax.parser.SaxPOIPoolParser;
import com.tormetor.poi.sax.parser.SaxPOIPoolTransferParser;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class POIPool {
	
	public static final String ATTR_NAME = "name";
	public static final String ATTR_IS_VISIBLE = "visible";
	public static final String ATTR_ICON = "icon";
	public static final String TAG_POI_POOL = "poiPool";
	public static final String ATTR_FILE_NAME = "fileName";
	
	public static final String TAG_ROOT = "pools";
	
	/**
	 * Set only through the constructor or setter; neither save(serializer) nor transfer writes it
	 * to XML.
	 */
	private int poolId;
	private String name;
	private String fileName;
	/**
	 * File holding this pool's POIs: written as element text by save(serializer), written to by
	 * the static save when saveAll is set and by savePOIs, and read by the stream-based load.
	 */
	private String path;
	/**
	 * Written by save(serializer) but not by transfer, so a received pool keeps the default false.
	 */
	private boolean isVisible;
	private String icon;
	/**
	 * Each constructor starts this as an empty list. getPois returns the list itself, so a
	 * caller's changes affect the pool directly.
	 */
	private List<PointOfInterest> pois;
	
	public POIPool() {
		super();
		pois = new ArrayList<PointOfInterest>();
	}
	
	public POIPool(int poolId) {
		super();
		this.poolId = poolId;
		pois = new ArrayList<PointOfInterest>();
	}

	public int getPoolId() {
		return poolId;
	}

	public void setPoolId(int poolId) {
		this.poolId = poolId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null file name is reported as an empty string, so save and transfer write an empty
	 * attribute instead of passing null.
	 */
	public String getFileName() {
		return fileName != null ? fileName : "";
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getIcon() {
		return icon != null ? icon : "";
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<PointOfInterest> getPois() {
		return pois;
	}

	public void setPois(List<PointOfInterest> pois) {
		this.pois = pois;
	}
	
	/**
	 * Writes one poiPool element with name, fileName, visible and icon as attributes and the path
	 * as text. The POIs are not included; they live in the file at that path.
	 */
	private void save(XmlSerializer serializer) throws PointOfInterestException {
		try {
			serializer.startTag(null, TAG_POI_POOL);
			
			// Name
			serializer.attribute(null, ATTR_NAME, this.getName());
			
			// File Name
			serializer.attribute(null, ATTR_FILE_NAME, this.getFileName());
			
			// isVisible
			serializer.attribute(null, ATTR_IS_VISIBLE, Boolean.toString(this.isVisible()));
			
			// Icon
			serializer.attribute(null, ATTR_ICON, this.getIcon());
			
			serializer.text(this.path);

			serializer.endTag(null, TAG_POI_POOL);
			
		}
		catch (Throwable e) {
			// Any failure is rewrapped, and only its message is kept.
			throw new PointOfInterestException(e.getMessage());
		}
	}
	
	/**
	 * Writes the POIs to export/<name>.poi under the app's external files dir, replacing any file
	 * of that name; a separator in the name becomes '_', so the file stays in that directory. If
	 * the directory can't be created, it only logs and returns.
	 */
	public void save() throws PointOfInterestException {
		
		OutputStream poisFileOut = null;
		
		// Create directory if needed
		File parentDir = new File(Maps2GoApplication.getAppContext().getExternalFilesDir(null), "export");
		// mkdirs runs only when the directory is missing. A false result there ends the method
		// without an exception, so a caller can't tell this case apart from success.
		if (!parentDir.exists() && !parentDir.mkdirs()){
		    Log.e("poiPool", "Cannot create an export directory" + parentDir.getAbsolutePath());
		    return;
		}
    	
		// The pool name becomes the file name. For example, "a/b" becomes "a_b" followed by the
		// pool extension.
		File poiPath = new File(parentDir.getAbsolutePath(), this.getName().replace(File.separatorChar, '_') + Maps2GoApplication.POI_POOL_FILE_EXTENTION);
    	
		try {
			poisFileOut = new FileOutputStream(poiPath);
    		PointOfInterest.save(this.getPois(), poisFileOut);
		}
		catch (Throwable e) {
			throw new PointOfInterestException(e.getMessage());
		}
		finally {
			// A failure while closing is ignored, so it can't replace an exception thrown from the
			// try block.
			if (poisFileOut != null) {
				try {
					poisFileOut.close();
				}
				catch(Throwable e) {
					// Do nothing
				}
			}
		}	
	}
	
	/**
	 * Writes export/<name>.ov2, named as save() names its file. Every POI is marked modified first,
	 * so this changes the pool's state.
	 */
	public void export() throws PointOfInterestException {
		
		OutputStream poisFileOut = null;
		
		// Create directory if needed
		File parentDir = new File(Maps2GoApplication.getAppContext().getExternalFilesDir(null), "export");
		if (!parentDir.exists() && !parentDir.mkdirs()){
		    Log.e("poiPool", "Cannot create an export directory" + parentDir.getAbsolutePath());
		    return;
		}
    	
		File poiPath = new File(parentDir.getAbsolutePath(), this.getName().replace(File.separatorChar, '_') + ".ov2");
    	
		try {
			poisFileOut = new FileOutputStream(poiPath);
			for (PointOfInterest poi: this.getPois()) {
				poi.setModified(true);
				poi.exportToFile(poisFileOut);
			}
		}
		catch (Throwable e) {
			throw new PointOfInterestException(e.getMessage());
		}
		finally {
			if (poisFileOut != null) {
				try {
					poisFileOut.close();
				}
				catch(Throwable e) {
					// Do nothing
				}
			}
		}
	}
	
	/**
	 * Writes the pools root with one element per pool. When saveAll is set, it also rewrites each
	 * pool's POI file at its path, in list order. The serializer is flushed, but out is not closed
	 * and stays the caller's to close.
	 */
	public static void save(List<POIPool> pools, OutputStream out, boolean saveAll) throws PointOfInterestException {
		
        try {
        	XmlSerializer serializer = Xml.newSerializer();
        	serializer.setOutput(out, Maps2GoApplication.XML_ENCODING);
            serializer.startDocument(null, true);
            serializer.setFeature(Maps2GoApplication.XML_INDENT_OUTPUT, true);
            serializer.startTag(null, TAG_ROOT);
            
            // One variable is shared by every pool's POI file, and each iteration closes the
            // stream it opened in its finally block.
            OutputStream poisFileOut = null;
	    	for (POIPool poiPool: pools) {
				poiPool.save(serializer);
				
				if (saveAll) {
			    	// Save pois to disk
			    	try {
			    		poisFileOut = new FileOutputStream(poiPool.getPath());
			    		PointOfInterest.save(poiPool.getPois(), poisFileOut);
			    	}
			    	catch (Throwable e) {
			    		// A failure on one pool's POI file stops the loop, so later pools are not
			    		// written. The outer catch then wraps it again with the same message.
			    		throw new PointOfInterestException(e.getMessage());
			    	}
			    	finally {
			    		if (poisFileOut != null) {
			    			try {
			    				poisFileOut.close();
			    			}
			    			catch(Throwable e) {
			    				// Do nothing
			    			}
			    		}
			    	}	
				}
			}
            
            serializer.endTag(null, TAG_ROOT);
            serializer.flush();
        }
        catch (Throwable e) {
        	throw new PointOfInterestException(e.getMessage());
        }
	}
	
	/**
	 * Sends one self-contained poiPool element: name, fileName and icon as attributes and every
	 * POI as a child. Unlike save(serializer), it sends neither visibility nor path. The document
	 * is ended and flushed, but out is not closed.
	 */
	public void transfer(OutputStream out) throws PointOfInterestException {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, Maps2GoApplication.XML_ENCODING);
            serializer.startDocument(null, true);
            serializer.setFeature(Maps2GoApplication.XML_INDENT_OUTPUT, true);

            // poiPool
            serializer.startTag(null, TAG_POI_POOL);

            // Name
            serializer.attribute(null, ATTR_NAME, this.getName());
            
            // File Name
            serializer.attribute(null, ATTR_FILE_NAME, this.getFileName());
            
            // Icon
            serializer.attribute(null, ATTR_ICON, this.getIcon());
            
            // POIs
    		for (PointOfInterest poi: this.getPois()) {
    			// Each POI serializes itself into the same open element, so the POIs appear in
    			// list order.
    			poi.save(serializer);
    		}
     
            serializer.endTag(null, TAG_POI_POOL);
            serializer.endDocument();
            serializer.flush();      
		}
		catch (Throwable e) {
			throw new PointOfInterestException(e.getMessage());
		}
	}
	
	/**
	 * Parsing is delegated to SaxKmlParser. Only Exception is caught, so an Error passes through
	 * without being wrapped.
	 */
	public static POIPool importKmlFile(InputStream in) throws PointOfInterestException {
		
		try {
			return SaxKmlParser.parse(in);
		}
        
        catch (Exception e) {
			throw new PointOfInterestException(e.getMessage());
		}
	}
	
	/**
	 * An EOFException makes this return null rather than throw, so callers must check for null
	 * before using the pool.
	 */
	public static POIPool receive(InputStream in) throws PointOfInterestException {
		
		try {
			return SaxPOIPoolTransferParser.parse(in);
		}
        
        catch (Throwable e) {
        	
        	if (e instanceof EOFException) {
        		return null;
        	}
        	
			throw new PointOfInterestException(e.getMessage());
		}
	}
	
	/*
	 * Save single poiPool's poi file
	 */
	@Deprecated
	public void savePOIs() throws PointOfInterestException {
		
    	// Does for this pool alone what the static save does per pool when saveAll is set,
    	// overwriting the file at this pool's path.
    	OutputStream poisFileOut = null;
    	
    	// Save pois to disk
    	try {
    		poisFileOut = new FileOutputStream(this.getPath());
    		PointOfInterest.save(this.getPois(), poisFileOut);
    	}
    	catch (Throwable e) {
    		throw new PointOfInterestException(e.getMessage());
    	}
    	finally {
    		if (poisFileOut != null) {
    			try {
    				poisFileOut.close();
    			}
    			catch(Throwable e) {
    				// Do nothing
    			}
    		}
    	}	
	}

	/**
	 * The pools are loaded asynchronously through the shared DatabaseHelper, and the results are
	 * handed to dbListener rather than returned.
	 */
	public static void load(Context context, DatabaseHelper.DbResultListener dbListener) throws PointOfInterestException {	
		
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(context);
		dbHelper.loadPoolsAsync(dbListener);
	}
	
	/**
	 * Works in two phases: the pool list and each pool's path come from the XML, then each pool's
	 * POIs are read from the file at that path.
	 */
	public static List<POIPool> load(InputStream in) throws PointOfInterestException {
		
		List<POIPool> poolList = null;
		try {
	     	poolList = SaxPOIPoolParser.parse(in);
		}
        catch (Throwable e) {
        	// An EOFException is not treated as an error, so the method returns null instead of an
        	// empty list.
        	if (e instanceof EOFException) {
        		// This is not an error, the pool list stays null
        	}
        	else {
        		throw new PointOfInterestException(e.getMessage());
        	}
		}

		if (poolList != null) {
	    	for (POIPool poiPool: poolList) {

	    		InputStream poisFileIn = null;
	    		try {
	    			// If any pool's POI file can't be read, the whole load throws, and the pools
	    			// already filled are not returned.
	    			poisFileIn = new FileInputStream(poiPool.getPath());
	    			List<PointOfInterest> pois = PointOfInterest.load(poisFileIn);
	    			poiPool.setPois(pois);
	    		}
	    		catch (Throwable e) {
	    			throw new PointOfInterestException(e.getMessage());
	    		}
	    		finally {
	    			if (poisFileIn != null) {
	    				try {
	    					poisFileIn.close();
	    				}
	    				catch(Throwable e) {
	    					// Do nothing
	    				}
	    			}
	    		}
	    	}
		}
		
    	return poolList;
	}


}
