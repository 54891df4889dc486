/*
 * Shows an offline map file with a draggable layer of point-of-interest markers and a
 * current-position marker, and keeps each map's center and zoom in default shared preferences. On
 * create it reads the active map id from preferences and loads that map through DatabaseHelper
 * callbacks, falling back to the first stored map, which then becomes active. showMap builds the
 * map view, the overlays, the touch handling and the location monitor thread. A long press on a
 * marker selects it, touch moves on the map then carry it, and lifting the finger saves it.
 * Location updates start in onResume when a map is active and stop in onPause and onDestroy, each
 * behind a permission request.
 */
package com.tormetor.applications.android.maps2go;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tormetor.applications.android.maps2go.dialog.AboutDialog;
import com.tormetor.applications.android.maps2go.dialog.EnterPOIPoolDetailsDialog;
import com.tormetor.applications.android.maps2go.dialog.SelectMapDialog;
import com.tormetor.applications.android.maps2go.dialog.SelectPOIPoolDialog;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.applications.android.maps2go.util.UIUtil;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import java.io.File;
import java.util.List;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapScaleBar;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.android.maps.rendertheme.InternalRenderTheme;
import org.mapsforge.core.GeoPoint;
import org.mapsforge.map.reader.header.FileOpenResult;

/**
 * Receives the pool-name dialog buttons and permission results; the two request codes below tell
 * the permission results apart.
 */
public class OfflineMapViewerActivity extends MapActivity implements EnterPOIPoolDetailsDialog.NoticeDialogListener, ActivityCompat.OnRequestPermissionsResultCallback{
  private final static String LOG_CATEGORY = "OfflineMapViewerA";
  /**
   * Request codes passed to UIUtil.requestPermission and matched in onRequestPermissionsResult, so
   * a later grant knows whether to start or stop location updates.
   */
  private final static int REQUEST_ENABLE_LOCATION = 225;
  private final static int REQUEST_DISABLE_LOCATION = 226;

  /**
   * Preference key whose default of false means the tutorial overlay has not been dismissed yet,
   * so it is shown.
   */
  private static final String DISPLAY_TUTORIAL_OVERLAY = "DisplayOfflineMapViewerTutorialOverlay";
  LocationManager locationManager;
  private MyLocationListener myLocationListener;

  private AdView adView;
  private MapView mapView;
  private RelativeLayout helpContents;
  /**
   * Set only when the slide-in animation ends, so a back press while the panel is still sliding in
   * goes to the default back handling.
   */
  private boolean isHelpContentsVisible;
  /**
   * Keeps enableLocationPrivate from registering the listener twice; it is reset wherever updates
   * are removed and in onPause and onDestroy, so the next enable registers again.
   */
  private boolean isLocationEnabled;
  /**
   * Created and started once, on the first showMap, and stopped in onDestroy.
   */
  private LocationServiceMonitorThread locationServiceMonitorThread;

  /**
   * Holds the single overlayItem that marks the current position; the item is created with no
   * point.
   */
  ArrayItemizedOverlay myLocationOverlay;
  OverlayItem overlayItem;
  private POIOverlay poiOverlay;
  private boolean shouldUserLocationServices;
  /**
   * Geo point of the last touch seen while a POI is selected; read by the move and drop handlers.
   */
  private GeoPoint longpressLocation;
  /**
   * The marker being dragged and the overlay to redraw; both are set by a long press and cleared
   * together on the UI thread after a drop.
   */
  private POIOverlayItem currentPOIItem;
  private POIOverlay currentOverlay;

  /**
   * Marker layer whose tap shows a details dialog and whose long press starts a drag; the context
   * must be the OfflineMapViewerActivity, because onLongPress casts it to call back.
   */
  private static class POIOverlay extends ArrayItemizedOverlay {

    private final Context context;

    POIOverlay(Drawable marker, Context context) {
      super(marker);
      this.context = context;
    }

