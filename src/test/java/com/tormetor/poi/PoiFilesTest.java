/*
 * Exercises how PointOfInterest and POIPool are written and read back under Robolectric. It covers
 * binary .ov2 records from export and importFromFile, and the .poi format through save/load and
 * transfer/receive. It also checks that invalid records fail with the app's string-resource
 * messages. Exported files land under export/ in the application's external files dir, named after
 * the pool. The poi helper derives every field from an index, so each record in a round trip can
 * be told apart.
 */
package com.tormetor.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.exception.IncompleteRecordException;
import com.tormetor.poi.exception.PointOfInterestException;
import com.tormetor.poi.exception.UnknownRecordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TomTom .ov2 records; POI XML files. */
@RunWith(RobolectricTestRunner.class)
public class PoiFilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The type decides which fields are set. Type 1 gets the extra coordinates and no name, type 3
	 * gets a name, unique id and extra text, and types 0 and 2 get a name only. Index 5, for
	 * example, gives latitude 47000050 and longitude -11000050.
	 */
	private static PointOfInterest poi(int type, int index) throws UnknownRecordException {
		PointOfInterest poi = new PointOfInterest(type);
		poi.setLatitude(47000000 + index * 10);
		poi.setLongitude(-11000000 - index * 10);
		if (type != 1) {
			poi.setName("Point " + index);
		}
		if (type == 1) {
			poi.setLatitudeExtra(48000000 + index * 10);
			poi.setLongitudeExtra(12000000 + index * 10);
		}
		if (type == 3) {
			poi.setUniqueId("id-" + index);
			poi.setExtra("extra " + index);
		}
		return poi;
	}

	@Test
	public void recordsOfEveryTypeSurviveAnExportAndImportAcrossReadBoundaries() throws Exception {
		POIPool pool = new POIPool();
		pool.setName("Records");
		// index % 4 cycles through types 0, 1, 2 and 3, giving fifty records of each in file
		// order.
		for (int index = 0; index < 200; index++) {
			pool.getPois().add(poi(index % 4, index));
		}
		pool.export();

		File exported = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "export/Records.ov2");
		// This guards the test's premise: with more than 2 × 2048 bytes, the import has to cross
		// the read boundaries the test name refers to.
		assertTrue(exported.length() > 2 * 2048);
		List<PointOfInterest> read;
		try (FileInputStream in = new FileInputStream(exported)) {
			read = PointOfInterest.importFromFile(in);
		}
		assertEquals(200, read.size());
		for (int index = 0; index < 200; index++) {
			PointOfInterest expected = pool.getPois().get(index), actual = read.get(index);
			assertEquals(expected.getType(), actual.getType());
			assertEquals(expected.getName(), actual.getName());
			assertEquals(expected.getLatitude(), actual.getLatitude());
			assertEquals(expected.getLongitude(), actual.getLongitude());
			assertEquals(expected.getLatitudeExtra(), actual.getLatitudeExtra());
			assertEquals(expected.getLongitudeExtra(), actual.getLongitudeExtra());
			assertEquals(expected.getUniqueId(), actual.getUniqueId());
			assertEquals(expected.getExtra(), actual.getExtra());
		}

		// a skipper's length field is the size of the block it covers: itself and the two records after it
		byte[] skipper = poi(1, 0).getRecord(), first = poi(0, 1).getRecord(), second = poi(2, 2).getRecord();
		// Offset 1 is the 4-byte little-endian length that follows the type byte at offset 0. The
		// import must still return all four records, so the records covered by the skipper block
		// are read rather than dropped.
		ByteBuffer.wrap(skipper).order(ByteOrder.LITTLE_ENDIAN).putInt(1, skipper.length + first.length + second.length);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (byte[] record : new byte[][] { skipper, first, second, poi(3, 3).getRecord() }) {
			file.write(record);
		}
		read = PointOfInterest.importFromFile(new ByteArrayInputStream(file.toByteArray()));
		assertEquals(4, read.size());
		assertEquals("Point 1", read.get(1).getName());
		assertEquals("Point 2", read.get(2).getName());
		assertEquals("Point 3", read.get(3).getName());

		// strings are measured in bytes, so non-ASCII text comes back whole
		PointOfInterest cafe = poi(3, 4);
		// Each value holds one letter outside ASCII, so its byte length is larger than its
		// character count.
		cafe.setName("Café");
		cafe.setUniqueId("Müller");
		cafe.setExtra("Straße");
		// an edit that a POI file saved first still reaches the record
		PointOfInterest renamed = poi(2, 5);
		// The record is built before the rename, and a save runs in between. The later getRecord
		// must therefore carry the new name, not an earlier result.
		renamed.getRecord();
		renamed.setName("Renamed");
		PointOfInterest.save(List.of(renamed), new ByteArrayOutputStream());
		file.reset();
		file.write(cafe.getRecord());
		file.write(renamed.getRecord());
		read = PointOfInterest.importFromFile(new ByteArrayInputStream(file.toByteArray()));
		assertEquals("Café", read.get(0).getName());
		assertEquals("Müller", read.get(0).getUniqueId());
		assertEquals("Straße", read.get(0).getExtra());
		assertEquals("Renamed", read.get(1).getName());
	}

	@Test
	public void recordRulesFailWithTheAppsMessages() throws Exception {
		try {
			new PointOfInterest(4);
			fail();
		} catch (UnknownRecordException e) {
			// The message is the app's format string with the rejected type 4 filled in. Types 0
			// to 3 are the accepted ones.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_poi_record_type_unknown, 4), e.getMessage());
		}
		// Constructing a nameless type-2 record does not fail; building its record does.
		PointOfInterest unnamed = new PointOfInterest(2);
		try {
			unnamed.getRecord();
			fail();
		} catch (IncompleteRecordException e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_poi_name_mandatory), e.getMessage());
		}
		PointOfInterest withoutId = poi(3, 1);
		// With the unique id cleared, getRecord fails for type 3 even though the name and extra
		// are still set.
		withoutId.setUniqueId(null);
		try {
			withoutId.getRecord();
			fail();
		} catch (IncompleteRecordException e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_poi_unique_id_mandatory), e.getMessage());
		}
		// an unknown type in a file fails the import with the app's message
		byte[] record = poi(2, 1).getRecord();
		// Overwrites the type byte with 9, outside 0 to 3. The import must report it with the same
		// formatted message the constructor uses.
		record[0] = 9;
		try {
			PointOfInterest.importFromFile(new ByteArrayInputStream(record));
			fail();
		} catch (PointOfInterestException e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_poi_record_type_unknown, 9), e.getMessage());
		}
	}

	/**
	 * The ampersand and angle brackets in the text fields must come back unchanged through the
	 * .poi round trip.
	 */
	private static PointOfInterest described(String name) throws Exception {
		PointOfInterest poi = poi(3, 7);
		poi.setName(name);
		poi.setDescription("Good coffee & cake");
		poi.setNotes("open <late>");
		poi.setPhoneNumber("+49 30 123");
		return poi;
	}

	/**
	 * Compares description, notes and phone number, which the .ov2 round trip does not check.
	 * Despite its name, this is not an identity check.
	 */
	private static void assertSame(PointOfInterest expected, PointOfInterest actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getLatitude(), actual.getLatitude());
		assertEquals(expected.getLongitude(), actual.getLongitude());
		assertEquals(expected.getDescription(), actual.getDescription());
		assertEquals(expected.getNotes(), actual.getNotes());
		assertEquals(expected.getPhoneNumber(), actual.getPhoneNumber());
		assertEquals(expected.getUniqueId(), actual.getUniqueId());
		assertEquals(expected.getExtra(), actual.getExtra());
	}

	@Test
	public void poiAndPoolFilesKeepEveryField() throws Exception {
		POIPool pool = new POIPool();
		pool.setName("Cafes");
		pool.setFileName("cafes.poi");
		pool.setIcon("cup");
		pool.setVisible(true);
		// The path points into the rule's temporary folder, and the loaded pool must report the
		// same path.
		pool.setPath(new File(folder.getRoot(), "cafes.poi").getPath());
		pool.getPois().add(described("Cafe"));
		List<POIPool> pools = new ArrayList<POIPool>();
		pools.add(pool);

		ByteArrayOutputStream index = new ByteArrayOutputStream();
		// Reading the pool list back must also return the pool's POIs, not only its name, file
		// name, icon, visibility and path.
		POIPool.save(pools, index, true);
		POIPool loaded = POIPool.load(new ByteArrayInputStream(index.toByteArray())).get(0);
		assertEquals("Cafes", loaded.getName());
		assertEquals("cafes.poi", loaded.getFileName());
		assertEquals("cup", loaded.getIcon());
		assertTrue(loaded.isVisible());
		assertEquals(pool.getPath(), loaded.getPath());
		assertSame(pool.getPois().get(0), loaded.getPois().get(0));

		// save writes to export/Cafes.poi, named after the pool name rather than its fileName
		// cafes.poi.
		pool.save();
		try (FileInputStream in = new FileInputStream(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "export/Cafes.poi"))) {
			assertSame(pool.getPois().get(0), PointOfInterest.load(in).get(0));
		}
	}

	@Test
	public void aPoolNamedWithASlashIsWrittenInsideTheExportFolder() throws Exception {
		POIPool pool = new POIPool();
		// A slash would otherwise make a sub-folder. Both export and save replace it with an
		// underscore, giving Bars_Pubs.ov2 and Bars_Pubs.poi.
		pool.setName("Bars/Pubs");
		pool.getPois().add(described("Pub"));
		pool.export();
		pool.save();
		File export = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "export");
		assertTrue(new File(export, "Bars_Pubs.ov2").isFile());
		assertTrue(new File(export, "Bars_Pubs.poi").isFile());
	}

	@Test
	public void aTransferredPoolIsReceivedWhole() throws Exception {
		POIPool pool = new POIPool();
		pool.setName("Cafes");
		pool.setFileName("cafes.poi");
		pool.setIcon("cup");
		pool.getPois().add(described("Cafe"));
		pool.getPois().add(described("Bistro"));

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The second POI is compared so the check shows that more than the first record arrives
		// through the stream.
		pool.transfer(sent);
		POIPool received = POIPool.receive(new ByteArrayInputStream(sent.toByteArray()));
		assertEquals("Cafes", received.getName());
		assertEquals("cafes.poi", received.getFileName());
		assertEquals("cup", received.getIcon());
		assertEquals(2, received.getPois().size());
		assertSame(pool.getPois().get(1), received.getPois().get(1));
	}

	@Test
	public void anUnnamedPoiFailsTheExportWithTheAppsMessage() throws Exception {
		POIPool pool = new POIPool();
		pool.setName("Broken");
		// A type-2 record with no name must stop the export with the same name-mandatory message
		// that getRecord gives.
		pool.getPois().add(new PointOfInterest(2));
		try {
			pool.export();
			fail();
		} catch (PointOfInterestException e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_poi_name_mandatory), e.getMessage());
		}
	}
}
