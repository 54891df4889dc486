package com.tormetor.applications.android.maps2go.lite;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import java.io.File;

import org.mapsforge.android.AndroidUtils;

/**
 * Holds process-wide static state: the application context, the tracked activities and the cached
 * maps directory path.
 */
public class Maps2GoApplication extends MultiDexApplication {
  
  public static final String   XML_ENCODING = "UTF-8";
  public static final String   XML_INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";
  
  public static final String   KEY_ACTIVE_MAP_ID = "com.tormetor.applications.android.maps2go.ACTIVE_MAP_ID";
  public static final String   KEY_IS_MIGRATED = "com.tormetor.applications.android.maps2go.IS_DATA_MIGRATED";
  
  public static final String   POI_POOL_FILE_EXTENTION = ".poi";
  public static final String   POI_TOMTOM_FILE_EXTENTION = "ov2";
  
  public static String APPLICATION_NAME = "Maps2Go";
  public static final String   MAPS_DIRECTORY_NAME = "maps";
  
  private static Context context;
  private static Activity   currentActivity;
  private static Activity   previousActivity;
  private static String mapsDirectory;

  @Override
  public void onCreate() {
    super.onCreate();
    // Stored statically so code without a Context can reach it through getAppContext; it is null
    // until onCreate runs.
    context = getApplicationContext();
  }

  public static Context getAppContext() {
    return context;
  }
  
  /**
   * Copies the current reference; a later setCurrentActivity does not change the kept one.
   */
  public static void keepPreviousActivity() {
      previousActivity = currentActivity;
  }
  
  public static void forgetPreviousActivity() {
      previousActivity = null;
  }
  
  public synchronized static void setCurrentActivity(Activity activity) {
      currentActivity = activity;
  }
  
  public static Activity getCurrentActivity() {
      return currentActivity;
  }
  
  public static Activity getPreviousActivity() {
      return previousActivity;
  }
  
  /**
   * removes a reference to the given activity on the
   * {@link Maps2GoApplication} if the activity is the current activity
   */
  public static void clearActivity(Activity activity) {
      // Clears only when the given activity is the tracked one, so tearing down an older activity
      // leaves a newer one in place.
      if (currentActivity != null && activity != null && currentActivity.equals(activity)) {
          currentActivity = null;
      }
  }
  
  public static void showToastOnUiThread(final String text) {
      // check if called on UI thread
      if (AndroidUtils.currentThreadIsUiThread()) {
          // on the UI thread the toast can be shown directly
          Context context = getValidContext();
          if (context != null) {
              Toast.makeText(context, text, Toast.LENGTH_LONG).show();
          }
      } else {
          // Off the UI thread the toast is posted through the current activity; with none tracked
          // the text is dropped.
          if (currentActivity != null) {
              currentActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      Context context = getValidContext();
                      if (context != null) {
                          Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                      }
                  }
              });
          }
      }
  }
  
  /**
   * Returns null when neither the application context nor the current activity has resources, so
   * callers must check.
   */
  private static Context getValidContext() {
      Context context = Maps2GoApplication.getAppContext();
      
      // if the application context is missing or has no resources, fall back to the current activity
      if (context == null || context.getResources() == null) {
          context = currentActivity;
          
          // if the referenced current activity is not valid, set context to null
          if ( context == null || context.getResources() == null ) {
              context = null;
          }
      }
      
      return context;
  }
  
  public static String getMapsDirectory() {
      
      // Cached after the first success. If mkdirs fails the field stays null, null is returned and
      // the next call tries again.
      if ( mapsDirectory == null ) {
          Context appContext = getAppContext();
          File baseDir = appContext.getFilesDir();
          // Resolves to <filesDir>/maps in app-private storage.
          String mapsDirPath = baseDir.getAbsolutePath() + File.separator + MAPS_DIRECTORY_NAME;
          
          File file = new File(mapsDirPath);
          
          //if folder doesn't exists, try to create it
          if ( !file.exists() ) {
              
              //check whether the maps folder has been created or not
              if (file.mkdirs()) {
                  //if the folder was created successfully, then set the mapsDirectory
                  mapsDirectory = file.getAbsolutePath();
              }
              
          } else {
              
              //the folder exists, just set it
              mapsDirectory = file.getAbsolutePath();
          }
      }
      
      return mapsDirectory;
  }
}
