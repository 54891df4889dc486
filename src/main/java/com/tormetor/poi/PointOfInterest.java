/*
 * Holds one point of interest and converts it between a little-endian binary record and an XML
 * element. Binary import splits a byte stream into records by their header and passes each slice
 * to the parsing constructor, which decodes coordinates and NUL-terminated strings according to
 * the record type. getRecord reverses this, using getLength to size the array and fill in the
 * length field. Setters raise a modified flag, and coordinate setters also raise a coordinates
 * flag; together these decide whether getRecord rebuilds the whole array, patches the coordinate
 * bytes in place, or returns the stored bytes. XML saving writes one poi element per object under
 * a pois root, and loading hands the stream to SaxPOIParser.
 */
package com.tormetor.poi;

import android.util.Xml;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.exception.IncompleteRecordException;
import com.tormetor.poi.exception.PointOfInterestException;
import com.tormetor.poi.exception.UnknownRecordException;
import com.tormetor.poi.sax.parser.SaxPOIParser;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class PointOfInterest implements Serializable {

  private static final long serialVersionUID = -5976226354796097445L;

  public static final String TAG_ROOT = "pois";
  public static final String TAG_POI = "poi";
  public static final String ATTR_NAME = "name";
  public static final String TAG_DESCRIPTION = "description";
  public static final String ATTR_LATITUDE = "latitude";
  public static final String ATTR_LONGITUDE = "longitude";
  public static final String TAG_UNIQUE_ID = "uniqueId";
  public static final String TAG_EXTRA = "extra";
  public static final String TAG_NOTES = "notes";
  public static final String TAG_PHONE_NUMBER = "phoneNumber";

  /**
   * Shared by every instance for int-to-bytes conversion. Each getIntArray call overwrites its
   * four bytes, so the result must be copied before the next call, as every arraycopy caller here
   * does.
   */
  private static ByteBuffer buffer =
    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
  
  /**
   * id and poolId are not written to the binary record or to XML, and they take no part in equals
   * or hashCode.
   */
  private int id;
  private int poolId;

  /**
   * description, notes and phoneNumber exist only in the XML form; the binary record has no place
   * for them.
   */
  private String description;
  private String notes;
  private String phoneNumber;

  private int type;
  /**
   * Cached record length in bytes. getLength recomputes it from the current fields, and getRecord
   * writes it into bytes 1 to 4.
   */
  private int length;
  /**
   * Coordinates are held at ten times the file value. Parsing multiplies by 10 and writing divides
   * by 10 with integer truncation, so 1234567 is written as 123456 and reads back as 1234560.
   */
  private int longitude;
  private int latitude;
  private String name;
  private String uniqueId;
  private String extra;
  private int latitudeExtra;
  private int longitudeExtra;
  /**
   * These transient fields are not serialized. A deserialized object therefore has record null and
   * both flags false, so getRecord returns null until a setter or setModified(true) marks it
   * modified.
   */
  private transient byte[] record;
  private transient boolean poiHasBeenModified;
  private transient boolean coordinatesChanged;

  public PointOfInterest() throws UnknownRecordException {
    // With no type given, a type 2 record is made, which needs a name before getLength or
    // getRecord can succeed.
    this(2);
  }
  
  public PointOfInterest(int type) throws UnknownRecordException {
    this.type = type;
    // Only types above 3 are rejected here; any other type outside 0 to 3 reaches the default case
    // of getLength and getRecord, which throws there.
    if (this.type > 3) throw new UnknownRecordException(
      String.format(
        Maps2GoApplication.getAppContext().getString(
          R.string.error_poi_record_type_unknown), this.type));
    // A new object has no bytes yet, so it starts modified and the first getRecord builds the full
    // array.
    poiHasBeenModified = true;
    coordinatesChanged = false;
  }
  
  /**
   * Decodes a record slice whose first byte is the type and whose bytes 1 to 4 hold the length;
   * both arrive as arguments, so decoding starts at offset 5.
   */
  public PointOfInterest(int type, int length, byte[] record)
  throws UnknownRecordException {
    this.type = type;
    this.length = length;
    this.record = record;
    
    switch (this.type) {
      case 0 :
        longitude = getInt(Arrays.copyOfRange(record, 5, 9)) * 10;
        latitude = getInt(Arrays.copyOfRange(record, 9, 13)) * 10;
        // For type 0 the name is optional. A 13-byte record has none, while a longer one takes
        // bytes 13 up to the last byte, dropping the final terminator; a 14-byte record gives an
        // empty name.
        if (record.length > 13) {
          name = new String(
            Arrays.copyOfRange(record, 13, record.length - 1));
        }
        break;
      case 1 :
        longitude = getInt(Arrays.copyOfRange(record, 5, 9)) * 10;
        latitude = getInt(Arrays.copyOfRange(record, 9, 13)) * 10;
        // Type 1 carries a second coordinate pair at bytes 13 to 20 and no strings.
        longitudeExtra = getInt(Arrays.copyOfRange(record, 13, 17)) * 10;
        latitudeExtra = getInt(Arrays.copyOfRange(record, 17, 21)) * 10;
        break;
      case 2 :
        longitude = getInt(Arrays.copyOfRange(record, 5, 9)) * 10;
        latitude = getInt(Arrays.copyOfRange(record, 9, 13)) * 10;
        // Type 2 always expects a name, so a record shorter than 14 bytes makes copyOfRange throw.
        name = new String(Arrays.copyOfRange(record, 13, record.length - 1));
        break;
      case 3 :
        longitude = getInt(Arrays.copyOfRange(record, 5, 9)) * 10;
        latitude = getInt(Arrays.copyOfRange(record, 9, 13)) * 10;
        // Name, uniqueId and optional extra follow one another, each ended by a 0 byte.
        // afterTerminator returns the index after the 0, so subtracting 1 drops it. Example:
        // "Cafe\0A1\0" from offset 13 gives 18, name = bytes 13..16, then uniqueId starts at 18
        // and ends before 20.
        int strEnd = afterTerminator(record, 13);
        name = new String(Arrays.copyOfRange(record, 13, strEnd - 1));
        int strStart = strEnd;
        strEnd = afterTerminator(record, strStart);
        uniqueId = new String(Arrays.copyOfRange(record, strStart, strEnd - 1));
        // extra is present only when bytes remain after the uniqueId terminator; it runs up to the
        // last byte, which is taken as its terminator.
        if (record.length > strEnd) {
          extra = new String(
            Arrays.copyOfRange(record, strEnd, record.length - 1));
        }
        break;
      default :
        throw new UnknownRecordException(
          String.format(
            Maps2GoApplication.getAppContext().getString(
              R.string.error_poi_record_type_unknown), this.type));
    }
    // Freshly parsed fields match record, so neither flag is set and getRecord returns these bytes
    // unchanged.
    poiHasBeenModified = false;
    coordinatesChanged = false;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getPoolId() {
    return poolId;
  }

  public void setPoolId(int poolId) {
    this.poolId = poolId;
  }

  public int getType() {
    return type;
  }

  /**
   * Changing the type only marks the object modified; the next getRecord rebuilds with the new
   * type's layout and mandatory fields.
   */
  public void setType(int type) {
    this.type = type;
    poiHasBeenModified = true;
  }

  public int getLongitude() {
    return longitude;
  }

  /**
   * Coordinate setters raise both flags. Because the modified flag is checked first in getRecord,
   * the in-place patch path runs only when setModified(false) is called after a coordinate change.
   */
  public void setLongitude(int longitude) {
    this.longitude = longitude;
    poiHasBeenModified = true;
    coordinatesChanged = true;
  }

  public int getLatitude() {
    return latitude;
  }

  public void setLatitude(int latitude) {
    this.latitude = latitude;
    poiHasBeenModified = true;
    coordinatesChanged = true;
  }

  public int getLongitudeExtra() {
    return longitudeExtra;
  }

  public void setLongitudeExtra(int longitudeExtra) {
    this.longitudeExtra = longitudeExtra;
    poiHasBeenModified = true;
    coordinatesChanged = true;
  }

  public int getLatitudeExtra() {
    return latitudeExtra;
  }

  public void setLatitudeExtra(int latitudeExtra) {
    this.latitudeExtra = latitudeExtra;
    poiHasBeenModified = true;
    coordinatesChanged = true;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    poiHasBeenModified = true;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
    poiHasBeenModified = true;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
    poiHasBeenModified = true;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
    poiHasBeenModified = true;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
    poiHasBeenModified = true;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
    poiHasBeenModified = true;
  }

  public boolean isModified() {
    return poiHasBeenModified;
  }
  
  /**
   * Clearing this flag while coordinatesChanged stays set makes getRecord patch only the
   * coordinate bytes of the existing array instead of rebuilding it.
   */
  public void setModified(boolean poiHasBeenModified) {
    this.poiHasBeenModified = poiHasBeenModified;
  }
  
  /**
   * The returned array is the same object kept in record, so later in-place coordinate patches
   * change bytes a caller may still hold.
   */
  public byte[] getRecord()
  throws IncompleteRecordException, UnknownRecordException {
    
    if (poiHasBeenModified) {
      // getLength must run before the header is written. It validates the mandatory strings and
      // refreshes length, which each case then copies into bytes 1 to 4.
      record = new byte[getLength()];
      
      int idx = 0;
      record[idx] = (byte) type;
      switch (type) {
        case 0 :
          idx++;
          System.arraycopy(getIntArray(length), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          idx += 4;
          // A null name writes nothing here, yet getLength still reserved one terminator byte,
          // which stays 0 from the array allocation.
          if (name != null) {
            if (name.length() > 0) {
              System.arraycopy(name.getBytes(), 0, record, idx, name.getBytes().length);
            }
            idx += name.getBytes().length;
            record[idx] = 0;
          }
          break;
        case 1 :
          idx++;
          System.arraycopy(getIntArray(length), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(longitudeExtra / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitudeExtra / 10), 0, record, idx, 4);
          break;
        case 2 :
          idx++;
          System.arraycopy(getIntArray(length), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          idx += 4;
          // getLength has already thrown for a null name in types 2 and 3, so name is used without
          // a check.
          System.arraycopy(name.getBytes(), 0, record, idx, name.getBytes().length);
          idx += name.getBytes().length;
          record[idx] = 0;
          break;
        case 3 :
          idx++;
          System.arraycopy(getIntArray(length), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(name.getBytes(), 0, record, idx, name.getBytes().length);
          idx += name.getBytes().length;
          record[idx++] = 0;
          System.arraycopy(
            uniqueId.getBytes(), 0, record, idx, uniqueId.getBytes().length);
          idx += uniqueId.getBytes().length;
          record[idx++] = 0;
          // A null extra leaves the third terminator reserved by getLength as the allocation's 0
          // byte. An empty extra writes only its terminator.
          if (extra != null) {
            if (extra.length() > 0) {
              System.arraycopy(extra.getBytes(), 0, record, idx, extra.getBytes().length);
              idx += extra.getBytes().length;
            }
            record[idx] = 0;
          }
          break;
        default :
          throw new UnknownRecordException(
            String.format(
              Maps2GoApplication.getAppContext().getString(
                R.string.error_poi_record_type_unknown), type));
      }
      poiHasBeenModified = false;
      coordinatesChanged = false;
    } else if (coordinatesChanged) {
      // Offset 5 skips type and length. String lengths are unchanged on this path, so the existing
      // array keeps its size and only coordinate bytes are overwritten.
      int idx = 5;
      switch (type) {
        case 0 :
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          break;
        case 1 :
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(longitudeExtra / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitudeExtra / 10), 0, record, idx, 4);
          break;
        case 2 :
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          break;
        case 3 :
          System.arraycopy(getIntArray(longitude / 10), 0, record, idx, 4);
          idx += 4;
          System.arraycopy(getIntArray(latitude / 10), 0, record, idx, 4);
          break;
        default :
          throw new UnknownRecordException(
            String.format(
              Maps2GoApplication.getAppContext().getString(
                R.string.error_poi_record_type_unknown), type));
      }
      coordinatesChanged = false;
    }
    
    return record;
  }

  // Header: type byte, record length, longitude, latitude (4 bytes each); strings count in bytes
  public int getLength() throws IncompleteRecordException, UnknownRecordException {
    // Strings are measured with getBytes() in the platform charset, so non-ASCII names count
    // bytes, not characters. Example: type 3 with name "Cafe", uniqueId "A1" and no extra gives 13
    // + 4 + 2 + 0 + 3 = 22, the 3 being one terminator per string.
    switch (type) {
      case 0 :
        length = 1 + 4 + 4 + 4 + ((name != null) ? name.getBytes().length : 0) + 1;
        break;
      // Type 1 has a fixed size: type byte, length field and four coordinates, 1 + 4 + 16 = 21.
      case 1 :  length = 1 + 4 + 4 + 4 + 4 + 4;
        break;
      case 2 :
        if (name == null) throw new IncompleteRecordException(
          Maps2GoApplication.getAppContext().getString(R.string.error_poi_name_mandatory));
        length = 1 + 4 + 4 + 4 + name.getBytes().length + 1;
        break;
      case 3 :
        if (name == null) throw new IncompleteRecordException(
          Maps2GoApplication.getAppContext().getString(R.string.error_poi_name_mandatory));
        if (uniqueId == null) throw new IncompleteRecordException(
          Maps2GoApplication.getAppContext().getString(R.string.error_poi_unique_id_mandatory));
        length = 1 + 4 + 4 + 4 +
          name.getBytes().length + uniqueId.getBytes().length
            + ((extra != null) ? extra.getBytes().length : 0) + 3;
        break;
      default :
        throw new UnknownRecordException(
          String.format(
            Maps2GoApplication.getAppContext().getString(
              R.string.error_poi_record_type_unknown), this.type));
    }
    
    return length;
  }

  /**
   * Child elements are always written, left empty when the field is null or "", so each poi
   * element has the same shape. Any failure, including one from the serializer, is rethrown as
   * PointOfInterestException carrying only the message.
   */
  public void save(XmlSerializer serializer) throws PointOfInterestException {
    try {
      serializer.startTag(null, TAG_POI);
      serializer.attribute(null, ATTR_NAME, getName());
      serializer.attribute(null, ATTR_LATITUDE, getLatitude() + "");
      serializer.attribute(null, ATTR_LONGITUDE, getLongitude() + "");
      serializer.startTag(null, TAG_DESCRIPTION);
      if (!isStringEmpty(description)) {
        serializer.text(description);
      }
      serializer.endTag(null, TAG_DESCRIPTION);
      serializer.startTag(null, TAG_NOTES);
      if (!isStringEmpty(notes)) {
        serializer.text(notes);
      }
      serializer.endTag(null, TAG_NOTES);
      serializer.startTag(null, TAG_PHONE_NUMBER);
      if (!isStringEmpty(phoneNumber)) {
        serializer.text(phoneNumber);
      }
      serializer.endTag(null, TAG_PHONE_NUMBER);
      serializer.startTag(null, TAG_UNIQUE_ID);
      if (!isStringEmpty(uniqueId)) {
        serializer.text(uniqueId);
      }
      serializer.endTag(null, TAG_UNIQUE_ID);
      serializer.startTag(null, TAG_EXTRA);
      if (!isStringEmpty(extra)) {
        serializer.text(extra);
      }
      serializer.endTag(null, TAG_EXTRA);
      serializer.endTag(null, TAG_POI);
    } catch (Throwable e) {
      throw new PointOfInterestException(e.getMessage());
    }
  }
  
  public void exportToFile(OutputStream stream)
  throws IncompleteRecordException, PointOfInterestException {
    
    try {
      // getRecord may rebuild the bytes here and clear both flags as a side effect.
      stream.write(getRecord());
    } catch (Throwable e) {
     throw new PointOfInterestException(e.getMessage());
    }
  }

  public static void save(List<PointOfInterest> pois, OutputStream stream)
  throws PointOfInterestException {
    try {
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(stream, Maps2GoApplication.XML_ENCODING);
      // The document is declared standalone, and indentation is switched on only after the
      // declaration has been started.
      serializer.startDocument(null, true);
      serializer.setFeature(Maps2GoApplication.XML_INDENT_OUTPUT, true);
      serializer.startTag(null, TAG_ROOT);
      for (PointOfInterest poi : pois) {
        poi.save(serializer);
      }
      serializer.endTag(null, TAG_ROOT);
      serializer.endDocument();
      serializer.flush();
    } catch (Throwable e) {
      throw new PointOfInterestException(e.getMessage());
    }
  }

  public static List<PointOfInterest> load(InputStream stream)
  throws PointOfInterestException {
    try {
      // Any exception other than EOFException is wrapped with its message only, so the original
      // exception type is not kept.
      return SaxPOIParser.parse(stream);
    } catch (Throwable e) {
      if (!(e instanceof EOFException)) {
        throw new PointOfInterestException(e.getMessage());
      } else { // Empty input
        return null;
      }
    }
  }
  
  public static List<PointOfInterest> importFromFile(InputStream stream)
  throws PointOfInterestException {
    
    List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
    
    // Input is read in 2048-byte chunks. A record cut at a chunk boundary is kept in remains and
    // joined to the front of the next chunk.
    byte[] bytes = new byte[2048];
    byte[] remains = null;
    
    try {
      int read;
      readFile:
      while ((read = stream.read(bytes)) != -1) {
        
        int idx = 0;
        byte[] record;
        if (remains != null) {
          record = new byte[remains.length + read];
          System.arraycopy(remains, 0, record, 0, remains.length);
          System.arraycopy(bytes, 0, record, remains.length, read);
        } else {
          record = Arrays.copyOf(bytes, read);
        }
        remains = null;
        
        while ((record == null) || (idx < record.length)) {
          int type = record[idx];
          // Fewer than five bytes left means the length field is incomplete, so the tail is
          // carried over. Example: a 22-byte record at index 2040 of a 2048-byte buffer leaves 8
          // bytes in remains, and the next read of n bytes builds an 8 + n buffer starting with
          // that record.
          if (idx + 5 > record.length) {
            remains = Arrays.copyOfRange(record, idx, record.length);
            continue readFile;
          }
          // A skipper (type 1) is 21 bytes long; its length field is the size of the block it covers
          int length = (type == 1) ? 21 : getInt(Arrays.copyOfRange(record, idx + 1, idx + 5));
          if (idx + length > record.length) { // We have some 'remains' still to be read
            remains = Arrays.copyOfRange(record, idx, record.length);
            continue readFile;
          }
          
          byte[] poiRecord = Arrays.copyOfRange(record, idx, idx + length);
          // An unknown type or malformed slice makes the constructor throw. The catch wraps this,
          // so the whole import fails and none of the records gathered so far are returned.
          pois.add(new PointOfInterest(type, length, poiRecord));
          idx += length;
        }
      }
  
    } catch (Throwable e) {
      throw new PointOfInterestException(e.getMessage());
    }
    
    // Bytes still held in remains when the stream ends do not produce a record.
    return pois;
  }
  
  // Writes the int little-endian into the shared 4-byte buffer
  private static byte[] getIntArray(int i) {
    // The cast to Buffer binds the call to Buffer.position(int); the result is cast back to
    // ByteBuffer to reach putInt.
    return ((ByteBuffer) ((Buffer) buffer).position(0)).putInt(i).array();
  }

  // Index just past the 0 byte that ends the string starting at from
  private static int afterTerminator(byte[] record, int from) {
    int index = from;
    // Scans until a 0 byte. If none appears before the end of the array,
    // ArrayIndexOutOfBoundsException is thrown, which importFromFile wraps as
    // PointOfInterestException.
    while (record[index] != 0) {
      index++;
    }
    return index + 1;
  }

  private static int getInt(byte[] b) {
    // Little-endian to match getIntArray; only the first four bytes of b are read, and fewer than
    // four makes getInt throw.
    return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  private static boolean isStringEmpty(String string) {
    // null and "" are treated alike, so save writes an empty element for either.
    return ((string == null) || string.equals(""));
  }

  @Override
  public boolean equals(Object obj) {
    // Only name, latitude and longitude are compared. Two points with the same name and position
    // but different types, ids or descriptions are equal.
    if ((obj instanceof PointOfInterest) && (
         (this.name != null && this.name.equals(((PointOfInterest) obj).name))
         || (this.name == null && ((PointOfInterest) obj).name == null))
      && this.latitude == ((PointOfInterest) obj).latitude
      && this.longitude == ((PointOfInterest) obj).longitude) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal objects hash alike. Example: name null,
    // latitude 2 and longitude 3 give 0 + 62 + 3 = 65.
    return ((name != null) ? name.hashCode() : 0) * 31 * 31 + latitude * 31 + longitude;
  }
  
}
