// Stand-in for Google Play services (an ad service, not rebuilt here).
// For compile and tests only; it is not packaged in the library jar.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
