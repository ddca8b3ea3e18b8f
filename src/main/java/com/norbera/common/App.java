/*
 * Application subclass that owns process-wide state: the application data, manifest manager and
 * status manager are lazy static singletons reached through static getters. Initializing the class
 * first loads the sqliteX native library. onCreate records the instance and context, builds a
 * release tag for Sentry from the build string and conference id, registers itself to track the
 * last started and resumed activities, and computes the device performance class. startup_bg then
 * runs the heavier setup, which includes copying newer discoverable user and messaging rows into
 * the user profile database.
 */
package com.norbera.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.norbera.common.Manifest.DefinesXml;
import com.norbera.common.Manifest.EPManifest;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Manifest.ManifestManager;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

public abstract class App extends Application implements EPBaseInfoInterface, Application.ActivityLifecycleCallbacks
{
  public static final int PERFORMANCE_CLASS_LOW = 0; // Worse than PERFORMANCE_CLASS_AVERAGE
  public static final int PERFORMANCE_CLASS_AVERAGE = 1;
  public static final int PERFORMANCE_CLASS_HIGH = 2;
  private static final String TAG = "App";

  static
  {
    // Runs once, when the class is initialized, before the first App instance is constructed.
    System.loadLibrary( "sqliteX" );
  }

  private static App mApplication;
  private static Context mContext;

  private static SystemStatusManager mSystemStatusManager;
  private static ManifestManager mManifestManager;
  private static ApplicationData mApplicationData;
  /**
   * Cached result of getDevicePerformanceClass; -1 means it has not been computed yet.
   */
  private static int devicePerformanceClass = -1;

  /**
   * Set by the lifecycle callbacks and never cleared, so they can still point to an activity that
   * has since paused or been destroyed.
   */
  private static Activity lastResumedActivity;
  private static Activity lastStartedActivity;

  {
    // Robolectric creates the manifest's receivers (EPConnectDataMgr reads App.data()) before onCreate.
    App.mApplication = this;
  }

  @Override
  public void onCreate( )
  {
    super.onCreate( );
    // The application context is cached here so that getAppContext can return it directly.
    App.mApplication = this;
    App.mContext = this.getApplicationContext( );

    // Spaces become dashes and newlines are dropped before the split; with exactly four parts the
    // second one is the tag, e.g. "a b-c d" becomes "a-b-c-d" with tag "b"; otherwise the whole
    // string is the tag.
    String versionName = data( ).getBuildString( ).replace( " ", "-" );
    versionName = versionName.replace( "\n", "" );
    String[] split = versionName.split( "-" );
    String tag = versionName;

    if( split.length == 4 )
    {
      tag = split[1];
    }

    String confIdOrParentConfId;

    // Event builds report the parent conference id from the defines; all other builds use the
    // current conference id.
    if( data( ).defines( ).isEvent( ) == true )
    {
      confIdOrParentConfId = data( ).getDefine( "EP_PARENT_CONFID" );
    }
    else
    {
      confIdOrParentConfId = data( ).getCurrentConfid( );
    }

    String release = "9.3.8-" + confIdOrParentConfId + "-" + tag;

    SentryAndroid.init( this, options ->
    {
      options.setDsn( "" );
      options.setRelease( release );
      options.setAnrEnabled( true );
    } );

    // Registering itself makes the onActivity methods below receive callbacks for every activity
    // in this app.
    registerActivityLifecycleCallbacks( this );

    // Called only for its side effect of computing and caching the class early.
    getDevicePerformanceClass( );
  }

  public void startup( ) { }

  public static void startup_bg( Context context )
  {
    // The language is set before EPLocal.init, and the discoverable data is updated before the
    // subclass startup hook runs.
    EPLocal.SetLanguage( EPUtility.GetLocalForAtivLocal( ) );
    EPLocal.init( );
    getApp( ).UpdateDiscoverableData( context );
    getApp( ).startup( );
    App.data( ).getBackgroundMgr( );
    new DefinesXml( "./defines_0.xml", "defines" ).Open( );
    App.getManifest( );
  }

  public void UpdateDiscoverableData( Context context )
  {
    long t1 = System.currentTimeMillis( );
    long tsDisc = 0;

    try
    {
      // A missing or non-numeric stored timestamp ends the sync here.
      tsDisc = Long.parseLong( UserProfile.GetLastTsDisc( ) );
    }
    catch( NumberFormatException e )
    {
      return;
    }

    String courseVer = getManifest( ).getManifestVersion( );
    int version = Integer.parseInt( courseVer );

    // With a version of 0 or less there is no course database to read.
    if( version > 0 )
    {
      NorbeRaDatabase db = new NorbeRaDatabase( null, "course_" + courseVer + ".jet", false );
      if( db.OpenFile( ) == true )
      {
        String lastUpdatedStr = db.GetValue( "SELECT value FROM defines WHERE name='DISCOVERABLE_DATA_LAST_UPDATED' " );

        if( !lastUpdatedStr.isEmpty( ) )
        {
          long lastUpdated;

          try
          {
            lastUpdated = Long.parseLong( lastUpdatedStr );
          }
          catch( NumberFormatException e )
          {
            db.close( );
            return;
          }

          // The copy runs only when the course data is newer than the last synced timestamp, so
          // later startups do nothing until the course changes.
          if( lastUpdated > tsDisc )
          {
            String userDbPath = FilesUtil.getDir() + "/userprofile.db";
            File file = new File( userDbPath );
            if( file.exists() == true )
            {
              NorbeRaDatabase userdb = new NorbeRaDatabase( null, "userprofile.db", false );
              if( userdb.OpenFile( ) == true )
              {
                String userId = userdb.GetValue( "SELECT val FROM userprofile WHERE eptable='user' AND type='id' AND idx='0'" );

                String courseDbPath = FilesUtil.getDir()+"/course_"+version+".jet";
                // Attaching the course database lets the INSERT ... SELECT statements below read
                // course.user and course.messaging directly.
                userdb.Execute( "ATTACH DATABASE '" + courseDbPath + "' AS course" );

                userdb.Execute( "DELETE FROM user;" );

                String delMessagingQuery = "DELETE FROM messaging";

                // The current user's messaging rows are kept, matched by the id read above; with
                // no id, every messaging row is deleted before the copy.
                if( !userId.isEmpty( ) )
                {
                  delMessagingQuery = "DELETE FROM messaging" + " WHERE userid<>'" + userId + "';";
                }

                userdb.Execute( delMessagingQuery );

                userdb.Execute( "INSERT INTO user (confid, userid, first, last, image, name, state) SELECT confid, userid, first, last, image, name, state FROM course.user" );
                userdb.Execute( "INSERT INTO messaging (confid, userid, eptable, tid, ts, val) SELECT confid, userid, eptable, tid, ts, val FROM course.messaging" );

                // Storing lastUpdated makes the next call skip the copy until the course timestamp
                // goes up.
                UserProfile.SetLastTsDisc( Long.toString( lastUpdated ) );

                long t4 = System.currentTimeMillis( );
                LogUtil.i( TAG, "UpdateDiscoverableData: " + ( t4 - t1 ) + "ms" );

                userdb.close( );
              }
            }
          }
        }
        db.close( );
      }
    }
  }