    /**
     * The message is the description, then a newline and the phone label with the number, each
     * part only if non-blank. Example: description "Cafe", phone "123" gives "Cafe", a newline,
     * then the label, ": 123". With no description, the message begins with the newline. The tap
     * is consumed even when no item is found.
     */
    @Override protected boolean onTap(int index) {
      OverlayItem item = createItem(index);

      if (item != null) {
        // create a string builder for the POI information
        StringBuilder sb = new StringBuilder();
        // The cast holds because initPOIs adds only POIOverlayItem instances to this overlay.
        POIOverlayItem poiOverlayItem = (POIOverlayItem) item;
        // get the description of the POI
        if ((poiOverlayItem.getPoi().getDescription() != null) && !poiOverlayItem.getPoi().getDescription().trim().equals("")) {
          sb.append(poiOverlayItem.getPoi().getDescription());
        }
        // get the phone number of the POI
        if ((poiOverlayItem.getPoi().getPhoneNumber() != null) && !poiOverlayItem.getPoi().getPhoneNumber().trim().equals("")) {
          sb.append("\n");
          sb.append(context.getString(R.string.poi_phone_number));
          sb.append(": ");
          sb.append(poiOverlayItem.getPoi().getPhoneNumber());
        }

        // create the alert dialog with the POI information
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
        alertDialog.setIcon(android.R.drawable.ic_menu_info_details);
        alertDialog.setTitle(poiOverlayItem.getPoi().getName());
        alertDialog.setMessage(sb.toString());

        // add a positive button
        alertDialog.setPositiveButton(context.getString(R.string.ok), null);

        // show the POI details
        alertDialog.show();
      }
      return true;
    }

    /**
     * Hands the pressed marker and this overlay to the activity, which records the drag start;
     * returning true consumes the press.
     */
    @Override protected boolean onLongPress(int index) {
      OverlayItem item = createItem(index);
      POIOverlayItem overlayItem = (POIOverlayItem) item;
      ((OfflineMapViewerActivity) this.context).setPOIForDrag(overlayItem, this);
      return true;
    }

    /**
     * Exposes populate so the activity can redraw markers after items are added or a point moves.
     */
    public void populateOverlay() {
      this.populate();
    }
  }

  /**
   * Ties a drawn marker to its PointOfInterest and to the pool it came from; the pool is read only
   * for its path in the save error message.
   */
  private static class POIOverlayItem extends OverlayItem {
    private PointOfInterest poi;
    private POIPool pool;

    public POIOverlayItem(PointOfInterest poi, POIPool pool) {
      super(new GeoPoint(poi.getLatitude(), poi.getLongitude()), poi.getName(), poi.getDescription());
      this.poi = poi;
      this.pool = pool;
    }

    public PointOfInterest getPoi() {
      return poi;
    }

    public POIPool getPOIPool() {
      return pool;
    }

    /**
     * Takes microdegree values as read from latitudeE6 and longitudeE6, e.g. 48.2 degrees arrives
     * as 48200000. It updates both the POI and the drawn point, so the saved record and the marker
     * agree.
     */
    public void setCoordinates(int latitude, int longitude) {
      poi.setLatitude(latitude);
      poi.setLongitude(longitude);
      super.setPoint(new GeoPoint(latitude, longitude));
    }

  }

  /**
   * Converts a touch point on the map view into a geo point held in longpressLocation, but only
   * while a POI is being dragged. The point is already relative to the map view, so it is used
   * as it is.
   */
  private void setDragImagePosition(int x, int y) {
    // Without a selected POI, touches leave longpressLocation unchanged.
    if (currentPOIItem != null) {
      this.longpressLocation = this.mapView.getProjection().fromPixels(x, y);
    }
  }

  /**
   * Projects the marker's point to pixels and back through setDragImagePosition, so
   * longpressLocation already holds the marker's position before any move event arrives.
   */
  void setPOIForDrag(POIOverlayItem overlayItem, POIOverlay overlay) {
    currentPOIItem = overlayItem;
    currentOverlay = overlay;
    Point point = new Point(0, 0);
    this.mapView.getProjection().toPixels(overlayItem.getPoint(), point);
    setDragImagePosition(point.x, point.y);
  }


