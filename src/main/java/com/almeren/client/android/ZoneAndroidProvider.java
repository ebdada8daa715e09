/*
 * Backs the zone provider with Android SharedPreferences and app-private files. The last zone,
 * threshold and closest centroid are written to preferences, while the location and centroid list
 * live only in memory. Tile download failures are counted per tile in preferences. purgeStaleCache
 * clears the disk cache and those counts when more than ten hours have passed since the last
 * purge.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class ZoneAndroidProvider extends ZoneProvider {
    private Context context;
    private SharedPreferences prefs;

    public ZoneAndroidProvider(Context context) {
        AgentLog.debug("ZoneAndroidProvider", "create new zone android provider");
        this.context = context;
        // All zone preferences share this one private file, and commit() is used throughout, so
        // each write finishes before the call returns.
        this.prefs = context.getSharedPreferences("placed_zone_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void setLocation(LocationRecord location)
    {
        // Compared by reference: a new record with the same coordinates still drops the memoized
        // centroids. The malls list is left as it is.
        if(location != this.location){
            this.centroids = null;
        }
        this.location = location;
    }

    @Override
    public void setLastZone(Zone zone)
    {
        prefs.edit().putString("pref_last_zone", zone.toString()).commit();
    }

    @Override
    public Zone getLastZone()
    {
        String str = prefs.getString("pref_last_zone", null);
        // Zone.valueOf throws IllegalArgumentException if the stored text does not name a Zone
        // constant.
        return (str == null ? Zone.UNKNOWN : Zone.valueOf(str));
    }

    @Override
    public void setLastClosest(LocationRecord last)
    {
        LocationStats.saveLocation(context, "placed_zone_prefs", "pref_last_closest", last);
    }

    @Override
    public LocationRecord getLastClosest()
    {
        return LocationStats.loadLocation(context, "placed_zone_prefs", "pref_last_closest");
    }

    @Override
    public void setThreshold(double threshold)
    {
        // Stored as a float, so the double threshold loses precision on the way back.
        prefs.edit().putFloat("pref_zone_thresh", (float) threshold).commit();
    }

    @Override
    public double getThreshold()
    {
        // The -1 default when nothing is stored makes needsRefresh report true on first use.
        return prefs.getFloat("pref_zone_thresh", -1);
    }

    @Override
    public LocationRecord getLocation()
    {
        return location;
    }

    @Override
    public File getCacheFile()
    {
        String rootDir = context.getFilesDir().getPath();
        return new File(rootDir + File.separator + "p_zone");
    }

    /**
     * Milliseconds in one hour, the unit System.currentTimeMillis uses.
     */
    private static final long ONE_HOUR = 1000 * 60 * 60;
    @Override
    protected void purgeStaleCache()
    {
        long now = System.currentTimeMillis();
        long then = prefs.getLong("pref_last_purge", 0);

        // A missing timestamp reads as 0, so the first call purges; after that, more than ten
        // hours must pass before the next purge.
        if (now - then > (ONE_HOUR * 10)) {
            try {
                deleteCache();
                AgentLog.verbose("ZoneAndroidProvider", "Purged Cache");
            } catch (IOException ex) {
                AgentLog.error("ZoneAndroidProvider", "Unable to purge cache", ex);
            }

            // Runs even if deleting the cache failed, so the timestamp advances and the failure
            // counts reset anyway.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("pref_last_purge", now);
            for (String zone : getFailedZones()) {
                editor.remove("fail_" + zone);
            }

            editor.remove("pref_failed_zones_compat");
            editor.remove("pref_failed_zones");
            editor.commit();
        } else {
            AgentLog.verbose("ZoneAndroidProvider", "Cache purging not needed");
        }
    }

    @Override
    protected int recordFailure(String tileName)
    {
        int failCount = 0;

        if (!TextUtils.isEmpty(tileName)) {
            // Lowercased and stripped of spaces so that differently written names count toward the
            // same tile.
            tileName = tileName.toLowerCase().replace(" ", "");

            Set<String> fails = getFailedZones();
            String key = "fail_" + tileName;
            // Returns the new count, for example 6 on the sixth failure, which fetchJson compares
            // with its retry limit.
            failCount = prefs.getInt(key, 0) + 1;
            fails.add(tileName);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, failCount);

            // Before Honeycomb there is no putStringSet, so the set is stored as one comma-joined
            // string that getFailedZones splits again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                editor.putString("pref_failed_zones_compat", TextUtils.join(",", fails));
            } else {
                editor.putStringSet("pref_failed_zones", fails);
            }

            editor.commit();
        }

        return failCount;
    }

    private Set<String> getFailedZones()
    {
        Set<String> fails;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            fails = new HashSet<>();
            String existing = prefs.getString("pref_failed_zones_compat", "");
            for (String name : TextUtils.split(existing, ",")) {
                name = name.trim();
                if (name.length() > 0) {
                    fails.add(name);
                }
            }
        } else {
            // The returned set belongs to SharedPreferences and must not be changed in place, so
            // recordFailure adds to a copy and then writes that back.
            fails = new HashSet<>(prefs.getStringSet("pref_failed_zones", new HashSet<String>()));
        }

        return fails;
    }
}
