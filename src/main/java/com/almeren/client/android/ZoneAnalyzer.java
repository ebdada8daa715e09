/*
 * Classifies the current location as commercial, residential or unknown by its distance to the
 * nearest centroid, and separately tests whether the location lies inside any mall bounding box.
 * determineZone, needsRefresh, findClosestCentroid and isInMall each throw
 * IllegalArgumentException until setProvider has supplied a ZoneProvider, which holds the
 * location, centroids, malls and saved state. determineZone asks needsRefresh whether the saved
 * closest centroid and threshold still cover the current location, and recomputes only if they do
 * not. It then writes the zone, threshold and closest centroid back to the provider. Inputs and
 * results go to EventLogger when ClientConfig.logModelEnabled is set.
 */
package com.almeren.client.android;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ZoneAnalyzer {
    private ZoneProvider provider;

    public ZoneAnalyzer() {
    }

    public void setProvider(ZoneProvider provider)
    {
        this.provider = provider;
    }

    /**
     * shouldDownloadCentroids is passed down to the provider; when false, tiles missing from the
     * disk cache contribute no centroids instead of being fetched.
     */
    public Zone determineZone(boolean shouldDownloadCentroids)
    {
        if (provider == null) {
            throw new IllegalArgumentException("You must provide a provider!");
        }

        Zone zone;

        // Stay null and -1 when no refresh happens; logZoneDetails reports the -1 as n/a.
        LocationRecord lastClosest = null;
        double distanceFromLast = -1;
        LocationRecord location = provider.getLocation();
        if (location == null) {
            AgentLog.verbose("ZoneAnalyzer", "Location is null returning UNKNOWN");
            logZoneDetails(Zone.UNKNOWN, -1, null, null);
            zone = Zone.UNKNOWN;
        }else{
            double distanceThresh = 0;

            // Starts from the saved zone so that, when needsRefresh is false, the previous
            // classification is returned unchanged.
            zone = provider.getLastZone();
            if(needsRefresh()){
                lastClosest = findClosestCentroid(shouldDownloadCentroids);
                if(lastClosest == null) {
                    // Returns before anything is saved or logged, so the provider keeps its
                    // previous zone, threshold and closest centroid.
                    return Zone.UNKNOWN;
                }
                // The centroid was picked by chordDistance in findClosestCentroid, but the
                // distance classified here comes from LocationStats.distanceBetween.
                distanceFromLast = LocationStats.distanceBetween(location, lastClosest);
                // ClientConfig.maxLocationsPerRequest serves as the commercial radius and
                // ClientConfig.batchSize as the residential bound. The threshold chosen in each
                // branch is how far the device may move from this centroid before needsRefresh
                // asks again.
                if (distanceFromLast <= ClientConfig.maxLocationsPerRequest) {
                    AgentLog.verbose("ZoneAnalyzer", "distance within ZC");
                    zone = Zone.COMMERCIAL;
                    // Inside the commercial radius the stored threshold is the radius itself.
                    distanceThresh = ClientConfig.maxLocationsPerRequest;
                }else if(distanceFromLast >= ClientConfig.batchSize){
                    AgentLog.verbose("ZoneAnalyzer", "distance greater/equal to ZR");
                    zone = Zone.RESIDENTIAL;
                    // Example: with a residential bound of 500 and a distance of 800, the
                    // threshold is 300.
                    distanceThresh = distanceFromLast - ClientConfig.batchSize;
                }else{
                    AgentLog.verbose("ZoneAnalyzer", "distance between ZC and ZR");
                    zone = Zone.UNKNOWN;
                    // The threshold is the gap to the nearer bound; with bounds of 100 and 500 and
                    // a distance of 200 it is min(100, 300) = 100.
                    distanceThresh = Math.min((distanceFromLast - ClientConfig.maxLocationsPerRequest), (ClientConfig.batchSize - distanceFromLast));
                }

                AgentLog.verbose("ZoneAnalyzer", "new distanceThresh: ", distanceThresh);
                AgentLog.verbose("ZoneAnalyzer", "new distance from closest point: ", distanceFromLast);
            }

            AgentLog.verbose("ZoneAnalyzer", "Zone: ", zone);
            provider.setLastZone(zone);
            provider.setThreshold(distanceThresh);
            provider.setLastClosest(lastClosest);

            logZoneDetails(zone, distanceFromLast, lastClosest, location);
        }
        return zone;
    }

    /**
     * Returns true when there is no saved closest centroid, when the saved threshold is negative
     * (the Android provider returns -1 when none is stored), or when the location has moved
     * farther from that centroid than the threshold. With a saved centroid but no current location
     * the distance stays 0, so the result is false unless the threshold is negative.
     */
    public boolean needsRefresh()
    {
        if (provider == null) {
            throw new IllegalArgumentException("You must provide a provider!");
        }

        LocationRecord current = provider.getLocation();
        LocationRecord lastClosest = provider.getLastClosest();
        double thresh = provider.getThreshold();

        double distanceFromClosest = 0;
        if(lastClosest != null && current != null) {
            distanceFromClosest = LocationStats.distanceBetween(current, lastClosest);
        }

        return (lastClosest == null || thresh < 0 || distanceFromClosest > thresh);
    }

    /**
     * Returns null when the provider yields no centroids. Otherwise it returns a new record
     * holding only the latitude and longitude of the nearest one. chordDistance values are only
     * compared, never returned.
     */
    public LocationRecord findClosestCentroid(boolean shouldDownloadCentroids)
    {
        if (provider == null) {
            throw new IllegalArgumentException("You must provide a provider!");
        }

        List<double[]> centroids = provider.getCentroids(shouldDownloadCentroids);
        if (centroids == null || centroids.isEmpty()) {
            return null;
        }

        LocationRecord current = provider.getLocation();
        double cLat = current.getLatitude();
        double cLng = current.getLongitude();
        // -1 marks that no centroid has been seen yet, so the first centroid is taken as the
        // closest.
        double distance = -1;
        double[] closest = null;

        for(double[] centroid : centroids){
            // Each centroid is a {latitude, longitude} pair, as built by parseCentroids.
            double dist = LocationStats.chordDistance(cLat, cLng, centroid[0], centroid[1]);
            // Strict less-than keeps the earlier centroid when two are equally close.
            if(distance == -1 || dist < distance){
                distance = dist;
                closest = centroid;
            }
        }

        LocationRecord record = new LocationRecord();
        record.setLatitude(closest[0]);
        record.setLongitude(closest[1]);
        return record;
    }

    /**
     * Returns true when the current location lies strictly inside at least one mall box; a point
     * exactly on an edge counts as outside. The loop does not stop at a hit, so every box's result
     * is recorded in eventParams.
     */
    public boolean isInMall(){
        Map<String, String> eventParams = new HashMap<String, String>();
        AgentLog.verbose("ZoneAnalyzer", "mall_test, has mZoneProvider: ", (provider != null));
        if (provider == null) {
            throw new IllegalArgumentException("You must provide a provider!");
        }

        LocationRecord current = provider.getLocation();

        // Logs the same UNKNOWN details as determineZone does for a missing location, but the
        // eventParams gathered here are not sent.
        if (current == null){
            eventParams.put("current_location", "null");
            AgentLog.verbose("ZoneAnalyzer", "Location is null returning UNKNOWN");
            logZoneDetails(Zone.UNKNOWN, -1, null, null);
            return false;
        }

        eventParams.put("current_location", String.format(Locale.US, "location: %f,%f @ %d", current.getLatitude(), current.getLongitude(), current.getTime()));
        AgentLog.verbose("ZoneAnalyzer", "mall_test", String.format(Locale.US, "location: %f,%f", current.getLatitude(), current.getLongitude()));

        List<MallBounds> malls = getMalls();
        eventParams.put("number_of_malls",String.format(Locale.US, "number of malls = %d", malls.size()));
        AgentLog.verbose("ZoneAnalyzer", "mall_test", String.format(Locale.US, "number of malls = %d", malls.size()));

        boolean inMall = false;
        for (MallBounds bounds : malls){
            Boolean inMallLoop = false;

            inMallLoop = current.getLatitude() > bounds.minLat && current.getLatitude() < bounds.maxLat &&
                    current.getLongitude() > bounds.minLng && current.getLongitude() < bounds.maxLng;

            // Keyed by the formatted bounds, so two malls with identical boxes share one entry and
            // the later result overwrites the earlier.
            eventParams.put(String.format(Locale.US, "in mall %f, %f, %f, %f",bounds.minLat, bounds.minLng, bounds.maxLat, bounds.maxLng), inMallLoop.toString());
            if (inMallLoop){
                inMall = true;
            }
        }
        eventParams.put("result",inMall+"");
        if(ClientConfig.logModelEnabled) {
            EventLogger.logModelEvents(eventParams);
        }
        return inMall;
    }

    private List<MallBounds> getMalls() {
        return provider.getMalls();
    }

    /**
     * Sends the zone, distance and both locations as one model event; a negative distance is
     * reported as n/a and a null location as none.
     */
    private void logZoneDetails(Zone zone, double distance, LocationRecord lastClosest, LocationRecord current){
        if(ClientConfig.logModelEnabled) {
            Map<String, String> logParams = new HashMap<String, String>();

            logParams.put("zone", zone.toString());
            if (distance >= 0) {
                logParams.put("distance", Double.toString(distance));
            } else {
                logParams.put("distance", "n/a");
            }

            if (lastClosest != null) {
                logParams.put("closest_location", lastClosest.getLatitude() + "," + lastClosest.getLongitude());
            } else {
                logParams.put("closest_location", "none");
            }

            if (current != null) {
                logParams.put("current_location", current.getLatitude() + "," + current.getLongitude());
            } else {
                logParams.put("current_location", "none");
            }

            EventLogger.logModelEvents(logParams);
        }
    }
}