  /**
   * Builds the layout, the help text, the tutorial overlay and the ad view; the map itself appears
   * only through the asynchronous database load below.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set the current activity reference in the application object
    Maps2GoApplication.setCurrentActivity(this);

    this.isLocationEnabled = false;
    this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
    this.myLocationListener = new MyLocationListener(this);
    this.setContentView(R.layout.activity_offline_map_viewer);
    this.helpContents = (RelativeLayout) findViewById(R.id.offline_map_viewer_help_contents);
    WebView webView = (WebView) findViewById(R.id.offline_map_help_content_text);
    webView.loadDataWithBaseURL(null, getString(R.string.offline_map_help_content), "text/html", "utf-8", null);
    webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    View tutorialOverlay = findViewById(R.id.overlayLayout);
    // Once the overlay is tapped, true is stored, so later starts take the else branch and remove
    // the overlay at once.
    if (PreferenceManager.getDefaultSharedPreferences(OfflineMapViewerActivity.this).getBoolean(DISPLAY_TUTORIAL_OVERLAY, false) == false) {
      tutorialOverlay.setVisibility(View.VISIBLE);
      tutorialOverlay.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          v.setVisibility(View.GONE);
          final RelativeLayout rl = (RelativeLayout) findViewById(R.id.offline_map_viewer);
          rl.removeView(findViewById(R.id.overlayLayout));
          // Relies on the current activity set at the top of onCreate.
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getCurrentActivity()).edit();
          editor.putBoolean(DISPLAY_TUTORIAL_OVERLAY, true);
          editor.apply();

        }
      });
    } else {
      tutorialOverlay.setVisibility(View.GONE);
      final RelativeLayout rl = (RelativeLayout) findViewById(R.id.offline_map_viewer);
      rl.removeView(tutorialOverlay);
    }
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getAppContext());
    // The default of 0 means no active map: nothing is loaded and mapView stays null until
    // setActiveMap runs.
    int activeMapId = sharedPreferences.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
    if (activeMapId > 0) {
      final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(OfflineMapViewerActivity.this);
      // A null result means the stored id matches no map, which leads to the fallback below.
      databaseHelper.loadMap(activeMapId, new DatabaseHelper.DbResultListener() {
        @Override public void OnResult(Object o) {
          if (o != null) {
            final Map map = (Map) o;
            // showMap creates views and overlays, so it is posted to the UI thread instead of
            // running inside the database callback.
            OfflineMapViewerActivity.this.runOnUiThread(new Runnable() {
              @Override public void run() {
                OfflineMapViewerActivity.this.showMap(map);
              }
            });

          } else {
            // Fallback: the first map in the list becomes the active one.
            databaseHelper.loadMaps(new DatabaseHelper.DbResultListener() {
              @Override public void OnResult(Object o) {
                if (o != null) {
                  List<Map> maps = (List<Map>) o;
                  if (maps.size() > 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The new id is stored first, so onResume, storeMapLocation and
                    // loadMapLocation read the same map.
                    editor.putInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, maps.get(0).getMapId());
                    editor.apply();
                    showMap(maps.get(0));
                  }
                }
              }

              @Override public void onError(Throwable e) {

              }
            });
          }
        }

        @Override public void onError(Throwable e) {

        }
      });
    }


    // Gets the ad view defined in the layout
    this.adView = (AdView) findViewById(R.id.adView);
    // Initiate a generic request to load it with an ad
    AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("YOUR_TEST_DEVICE_ID")
        .addTestDevice("TEST_DEVICE_ID")
        .build();
    // The ad view is looked up and loaded whether or not a map was found.
    adView.loadAd(adRequest);

  }

  /**
   * initMapView must run first, because it assigns mapView, which the overlays and the touch
   * listener attach to. initPOIs needs poiOverlay to exist, or it does nothing.
   */
  private void showMap(Map map) {
    this.initMapView(map);
    this.poiOverlay = new POIOverlay(getResources().getDrawable(R.drawable.marker_red), getActivity());
    this.mapView.getOverlays().add(poiOverlay);
    initPOIs();
    this.myLocationOverlay = new ArrayItemizedOverlay(null);
    this.overlayItem = new OverlayItem();
    this.overlayItem.setMarker(ItemizedOverlay.boundCenter(getResources().getDrawable(R.drawable.ic_maps_indicator_current_position_anim1)));
    this.myLocationOverlay.addItem(overlayItem);
    this.mapView.getOverlays().add(this.myLocationOverlay);


    // Touches are only intercepted while a POI is selected; otherwise each case returns false and
    // the map view handles panning itself.
    this.mapView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN: {
            break;
          }
          case MotionEvent.ACTION_UP: {
            // Converts the lift point to a geo point, only when a POI is selected.
            setDragImagePosition((int) event.getX(), (int) event.getY());
            if (currentPOIItem != null) {
              try {
                // The drop point is applied before the POI is handed to the database.
                currentPOIItem.setCoordinates(longpressLocation.latitudeE6, longpressLocation.longitudeE6);
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(OfflineMapViewerActivity.this.getApplicationContext());
                databaseHelper.save(currentPOIItem.getPoi(), new DatabaseHelper.DbResultListener() {
                  @Override public void OnResult(Object o) {

                  }

                  @Override public void onError(Throwable e) {

                  }
                });

                // The selection is cleared on the UI thread after the redraw, so the overlay is
                // repopulated with the dropped position before the references are dropped.
                runOnUiThread(new Runnable() {
                  @Override public void run() {
                    currentOverlay.populateOverlay();
                    currentPOIItem = null;
                    currentOverlay = null;
                  }
                });
              } catch (Throwable e) {
                // The message is formatted from the pool's path and the exception text.
                Maps2GoApplication.showToastOnUiThread(
                    String.format(getString(R.string.error_cannot_save_poi_file), currentPOIItem.getPOIPool().getPath(), e.getMessage()));
              }
              // Consuming the lift keeps the map from treating the drop as a map gesture.
              return true;
            }
            break;
          }
          case MotionEvent.ACTION_MOVE: {
            // Each move recomputes longpressLocation, and the runnable copies it into the dragged
            // POI and redraws. Returning true keeps the map still while the marker moves.
            setDragImagePosition((int) event.getX(), (int) event.getY());
            if (currentPOIItem != null) {
              runOnUiThread(new Runnable() {
                @Override public void run() {
                  currentPOIItem.setCoordinates(longpressLocation.latitudeE6, longpressLocation.longitudeE6);
                  currentOverlay.populateOverlay();
                }
              });
              return true;
            }
            break;
          }
          default: {
            return false;
          }
        }
        return false;
      }
    });
    // Restores the saved center and zoom for the active map once the view exists.
    loadMapLocation();
    // The monitor thread is started only once per activity instance, even if showMap runs again.
    if (this.locationServiceMonitorThread == null) {
      this.locationServiceMonitorThread = new LocationServiceMonitorThread(getActivity());
      new Thread(this.locationServiceMonitorThread).start();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (this.adView != null) {
      this.adView.resume();
    }
    // set the activity in the application object
    Maps2GoApplication.setCurrentActivity(this);

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getAppContext());
    int activeMapId = sharedPreferences.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
    // POIs are reloaded on every resume, because pools may have been changed in the editor
    // screens; location starts only when a map is active.
    if (activeMapId > 0) {
      this.clearPOIOverlays();
      this.initPOIs();

      this.enableLocation();
    }
    if (this.mapView != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // The font size preference is stored as a string, default "1", and parsed to a float text
      // scale; a value that is not a number throws here.
      this.mapView.setTextScale(Float.parseFloat(prefs.getString("street_name_font_size", "1")));
    }
  }

  /**
   * Saves a new visible pool with the entered name and an empty icon. When the save returns, it
   * refreshes the markers on the UI thread and opens the POI editor for the new pool.
   */
  @Override public void onDialogPositiveClick(DialogFragment dialog) {
    if (dialog instanceof EnterPOIPoolDetailsDialog) {
      final POIPool pool = new POIPool();
      pool.setName(((EnterPOIPoolDetailsDialog) dialog).getName());
      pool.setVisible(true);
      pool.setIcon("");
      final OfflineMapViewerActivity context = this;
      final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(OfflineMapViewerActivity.this);
      databaseHelper.save(pool, new DatabaseHelper.DbResultListener() {
        @Override public void OnResult(Object o) {
          // Reads the pool returned by the save, which supplies the pool id for the editor.
          POIPool pool = (POIPool) o;
          runOnUiThread(new Runnable() {
            @Override public void run() {
              clearPOIOverlays();
              initPOIs();
            }
          });
          Intent intent = new Intent(context, POIEditorActivity.class);
          intent.putExtra(POIEditorActivity.PARAM_POI_POOL_ID, pool.getPoolId());
          startActivity(intent);
        }

        @Override public void onError(Throwable e) {

        }
      });

    }
  }


  @Override public void onDialogNegativeClick(DialogFragment dialog) {
    // User touched the dialog's negative button
  }

  /**
   * Removes all markers, but keeps the overlay itself in the map view so initPOIs can refill it.
   */
  private void clearPOIOverlays() {
    if (this.poiOverlay != null) {
      this.poiOverlay.clear();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.activity_offline_map_viewer, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    // The current view is stored for every menu choice, so leaving the screen through any item
    // keeps the map position.
    storeMapLocation();
    switch (item.getItemId()) {
      case R.id.menu_about:
        new AboutDialog().show(getFragmentManager(), AboutDialog.DIALOG_FRAGMENT_TAG);
        return true;
      case R.id.menu_centre_map_to_my_location:
        centreMapToMyLocation();
        return true;

      case R.id.menu_exit:
        finish();
        return true;

      case R.id.menu_edit_pois:
        new SelectPOIPoolDialog().show(getFragmentManager(), SelectPOIPoolDialog.DIALOG_FRAGMENT_TAG);
        return true;

      case R.id.menu_manage_poi_pools:
        Intent intent = new Intent(this, ManagePOIPoolsActivity.class);
        startActivity(intent);
        return true;

      case R.id.menu_select_map:
        new SelectMapDialog().show(getFragmentManager(), SelectMapDialog.DIALOG_FRAGMENT_TAG);
        return true;

      case R.id.menu_settings:
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
        return true;

      case R.id.menu_help:
        // Slides the help panel down from one screen height above to its resting place over one
        // second. With fill-after, it stays there when the animation ends.
        TranslateAnimation animation = new TranslateAnimation(0,         // fromXDelta
            0,                 // toXDelta
            -POIEditorActivity.screenHeight(this), // fromYDelta
            0); // toYDelta
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        this.helpContents.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {
            helpContents.bringToFront();
          }

          // The flag is set only here, at the end of the animation.
          @Override public void onAnimationEnd(Animation animation) {
            helpContents.clearAnimation();
            isHelpContentsVisible = true;
          }

          @Override public void onAnimationRepeat(Animation animation) {

          }
        });


        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * While help is shown, the back key slides the panel up by one screen height and brings the map
   * layout to the front, instead of leaving the activity.
   */
  @Override public void onBackPressed() {
    if (this.isHelpContentsVisible) {
      TranslateAnimation animation = new TranslateAnimation(0,         // fromXDelta
          0,                 // toXDelta
          0, // fromYDelta
          -POIEditorActivity.screenHeight(this)); // toYDelta
      animation.setDuration(1000);
      animation.setFillAfter(true);
      animation.setFillEnabled(true);
      this.helpContents.startAnimation(animation);
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {

        }

        @Override public void onAnimationEnd(Animation animation) {
          helpContents.clearAnimation();
          findViewById(R.id.map_layout).bringToFront();
          isHelpContentsVisible = false;
        }

        @Override public void onAnimationRepeat(Animation animation) {

        }
      });

    } else {
      super.onBackPressed();
    }
  }

  /**
   * Centres on the listener's latest fix; with no fix yet, it shows a toast.
   */
  void centreMapToMyLocation() {
    if (this.myLocationListener.getCurrentPosition() != null) {
      this.mapView.setCenter(new GeoPoint(this.myLocationListener.getCurrentPosition().getLatitude(), this.myLocationListener.getCurrentPosition().getLongitude()));
    } else {
      Maps2GoApplication.showToastOnUiThread(getString(R.string.error_location_unknown));
    }
  }

  /**
   * Configures the view and scale bar labels, then opens the map file. A file that fails to open
   * shows the reader's error and finishes the activity; a null map only shows a toast.
   */
  private void initMapView(final Map map) {
    this.mapView = (MapView) findViewById(R.id.map);
    this.mapView.setClickable(true);
    this.mapView.setBuiltInZoomControls(true);
    this.mapView.setRenderTheme(InternalRenderTheme.OSMARENDER);

    MapScaleBar mapScaleBar = this.mapView.getMapScaleBar();
    // KILOMETER|METER : Non-imperial
    // MILE|FOOT: imperial
    mapScaleBar.setText(MapScaleBar.TextField.KILOMETER, this.getString(R.string.unit_symbol_kilometer)); //set kilometer abbreviation
    mapScaleBar.setText(MapScaleBar.TextField.METER,  this.getString(R.string.unit_symbol_meter)); //set meter abbreviation
    mapScaleBar.setShowMapScaleBar(true);

    if (map != null) {
      FileOpenResult result = this.mapView.setMapFile(new File(map.getPath()));
      this.setTitle(getString(R.string.app_name) + "::" + map.getName());
      if (!result.isSuccess()) {
        Maps2GoApplication.showToastOnUiThread(result.getErrorMessage());
        finish();
      }
    } else {
      Maps2GoApplication.showToastOnUiThread(getString(R.string.error_no_active_map));
    }

  }

  /**
   * The id is stored before the file is opened. When no view exists yet, initMapView sets up the
   * view and map file only; overlays, touch handling and the restored view come from showMap.
   */
  public void setActiveMap(Map map) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getAppContext());
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, map.getMapId());
    editor.apply();

    if (this.mapView == null) {
      this.initMapView(map);
    } else {
      FileOpenResult result = this.mapView.setMapFile(new File(map.getPath()));
      if (!result.isSuccess()) {
        Maps2GoApplication.showToastOnUiThread(result.getErrorMessage());
        finish();
      }
      this.setTitle(getString(R.string.app_name) + "::" + map.getName());
      // Restores the saved center and zoom of the newly chosen map.
      this.loadMapLocation();

    }
  }

  /**
   * Rebuilds the markers from the database: clearing first keeps the items from being added twice.
   */
  public void initOverlays() {
    this.clearPOIOverlays();
    this.initPOIs();
  }



  /**
   * Does nothing until showMap has created poiOverlay. Items are added inside the database
   * callback, and populate is posted to the UI thread once for each visible pool.
   */
  private void initPOIs() {
    if (this.poiOverlay != null) {
      DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(OfflineMapViewerActivity.this);
      databaseHelper.loadVisiblePools(new DatabaseHelper.DbResultListener() {
        @Override public void OnResult(Object o) {
          if (o != null) {
            for (POIPool pool : (List<POIPool>) o) {
              // Hidden pools are skipped even if the loader returns them.
              if (pool.isVisible()) {
                for (PointOfInterest poi : pool.getPois()) {
                  POIOverlayItem poiOverlayItem = new POIOverlayItem(poi, pool);
                  poiOverlay.addItem(poiOverlayItem);
                }
                runOnUiThread(new Runnable() {
                  @Override public void run() {
                    poiOverlay.populateOverlay();
                  }
                });
              }
            }
          }
        }

        @Override public void onError(Throwable e) {

        }
      });
    }
  }

  public void hidePOIPool(POIPool pool) {

  }


  public void showPOIPool(POIPool pool) {


  }

  private OfflineMapViewerActivity getActivity() {
    return this;
  }

  /**
   * Updates are removed here only when permission is already held; otherwise the result comes back
   * in onRequestPermissionsResult under REQUEST_DISABLE_LOCATION.
   */
  public void disableLocation() {
    // before making any location update requests, make sure the permissions are available
    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    UIUtil.requestPermission(OfflineMapViewerActivity.this, permissions, REQUEST_DISABLE_LOCATION, new UIUtil.PermissionRequestListener() {
      @Override public void OnPermissionAlreadyGranted() {
        locationManager.removeUpdates(myLocationListener);
        isLocationEnabled = false;
      }

      @Override public void OnExplanationNeeded() {

      }


    });
  }

  /**
   * With permission already held, it registers at once; otherwise onRequestPermissionsResult calls
   * enableLocationPrivate after the grant.
   */
  public void enableLocation() {
    // before making any location update requests, make sure the permissions are available
    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    UIUtil.requestPermission(OfflineMapViewerActivity.this, permissions, REQUEST_ENABLE_LOCATION, new UIUtil.PermissionRequestListener() {
      @Override public void OnPermissionAlreadyGranted() {
        enableLocationPrivate();
      }

      @Override public void OnExplanationNeeded() {

      }
    });
  }

  /**
   * Picks the best enabled provider with fine accuracy, then with coarse accuracy; with neither it
   * shows a toast and stays disabled.
   */
  private void enableLocationPrivate() {
    if (!this.isLocationEnabled) {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE); // MAXIMUM ACCURACY
      String providerName = this.locationManager.getBestProvider(criteria, true);
      if (providerName == null) {
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); // MINIMUM ACCURACY, POWER SAVING PREFERRED OPTION
        providerName = this.locationManager.getBestProvider(criteria, true);
      }
      if (providerName != null) {
        Location lastKnownLocation = locationManager.getLastKnownLocation(providerName);
        // With no last fix from the chosen provider, the network provider's fix is tried, and that
        // provider then receives the update request.
        if (lastKnownLocation == null) {
          lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          if (lastKnownLocation != null)
            providerName = LocationManager.NETWORK_PROVIDER;
        }
        // Keeps the newer fix by time: a listener fix at 1000 and a last known fix at 2000 gives
        // the 2000 fix. With no listener fix, any last known fix is taken.
        if (lastKnownLocation != null)
          if ((this.myLocationListener.getCurrentPosition() == null) || (this.myLocationListener.getCurrentPosition().getTime() < lastKnownLocation.getTime()))
            this.myLocationListener.setCurrentLocation(lastKnownLocation);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The sync_frequency preference is a string in milliseconds, with a default of 5000. The
        // minimum distance of 0 means updates are limited by time alone. Fixes are delivered on the
        // UI thread, also when the location monitor thread (whose looper never runs) re-registers.
        locationManager.requestLocationUpdates(providerName, Long.parseLong(sharedPreferences.getString("sync_frequency", "5000")), 0, this.myLocationListener, Looper.getMainLooper());
        this.isLocationEnabled = true;
      } else {
        Maps2GoApplication.showToastOnUiThread(getString(R.string.error_location_unknown));
      }
    }
  }


  /**
   * Removes the position overlay, saves the view, stops the monitor thread and removes location
   * updates.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    Maps2GoApplication.clearActivity(this);
    if (this.adView != null) {
      this.adView.destroy();
    }
    if (this.mapView != null && this.mapView.getOverlays().contains(this.myLocationOverlay)) {
      this.mapView.getOverlays().remove(this.myLocationOverlay);
    }

    // The save runs through an asynchronous database callback that reads mapView after onDestroy
    // has begun.
    this.storeMapLocation();

    if (this.locationServiceMonitorThread != null) {
      this.locationServiceMonitorThread.stopMonitor();
    }
    this.disableLocation();
    this.isLocationEnabled = false;

  }
  /**
   * Stop updating the location when an activity is not in focus in order to preserve battery power.
   */

  @Override protected void onPause() {
    // The flag is cleared at once, even while a permission answer is pending, so the next
    // enableLocation registers the listener again.
    super.onPause();
    if (this.adView != null) {
      this.adView.pause();
    }
    this.disableLocation();
    this.isLocationEnabled = false;
  }

  /**
   * Writes the view center in microdegrees, and the zoom, under keys made of the map name plus a
   * suffix. The map "city" uses "city" plus PREF_VIEW_LATITUDE_SFX and so on, so maps sharing a
   * name share a saved view.
   */
  private void storeMapLocation() {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    int activeMapId = sharedPreferences.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
    if (activeMapId > 0) {
      final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(OfflineMapViewerActivity.this);
      databaseHelper.loadMap(activeMapId, new DatabaseHelper.DbResultListener() {
        @Override public void OnResult(Object o) {
          if (o != null) {
            Map map = (Map) o;
            if (map != null) {
              // Needs mapView to exist; it is read inside the database callback.
              GeoPoint position = OfflineMapViewerActivity.this.mapView.getMapPosition().getMapCenter();
              SharedPreferences.Editor editor = sharedPreferences.edit();
              String key = map.getName();
              // store the latitude and longitude
              editor.putInt(key + Map.PREF_VIEW_LATITUDE_SFX, position.latitudeE6);
              editor.putInt(key + Map.PREF_VIEW_LONGITUDE_SFX, position.longitudeE6);

              // store the zoom level
              editor.putInt(key + Map.PREF_VIEW_ZOOM_SFX, OfflineMapViewerActivity.this.mapView.getMapPosition().getZoomLevel());

              editor.apply();
            }
          }
        }

        @Override public void onError(Throwable e) {

        }
      });
    }

  }

  /**
   * Reads the keys written by storeMapLocation. Each default is the current center or zoom, so a
   * map with no saved view stays where the view already is.
   */
  private void loadMapLocation() {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getAppContext());
    int activeMapId = sharedPreferences.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
    if (activeMapId > 0) {
      final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(OfflineMapViewerActivity.this);
      databaseHelper.loadMap(activeMapId, new DatabaseHelper.DbResultListener() {
        @Override public void OnResult(Object o) {
          if (o != null) {
            final Map map = (Map) o;
            if (map != null) {
              // Runs on the UI thread, because it moves and zooms the map view.
              runOnUiThread(new Runnable() {
                @Override public void run() {
                  // use the current map center as the fallback location
                  GeoPoint markerLatLong = OfflineMapViewerActivity.this.mapView.getMapPosition().getMapCenter();
                  // retrieve the latitude and longitude coordinates of the last known map center location
                  String key = map.getName();
                  markerLatLong = new GeoPoint(sharedPreferences.getInt(key + Map.PREF_VIEW_LATITUDE_SFX, markerLatLong.latitudeE6), sharedPreferences.getInt(key + Map.PREF_VIEW_LONGITUDE_SFX, markerLatLong.longitudeE6));
                  // set the map center to the last known map center location
                  OfflineMapViewerActivity.this.mapView.getController().setCenter(markerLatLong);
                  // retrieve the zoom level of the last known map center location
                  OfflineMapViewerActivity.this.mapView.getController().setZoom(sharedPreferences.getInt(key + Map.PREF_VIEW_ZOOM_SFX, OfflineMapViewerActivity.this.mapView.getMapPosition().getZoomLevel()));
                }
              });


            }
          }
        }

        @Override public void onError(Throwable e) {

        }
      });
    }

  }


  /**
   * An empty result array, as when the request is cancelled, does nothing. Any denied permission
   * only logs, leaving location in its previous state.
   */
  @Override public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
    if (grantResults.length > 0) {
      {
        boolean allGranted = true;

        for (int i : grantResults) {
          if (i != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }

        // Only when every permission is granted does the request code decide whether updates start
        // or stop.
        if (allGranted) {
          Log.e(LOG_CATEGORY, "Permission Granted");
          switch (requestCode) {
            case REQUEST_ENABLE_LOCATION: {
              this.enableLocationPrivate();
              break;
            }
            case REQUEST_DISABLE_LOCATION: {
              this.locationManager.removeUpdates(this.myLocationListener);
              this.isLocationEnabled = false;
              break;

            }
            default: {
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
          }


        } else {
          Log.e(LOG_CATEGORY, "Permission Denied");
        }
      }
    }
  }


}
