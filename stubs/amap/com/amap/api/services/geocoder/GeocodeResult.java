// Stand-in of the AMap search SDK class GeocodeResult for this project: never produced, it only types the listener (no server, nothing native).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
