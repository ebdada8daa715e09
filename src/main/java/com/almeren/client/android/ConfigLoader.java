package com.almeren.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.jakewharton.DiskLruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigLoader {

	private static final String TAG = ConfigLoader.class.getSimpleName();

	private static class GeometryException extends Exception {
		public GeometryException(Exception cause) {
			super(cause);
		}
	};
	
	// Config params are looked up by upper-cased attribute name
	enum ConfigParam {
		A, 		// location age
		C, 		// callback interval
		F, 		// fence interval
		G, 		// gps interval
		S, 		// scan interval
		T, 		// tile refresh
		V, 		// search radius
		L, 		// location sample count
		NBM,
		CSI, 	// config sync interval
		RSP,
		WIFI, 	// wifi data enabled
		WIFI_INT,// wifi interval
		FB, 	// facebook enabled
		MSI,
		SCCRL,
		HFW,	// High Frequency Window
		R,
		D,
		D_H,
		S_MAX,
		HFW_CON,// Conservative mode
		HFW_PRE,// Precise mode
		HW,	// Enable/disable hardware ids
		MS,	// Enable/disable motion sensors
		LM,	// Enable/disable Log Model
		MM,	// Enable/disable Mall Mode
		PL,	// Enable/disable Passive Location
		SIG_PLACE,
		CA,	// Enable/disable Cell Aware
		AT,
		SS, // Sensor Sample Interval
		ESS, /// Enable/disable ess
		SZC, // Sense Zone Cache
		SZR, // Sense Zone Refresh
		SM, // signal monitor
		WT, // wifi tier
		SAI,  // use activity
		EZ,   // Use Zoning
		ALA,
		PH,
		RBL,
		DUI, // Device Update Interval
		RDI, // Restrict Device IDs
		IMP, // Foreground impression pings
		IMP_URL, // Url for impression pings
		IMP_INT, // Interval for sending impression pings
		GEO;  // Geometry file url
	};
	
	/**
	 * Set from the GEO config param; when true the geometry files are synced after loading the config.
	 */
	private static boolean geoEnabled = false;
	
	public static boolean loadClientConfig(Context context) {
		boolean loaded = true;
		try {

			final UserProfile profile = new ServerApi(AgentStore.getInstance(context)).getClientConfig();
			if(profile == null)
				return false;
			
			List<Attribute> attList = profile.getAttributes();
			if ((null == attList) || (0 == attList.size())) { // No attributes
				AgentLog.logInfo("No configuration found for user");
			} else { // We have attributes
				boolean hasGeoAttribute = false;
				for(int i=0; i < attList.size(); i++) {
					String name = null;
					try {
						final Attribute att = attList.get(i);
						name = att.getName();						
						// The lookup is case-insensitive on the server side only because the name
						// is upper-cased here; a null name throws NullPointerException, which is
						// not caught by this loop and aborts the remaining attributes through the
						// outer catch.
						final ConfigParam param = ConfigParam.valueOf(name.toUpperCase());
						if (ConfigParam.GEO == param) {
							hasGeoAttribute = true;
						}
						// A value that is not a number makes Long.parseLong throw
						// NumberFormatException, a subclass of IllegalArgumentException, so it is
						// logged as an unrecognized variable and the loop moves on to the next
						// attribute.
						applyConfigParam(context, param, att);
					} catch (JSONException e) { // Bad JSON occurred.
						AgentLog.error("Error setting config variable: ", name, e);
					} catch (IllegalArgumentException ie) { // If ConfigParam.valueOf throws (no enum of that name exists)
						AgentLog.warn("unrecognized config variable: ", name);
					}
				}
				
				/*
				 * If there was no geo url supplied, apply GEO without a value.
				 */
				if (!hasGeoAttribute) {
					applyConfigParam(context, ConfigParam.GEO, null);
				}
			}
		} catch (Exception e) {
			AgentLog.logError("Error getting client config", e);
			loaded = false;
		}
		// This runs even when fetching the config failed, so it logs whatever values ClientConfig
		// already held.
		logConfigParams();
		
		/*
		 * If Geo updates were requested then start the configuration of that
		 */
		if(geoEnabled) {
			// geoEnabled is static, so if the fetch failed before GEO was applied, the value from
			// the previous load decides whether geometry is synced.
			syncGeometryFiles(context);
		}
		
		// True is returned whenever a profile was received; a null profile or an exception yields
		// false.
		return loaded;
	}
	
	/**
	 * Values are applied one at a time, so a bad value for one param leaves the earlier ones
	 * already stored; att is null only for the implicit GEO case.
	 */
	private static void applyConfigParam(Context context, ConfigParam param, Attribute att) throws JSONException {
		final String value = (null == att) ? null : att.getValue();
		switch (param) {
		case A:
			ClientConfig.setLocationAgeMs(context, Long.parseLong(value));
			break;
		case C:
			ClientConfig.setCallbackIntervalMs(context, Long.parseLong(value));
			break;
		case F:
			ClientConfig.setFenceIntervalMs(context, Long.parseLong(value));
			break;
		case G:
			ClientConfig.setGpsIntervalMs(context, Long.parseLong(value));
			break;
		case S:
			ClientConfig.setScanIntervalMs(context, Long.parseLong(value));
			break;
		case T:
			ClientConfig.setTileRefreshMs(context, Long.parseLong(value));
			break;
		case V:
			ClientConfig.setSearchRadiusM(context, Long.parseLong(value));
			break;
		case L:
			ClientConfig.setLocationSampleCount(context, Long.parseLong(value));
			break;
		// NBM is recognized but has no effect, so it is neither warned about nor stored.
		case NBM:
			break;
		case CSI:
			ClientConfig.setConfigSyncIntervalMs(context, Long.parseLong(value));
			break;
		case RSP:
			ClientConfig.setRestrictSync(context, Boolean.parseBoolean(value));
			break;
		case WIFI:
			ClientConfig.setWifiDataEnabled(context, Boolean.parseBoolean(value));
			break;
		case WIFI_INT:
			ClientConfig.setWifiIntervalMs(context, Long.parseLong(value));
			break;
		case FB:
			ClientConfig.setFacebookEnabled(context, Boolean.parseBoolean(value));
			break;
		case MSI:
			// MSI is parsed as int, so a value above 2147483647 fails here even though the other
			// intervals accept longs.
			ClientConfig.setMsiIntervalMs(context, Integer.parseInt(value), true);
			break;
		case SCCRL:
			ClientConfig.setCcrlLimit(context, Integer.parseInt(value));
			break;
		case HFW:
			ClientConfig.setHfwDefaultMs(context, Long.parseLong(value));
			break;
		case R:
			ClientConfig.setRefreshCount(context, Long.parseLong(value));
			break;
		case D:
			ClientConfig.setDailyLimit(context, Long.parseLong(value));
			break;
		case D_H:
			ClientConfig.setDailyHourlyLimit(context, Long.parseLong(value));
			break;
		case S_MAX:
			ClientConfig.setScanMaxMs(context, Long.parseLong(value));
			break;
		case HFW_CON:
			ClientConfig.setHfwConservativeMs(context, Long.parseLong(value));
			break;
		case HFW_PRE:
			ClientConfig.setHfwPreciseMs(context, Long.parseLong(value));
			break;
		case MS:
			ClientConfig.setMotionSensorsEnabled(context, Boolean.parseBoolean(value));
			break;
		case HW:
			ClientConfig.setHardwareIdsEnabled(context, Boolean.parseBoolean(value));
			break;
		case SIG_PLACE:
			ClientConfig.setSignaturePayload(context, value);
			break;
		case LM:
			ClientConfig.setLogModelEnabled(context, Boolean.parseBoolean(value));
			break;
		case MM:
			ClientConfig.setMallModeEnabled(context, Boolean.parseBoolean(value));
			break;
		case PL:
			ClientConfig.setPassiveLocationEnabled(context, Boolean.parseBoolean(value));
			break;			
		case CA:
			ClientConfig.setCellAwareEnabled(context, Boolean.parseBoolean(value));
			break;			
		case AT:
			ClientConfig.setAtLimit(context,  Long.parseLong(value));
			break;			
		case SS:
			ClientConfig.setSensorSampleMs(context, Long.parseLong(value));
			break;			
		case ESS:
			ClientConfig.setEssEnabled(context, Boolean.parseBoolean(value));
			break;			
		case SZC:
			ClientConfig.setZoneCacheMs(context, Long.parseLong(value));
			break;			
		case SZR:
			ClientConfig.setZoneRefreshMs(context, Long.parseLong(value));
			break;			
		case SM:
			ClientConfig.setSignalMonitorMs(context, Long.parseLong(value));
			break;			
		case WT:
			ClientConfig.setUseWifiTier(context, Boolean.parseBoolean(value));
			break;
		case SAI:
			ClientConfig.setUseActivity(context, Boolean.parseBoolean(value));
			break;
		case EZ:
			ClientConfig.setUseZoning(context, Boolean.parseBoolean(value));
			break;
		case ALA:
			ClientConfig.setAmbientLocationMs(context, Long.parseLong(value));
			break;
		case PH:	
			ClientConfig.setPhoneStatusEnabled(context, Boolean.parseBoolean(value));
			break;
		case RBL:	
			ClientConfig.setRblEnabled(context, Boolean.parseBoolean(value));
			break;
		case DUI:
			ClientConfig.setDeviceUpdateIntervalMs(context, Long.parseLong(value));
			break;
		case RDI:
			ClientConfig.setRestrictDeviceIds(context, Boolean.parseBoolean(value), false);
			break;
		case IMP:
			ClientConfig.setImpressionPingEnabled(context, Boolean.parseBoolean(value));
			break;
		case IMP_URL:
			ClientConfig.setImpressionPingUrl(context, value);
			break;
		case IMP_INT:
			ClientConfig.setImpressionPingIntervalMs(context, Long.parseLong(value));
			break;
		case GEO:
			// The setter's return value decides whether the geometry sync runs after loading.
			geoEnabled = ClientConfig.setGeoUrl(context, value);
			break;
		default:
			// Unreachable while every enum constant has a case; it only matters if a constant is
			// added without one.
			AgentLog.warn("unrecognized config param: ", String.valueOf(param));
		}
	}

	/**
	 * Only logs values already held in ClientConfig, and only when loggingEnabled is set.
	 */
	public static void logConfigParams() {

		if (ClientConfig.loggingEnabled) {
			AgentLog.debug("Config Param A: ",			Long.toString(ClientConfig.locationAgeMs));
			AgentLog.debug("Config Param C: ",			Long.toString(ClientConfig.callbackIntervalMs));
			AgentLog.debug("Config Param F: ",			Long.toString(ClientConfig.fenceIntervalMs));
			AgentLog.debug("Config Param G: ",			Long.toString(ClientConfig.gpsIntervalMs));
			AgentLog.debug("Config Param S: ",			Long.toString(ClientConfig.scanIntervalMs));
			AgentLog.debug("Config Param T: ",			Long.toString(ClientConfig.tileRefreshMs));
			AgentLog.debug("Config Param V: ",			Long.toString(ClientConfig.searchRadiusM));
			AgentLog.debug("Config Param L: ",			Long.toString(ClientConfig.locationSampleCount));
			AgentLog.debug("Config Param R: ",			Long.toString(ClientConfig.refreshCount));
			AgentLog.debug("Config Param D: ",			Long.toString(ClientConfig.dailyLimit));
			AgentLog.debug("Config Param D_H: ",		Long.toString(ClientConfig.dailyHourlyLimit));
			AgentLog.debug("Config Param S_MAX: ",		Long.toString(ClientConfig.scanMaxMs));
			AgentLog.debug("Config RSP: ",				Boolean.toString(ClientConfig.restrictSync));
			AgentLog.debug("Config Param CSI: ",		Long.toString(ClientConfig.configSyncIntervalMs));
			AgentLog.debug("Config Param WIFI_DATA: ",	Boolean.toString(ClientConfig.wifiDataEnabled));
			AgentLog.debug("Config Param WIFI_INTERVAL: ", Long.toString(ClientConfig.wifiIntervalMs));
			AgentLog.debug("Config Param FACEBOOK: ",	Boolean.toString(ClientConfig.facebookEnabled));
			AgentLog.debug("Config Param MSI: ",		Integer.toString(ClientConfig.msiIntervalMs));
			AgentLog.debug("Config Param SCCRL: ",		Integer.toString(ClientConfig.ccrlLimit));
			AgentLog.debug("Config Param HFW: ",		Long.toString(ClientConfig.hfwDefaultMs));
			AgentLog.debug("Config Param HFW Conservative: ", Long.toString(ClientConfig.hfwConservativeMs));
			AgentLog.debug("Config Param HFW Precise: ", Long.toString(ClientConfig.hfwPreciseMs));
			AgentLog.debug("Config Param SIG_PLACE: ",	ClientConfig.signaturePayload);
			AgentLog.debug("Config Param HW: ",			Boolean.toString(ClientConfig.hardwareIdsEnabled));
			AgentLog.debug("Config Param MS: ",			Boolean.toString(ClientConfig.motionSensorsEnabled));
			AgentLog.debug("Config Param LM: ",			Boolean.toString(ClientConfig.logModelEnabled));
			AgentLog.debug("Config Param MM: ",			Boolean.toString(ClientConfig.mallModeEnabled));
			AgentLog.debug("Config Param PL: ",			Boolean.toString(ClientConfig.passiveLocationEnabled));
			AgentLog.debug("Config Param CA: ",			Boolean.toString(ClientConfig.cellAwareEnabled));
			AgentLog.debug("Config Param AT: ",			Long.toString(ClientConfig.atLimit));
			AgentLog.debug("Config Param SS: ",			Long.toString(ClientConfig.sensorSampleMs));
			AgentLog.debug("Config Param ESS: "	,		Boolean.toString(ClientConfig.essEnabled));
			AgentLog.debug("Config Param SZC: ",		Long.toString(ClientConfig.zoneCacheMs));
			AgentLog.debug("Config Param SZR: ",		Long.toString(ClientConfig.zoneRefreshMs));
			AgentLog.debug("Config Param SM: ",			Long.toString(ClientConfig.signalMonitorMs));
			AgentLog.debug("Config Param WT: ",			Boolean.toString(ClientConfig.useWifiTier));
			AgentLog.debug("Config Param SA: ",			Boolean.toString(ClientConfig.useActivity));
			AgentLog.debug("Config Param EZ: ",			Boolean.toString(ClientConfig.useZoning));
			AgentLog.debug("Config Param PH: ",			Boolean.toString(ClientConfig.phoneStatusEnabled));
			AgentLog.debug("Config Param DUI: ",		Long.toString(ClientConfig.deviceUpdateIntervalMs));
			AgentLog.debug("Config Param RDI: ",		Boolean.toString(ClientConfig.restrictDeviceIds));
			AgentLog.debug("Config Param IMP: ",		Boolean.toString(ClientConfig.impressionPingEnabled));
			AgentLog.debug("Config Param IMP_URL: ",	ClientConfig.impressionPingUrl);
			AgentLog.debug("Config Param IMP_INT: ",	Long.toString(ClientConfig.impressionPingIntervalMs));
			AgentLog.debug("Config Param GEOMETRY_URL", ClientConfig.geoUrl);
		}
	}

	/**
	 * Downloads (or takes from the etag cache) every geometry file listed in the geo url
	 * and hands the contents to ClientConfig.
	 */
	private static void syncGeometryFiles(Context context) {		
		
		/*
		 * Immediately handle the case of a geo url being removed
		 */
		if (TextUtils.isEmpty(ClientConfig.geoUrl)) {
			// An empty geo url clears the cached geometry instead of keeping old contents.
			ClientConfig.cacheGeometry(context, null);
			
		} else {
			final List<String> geoContents = new ArrayList<String>(10);
			/*
			 * Attempt to open the etag cache
			 */
			
			DiskLruCache etagCache = openEtagCache(context);
	
			// The geo url may hold several comma-separated urls; blank items such as in "a,,b" are
			// skipped.
			for (String url : ClientConfig.geoUrl.split(",")) {
				
				if (TextUtils.isEmpty(url = url.trim())) {
					continue;
				}
	
				// retrieve my previous etag and content.
				Pair<String, String> fileAndEtag = readCachedGeometry(etagCache, url);
	
				JSONObject response;
				try {
					// download my content.
					response = downloadGeometry((fileAndEtag != null) ? /* etag */fileAndEtag.first : null, url);
				} catch (GeometryException gex) {
					/*
					 * Any download error turns off the geometry references and bails
					 */
					reportGeometryError(context, url, "There was an error downloading a geometry file: " + gex.getMessage());
					closeCache(etagCache);	// clean up the resources
					// One failed url drops the whole set: geometry is cleared and no partial list
					// is cached.
					return;
				}
				
				String entry;
				
				if (response != null) {	// response returned cache it and return the file contents.
					// The full response, etag plus file, is stored so a later 304 can be served
					// from it.
					cacheGeometry(etagCache, url, response);
					
					try {
						entry = response.getString("file");
					} catch (JSONException jex) {
						/*
						 * Any parse error turns off the geometry references and bails
						 */						
						AgentLog.logError("Error parsing json geometry", jex);
						reportGeometryError(context, url, "Error parsing json geometry: " + jex.getMessage());
						closeCache(etagCache);	// clean up the resources
						
						return;
					}
					
				} else if (fileAndEtag != null) {
					// A null response means 304, so the cached file text stands in for a download.
					entry = fileAndEtag.second;	
					
				} else {
					// If there is not a cached copy, and the server returned a 304 this is a server error;
					// turn off the geometry references and bail
					reportGeometryError(context, url, "Server returned 304 without etag checking");
					closeCache(etagCache);	// clean up the resources
					
					return;
				}
				geoContents.add(entry);
			}		
			closeCache(etagCache);	// clean up the resources
	
			// Contents are handed over only when every url succeeded, in the order the urls were
			// listed.
			ClientConfig.cacheGeometry(context, geoContents);
		}
	}

	private static void closeCache(DiskLruCache etagCache) {
		if (null != etagCache) {
			try {
				etagCache.close();
			} catch (IOException e) {
				// The TAG is passed as the first message argument; a close failure is only logged.
				AgentLog.error(TAG, "Error closing cache", e);
			}
		}
	}

	private static void reportGeometryError(Context context, String url,
			String error) {
		final Map<String, String> event = new TreeMap<String, String>();
		
		event.put("url", url);
		event.put("geometry_download_error", error);
		EventLogger.logModelEvents(event);
		
		// Any reported error also clears the cached geometry, so callers need not do it
		// themselves.
		ClientConfig.cacheGeometry(context, null);
	}

	private static void cacheGeometry(DiskLruCache etagCache, String url,
			JSONObject response) {
		final String key;
		
		if ((etagCache != null) && !TextUtils.isEmpty(key = cacheKeyFor(url))) {
			try {
				// edit returns null when the entry is already being edited; that case is not
				// handled here.
				DiskLruCache.Editor editObj = etagCache.edit(key);
				editObj.set(0, /*value*/ response.toString());
				editObj.commit();
				// Flushing after each commit writes the journal so the entry survives a process
				// kill.
				etagCache.flush();
			} catch (IOException e) {
				AgentLog.error(TAG, "Error caching data from " + url,
						e);
			}				
		}

	}

	private static Pair<String, String> readCachedGeometry(DiskLruCache etagCache, String url) {
		final String key;
		Pair<String, String> fileAndEtag = null;
		
		if ((etagCache != null) && !TextUtils.isEmpty(key = cacheKeyFor(url))) {

			final String els;
			try {
				
				// retrieve if my value exists. if it does build a result set and return it
				DiskLruCache.Snapshot snap = etagCache.get(key);
				// A missing entry yields null, which makes the download go without If-None-Match.
				if (null == snap)
					return fileAndEtag;
				
				els = snap.getString(0);
				snap.close();
			} catch (IOException e) {
				AgentLog.error(TAG, "Error accessing etag cache", e);
				return fileAndEtag;
			}
			
			// if not empty parse the json and build the result set with the values
			if (!TextUtils.isEmpty(els)) {
				try {
					final JSONObject el = new JSONObject(els);
					// A cached entry lacking "etag" or "file" is treated as absent.
					fileAndEtag = Pair.create(el.getString("etag"), el.getString("file"));
				} catch (JSONException je) {
					AgentLog.error(TAG, "Error parsing cached json", je);
				}
			}
		}
		return fileAndEtag;

	}
	
	private static final int CACHE_KEY_LIMIT = 64; // cache keys are kept to at most 64 characters.
	
	/**
	 * Builds a cache key from the url: lower case, only [a-z0-9_], at most the last 64 characters.
	 */
	private static String cacheKeyFor(String url) {
		if (url != null) {
			final String key = url.trim().toLowerCase().replaceAll("[^a-z0-9_]", "");		
			if (key.length() > CACHE_KEY_LIMIT)
				return key.substring(key.length() - CACHE_KEY_LIMIT);
			if (key.length() > 0)
				return key;
		}
		// Null tells the callers to skip the cache for this url.
		return null;
	}

	private static JSONObject downloadGeometry(String etag, String url) throws GeometryException {
		HttpURLConnection conn = null;

		try {
			URL fileURL = new URL(url);

			// disable connection reuse
			System.setProperty("http.keepAlive", "false");

			conn = (HttpURLConnection) fileURL.openConnection();

			if (!TextUtils.isEmpty(etag))
				conn.setRequestProperty("If-None-Match", etag);					

			// Only the read timeout is set, at 120000 ms (two minutes); the connect timeout keeps
			// its default.
			conn.setReadTimeout(120000);
			conn.setRequestMethod("GET");
			conn.connect();

			if (conn.getResponseCode() == 304) {		// the file has not changed since the cached etag
				AgentLog.debug(TAG, "Loaded " + url + " from etag file");
				// Null signals "use the cached copy" to the caller.
				return null;
			} else {
				
				// 256 when the server sends no Content-Length; it only sizes the buffer.
				final int len = conn.getHeaderFieldInt("Content-Length", 256);  
				
				/*
				 * Download the file, builds the etag and value to cache
				 */
				AgentLog.debug(TAG, "Downloading geometry file, size=" + len);
				
				final String etagValue =  conn.getHeaderField("ETag"); 				
				final StringBuilder geoFile = new StringBuilder(len);
	
				InputStream inputStream = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// readLine drops line breaks, which is harmless for JSON but changes the text
					// of any string spanning lines.
					geoFile.append(inputLine);
				}
				in.close();
				
				final JSONObject result = new JSONObject();
				
				result.put("etag", etagValue);
				// The file is parsed here so bad JSON fails the download rather than later use.
				result.put("file", new JSONObject(geoFile.toString()));
					
				return result;
			}
		} catch (JSONException jex) {
			AgentLog.error(TAG, "Error JSON Exception Unable to retrieve file: ", url, jex);
			// All failures are wrapped so the caller has a single exception to handle.
			throw new GeometryException(jex);
			
		} catch (IOException ex) {
			AgentLog.error(TAG, "Unable to retrieve file: ", url, ex);
			throw new GeometryException(ex);
		} catch (Exception ex) {
			AgentLog.error(TAG, "Error getting file", ex);
			throw new GeometryException(ex);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Opens the etag cache for geometry files under the files directory.
	 */
	private static DiskLruCache openEtagCache(Context context) {
		File parentDirectory = new File(context.getFilesDir(), "cache");		
		if(!parentDirectory.exists()) {
		   // If the "cache" directory can't be made, the cache lives directly in the files
		   // directory.
		   if (!parentDirectory.mkdirs()) {
			   // if you couldn't create the directory use the base to try again
			   parentDirectory = context.getFilesDir();
		   }
		}
		DiskLruCache etagCache = null;
		try {
			// App version 1, one value per entry, and a 2 MB (1024 * 1024 * 2) size limit.
			etagCache = DiskLruCache.open(new File(parentDirectory, "etags-geometries"), 1, 1, 1024 * 1024 * 2);
		} catch (IOException ex) {
			AgentLog.error(TAG, "Error opening geojson etag cache");
		}
		return etagCache;
	}
}
