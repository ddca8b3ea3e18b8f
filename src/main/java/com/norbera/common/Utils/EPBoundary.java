package com.norbera.common.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.norbera.common.App;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;

import java.util.ArrayList;

/**
 * Parses a location URN into a circular geofence (centre, radius in metres, whether the alert
 * fires inside or outside, and an optional duration) and tests the device's last known position
 * against it. inRegion picks the newer of the last GPS and network fixes and compares its distance
 * to the radius, widened or narrowed by the fix's reported accuracy. isActive then adds duration
 * gating, using the user profile's record of when this boundary's id was first notified. Fields
 * keep their defaults when parts fail to parse: 999 marks an unset coordinate, the radius is 1.0,
 * the alert is inside, and the duration is -1.
 */
public class EPBoundary {
    private static final String TAG = "EPBoundary";
    private String mId = null;
    private String mType = null;
    private final String TYPE_GPS = "gps";
    /**
     * 999 lies outside every valid latitude and longitude, so getLocation uses it as a marker for
     * "not parsed".
     */
    private double mLatitude = 999;
    private double mLongitude = 999;
    private float mRadius = (float)1.0;
    private boolean mInside = true;
    /**
     * Milliseconds; a negative value means notify every time in region, and 0 means never notify
     * (see isActive).
     */
    private int mDuration = -1;

