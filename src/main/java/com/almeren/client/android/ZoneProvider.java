/*
 * Supplies zone centroids and mall bounding boxes for the tiles around the current location,
 * reading each tile's JSON from a disk LRU cache or downloading it over HTTP. getCentroids and
 * getMalls both walk TileGrid.tileNames and call loadCentroids or loadMalls for each tile. Each
 * memoizes its combined list in a field until that field is cleared. One cached JSON entry per
 * tile serves both lists, because both parsers read the same document. fetchJson counts failures
 * through recordFailure and, once a subclass reports more than five, caches an empty tile so later
 * passes read it from the cache.
 */
package com.almeren.client.android;

import com.jakewharton.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ZoneProvider {
    /**
     * The coordinate that tile names are derived from; centroids and malls hold memoized results
     * and are null until first loaded.
     */
    protected LocationRecord location;
    /**
     * Opened lazily by getDiskCache and reset to null by deleteCache.
     */
    private DiskLruCache diskCache;
    protected List<double[]> centroids;
    protected List<MallBounds> malls;

    public ZoneProvider() {}

    public abstract void setLocation(LocationRecord location);
    public abstract void setLastZone(Zone zone);
    public abstract Zone getLastZone();
    public abstract void setLastClosest(LocationRecord lastClosest);
    public abstract LocationRecord getLastClosest();
    public abstract void setThreshold(double threshold);
    public abstract double getThreshold();
    public abstract LocationRecord getLocation();
    public abstract File getCacheFile();

    /**
     * Returns null without a location. A timeout on one tile skips the remaining tiles, and the
     * partial list gathered so far is still memoized and returned.
     */
    public List<double[]> getCentroids(boolean shouldDownloadCentroids)
    {
        if (location == null) {
            return null;
        }

        // Runs before the memo check, so cache cleanup can happen on any call, even one that
        // returns the memoized list.
        purgeStaleCache();

        if (centroids == null) {
            List<double[]> results = new ArrayList<>();

            try
            {
                // Centroids from every tile are merged into one list in the order tileNames
                // returns the tiles.
                for (String zoneName : TileGrid.tileNames(location)) {
                    results.addAll(loadCentroids(zoneName, shouldDownloadCentroids));
                }
            }
            catch (TileTimeoutException ex)
            {
                AgentLog.error("ZoneProvider", "connection timeout downloading a tile");
                EventLogger.logModelEventDefault("tile_download_failure", "connection timeout reached. stopping further tiles in this pass");
            }

            centroids = results;
        }

        return centroids;
    }

    /**
     * Same flow as getCentroids, except that tiles missing from the cache are always downloaded.
     */
    public List<MallBounds> getMalls()
    {
        if (location == null) {
            return null;
        }

        purgeStaleCache();

        AgentLog.verbose("ZoneProvider", "zone_s3", String.format(Locale.US, "%b", malls == null));
        if (malls == null) {
            List<MallBounds> results = new ArrayList<>();

            try
            {
                for (String zoneName : TileGrid.tileNames(location)) {
                    results.addAll(loadMalls(zoneName));
                }
            }
            catch (TileTimeoutException ex)
            {
                AgentLog.error("ZoneProvider", "connection timeout downloading a tile");
                EventLogger.logModelEventDefault("tile_download_failure", "connection timeout reached. stopping further tiles in this pass");
            }

            malls = results;
            AgentLog.verbose("ZoneProvider", "number of malls: ", String.format(Locale.US, "%d", malls.size()));
        }

        return malls;
    }

    /**
     * The default hooks do nothing; recordFailure returning 0 means fetchJson never reaches its
     * retry limit in this base class.
     */
    protected void purgeStaleCache() {}

    protected int recordFailure(String tileName) {
        return 0;
    }

    /**
     * Opens the cache at getCacheFile with app version 1, one value per entry and a 1,000,000 byte
     * limit. If opening fails this returns null and the cache methods below skip their work; the
     * open is tried again on the next call.
     */
    protected DiskLruCache getDiskCache()
    {
        if (diskCache == null) {
            try {
                diskCache = DiskLruCache.open(getCacheFile(),1, 1, 1000000);
            } catch (IOException ex) {
                AgentLog.verbose("ZoneProvider", "Unable to get DiskLruCache instance");
            }
        }
        return diskCache;
    }

    /**
     * DiskLruCache.delete closes the cache and removes its files, and clearing the field makes the
     * next getDiskCache open a fresh cache. Nothing is deleted if the cache has not been opened.
     */
    protected void deleteCache() throws IOException
    {
        if(diskCache!= null){
            diskCache.delete();
            diskCache = null;
        }
    }

    List<double[]> loadCentroids(String zoneName, boolean shouldDownloadCentroids) {
        List<double[]> zones = null;

        // Without downloading, an uncached tile yields an empty list and nothing is written to the
        // cache.
        if (!isCached(zoneName)) {
            if (shouldDownloadCentroids) {
                EventLogger.logEvent("zone_s3", zoneName);
                zones = downloadCentroids(zoneName);
            }else {
                zones = new ArrayList<>();
            }
        } else {
            EventLogger.logEvent("zone_cache", zoneName);
            zones = readCachedCentroids(zoneName);
        }

        return zones;
    }

    List<double[]> downloadCentroids(String zoneName) {
        JSONObject json = fetchJson(zoneName);

        // A null from fetchJson means a failed download, which is reported as no centroids.
        return json != null ? parseCentroids(json) : new ArrayList<double[]>();
    }

    List<double[]> readCachedCentroids(String zoneName) {
        JSONObject json = readCachedJson(zoneName);

        return json == null ? new ArrayList<double[]>() : parseCentroids(json);
    }

    /**
     * Expects {"zones": {"centroids": [[lat, lng], ...]}}. An entry that cannot be read is logged
     * and skipped, and a missing key, as in the empty {} cached for a missing tile, gives an empty
     * list.
     */
    List<double[]> parseCentroids(JSONObject json)
    {
        List<double[]> zones = new ArrayList();

        try {
            JSONArray zArray = json.getJSONObject("zones").getJSONArray("centroids");
            JSONArray zone;

            for (int i = 0; i < zArray.length(); ++i) {
                try {
                    zone = zArray.getJSONArray(i);
                    zones.add(new double[] { zone.getDouble(0), zone.getDouble(1) });
                }
                catch (JSONException ex) {
                    AgentLog.error("ZoneProvider", "Could not parse zone centroid", ex);
                }
            }
        }
        catch (JSONException ex) {
            AgentLog.info("ZoneProvider", "Could not parse zone json");
        }
        catch (NullPointerException ex) {
            // Reached when json itself is null.
            AgentLog.verbose("ZoneProvider", "No json to parse");
        }

        return zones;
    }

    List<MallBounds> loadMalls(String zoneName) {
        List<MallBounds> zones = null;

        // Unlike loadCentroids, there is no download switch here.
        if (!isCached(zoneName)) {
            EventLogger.logEvent("zone_s3", zoneName);
            zones = downloadMalls(zoneName);
        } else {
            EventLogger.logEvent("zone_cache", zoneName);
            zones = readCachedMalls(zoneName);
        }

        return zones;
    }

    List<MallBounds> downloadMalls(String zoneName) {
        JSONObject json = fetchJson(zoneName);

        return json != null ? parseMalls(json) : new ArrayList<MallBounds>();
    }

    List<MallBounds> readCachedMalls(String zoneName) {
        JSONObject json = readCachedJson(zoneName);

        return json == null ? new ArrayList<MallBounds>() : parseMalls(json);
    }

    /**
     * Expects {"malls": [{"bbox": [[a, b], [c, d]]}, ...]}, whose four numbers are passed to
     * MallBounds in the order a, b, c, d. Entries that cannot be read are logged and skipped.
     */
    List<MallBounds> parseMalls(JSONObject json)
    {
        List<MallBounds> zones = new ArrayList();

        try {
            JSONArray zArray = json.getJSONArray("malls");
            JSONArray zone;

            for (int i = 0; i < zArray.length(); ++i) {
                try {
                    zone = zArray.getJSONObject(i).getJSONArray("bbox");
                    JSONArray minLatLng = zone.getJSONArray(0);
                    JSONArray maxLatLng = zone.getJSONArray(1);
                    zones.add(new MallBounds(minLatLng.getDouble(0),
                            minLatLng.getDouble(1),
                            maxLatLng.getDouble(0),
                            maxLatLng.getDouble(1)));
                }
                catch (JSONException ex) {
                    AgentLog.error("ZoneProvider", "Could not parse mall details", ex);
                }
            }
        }
        catch (JSONException ex) {
            AgentLog.info("ZoneProvider", "Could not parse malls");
        }
        catch (NullPointerException ex) {
            AgentLog.verbose("ZoneProvider", "No json to parse");
        }

        return zones;
    }

    /**
     * Unchecked, so it passes through loadCentroids and loadMalls unchanged and ends the tile loop
     * in getCentroids or getMalls.
     */
    private static class TileTimeoutException extends RuntimeException {
        public TileTimeoutException(String message, SocketTimeoutException ex) {
            super(message, ex);
        }
    }

    /**
     * Downloads one tile and returns its JSON, or null when the download failed and the retry
     * limit has not been reached. Every non-null result is also written to the cache under the
     * tile name.
     */
    JSONObject fetchJson(String zoneName) {
        String url = ClientConfig.tileUrl + zoneName;
        JSONObject result = null;
        TileTimeoutException timeout = null;
        boolean fail = false;

        AgentLog.verbose("ZoneProvider", "S3 path: ", url);

        HttpURLConnection http = null;

        StringBuilder responseText = new StringBuilder();
        try
        {
            URL connectURL = new URL(url);
            // Sets a JVM-wide property, turning off HTTP connection reuse for every later
            // connection in the process, not just this one.
            System.setProperty("http.keepAlive", "false");

            http = (HttpURLConnection) connectURL.openConnection();
            // Only a two-minute read timeout is set; exceeding it raises the
            // SocketTimeoutException handled below.
            http.setReadTimeout(120000);
            http.setRequestMethod("GET");
            http.connect();
            int responseCode = http.getResponseCode();

            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
                String line;

                while ((line = in.readLine()) != null) {
                    // Lines are joined without their line breaks, which JSON parsing tolerates.
                    responseText.append(line);
                }

                in.close();
            } else if (responseCode == 404 || responseCode == 403) {
                throw new FileNotFoundException("File not found: " + responseCode);
            } else {
                throw new Exception("Response Code " + responseCode);
            }
        }
        catch (SocketTimeoutException ex) {
            fail = true;
            logDownloadFailure(ex.getMessage(), ex.getClass().getSimpleName(), zoneName, url);

            // Held rather than thrown so that the failure bookkeeping and cache write below still
            // run.
            timeout = new TileTimeoutException("Timeout Reached for " + zoneName, ex);
        }
        catch (FileNotFoundException ex) {
            AgentLog.error("ZoneProvider", "File not found: ", zoneName, ex);

            logDownloadFailure(ex.getMessage(), ex.getClass().getSimpleName(), zoneName, url);

            // a missing tile is cached as empty data
            responseText = new StringBuilder("{}");
        }
        catch (Exception ex) {
            fail = true;
            AgentLog.error("ZoneProvider", "Error to download file", zoneName, ex);
            logDownloadFailure(ex.getMessage(), ex.getClass().getSimpleName(), zoneName, url);
        }
        finally
        {
            if (http != null) {
                http.disconnect();
            }
        }

        try
        {
            // After an error nothing is parsed, and nothing is cached unless the retry limit below
            // applies.
            if (!fail) {
                result = new JSONObject(responseText.toString());
            }
        }
        catch (JSONException ex) {
            fail = true;
            AgentLog.error("ZoneProvider", "Error JSON Exception Unable to retrieve file: ", url, ex);
            logDownloadFailure(ex.getMessage(), ex.getClass().getSimpleName(), zoneName, url);
        }

        // fail covers timeouts, unexpected status codes, other exceptions and unparsable bodies,
        // but not 403 or 404.
        if (fail) {
            // With the Android provider, failures 1 to 5 return null and leave the tile uncached.
            // The sixth caches {} and returns an empty object, from which the parsers yield no
            // centroids or malls.
            int retryCount = recordFailure(zoneName);
            if(retryCount > 5) {
                responseText = new StringBuilder("{}");
                result = new JSONObject();

                AgentLog.verbose("ZoneProvider", "Storing empty file, No data found for: ", zoneName);

                logDownloadFailure("Max retries reached. Caching empty data", "retry count " + retryCount, zoneName, url);
            }
        }

        // No result means a failed download and is not cached, so the tile is tried again later.
        if (result != null) {
            writeCache(zoneName, responseText.toString());
        }

        if (timeout != null) {
            // Thrown after the failure has been counted and the cache written, so a timeout also
            // counts toward the retry limit and its empty data is cached on the sixth failure.
            throw timeout;
        }

        return result;
    }

    private void logDownloadFailure(String message, String exceptionType, String zoneName, String url){
        Map<String, String> params = new HashMap<>();
        params.put("tile_download_failure", message);
        params.put("type", exceptionType);
        params.put("tile", zoneName);
        params.put("url", url);

        EventLogger.logModelEvents(params);
    }

    /**
     * Returns null when the cache is unavailable, the tile is absent, or its content cannot be
     * read or parsed; callers turn null into an empty list. Keys are lowercased with Locale.US to
     * match writeCache and isCached.
     */
    JSONObject readCachedJson(String zoneName) {
        JSONObject result = null;

        if (getDiskCache() != null) {
            DiskLruCache.Snapshot cachedItem = null;

            try {
                cachedItem = getDiskCache().get(zoneName.toLowerCase(Locale.US));

                if (cachedItem != null) {
                    InputStream is = cachedItem.getInputStream(0);
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = "";
                        String responseText = "";
                        while ((line = reader.readLine()) != null) {
                            responseText += line;
                        }
                        reader.close();

                        result = new JSONObject(responseText);
                        AgentLog.verbose("ZoneProvider", "Read from cache: ", zoneName);
                    }
                }
            } catch (JSONException ex) {
                AgentLog.error("ZoneProvider", "Error getting zone from cache ", zoneName, ex);
            } catch (IOException ex) {
                AgentLog.error("ZoneProvider", "Error getting zone from cache ", zoneName, ex);
            } catch (Exception ex) {
                AgentLog.error("ZoneProvider", "Error getting file from cache", ex);
            } finally {
                if(cachedItem != null){
                    cachedItem.close();
                }
            }
        }

        return result;
    }

    /**
     * edit returns null while another edit of the same key is open, and then nothing is written.
     * On an IOException the edit is aborted so that no half-written entry is committed.
     */
    private void writeCache(String zoneName, String content) {
        if (getDiskCache() != null){
            DiskLruCache.Editor editTile = null;

            try {
                editTile = getDiskCache().edit(zoneName.toLowerCase(Locale.US));

                if (editTile != null) {
                    BufferedOutputStream bos = new BufferedOutputStream(editTile.newOutputStream(0));
                    // getBytes uses the platform default charset.
                    bos.write(content.getBytes());
                    bos.close();
                    editTile.commit();

                    // Flushing writes the cache journal so the new entry is recorded on disk.
                    getDiskCache().flush();
                    AgentLog.verbose("ZoneProvider", "zone put in cache ", zoneName);
                }
            } catch (IOException ex) {
                AgentLog.error("ZoneProvider", "Error putting zone in cache ", zoneName, ex);
                if (editTile != null) {
                    try {
                        editTile.abortUnlessCommitted();
                    } catch (Exception e) {
                        throw new RuntimeException("Error aborting cache", ex);
                    }
                }
            }
        }
    }

    /**
     * True when a snapshot exists for the lowercased key; the snapshot is closed right away
     * because only its presence matters. An unavailable cache or a read error counts as not
     * cached, which sends loadCentroids and loadMalls down their download path.
     */
    private boolean isCached(String zoneName){
        boolean isCached = false;

        if(getDiskCache() != null){
            DiskLruCache.Snapshot cachedItem = null;
            try{
                cachedItem = getDiskCache().get(zoneName.toLowerCase(Locale.US));

                if (cachedItem != null){
                    isCached = true;
                }
            }catch(IOException ex){
                AgentLog.error("ZoneProvider", "Error getting zone from cache", ex);
            }finally{
                if(cachedItem != null){
                    cachedItem.close();
                }
            }
            AgentLog.info("ZoneProvider", "Zone Key ", zoneName.toLowerCase(Locale.US) + ((isCached)? " in":" NOT in") + " cache");
        }
        return isCached;
    }
}
