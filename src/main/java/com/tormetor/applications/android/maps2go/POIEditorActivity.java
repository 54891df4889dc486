/*
 * Lets the user edit the points of one stored pool on a Google map. onStart reads the pool id from
 * the launching intent and loads the pool through the database helper. Once the map is ready it
 * places one draggable marker per point and fills two maps keyed by marker id: one leads to the
 * point, the other to the marker. A long press adds a point and opens the details dialog, while
 * tapping a marker selects it and opens a context menu to copy, move, show, edit or remove it. The
 * dialog callbacks decide which pending point is saved, and the camera position is stored on stop
 * and restored after loading under keys built from the active map's name.
 */
package com.tormetor.applications.android.maps2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tormetor.applications.android.maps2go.dialog.CopyPOIDialog;
import com.tormetor.applications.android.maps2go.dialog.EnterPOIDetailsDialog;
import com.tormetor.applications.android.maps2go.dialog.EnterPOIPoolDetailsDialog;
import com.tormetor.applications.android.maps2go.dialog.OkDialog;
import com.tormetor.applications.android.maps2go.dialog.SearchAddressDialog;
import com.tormetor.applications.android.maps2go.dialog.SelectPOIPoolDialog;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens to three dialog types; onDialogPositiveClick and onDialogNegativeClick tell them apart
 * with instanceof, so a new dialog type needs a branch in both.
 */
public class POIEditorActivity extends Activity implements EnterPOIDetailsDialog.NoticeDialogListener, EnterPOIPoolDetailsDialog.NoticeDialogListener, SearchAddressDialog.NoticeDialogListener {

	/**
	 * Joins a label to its value in the details text, giving for example "label: value".
	 */
	private static final String FIELD_DELIMITER = ": ";
	/**
	 * Placed between the non-empty address lines of a geocoding result.
	 */
	private static final String ADDRESS_DELIMITER = ", ";
	/**
	 * Intent extra carrying the database id of the pool to edit; onStart treats a missing extra
	 * (read as 0) or any non-positive id as an error and closes the screen.
	 */
	public static final String PARAM_POI_POOL_ID = "com.tormetor.maps2go.POI_POOL_ID";
	/**
	 * Help panel that the help menu item slides down over the map and that the back key slides up
	 * again.
	 */
	private RelativeLayout helpContents;
	private static final String EMPTY_STRING = "";
	private static final String CR = "\n";
	/**
	 * Image used only as the anchor for the point context menu; a marker tap calls showContextMenu
	 * on it.
	 */
	private ImageView drag;
	/**
	 * Set to true only when the slide-in animation ends, so a back press during the animation
	 * still leaves the screen.
	 */
	private boolean isHelpContentsVisible;
	/**
	 * True selects the normal map type and false the satellite type; it is persisted under
	 * PREF_NAME_IS_MAP_VISIBLE, which defaults to true.
	 */
	private boolean isMapVisible;
	private static final String PREF_NAME_IS_MAP_VISIBLE = "isMapVisible";
	private AdView adView;
	private DisplayMetrics displayMetrics;
	private POIPool pool;
	/**
	 * Marker id to point; created in onMapReady, so it stays null until the map is ready and a
	 * pool is loaded.
	 */
	private java.util.Map<String, PointOfInterest> pointsOfInterest;
	/**
	 * Marker id to marker, with the same keys as pointsOfInterest, so a point found in one map can
	 * be taken off the map through the other.
	 */
	private java.util.Map<String, Marker> markers;
	/**
	 * Point created by a long press that is waiting for the details dialog; while it is non-null,
	 * a positive dialog click saves it instead of the selected point.
	 */
	private PointOfInterest newPointOfInterest;
	private Marker newPOIMarker;
	/**
	 * Point whose marker was tapped last; context-menu actions and the edit dialog work on it, and
	 * it is cleared after details are shown, after a removal answer, or after an edit is
	 * cancelled.
	 */
	private PointOfInterest selectedPointOfInterest;
	/**
	 * Camera target reported by the camera listener; it stays null until the camera first changes,
	 * and storeMapLocation writes nothing while it is null.
	 */
	private LatLng currentPosition;
	/**
	 * Zoom reported by the camera listener; it is also the fallback zoom when the active map has
	 * no stored zoom.
	 */
	private float currentZoom;
	/**
	 * Both switch items are captured in onCreateOptionsMenu; toggleMapView needs them set.
	 */
	private MenuItem showSatellite;
	private MenuItem showMap;
	private GoogleMap googleMap;
	/**
	 * Preference that is true once the tutorial overlay has been dismissed, so a true value hides
	 * the overlay.
	 */
	private static final String DISPLAY_TUTORIAL_OVERLAY = "DisplayPOIEditorTutorialOverlay";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Maps2GoApplication.setCurrentActivity(this);
		// The map does not exist yet, so the stored type is applied later, when the map becomes
		// ready.
		isMapVisible = PreferenceManager.getDefaultSharedPreferences(this ).getBoolean(PREF_NAME_IS_MAP_VISIBLE, true);
		
