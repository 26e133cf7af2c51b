/*
 * Makes one blocking HTTP GET to a directions service for the route between two map points and
 * returns the response body as a single string. Each GeoPoint stores its coordinates in
 * microdegrees, and these are turned into decimal-degree origin and destination query parameters.
 * The body is read line by line. Any caught failure is logged and yields null. A new client is
 * built for each call, and its connection manager is shut down before the method returns.
 */
package com.vg.tipcharge.io.route;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.io.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Directions fetcher - requests route from service
 */
public final class DirectionsFetcher {
  
  /**
   * Fetch route from service between given locations
   * @param serviceUrl the directions service (setting url_directions)
   * @return raw service response, or null on failure
   */
  public static String fetchRoute(String serviceUrl, GeoPoint firstGp, GeoPoint secGp) {
	HttpParams httpParams = new BasicHttpParams();  
	// The connect and socket-read waits are each capped at 20000 ms. A timeout surfaces as an
	// IOException, which is caught below, so the method returns null.
	HttpConnectionParams.setConnectionTimeout(httpParams, 20000);      
	HttpConnectionParams.setSoTimeout(httpParams, 20000);  
	
	HttpClient client = new DefaultHttpClient(httpParams);
	String responseString = null;
    try {
    	// Microdegrees divided by 1.0E6 give decimal degrees, so a latitude E6 of 52520000 becomes
    	// 52.52. Latitude and longitude are joined with '+'.
    	String nav_map_request = serviceUrl + "?origin=" + Double.toString(firstGp.getLatitudeE6() / 1.0E6) + "+" +
    			Double.toString(firstGp.getLongitudeE6() / 1.0E6) + "&destination=" + Double.toString(secGp.getLatitudeE6() / 1.0E6) + "+" +
    			Double.toString(secGp.getLongitudeE6() / 1.0E6) + "&sensor=true";
    	
        Logger.log("RouteService", "URL:" + nav_map_request);
        
        HttpGet query  = new HttpGet(nav_map_request);
        HttpResponse mapResponse = client.execute(query);
        HttpEntity entity = mapResponse.getEntity();
        InputStream stream = entity.getContent();
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line terminators, so a multi-line body comes back joined without
        // newlines.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        stream.close();
        responseString = sb.toString();
        Logger.log("RouteService", "Output:" + responseString);
    } catch (IllegalStateException e) {
    	Logger.log("RouteService", e.getMessage());
    } catch (ClientProtocolException e) {
    	Logger.log("RouteService", e.getMessage());
    } catch (IOException e) {
    	Logger.log("RouteService", e.getMessage());
    } catch (IllegalArgumentException e) {
    	Logger.log("RouteService", "wrong url string");
    } finally {
    	// releases the connection and its stream, also when reading failed midway
    	client.getConnectionManager().shutdown();
    }
    
    return responseString;
  }	
}
