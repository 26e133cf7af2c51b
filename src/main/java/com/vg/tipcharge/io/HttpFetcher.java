/*
 * Sends one HTTP request with gzip accepted and returns the response body as text, or null on an
 * error status or a caught failure. The body is unpacked if compressed, read line by line into one
 * string and logged before the client is closed.
 */
package com.vg.tipcharge.io;

import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpFetcher {

  /**
   * Attempts to deal with GZIP compression. Returns null on failure.
   */
  public static String fetchContent(
      HttpUriRequest request) {
    // One client per call, closed whatever the outcome.
    AndroidHttpClient client = AndroidHttpClient.newInstance(null);
    String result = null;
    
    try {
      AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
      
      HttpResponse response = client.execute(request);
      // an error status (e.g. not found, internal error) brings no content
      if (response.getStatusLine().getStatusCode() >= 400) {
        // The finally block still closes the client on this early return.
        return null;
      }
      InputStream gzipStream =
          AndroidHttpClient.getUngzippedContent(response.getEntity());
      
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(gzipStream, "UTF8"), 8);
      StringBuilder builder = new StringBuilder();
      String line;
      
      // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      
      gzipStream.close();
      result = builder.toString();
      Logger.log("WSDataFetcher", "Output:" + result);
    }
    catch (IllegalStateException e) {
      e.printStackTrace();
    }
    catch (ClientProtocolException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    finally {
      client.close();
    }
    
    return (result);
  }

}