  public static Context getAppContext( )
  {
    if( mContext == null )
    {
      // Falls back to the instance's context when called before onCreate has cached it.
      mContext = getApp( ).getApplicationContext( );
    }

    return mContext;
  }

  public static App getApp( )
  {
    return App.mApplication;
  }

  /**
   * Synchronized lazy creation, so concurrent callers share one instance.
   */
  public static synchronized SystemStatusManager getSystemStatusManager( )
  {
    if( App.mSystemStatusManager == null )
    {
      App.mSystemStatusManager = SystemStatusManager.getManager( );
    }

    return App.mSystemStatusManager;
  }

  public static synchronized ManifestManager getManifestManager( )
  {
    if( App.mManifestManager == null )
    {
      App.mManifestManager = new ManifestManager( );
    }

    return App.mManifestManager;
  }

  public static EPManifest getManifest( )
  {
    return App.getManifestManager( ).getManifest( );
  }

  public static synchronized ApplicationData data( )
  {
    if( App.mApplicationData == null )
    {
      App.mApplicationData = new ApplicationData( App.getAppContext( ) );
    }

    return App.mApplicationData;
  }

  public static void resetData( )
  {
    // The next data() or getManifestManager() call builds fresh instances; the status manager is
    // kept.
    App.mApplicationData = null;
    App.mManifestManager = null;
  }

  public static int getDevicePerformanceClass( )
  {

    if( App.devicePerformanceClass == -1 )
    {
      App.devicePerformanceClass = Build.VERSION.MEDIA_PERFORMANCE_CLASS;
      int cores = Runtime.getRuntime( ).availableProcessors( );
      ActivityManager activityManager = ( ActivityManager ) App.getAppContext( ).getSystemService( Context.ACTIVITY_SERVICE );
      int memoryClass = activityManager.getMemoryClass( );
      int totalFreq = 0;
      int freqCount = 0;


      for( int i = 0; i < cores; i++ )
      {
        try
        {
          // Each core's maximum frequency is read in kHz and divided down to MHz; a core whose
          // file cannot be read or parsed is skipped and not counted.
          RandomAccessFile reader = new RandomAccessFile( String.format( Locale.ENGLISH, "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", i ), "r" );
          String line = reader.readLine( );
          if( line != null )
          {
            totalFreq += Integer.parseInt( line ) / 1000;
            freqCount++;
          }
          reader.close( );
        }
        catch( Throwable e )
        {
        }
      }

      // Rounded-up average, e.g. 2000000 and 2200000 kHz give 2100 MHz; the result is -1 when no
      // core could be read, which counts as below 2100 in the test below.
      int freqAverage = ( freqCount != 0 ) ? ( int ) Math.ceil( ( float ) totalFreq / freqCount ) : -1;

      // LOW needs both an average under 2100 MHz and a memory class under 200; a faster CPU or a
      // larger memory class gives HIGH, e.g. 2100 MHz is HIGH.
      if( freqAverage < 2100 && memoryClass < 200 )
      {
        App.devicePerformanceClass = PERFORMANCE_CLASS_LOW;
      }
      else
      {
        App.devicePerformanceClass = PERFORMANCE_CLASS_HIGH;
      }
    }

    return App.devicePerformanceClass;
  }

  /**
   * Returns the last resumed activity, which stays set after that activity pauses.
   */
  public static Activity getCurrentActivity( ) { return lastResumedActivity; }

  @Override
  public void onActivityCreated( Activity activity, Bundle savedInstanceState ) { }

  @Override
  public void onActivityStarted( Activity activity )
  {
    Log.i( "Tracking Activity Started", activity.getLocalClassName( ) );
    lastStartedActivity = activity;
  }

  @Override
  public void onActivityResumed( Activity activity )
  {
    Log.i( "Tracking Activity Resumed", activity.getLocalClassName( ) );
    lastResumedActivity = activity;
  }

  @Override
  public void onActivityPaused( Activity activity ) { }

  @Override
  public void onActivityStopped( Activity activity ) { }

  @Override
  public void onActivitySaveInstanceState( Activity activity, Bundle outState ) { }

  @Override
  public void onActivityDestroyed( Activity activity ) { }
}