    private final String[] perms = {"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Only URNs with the location prefix are parsed; any other URN leaves every default in place,
     * with mType still null, and a null id leaves mId null.
     */
    public EPBoundary(String urn, String id) {
        // urn:norbera:[eventid]:location:[type]:[latitude,longitude]:[radius]:[inside_outside]:[duration]
        if (urn.startsWith("urn:norbera:all:location:")) {
            if (id != null) mId = id;
            ArrayList<String> substrings = new ArrayList<String>();
            boolean parse = EPUtility.ParseURN(urn, "location", "gps", substrings);
            if (parse) {
                mType = TYPE_GPS;
                // Expected parts in order: "lat,lon", radius, "inside" or "outside", and an
                // optional fourth duration in minutes.
                if (substrings.size() >= 3) {
                    if (substrings.get(0) != null) {
                        String[] latlon = substrings.get(0).split(",");
                        try {
                            mLatitude = Double.valueOf(latlon[0]);
                        } catch (NumberFormatException e) {
                            LogUtil.e(TAG, "Invalid latitude: " + mLatitude);
                        }
                        try {
                            mLongitude = Double.valueOf(latlon[1]);
                        } catch (NumberFormatException e) {
                            LogUtil.e(TAG, "Invalid longitude: " + mLongitude);
                        }
                        if (substrings.get(1) != null) {
                            try {
                                mRadius = Float.valueOf(substrings.get(1));
                            } catch (NumberFormatException e) {
                                LogUtil.e(TAG, "Invalid radius: " + mRadius);
                            }
                        }
                        if (substrings.get(2) != null) {
                            if (substrings.get(2).equals("inside")) {
                                mInside = true;
                            } else if (substrings.get(2).equals("outside")) {
                                mInside = false;
                            } else {
                                LogUtil.e(TAG, "Invalid inside/outside: " + substrings.get(2) + "(" + urn);
                            }
                        }
                    }
                    if (substrings.size() > 3) {
                        if (substrings.get(3) != null) {
                            // Example: "15" minutes becomes 15 × 60 × 1000 = 900000 ms.
                            try {
                                // duration is expressed in minutes, get it in milliseconds
                                mDuration = Integer.valueOf(substrings.get(3)) * 60 * 1000;
                            } catch (NumberFormatException e) {
                                LogUtil.e(TAG, "Invalid duration: " + mDuration);
                            }
                        }
                    }
                } else {
                    LogUtil.e(TAG, "URN is not a location type URN: " + urn);
                }
            }
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Location getLocation() {
        Location location = new Location("");
        // Coordinates still at the 999 marker are not applied, so the Location keeps its own
        // values for them.
        if (mLatitude != 999) {
            location.setLatitude(mLatitude);
        }
        if (mLongitude != 999) {
            location.setLongitude(mLongitude);
        }
        return location;
    }

    public float getRadius() {
        return mRadius;
    }

    public boolean getInside() {
        return mInside;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * True means the alert condition holds: inside for an inside alert, outside for an outside
     * alert. The result is false when permission is missing, no fix exists, the fix has no or zero
     * accuracy, or any exception occurs.
     */
    public boolean inRegion() {
        // Are we inside or outside the region?
        if (LocationUtil.locationPermissionGranted()) {
            LocationManager locationManager = (LocationManager)App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                android.location.Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                android.location.Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                long gpsLocationTime = 0;
                if (null != gpsLocation)
                    gpsLocationTime = gpsLocation.getTime();

                long networkLocationTime = 0;
                if (null != networkLocation)
                    networkLocationTime = networkLocation.getTime();

                android.location.Location location = null;
                // The newer fix wins; equal times, including both missing (0 - 0), choose the
                // network fix, which may be null.
                if (0 < gpsLocationTime - networkLocationTime)
                    location = gpsLocation;

                else
                    location = networkLocation;

                if (location != null && location.hasAccuracy() && location.getAccuracy() != 0.0) {
                    float locationDistance = location.distanceTo(getLocation());
                    // Example: with radius 100 m, distance 60 m and accuracy 30 m, an inside alert
                    // passes (60 + 30 < 100); an outside alert needs a distance above 130 m.
                    float locationAccuracy = location.getAccuracy();
                    LogUtil.i(TAG, "Alert Radius =      " + mRadius + " m");
                    LogUtil.i(TAG, "Alert Type Inside = " + mInside);
                    LogUtil.i(TAG, "Location Distance = " + locationDistance + " m");
                    LogUtil.i(TAG, "Location Accuracy = " + locationAccuracy + " m");
                    // if alert is inside and the distance from the location, plus the accuracy
                    //   is less than the radius and therefore inside the region
                    // if alert is outside and the distance from the location, minus the accuracy
                    //   is greater than the radius and therefore outside the region
                    if ((mInside && (locationDistance + locationAccuracy < mRadius)) ||
                            (!mInside && (locationDistance > (mRadius + locationAccuracy)))) {
                        LogUtil.i(TAG, "Alert Determined to be inside boundary");
                        return true;
                    } else {
                        LogUtil.i(TAG, "Alert Determined to be outside boundary");
                    }
                }
            }
            catch (Exception ev) {
                LogUtil.e(TAG, "Error: Unable to determine distance: " + ((ev.getLocalizedMessage() == null) ? "" : ev.getLocalizedMessage()));
            }
        }
        return false;
    }

    /**
     * True only for a gps-type boundary whose region test passes and whose duration rule still
     * allows notifying.
     */
    public boolean isActive() {
        // Are we in an active alert that should be shown?
        if (inRegion()) {
            if (mType.equals(TYPE_GPS)) {
                // If a duration is set, only notify while within the duration
                // since the alert was first fired.
                if (mDuration > 0) {
                    UserProfile userProfile = App.data().getUserProfile();
                    // Seconds since this id was first marked notified; 0 is treated as never
                    // notified, so the first firing records it and then passes the check below.
                    long secAgo = UserProfileHelper.notifiedSecAgo(userProfile, mId);
                    if (secAgo == 0) {
                        // if secAgo is 0, then we have never fired the notification
                        // add mId to fired notification list
                        UserProfileHelper.markNotified(userProfile, mId);
                    }
                    // Example: a duration of 600000 ms with secAgo 300 gives 300000, still below
                    // it, so true; at secAgo 600 the values are equal, so false.
                    if (mDuration > (1000 * secAgo)) {
                        // we should continue to notify even though we have notified before
                        return true;
                    } else {
                        // the duration has passed, stop notifying
                        return false;
                    }
                } else if (mDuration == 0) {
                    return false;
                } else {
                    // notify every time we are inside the region
                    return true;
                }
            }
        }
        return false;
    }
}
