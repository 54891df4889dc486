/*
 * Round-trips the Environment repository. The test fills it with two maps, an active map and a POI
 * pool holding one point, then saves. It then clears the static singleton, so that getInstance has
 * to load everything back as a fresh process would. The checks cover list order, the map version,
 * paths, the active map's identity and the POI's fields.
 */
package com.tormetor.applications.android.maps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The XML environment repository. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

	@SuppressWarnings("deprecation")
	@Test
	public void mapsPoolsAndTheActiveMapAreSavedAndLoadedBack() throws Exception {
		Environment environment = new Environment();
		Map world = new Map("World", environment.getMapsPath() + "world.map");
		// A version other than the default shows that the field is actually saved.
		world.setVersion(2);
		Map berlin = new Map("Berlin", environment.getMapsPath() + "berlin.map");
		environment.getMaps().add(world);
		environment.getMaps().add(berlin);
		environment.setActiveMap(berlin);
		POIPool cafes = new POIPool();
		cafes.setName("Cafes");
		cafes.setFileName("cafes.poi");
		cafes.setIcon("cup");
		cafes.setVisible(true);
		cafes.setPath(environment.getPoiPoolsPath() + "cafes.poi");
		PointOfInterest cafe = new PointOfInterest();
		cafe.setName("Cafe");
		// Coordinates are integer microdegrees: 52500000 is 52.5 degrees.
		cafe.setLatitude(52500000);
		cafe.setDescription("Good coffee");
		cafes.getPois().add(cafe);
		environment.getPoiPools().add(cafes);
		environment.save(true);

		// as in a new process
		ReflectionHelpers.setStaticField(Environment.class, "singleton", null);
		// With the private static field reset, this call reads the saved data instead of returning
		// the instance built above.
		Environment loaded = Environment.getInstance();
		assertSame(loaded, Environment.getInstance());
		assertEquals(2, loaded.getMaps().size());
		assertEquals(2, loaded.getMaps().get(0).getVersion());
		assertEquals(world.getPath(), loaded.getMaps().get(0).getPath());
		assertEquals("Berlin", loaded.getActiveMapName());
		// The active map is resolved to the loaded Map object itself, not just an equal copy.
		assertSame(loaded.getMaps().get(1), loaded.getActiveMap());
		POIPool pool = loaded.getPOIPool("Cafes");
		assertEquals("cup", pool.getIcon());
		assertEquals(cafes.getPath(), pool.getPath());
		assertEquals("Good coffee", pool.getPois().get(0).getDescription());
		assertEquals(52500000, pool.getPois().get(0).getLatitude());
	}
}
