/*
 * Lets the user browse a remote catalogue of map files, download one into the maps directory and
 * record it in the database, or delete an already downloaded map together with its record. A click
 * on the list does one of three things: a directory changes the static root path and
 * DownloadMapsList fetches it again; a file not yet downloaded opens the name dialog, which leads
 * through the storage permission check to a DownloadMapFile task; a downloaded file opens the
 * remove confirmation. The download task is held in a static field so it outlives activity
 * recreation. onSaveInstanceState detaches it from this instance's progress dialog and
 * DownloadFileDetails, and onCreate's restore path and onResume attach it to the new ones. The
 * fetched listing, the download flag and the file name being downloaded travel through the saved
 * bundle so a recreated screen can show them again.
 */
package com.tormetor.applications.android.maps2go;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.tormetor.applications.android.maps2go.adapter.DownloadMapAdapter;
import com.tormetor.applications.android.maps2go.dialog.EditMapNameDialog;
import com.tormetor.applications.android.maps2go.dialog.OkDialog;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.mapsforge.MapsProvider;
import com.tormetor.applications.android.maps2go.mapsforge.MapsProviderFactory;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the name dialog callbacks, where onDialogPositiveClick starts a download, and the
 * permission result callback, which continues a download once storage access is granted.
 */
public class DownloadMapActivity extends ListActivity implements EditMapNameDialog.NoticeDialogListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String LOG_CATEGORY = "DownloadMapActivity";

	/**
	 * Shared by every instance; null means the next instance starts at the provider's base URL. It
	 * is reset on back, on the back menu item and after a successful download, so reopening the
	 * screen otherwise resumes in the directory browsed last.
	 */
	private static String lastMapDownloadRootPath;
	private ProgressDialog progress;
 	private MapsProvider mapsProvider;
	private DownloadMapAdapter adapter;
	/**
	 * Stored map chosen for deletion; set by confirmMapRemove and cleared when the user declines
	 * or after the database delete completes.
	 */
	private Map mapToRemove;
	/**
	 * Static so a running download survives recreation; its dialog and details references are
	 * swapped for each instance.
	 */
	private static DownloadMapFile downloadMapTask;
	/**
	 * Maps already stored in the database, loaded in onCreate; its size decides whether back is
	 * allowed and whether a new download becomes the active map.
	 */
	private List<Map> maps;

	private ProgressDialog downloadMapProgress;
	/**
	 * Download flag and expected byte count, shared with the running task and saved in the bundle
	 * so a recreated screen can show the progress dialog again.
	 */
	private DownloadFileDetails downloadFileDetails;

	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";

	private static final String DOWNLOADING_FILE_DETAILS_KEY = "isDownloadingMap";
	private static final String DOWNLOADING_MAPS_LIST_KEY = "isDownloadingMapsList";
	private static final String CACHED_FILE_NAME_KEY = "cachedFileName";
	private static final String CACHED_MAPS_KEY = "cachedMaps";
	private String cachedFileName;
	/**
	 * Last successfully fetched catalogue listing, put back into the adapter after recreation
	 * instead of fetching it again.
	 */
	private ArrayList<DownloadableMap> cachedMaps;
	/**
	 * True between DownloadMapsList's onPreExecute and onPostExecute; saved so a restored screen
	 * shows the spinner again.
	 */
	private boolean isDownloadingMapsList;
	/**
	 * Item last clicked; read later by the remove dialog, the name dialog callback and the
	 * permission callback.
	 */
	private DownloadableMap downloadableMap;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 226;
    /**
     * Name entered in the dialog, kept while the permission request is pending because the
     * permission callback has no access to the dialog.
     */
    private String mapName;

    @Override
	protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are created in onCreate; dismissing them keeps their windows from outliving
        // the activity.
        progress.dismiss();
        downloadMapProgress.dismiss();

        // forget previous activity
        Maps2GoApplication.forgetPreviousActivity();

        // clear current activity
        Maps2GoApplication.clearActivity(this);
    }

	@Override
	public void onBackPressed() {
		// With no stored map the screen cannot be left by back: an error dialog is shown instead,
		// so the user has to download a map first. The back menu item is not blocked this way.
		if (maps == null || maps.size() <= 0) {
			OkDialog.show(getFragmentManager(), getString(R.string.error), getString(R.string.info_no_map_download));
			return;
		}

		// handle button back
		super.onBackPressed();
		// The next instance starts again at the provider's base URL.
		lastMapDownloadRootPath = null;
	}

	private void handleOnBackButton() {
		// If user cancels map download (by canceling progress dialog)
		// cancel also map download
		if (downloadMapTask != null) {
			// cancel(true) also interrupts the worker; the copy loop checks isCancelled after each
			// read, and the onCancelled handlers delete the partial file.
			downloadMapTask.cancel(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // save previous activity
        Maps2GoApplication.keepPreviousActivity();

        // set as current activity
        Maps2GoApplication.setCurrentActivity(this);

		mapToRemove = null;

		// initialize progress bar
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// No cancel listener is set on the spinner, so cancelling it only closes it and the
		// listing fetch keeps running.
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		progress.setIndeterminate(true);
		progress.setMessage(getString(R.string.download_map_progress_message));

		mapsProvider = MapsProviderFactory.getMapsProvider();

		// Only a first instance, or one after a reset, starts at the base URL; otherwise the
		// directory browsed last is kept.
		if (lastMapDownloadRootPath == null) {
			lastMapDownloadRootPath = MapsProviderFactory.getMapsProvider().getBaseUrl();
		}

		// initialize download map progressDialog
		downloadMapProgress = new ProgressDialog(this);
		downloadMapProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadMapProgress.setIndeterminate(false);
		downloadMapProgress.setCancelable(true);
		downloadMapProgress.setCanceledOnTouchOutside(false);

		// Cancelling the download dialog, for example with the back key, cancels the running
		// download.
		downloadMapProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				handleOnBackButton();
			}
		});

		ListView lv = getListView();

		setTitle(getResources().getString(R.string.download_new_map));

		// react on map select
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Directories navigate, downloaded files offer removal, and the rest offer a
				// download under an editable name.
				downloadableMap = (DownloadableMap) adapter.getItem(position);

				if (downloadableMap.isDirectory()) {
					// The directory's URL becomes the new root for the listing and for later
					// instances.
					lastMapDownloadRootPath = downloadableMap.getUrl();
					updateList();
				} else {
					if (downloadableMap.isDownloaded()) {
						confirmMapRemove(Maps2GoApplication.getCurrentActivity());
					} else {
						EditMapNameDialog dialog = new EditMapNameDialog();

						// The proposed name is the item name trimmed, lowercased and with its
						// first character uppercased, e.g. "  VIENNA " becomes "Vienna".
						StringBuilder mapName = new StringBuilder();
						mapName.append(downloadableMap.getName().trim().toLowerCase());
						mapName.setCharAt(0, Character.toUpperCase(mapName.charAt(0)));

						dialog.setName(mapName.toString());
						dialog.show(getFragmentManager(), EditMapNameDialog.DIALOG_FRAGMENT_TAG);
					}
				}
			}
		});

		// load all maps; result will be delivered asynchronously to OnResult
		// method of the listener below
		DatabaseHelper.getDatabaseHelper(this).loadMaps(new DatabaseHelper.DbResultListener() {

			@Override
			public void OnResult(Object result) {

				// use this user defined interface to manipulate maps once they are
				// loaded from database
				maps = (List<Map>) result;

				// A bundle means recreation: the listing, the download dialog and the list spinner
				// are rebuilt from saved state instead of fetching the listing again.
				if (savedInstanceState != null) {
					// restore cached values
					cachedMaps = savedInstanceState.getParcelableArrayList(CACHED_MAPS_KEY);

					// UI changes go through runOnUiThread, which runs the code at once when
					// already on the UI thread and queues it otherwise.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (cachedMaps != null) {
								if (adapter == null) {
									adapter = new DownloadMapAdapter(getContext(), cachedMaps);
									setListAdapter(adapter);
								} else {
									adapter.setData(cachedMaps);
								}
							}
						}
					});

					downloadFileDetails = savedInstanceState.getParcelable(DOWNLOADING_FILE_DETAILS_KEY);
					// onSaveInstanceState always stores the details, so a restored bundle carries
					// them even when no download was running; they are null only when the state was
					// saved before the stored maps had loaded.
					if (downloadFileDetails != null && downloadFileDetails.isDownloadingMap()) {
						cachedFileName = savedInstanceState.getString(CACHED_FILE_NAME_KEY);
						// The static task still refers to the previous instance's objects, or to
						// null after onSaveInstanceState detached them; pointing it at this
						// instance's dialog and details lets its progress and completion update
						// what is shown now.
						if (downloadMapTask != null) {
							// make sure that we are using the same progress dialog
							// as we are going to restore here
							downloadMapTask.setDownloadingFileDetails(downloadFileDetails);
							downloadMapTask.setProgressDialog(downloadMapProgress);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// show downloading progress dialog
								downloadMapProgress.setTitle(getString(R.string.title_download_map));
								downloadMapProgress.setMessage(String.format(getString(R.string.info_downloading_map),
										cachedFileName));
								// The maximum comes from the size the task stored, because the new
								// dialog starts without one.
								downloadMapProgress.setMax(downloadFileDetails.getFileSize());
								downloadMapProgress.show();
							}
						});
					}

					// Shows the spinner again if a listing fetch was under way when the state was
					// saved.
					isDownloadingMapsList = savedInstanceState.getBoolean(DOWNLOADING_MAPS_LIST_KEY);
					if (isDownloadingMapsList) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.show();
							}
						});
					}
				} else {
					// start loading available maps
					isDownloadingMapsList = false;

					// initialize download file details
					downloadFileDetails = new DownloadFileDetails(false, 0);

					// make sure that max is set to 0 for download
					// map progress
					downloadMapProgress.setMax(0);

					// update list according to current download root path
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// First fetch of the listing for the current root path.
							updateList();
						}
					});
				}
			}

			@Override
			public void onError(Throwable error) {
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (cachedMaps != null) {
			// save cached mapsCollection
			synchronized (cachedMaps) {
				outState.putParcelableArrayList(CACHED_MAPS_KEY, cachedMaps);
			}
		}

		// Stored even when no download is running, so the restore path can read the download flag.
		outState.putParcelable(DOWNLOADING_FILE_DETAILS_KEY, downloadFileDetails);
		outState.putBoolean(DOWNLOADING_MAPS_LIST_KEY, isDownloadingMapsList);

		// also most recently set filename for maps download progress
		outState.putString(CACHED_FILE_NAME_KEY, cachedFileName);

		// detach download details and progress dialog of this instance
		// from the running task; they are attached again on restore
		if (downloadMapTask != null) {
			downloadMapTask.setDownloadingFileDetails(null);
			downloadMapTask.setProgressDialog(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// set as current activity
		Maps2GoApplication.setCurrentActivity(this);

		// reattach running map downloading task to this instance's details and progress dialog
		if (downloadMapTask != null) {
			// onSaveInstanceState can run before a pause that does not destroy the activity, so
			// reattaching here covers a plain resume as well as a restore.
			downloadMapTask.setDownloadingFileDetails(downloadFileDetails);
			downloadMapTask.setProgressDialog(downloadMapProgress);
		}
	}

	@Override
	public void onPause() {
		// Together with onResume, this makes getCurrentActivity return this screen only while it
		// is resumed; confirmMapRemove and the finish at the end of a download read it.
		super.onPause();

		// clear current activity
		Maps2GoApplication.clearActivity(this);
	}

	private void hideKeyboard(final EditText editText) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (editText != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard that the name field leaves open after the dialog
					// closes.
					imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	private Activity getContext() {
		return this;
	}

	/**
	 * Finds the stored map whose file name matches the clicked item and asks for confirmation. On
	 * yes, the file is deleted, the database row removed and the item marked as not downloaded,
	 * and the active-map preference is moved if it pointed at the deleted map.
	 */
	private void confirmMapRemove(final Context context) {
		// find selected map
		for (Map map : maps) {
			// The stored map whose file has the selected file name is the one to remove.
			if (new File(map.getPath()).getName().equals(downloadableMap.getFileName())) {
				mapToRemove = map;
				break;
			}
		}
		// No stored map has that file name, so no dialog is shown.
		if (mapToRemove == null) {
			return;
		}

		AlertDialog dialog = new AlertDialog.Builder(context).create();

		dialog.setTitle(getString(R.string.map_remove_title));
		dialog.setMessage(String.format(getString(R.string.map_delete_confirmation), mapToRemove.getName()));
		// The dialog can be closed only with its two buttons, and each of them settles
		// mapToRemove.
		dialog.setCancelable(false);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mapToRemove != null) {
							// remove file
							File file = new File(Maps2GoApplication.getMapsDirectory(), downloadableMap.getFileName());

							if (file != null && file.exists()) {
								try {
									file.delete();
								} catch (Throwable t) {
									Maps2GoApplication.showToastOnUiThread(String.format(
											getString(R.string.error_cannot_remove_map_file), downloadableMap
													.getFileName(), t.getMessage()));
								}
							}

							final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getContext());
							// The database delete reports back asynchronously; the list and
							// preference updates wait for it.
							databaseHelper.deleteMap(mapToRemove.getMapId(), new DatabaseHelper.DbResultListener() {

								@Override
								public void OnResult(Object result) {
									// Marks the item as downloadable again and refreshes the list.
									maps.remove(mapToRemove);
									downloadableMap.setDownloaded(false);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});

									// check if removed map was user's preference (in shared preferences active map)
									final SharedPreferences sharedPrefs = PreferenceManager
											.getDefaultSharedPreferences(Maps2GoApplication.getAppContext());
									// 0 is the default when no active map is stored, and that case
									// is skipped.
									int activeMapId = sharedPrefs.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);

									if (activeMapId > 0) {
										// try to find map in database (it might no longer exist)
										databaseHelper.loadMap(activeMapId, new DatabaseHelper.DbResultListener() {
											@Override
											public void OnResult(Object map) {
												// if map does not exist, select new active map preference
												if (map == null) {
													SharedPreferences.Editor editor = sharedPrefs.edit();
													if (maps.size() > 0) {
														editor.putInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, maps.get(0)
																.getMapId());
														editor.apply();

														// Only a viewer that opened this screen is switched to it.
														final OfflineMapViewerActivity activity = Maps2GoApplication.getPreviousActivity() instanceof OfflineMapViewerActivity
																? (OfflineMapViewerActivity) Maps2GoApplication.getPreviousActivity() : null;
														if (activity != null) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	activity.setActiveMap(maps.get(0));
																	activity.initOverlays();
																}
															});
														}
													} else {
														// there are no maps; remove active map preference
														editor.remove(Maps2GoApplication.KEY_ACTIVE_MAP_ID);
														editor.apply();
													}
												}
											}

											@Override
											public void onError(Throwable e) {

											}
										});
									}

									// Cleared once the delete completes; the nested preference
									// lookup does not read it.
									mapToRemove = null;
								}

								@Override
								public void onError(Throwable error) {
								}
							});
						}
					}
				});
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mapToRemove = null;
			}
		});

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	}

	private void updateList() {
		// A new task for each listing, since an AsyncTask instance can be executed only once.
		DownloadMapsList downloadMapsList = new DownloadMapsList(this);
		downloadMapsList.execute(lastMapDownloadRootPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_download_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Unlike back, this leaves the screen even when no map is stored.
		case R.id.menu_back:
			// set last map download root path to default base url
			lastMapDownloadRootPath = null;
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fetches the catalogue listing for one path through the maps provider and shows it, or
	 * finishes the screen when the listing is empty or cannot be fetched.
	 */
	private class DownloadMapsList extends AsyncTask<String, Void, String> {

		private Activity context;
		private ArrayList<DownloadableMap> maps;

		public DownloadMapsList(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			isDownloadingMapsList = true;

			progress.show();
		}

		@Override
		protected String doInBackground(String... paths) {
			// Runs off the UI thread; only the first path argument is used.
			maps = mapsProvider.getMaps(paths[0]);

			if (maps != null && maps.size() > 0) {
				return SUCCESS;
			}

			// Null and empty listings both count as failures.
			return FAILURE;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null && result.equals(SUCCESS)) {
				// cache maps list to put back this list on activity restore
				cachedMaps = maps;

				// The adapter is created on the first listing and refilled afterwards.
				if (adapter == null) {
					adapter = new DownloadMapAdapter(context, maps);
					setListAdapter(adapter);
				} else {
					adapter.setData(maps);
				}

				progress.hide();
			} else {
				progress.hide();
				// The provider supplies the error text.
				Maps2GoApplication.showToastOnUiThread(mapsProvider.getErrorMessage());

				// finish if there are no items to download
				finish();
			}

			// Cleared in both branches so a later save no longer reports a fetch.
			isDownloadingMapsList = false;
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		final EditMapNameDialog nameDialog = (EditMapNameDialog) dialog;

		// first of all hide keyboard
		hideKeyboard(nameDialog.getNameControl());

		// Without write access to external storage, the name is parked in mapName and a permission
		// request is made; onRequestPermissionsResult starts the download if access is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Asked also after an earlier refusal: the user has just chosen to download.
			// save map name to pass it to execute on permission granted callback
			mapName = nameDialog.getName();
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
		} else {
			// With the permission held, the download starts at once, sharing this instance's
			// progress dialog and details.
			downloadMapTask = new DownloadMapFile(downloadableMap.getFileName(), downloadableMap.getUrl(), nameDialog.getName(),
					downloadMapProgress, downloadFileDetails);

			downloadMapTask.execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(LOG_CATEGORY, "Permission Granted");

                // Uses the name saved before the request and the item still held in
                // downloadableMap.
                downloadMapTask = new DownloadMapFile(downloadableMap.getFileName(), downloadableMap.getUrl(), mapName,
                        downloadMapProgress, downloadFileDetails);

                downloadMapTask.execute();
			} else {
				// A denial leaves the screen as it was, with no download started.
				Log.e(LOG_CATEGORY, "Permission Denied");
			}
			return;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// do nothing on cancel

	}

	/**
	 * Streams one file into the maps directory while driving a progress dialog, then stores a Map
	 * record for it. Afterwards it either makes the map active or hands it to the viewer, and
	 * finishes the screen. Its dialog and details references can be replaced or set to null by the
	 * activity across recreation.
	 */
	private class DownloadMapFile extends AsyncTask<String, Void, String> {
		private String url;
		private String fileName;
		private String filePath;
		private String message;
		private String mapName;

		private DownloadFileDetails downloadFileDetails;
		private ProgressDialog progressDialog;

		public DownloadMapFile(String fileName, String url, String mapName, ProgressDialog progressDialog,
                               DownloadFileDetails downloadFileDetails) {
			super();
			
			this.progressDialog = progressDialog;

			// import download details
			this.downloadFileDetails = downloadFileDetails;

			// initialize other download parameters
			this.fileName = fileName;
			this.url = url;
			this.mapName = mapName;

			// The target path is the maps directory plus the catalogue file name, so an existing
			// file with that name is overwritten.
			this.filePath = Maps2GoApplication.getMapsDirectory() + File.separator + this.fileName;
		}

		
		public void setProgressDialog(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		public void setDownloadingFileDetails(DownloadFileDetails downloadFileDetails) {
			this.downloadFileDetails = downloadFileDetails;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Recorded in the activity so a recreated screen can title the restored dialog with
			// it.
			cachedFileName = this.fileName;
			
			if (progressDialog != null) {
				// show downloading progress dialog
				progressDialog.setTitle(getString(R.string.title_download_map));
				progressDialog.setMessage(String.format(getString(R.string.info_downloading_map), this.fileName));
				progressDialog.show();
			}
			
			if (downloadFileDetails != null) {
				// Marks a download as running for onSaveInstanceState and the restore path.
				downloadFileDetails.setDownloadingMap(true);
			}
		}

		@Override
		protected String doInBackground(String... paths) {
			HttpURLConnection connection = null;
			BufferedInputStream input = null;
			FileOutputStream output = null;
			// A 10,000-byte body read in full blocks gives writes of 4096, 4096 and 1808 bytes,
			// and totalBytes reaches 10000; shorter reads are handled by the partial-write branch.
			byte[] fileData = new byte[1024 * 4];
			int bytesCount = 0;
			int totalBytes = 0;
			try {
				URL url = new URL(this.url);

				connection = (HttpURLConnection) url.openConnection();

				// Any status other than 200 sets an error message and skips the copy, which makes
				// the result FAILURE.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					message = String.format(getString(R.string.error_cannot_download_map_file), fileName,
							connection.getResponseMessage());
				} else {
					
					if (downloadFileDetails != null) {
						// Stored so a restored dialog can set the same maximum.
						downloadFileDetails.setFileSize(connection.getContentLength());
					}

					// progress bar actions are executed on (bg) thread on purpose,
					// but it is not the right way.	
					if (progressDialog != null) {
						progressDialog.setMax(downloadFileDetails.getFileSize());
						progressDialog.setProgress(bytesCount);
					}
					
					output = new FileOutputStream(filePath);
					input = new BufferedInputStream(connection.getInputStream());

					while ((bytesCount = input.read(fileData)) != -1) {

						// check if user canceled map downloading
						if (this.isCancelled()) {
							// Breaking out leaves message null, but a cancelled task gets
							// onCancelled instead of onPostExecute, so this is not treated as a
							// success.
							break;
						}

						// A short read writes only the bytes read; a full buffer is written whole.
						if (bytesCount < fileData.length) {
							output.write(fileData, 0, bytesCount);
						} else {
							output.write(fileData);
						}

						totalBytes += bytesCount;

						// progress bar actions are executed on (bg) thread on purpose,
						// but it is not the right way.	
						if (progressDialog != null) {
							progressDialog.setProgress(totalBytes);
						}
					}
				}
			} catch (Throwable t) {
				// Any error, including a failed connect or write, becomes the failure message.
				message = String.format(getString(R.string.error_cannot_download_map_file), fileName, t.getMessage());				
			} finally {
				// On every path the streams are closed and the connection released, with errors
				// from close ignored.
				if (output != null) {
					try {
						output.close();
					} catch (Throwable t) {
					}
				}

				if (input != null) {
					try {
						input.close();
					} catch (Throwable t) {
					}
				}

				if (connection != null) {
					connection.disconnect();
				}
			}

			// An unset or empty message means the copy finished.
			return message == null || message.length() == 0 ? SUCCESS : FAILURE;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (filePath != null) {
				if (progressDialog != null) {
					progressDialog.setProgress(0);
					progressDialog.setMax(0);
				}

				File targetFile = new File(filePath);
				if (targetFile.exists()) {
					targetFile.delete();
					filePath = null;
				}
			}

			if (downloadFileDetails != null) {
				downloadFileDetails.setDownloadingMap(false);
				downloadFileDetails.setFileSize(0);
			}
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);

			if (filePath != null) {
				if (progressDialog != null) {
					progressDialog.setProgress(0);
					progressDialog.setMax(0);
				}

				File targetFile = new File(filePath);
				if (targetFile.exists()) {
					targetFile.delete();
					filePath = null;
				}
			}

			if (downloadFileDetails != null) {
				downloadFileDetails.setDownloadingMap(false);
				downloadFileDetails.setFileSize(0);
			}
		}
		
		/**
		 * Decides what follows a stored download. If it is the only stored map, it becomes the
		 * active map and the viewer is started; otherwise a viewer that opened this screen is
		 * switched to it.
		 */
		private void progressFurther(final Map map) {
			
			// maps already includes the new map, so a size of 1 means it is the first one, e.g.
			// the first download on a fresh install.
			if (maps == null || maps.size() == 1) {
				// save new map as active map preference
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
						Maps2GoApplication.getAppContext()).edit();
				prefs.putInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, map.getMapId());
				// commit writes the preference synchronously, before the viewer is started.
				prefs.commit();

				// redirect user to OfflineMap activity
				Intent offlineMapViewer = new Intent(getContext(), OfflineMapViewerActivity.class);
				startActivity(offlineMapViewer);
			} else if (Maps2GoApplication.getPreviousActivity() instanceof OfflineMapViewerActivity) {
				// if previously active activity was OfflineMapViewerActivity, handle map change
				final OfflineMapViewerActivity activity = (OfflineMapViewerActivity) Maps2GoApplication
						.getPreviousActivity();
				if (activity != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setActiveMap(map);
							activity.initOverlays();
						}
					});
				}
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.equals(SUCCESS)) {

				// The next visit starts at the base URL.
				lastMapDownloadRootPath = null;

				// hide progress
				if (progressDialog != null) {
					progressDialog.hide();
				}

				final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getContext());
				// Stores the name and path; the listener receives the saved map, whose id is used
				// for the active-map preference.
				databaseHelper.save(new Map(mapName, filePath), new DatabaseHelper.DbResultListener() {

					@Override
					public void OnResult(Object result) {
						if (result != null) {
							final Map map = (Map) result;
							// With maps loaded, the new map is appended under the list's lock;
							// otherwise the whole list is loaded, and it already contains the new
							// map.
							if (maps != null) {
								synchronized (maps) {
									maps.add(map);
									progressFurther(map);
								}
							} else {
								databaseHelper.loadMaps(new DatabaseHelper.DbResultListener() {

									@Override
									public void OnResult(Object result) {
										if (result != null) {
											maps = (List<Map>) result;
											progressFurther(map);
										}
									}

									@Override
									public void onError(Throwable error) {
									}
								});
							}
						}
					}

					@Override
					public void onError(Throwable error) {
						// A failure to store the record is reported with the download error text.
						Maps2GoApplication.showToastOnUiThread(String.format(getString(R.string.error_cannot_download_map_file), fileName,
								error.getMessage()));
					}
				});
			} else {
				if (progressDialog != null) {
					progressDialog.hide();
				}

				// The message set in doInBackground explains the failure.
				Maps2GoApplication.showToastOnUiThread(message);
			}

			// Clears the download flag on both outcomes so a later save does not show the dialog
			// again.
			if (downloadFileDetails != null) {
				downloadFileDetails.setDownloadingMap(false);
				downloadFileDetails.setFileSize(0);
			}

			// Runs on success and failure alike. The database save and the follow-up in
			// progressFurther complete after this call. The screen shown is closed, which is a new
			// instance when this one was recreated during the download.
			Activity current = Maps2GoApplication.getCurrentActivity();
			(current instanceof DownloadMapActivity ? current : DownloadMapActivity.this).finish();
		}
	}
}