		setContentView(R.layout.activity_poieditor);
		helpContents = (RelativeLayout) findViewById(R.id.poi_editor_help_contents);
		WebView webView = (WebView) findViewById(R.id.poi_editor_help_contents_text);
		// The help text is an HTML string resource loaded with no base URL.
		webView.loadDataWithBaseURL(null, getString(R.string.poi_editor_help_content), "text/html", "utf-8", null);
		// A transparent page lets the panel's own background show through the text.
		webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		View overlayLayout = findViewById(R.id.overlayLayout);
		// The overlay shows until it is tapped once. The tap hides it, removes it from the layout
		// and stores true, so later creations remove it straight away.
		if (! PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DISPLAY_TUTORIAL_OVERLAY, false)) {
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.poiEditor);
					View overlayLayout = findViewById(R.id.overlayLayout);
					layout.removeView(overlayLayout);
					// commit writes the flag synchronously; the preferences are reached through
					// the activity registered with the application.
					PreferenceManager.getDefaultSharedPreferences(Maps2GoApplication.getCurrentActivity()).edit().putBoolean(DISPLAY_TUTORIAL_OVERLAY, true).commit();
				}
			});
		}else{
			overlayLayout.setVisibility(View.GONE);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.poiEditor);
			layout.removeView(overlayLayout);			
		}
		// Used as the zoom until the camera reports one.
		currentZoom = 10;
		
		drag = (ImageView) findViewById(R.id.drag);
		// The menu is inflated each time the anchor opens one; onContextItemSelected handles the
		// choice.
		drag.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.poi_editor_context_menu, menu);
			}
		});
		// Create an ad.
	    adView = (AdView)this.findViewById(R.id.adView);

	    // Initiate a generic request to load it with an ad.
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_HASH").addTestDevice(
	            "TEST_DEVICE_ID").build();
	    // The ad view is paused, resumed and destroyed in the lifecycle methods below.
	    adView.loadAd(adRequest);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onCreate and onResume, so application-level code stops
		// reaching this screen while it is paused.
		Maps2GoApplication.clearActivity(this);
		// Pause the AdView.
	    if (adView != null) {
	        adView.pause();
	    }	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Maps2GoApplication.clearActivity(this);
		// Destroy the AdView.
	    if (adView != null) {
	        adView.destroy();
	    }
	}


	/**
	 * Shows an alert dialog box and closes the activity when it is confirmed.
	 */
	private void displayMessage(String title, String message){
		// Used when the map cannot be obtained. Pressing OK finishes the activity, so the screen
		// closes instead of staying without a map.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// An absent extra gives 0, which falls into the error branch below.
		int dbId = intent.getIntExtra(PARAM_POI_POOL_ID, 0);
		if (dbId > 0) {
			DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
			// Map work in the result listener is posted with runOnUiThread, so it runs on the UI
			// thread whichever thread delivers the result.
			databaseHelper.loadPool(dbId, new DatabaseHelper.DbResultListener() {
				
				@Override
				public void OnResult(final Object result) {
						// A null result leaves the screen without markers and shows no error.
						if (result != null) {
							// The pool is set before the map callbacks are registered, so the
							// long-press and dialog handlers that read it find it set.
							pool = (POIPool) result;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// getMapAsync hands over the map later, through onMapReady.
									MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
									map.getMapAsync(new OnMapReadyCallback() {
										
										@Override
										public void onMapReady(GoogleMap googleMap) {
											// Stored before the null check; onResume and
											// toggleMapView test it for null before use.
											POIEditorActivity.this.googleMap = googleMap;
											if (googleMap == null) {
									        	//  Uh oh! Can't use Google Maps!...
									        	displayMessage(getString(R.string.error), getString(R.string.error_google_play_not_available));
									        }else{
												// the remembered map type; onResume ran before the map was ready
												googleMap.setMapType(isMapVisible ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
												// onStart runs again on each return to the screen, so the
												// markers of the previous load are taken off first.
												googleMap.clear();
												// New maps on each load drop the marker ids of the
												// markers cleared just above.
												pointsOfInterest = new HashMap<String, PointOfInterest>();
												markers = new HashMap<String, Marker>();
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														LatLng position;
														Marker marker;
														// get the dimensions of the device...
														displayMetrics = new DisplayMetrics();
														getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
														for (PointOfInterest poi : pool.getPois()) {
															// Points store coordinates as integer millionths of
															// a degree, so dividing by 1E6 gives degrees; for
															// example 48500000 becomes 48.5.
															position = new LatLng(poi.getLatitude() / 1E6 ,poi.getLongitude() / 1E6);
															marker = googleMap.addMarker(
										            			    new MarkerOptions()
										            			    .position(position)
										            			    .title(poi.getName())
										            			    .snippet(poi.getDescription())
										            		        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green))
										            				.draggable(true));
															// Both maps get the same marker id as key, and the
															// marker and point lookups depend on that.
															pointsOfInterest.put(marker.getId(), poi);
															markers.put(marker.getId(), marker);
														}
													}
												});
												// Keeps currentZoom and currentPosition current for
												// storeMapLocation and for the zoom fallback in
												// loadMapLocation.
												googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
													
													@Override
													public void onCameraChange(CameraPosition position) {
														// Update current zoom level and coordinates...
														currentZoom = position.zoom;
														currentPosition = position.target;
													}
												});
												googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
													
													@Override
													public boolean onMarkerClick(Marker marker) {
														// Returning true consumes the click, so the map
														// shows no info window and does not move the camera;
														// the context menu shows instead.
														selectedPointOfInterest = pointsOfInterest.get(marker.getId());
														drag.showContextMenu();
														return true;
													}
												});
												// Every callback is empty, so a dragged marker's new
												// position is not written back to its point.
												googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
													
													@Override
													public void onMarkerDragStart(Marker marker) {
													}
													
													@Override
													public void onMarkerDragEnd(Marker marker) {
													}
													
													@Override
													public void onMarkerDrag(Marker marker) {
													}
												});
												googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
													
													@Override
													public void onMapLongClick(LatLng point) {
														// A long press adds a point at the pressed position
														// and asks for its details.
														try{
															// add a point of interest...
															newPointOfInterest = new PointOfInterest();
															// Degrees are scaled by 1E6 and truncated to int;
															// for example 48.1234567 becomes 48123456.
															newPointOfInterest.setLatitude((int)(point.latitude * 1E6));
															newPointOfInterest.setLongitude((int)(point.longitude * 1E6));
															// The point joins the pool before any details are
															// entered; a negative click in the details dialog
															// takes it out again.
															pool.getPois().add(newPointOfInterest);
															newPOIMarker = googleMap.addMarker(
									            			    new MarkerOptions()
									            			    .position(point)
									            		        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green))
									            				.draggable(true));
															pointsOfInterest.put(newPOIMarker.getId(), newPointOfInterest);
															markers.put(newPOIMarker.getId(), newPOIMarker);
															EnterPOIDetailsDialog dialog = new EnterPOIDetailsDialog();
															dialog.show(getFragmentManager(), EnterPOIDetailsDialog.DIALOG_FRAGMENT_TAG);
														}catch (Throwable th) {
															// Any failure while adding is only logged, with the
															// throwable's message as the log text.
															Log.e("Error", th.getMessage());
														}
													}
												});
												// center the map to the most appropriate location...
												loadMapLocation();													
											}
										}
									});
								}
							});
						}
				}
				
				@Override
				public void onError(Throwable cause) {
					// The error dialog is shown and the activity is finished right after.
					OkDialog.show(getFragmentManager(), getString(R.string.error), getString(R.string.error_pool_cannot_load_pool_data));
					finish();
				}
			});
			
		}else{
			// Reached when the intent carries no positive pool id.
			OkDialog.show(getFragmentManager(), getString(R.string.error), getString(R.string.error_pool_id_not_specified));
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Resume any paused ads...
	    if (adView != null) {
	        adView.resume();
	    }
		Maps2GoApplication.setCurrentActivity(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Read again on every resume and applied at once if the map already exists.
		isMapVisible = PreferenceManager.getDefaultSharedPreferences(this ).getBoolean(PREF_NAME_IS_MAP_VISIBLE, true);
		if (googleMap != null) {
			if (isMapVisible) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}else{
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		}
	}
	
	/**
	 * Returns the height in pixels of the default display; the context must be an Activity for the
	 * cast to work. It serves as the slide distance of the help panel.
	 */
	public static int screenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

	/**
	 * Removes a Point of Interest from the map and from the database...
	 */
	public void removePOI(final PointOfInterest poi) {
		// Deletes the point from the database by id. Only on success does it take the point out of
		// the pool and find its marker id by a linear search with equals. It then removes the
		// marker and both map entries on the UI thread. On error nothing changes, so the point
		// stays on the map.
		DatabaseHelper.getDatabaseHelper(this).deletePoi(poi.getId(), new DatabaseHelper.DbResultListener() {
			
			@Override
			public void OnResult(Object result) {
				pool.getPois().remove(poi);
				String marker = null;
				// Stops at the first entry whose point equals the removed one.
				for (String id : pointsOfInterest.keySet()) {
					if (pointsOfInterest.get(id).equals(poi)) {
						marker = id;
						break;
					}
				}

				final String finalMarker = marker;
				// Marker removal runs on the UI thread, since the map must be changed there.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Marker m = markers.get(finalMarker);
						m.remove();
						markers.remove(finalMarker);
						pointsOfInterest.remove(finalMarker);						
					}
				});
			}
			
			@Override
			public void onError(Throwable cause) {
				
			}
		});
	}
	
	/**
	 * Toggles the view of the map between satellite view and map views.
	 */
	private void toggleMapView(boolean showMapView) {
		// Persisted with apply, so onResume and the next onCreate pick up the choice.
		isMapVisible = showMapView;
		PreferenceManager.getDefaultSharedPreferences(this ).edit().putBoolean(PREF_NAME_IS_MAP_VISIBLE, isMapVisible).apply();
		// A map that is not ready yet takes the stored type when it becomes ready.
		if (googleMap != null) {
			if (isMapVisible) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}else{
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		}
		// Only the option for switching to the other mode is visible. This requires
		// onCreateOptionsMenu to have run.
		showSatellite.setVisible(isMapVisible);
		showMap.setVisible(! isMapVisible);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_back_to_offline_map:
			finish();
			return true;
		case R.id.menu_help:
			// Display the help screen...
			Animation animation = new TranslateAnimation(0, 0, -screenHeight(this), 0);
			animation.setDuration(1000);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			helpContents.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override  
				public void onAnimationStart(Animation animation) {  
					// Brings the panel in front of the map while it slides in.
					helpContents.bringToFront();
				}  

				@Override  
				public void onAnimationEnd(Animation animation) {  
					// With the animation cleared, the panel stays at its layout position, already
					// in front.
					helpContents.clearAnimation();
					isHelpContentsVisible = true;
				}  

				@Override
				public void onAnimationRepeat(Animation animation) {
				}  

			});  
			return true;
		// Opens the pool selection dialog.
		case R.id.menu_select_poi_pool:
			SelectPOIPoolDialog poiPoolDialog = new SelectPOIPoolDialog();
			poiPoolDialog.show(getFragmentManager(), SelectPOIPoolDialog.DIALOG_FRAGMENT_TAG);
			return true;
		case R.id.menu_search_address:
			// Pressing the dialog's positive button starts a GeocodeLookupTask through
			// onDialogPositiveClick.
			new SearchAddressDialog().show(getFragmentManager(), SearchAddressDialog.DIALOG_FRAGMENT_TAG);
			return true;
		case R.id.menu_switch_to_map_view:
			toggleMapView(true);
			return true;
		case R.id.menu_switch_to_satellite_view:
			toggleMapView(false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// While the help panel is shown, back slides it up instead of leaving the screen.
		if (isHelpContentsVisible) {
			Animation animation = new TranslateAnimation(0, 0, 0, -screenHeight(this));
			animation.setDuration(1000);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			helpContents.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override  
				public void onAnimationEnd(Animation animation) {  
					helpContents.clearAnimation();
					// Brings the map layout in front again, so it covers the panel.
					findViewById(R.id.map_layout).bringToFront();
					isHelpContentsVisible = false;
				}  

				@Override  
				public void onAnimationStart(Animation animation) {  
				}  

				@Override
				public void onAnimationRepeat(Animation animation) {
				}  

			});  
		}else{
			super.onBackPressed();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Copy and move open the same dialog and differ only in IS_COPYING. Both pass the names of
		// the selected point and the current pool and need a selected point from a marker tap.
		case R.id.menu_copy_poi:
			CopyPOIDialog copyDialog = new CopyPOIDialog();
			Bundle copyArguments = new Bundle();
			copyArguments.putBoolean(CopyPOIDialog.IS_COPYING, true);
			copyArguments.putString(CopyPOIDialog.POI, selectedPointOfInterest.getName());
			copyArguments.putString(CopyPOIDialog.SOURCE_POI_POOL,  pool.getName());
			copyDialog.setArguments(copyArguments);
			copyDialog.show(getFragmentManager(), CopyPOIDialog.DIALOG_FRAGMENT_TAG);
			return true;
		case R.id.menu_display_poi_details:
			// The message is the description, then a newline, the phone label, ": " and the
			// number. For example "Cafe" and "123" give "Cafe", a line break, then "label: 123". A
			// blank field is skipped, but the newline still comes before the phone when the
			// description is blank.
			if (selectedPointOfInterest != null) {
				StringBuilder builder = new StringBuilder();
				if (selectedPointOfInterest.getDescription() != null && ! selectedPointOfInterest.getDescription().trim().equals(EMPTY_STRING)) {
					builder.append(selectedPointOfInterest.getDescription());
				}
				if (selectedPointOfInterest.getPhoneNumber() != null && ! selectedPointOfInterest.getPhoneNumber().trim().equals(EMPTY_STRING)) {
					builder.append(CR);
					builder.append(getString(R.string.poi_phone_number));
					builder.append(FIELD_DELIMITER);
					builder.append(selectedPointOfInterest.getPhoneNumber());
				}
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setIcon(android.R.drawable.ic_menu_info_details);
				bld.setTitle(selectedPointOfInterest.getName());
				bld.setMessage(builder.toString());
				bld.setPositiveButton(getString(R.string.ok), null);
				bld.show();
				// Cleared so later dialog clicks do not act on this point.
				selectedPointOfInterest = null;
			}
			return true;
		case R.id.menu_edit_poi_details:
			// The dialog is filled with the selected point's fields. The selection stays set, so
			// the positive click saves this point while newPointOfInterest is null.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						EnterPOIDetailsDialog dialog = new EnterPOIDetailsDialog();
						dialog.setName(selectedPointOfInterest.getName());
						dialog.setDescription(selectedPointOfInterest.getDescription());
						dialog.setPhoneNumber(selectedPointOfInterest.getPhoneNumber());
						dialog.setNotes(selectedPointOfInterest.getNotes());
						dialog.show(getFragmentManager(), EnterPOIDetailsDialog.DIALOG_FRAGMENT_TAG);
					}catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		case R.id.menu_move_poi:
			CopyPOIDialog moveDialog = new CopyPOIDialog();
			Bundle moveArguments = new Bundle();
			moveArguments.putBoolean(CopyPOIDialog.IS_COPYING, false);
			moveArguments.putString(CopyPOIDialog.POI, selectedPointOfInterest.getName());
			moveArguments.putString(CopyPOIDialog.SOURCE_POI_POOL,  pool.getName());
			moveDialog.setArguments(moveArguments);
			moveDialog.show(getFragmentManager(), CopyPOIDialog.DIALOG_FRAGMENT_TAG);
			return true;
		case R.id.menu_remove_poi:
			// Removal goes through a confirmation dialog that acts on selectedPointOfInterest.
			confirmPOIRemove(this);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the item that switches to the other map type is shown, decided by isMapVisible.
		getMenuInflater().inflate(R.menu.activity_poieditor, menu);
		
		showSatellite = menu.findItem(R.id.menu_switch_to_satellite_view);
		showMap = menu.findItem(R.id.menu_switch_to_map_view);
		showSatellite.setVisible(isMapVisible);
		showMap.setVisible(! isMapVisible);
		return true;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Point details: the pending new point wins over the selected point; if both are null,
		// nothing is saved.
		if (dialog instanceof EnterPOIDetailsDialog) {
			PointOfInterest poi = null;
			if (newPointOfInterest != null) {
				poi = newPointOfInterest;
			}else if (selectedPointOfInterest != null){
				poi = selectedPointOfInterest;
			}
			
			if (poi != null) {
				EnterPOIDetailsDialog enterPOIDetailsDialog = (EnterPOIDetailsDialog) dialog;
				poi.setName(enterPOIDetailsDialog.getName());
				// Links the point to the current pool before it is saved.
				poi.setPoolId(pool.getPoolId());
				poi.setDescription(enterPOIDetailsDialog.getDescription());
				poi.setPhoneNumber(enterPOIDetailsDialog.getPhoneNumber());
				poi.setNotes(enterPOIDetailsDialog.getNotes());
				// The save runs asynchronously. The point's fields are already updated in memory,
				// so the markers' link to it holds even before the save finishes.
				DatabaseHelper.getDatabaseHelper(getApplicationContext()).save(poi, new DatabaseHelper.DbResultListener() {
					
					@Override
					public void OnResult(Object result) {
						// An added point joined the pool at the long-press and an edited one was in it.
						if (result != null && !pool.getPois().contains(result)) {
							PointOfInterest pointOfInterest = (PointOfInterest) result;
							pool.getPois().add(pointOfInterest);
						}	
					}
					
					@Override
					public void onError(Throwable cause) {
						
					}
				});
				// The added point is done with, so a later details dialog edits the selected one.
				newPointOfInterest = null;
				newPOIMarker = null;
			}
		}else if (dialog instanceof EnterPOIPoolDetailsDialog) {
			// Creates a visible pool with an empty icon under the entered name. When the save
			// returns it, the new pool becomes the current one and the map is redrawn from its
			// points.
			POIPool poiPool = new POIPool();
			EnterPOIPoolDetailsDialog enterPOIPoolDetailsDialog = (EnterPOIPoolDetailsDialog) dialog;
			poiPool.setName(enterPOIPoolDetailsDialog.getName());
			poiPool.setVisible(true);
			poiPool.setIcon(EMPTY_STRING);
			DatabaseHelper.getDatabaseHelper(this).save(poiPool, new DatabaseHelper.DbResultListener() {
				
				@Override
				public void OnResult(Object result) {
					if (result != null) {
						POIPool poiPool = (POIPool) result;
						pool = poiPool;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run(){
								// Clears the map and both marker maps before adding markers, so
								// every key stays a marker id on the map. Both maps must exist,
								// which happens only once the map is ready.
								googleMap.clear();
								pointsOfInterest.clear();
								markers.clear();
								LatLng position;
								Marker marker;
								for (PointOfInterest poi : pool.getPois()) {
									position = new LatLng(poi.getLatitude() / 1E6, poi.getLongitude() / 1E6);
									marker = googleMap.addMarker(
			            			    new MarkerOptions()
			            			    .position(position)
			            			    .title(poi.getName())
			            			    .snippet(poi.getDescription())
			            		        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green))
			            				.draggable(true));
									pointsOfInterest.put(marker.getId(), poi);
									markers.put(marker.getId(), marker);
								}									
							}
						});
					}
				}
				
				@Override
				public void onError(Throwable cause) {
					
				}
			});
			
		}else if (dialog instanceof SearchAddressDialog) {
			SearchAddressDialog dlg = (SearchAddressDialog) dialog;
			// The Geocoder uses the application context, while the progress dialog needs the
			// activity context. Both are set before execute, since onPreExecute reads the activity
			// one at once.
			GeocodeLookupTask geocodeLookupTask = new GeocodeLookupTask();
			geocodeLookupTask.applicationContext = this.getApplicationContext();
			geocodeLookupTask.activityContext = this;
			geocodeLookupTask.execute(dlg.getSearchString());
		}
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Cancelling a new point removes it from the pool and from pointsOfInterest, and takes its
		// marker off the map.
		if (dialog instanceof EnterPOIDetailsDialog) {
			if (newPointOfInterest != null){
				pool.getPois().remove(newPointOfInterest);
				pointsOfInterest.remove(newPOIMarker.getId());
				newPOIMarker.remove();
				newPointOfInterest = null;
				newPOIMarker = null;
			}else if (selectedPointOfInterest != null) {
				// Cancelling an edit only drops the selection.
				selectedPointOfInterest = null;
			}
		}else if (dialog instanceof EnterPOIPoolDetailsDialog) {
			// Do nothing
		}
	}

	/**
	 * Shows a confirmation dialog for removing a Point of Interest.
	 */
	private void confirmPOIRemove(Context context) {
		// The dialog cannot be cancelled, so one of the two buttons always answers it. Both
		// buttons clear the selection, and only Yes removes the point.
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle(context.getResources().getText(R.string.poi_remove_title));
		String message = (String) context.getResources().getText(R.string.poi_remove_confirmation);
		// The point's name fills the format placeholder of the confirmation text.
		alert.setMessage(String.format(message, selectedPointOfInterest.getName()));
		alert.setCancelable(false);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removePOI(selectedPointOfInterest);
				selectedPointOfInterest = null;
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPointOfInterest = null;
			}
		});
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}
	
	/**
	 * Holds the fallback camera target.
	 */
	private class DefaultLocation {
		/**
		 * Fallback camera target; loadMapLocation replaces it with the last known device location
		 * when one exists.
		 */
		private double latitude = 52.651515;
		private double longitude = -8.6301399;
		
		public DefaultLocation(){
		}
		
		public double getLatitude() {
			return latitude;
		}
		
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
		
		public double getLongitude() {
			return longitude;
		}
		
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
	}

	/**
	 * Geocodes a search string. onPreExecute shows a progress dialog, doInBackground looks up the
	 * first match off the UI thread and sets geopoint and addressLine, and onPostExecute closes
	 * the dialog, moves the camera and shows the text as a toast.
	 */
	private class GeocodeLookupTask extends AsyncTask<String, Void, Address> {
		
		protected Context applicationContext;
		private String addressLine;
		private ProgressDialog dialog;
		private LatLng geopoint;
		protected Context activityContext;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(activityContext, getString(R.string.info_please_wait), getString(R.string.info_requesting_location), true);
		}
		
		@Override
		protected Address doInBackground(String... searchString) {
			Address address;
			// Only the first argument is searched.
			String addr = searchString[0];
			final Geocoder coder = new Geocoder(applicationContext, Locale.getDefault());
			address = null;
		    try {
		       List<Address> addresses;
			   // Asks for at most one result.
			   addresses = coder.getFromLocationName(addr, 1);
		       if(addresses != null && addresses.size() > 0){
		    	   address = addresses.get(0);
		    	   if (address.hasLatitude() && address.hasLongitude()) {
		    		   geopoint = new LatLng(address.getLatitude(), address.getLongitude());
		    		   addressLine = EMPTY_STRING;
		    		   // getMaxAddressLineIndex() is the last used index, so it is included
		    		   for (int count = 0; count <= address.getMaxAddressLineIndex(); ++count) {
		    			   // Adds the delimiter before each line once the text is non-empty, so
		    			   // lines "1 Main St" and "Town" give "1 Main St, Town".
		    			   if (! addressLine.equals(EMPTY_STRING)) {
		    				   addressLine += ADDRESS_DELIMITER;
		    			   }
		    			   if (address.getAddressLine(count) != null && ! address.getAddressLine(count).trim().equals(EMPTY_STRING)) {
			    			   addressLine += address.getAddressLine(count);
		    			   }
		    		   }
		    	   }else{
		    		   // A result without coordinates leaves geopoint null, so the camera stays
		    		   // where it is and only the message is shown.
		    		   addressLine = getString(R.string.error_address_not_found);
		    	   }
		       }else{
		    	   addressLine = getString(R.string.error_address_not_found);
		    	   address = null;
		       }
		    }catch (Throwable th) {
				// On any failure the text reports the throwable's message through the format
				// resource.
				addressLine = String.format(getString(R.string.error_search_unsuccessful), th.getMessage());
			}
			return address;
		}
		
		@Override
		protected void onPostExecute(Address address) {
			// Closes the progress dialog opened in onPreExecute.
			dialog.cancel();
			// Center the map on the searched location...
			if (geopoint != null) {
				// Moves the camera to the found position over 2000 ms, keeping the current zoom.
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(geopoint), 2000, null);
			}			
			if (addressLine != null && ! addressLine.trim().equals(EMPTY_STRING)) {
				// Shows the joined address or the error text; an empty text shows nothing.
				Maps2GoApplication.showToastOnUiThread(addressLine);
			}
		}
		
	}

	/**
	 * Called when the activity is no longer visible...
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The camera position is saved each time the screen stops being visible.
		storeMapLocation();
	}

	/**
	 * Stores the current map location and zoom level details.
	 */
	private void storeMapLocation() {
		// Stores nothing until the camera has reported a position and an active map id above 0 is
		// set.
		if (currentPosition != null) {
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The active map id is read from the preference key defined by the application class.
			int mapId = sharedPreferences.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
			if (mapId > 0) {
				DatabaseHelper.getDatabaseHelper(this).loadMap(mapId, new DatabaseHelper.DbResultListener() {
					
					@Override
					public void OnResult(Object result) {
						if (result != null) {
							final Map map = (Map) result;
							SharedPreferences.Editor editor = sharedPreferences.edit();
							if (editor != null) {
								String mapName = map.getName();
								// Keys are the map name plus a suffix. Coordinates are stored as
								// millionths of a degree and the zoom truncated to int, so 12.7 is
								// stored as 12.
								editor.putInt(mapName + Map.PREF_EDIT_LATITUDE_SFX, (int) (currentPosition.latitude * 1E6));
								editor.putInt(mapName + Map.PREF_EDIT_LONGITUDE_SFX, (int) (currentPosition.longitude * 1E6));
								editor.putInt(mapName + Map.PREF_EDIT_ZOOM_SFX, (int) currentZoom);
								editor.apply();
							}
						}
					}
					
					@Override
					public void onError(Throwable cause) {

					}
				});
			}
		}
	}
	
	/**
	 * Loads the map's location and zoom level. First it attempts to load the last used zoom
	 * level and location. If that fails, it locates the current location. If that fails, it
	 * loads the default location.
	 */
	private void loadMapLocation() {
		// Sets a fallback from the constants in DefaultLocation, replaced by the last known
		// location of the best enabled fine-accuracy provider. Stored values for the active map
		// then override it; without an active map the camera is not moved.
		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		final DefaultLocation defaultLocation = new DefaultLocation();
		// Passing true limits the choice to enabled providers; the result is null when none match.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider != null) {
			final Location currentLocation = locationManager.getLastKnownLocation(bestProvider);
			if (currentLocation != null) {
				defaultLocation.setLatitude(currentLocation.getLatitude());
				defaultLocation.setLongitude(currentLocation.getLongitude());
			}
		}
		int mapId = sharedPreferences.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
		if (mapId > 0) {
			DatabaseHelper.getDatabaseHelper(this).loadMap(mapId, new DatabaseHelper.DbResultListener() {
				
				@Override
				public void OnResult(Object result) {
					if (result != null) {
						final Map map = (Map) result;
						if (map != null) {
							// Stored values default to the fallback, scaled to millionths of a
							// degree so they match the stored form.
							int lat = sharedPreferences.getInt(map.getName() + Map.PREF_EDIT_LATITUDE_SFX, (int) (defaultLocation.getLatitude() * 1E6));
							int lon = sharedPreferences.getInt(map.getName() + Map.PREF_EDIT_LONGITUDE_SFX, (int) (defaultLocation.getLongitude() * 1E6));
							final LatLng locationLatLng = new LatLng(lat / 1E6, lon / 1E6);
							// animate the map to equal the current location...
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									// The zoom falls back to currentZoom, and the camera moves
									// over 2000 ms on the UI thread.
									googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, sharedPreferences.getInt(map.getName() + Map.PREF_EDIT_ZOOM_SFX, (int) currentZoom )), 2000, null);
								}
								
							});
						}
					}
				}
				
				@Override
				public void onError(Throwable cause) {
					
				}
			});
		}
	}
	
}
