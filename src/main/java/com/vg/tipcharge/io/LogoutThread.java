/*
 * Sends a logout request for one session ticket on its own thread. It posts the ticket as a UTF-8
 * form field to the auth/logout path under the API's base URL and logs whatever the fetch returns.
 */
package com.vg.tipcharge.io;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Thread that will log the user out of his or her session on the server.
 */
final class LogoutThread extends Thread {
  
  private final String ticket;
  
  LogoutThread(String ticket) {
    this.ticket = ticket;
  }
  
  @Override
  public final void run() {
    HttpPost request = new HttpPost(TipChargeApi.baseUrl
        + "auth/logout");
    List<NameValuePair> args = new ArrayList<NameValuePair>();
    
    args.add(new BasicNameValuePair("ticket", ticket));
    try {
      request.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    // The reply is only logged, and the thread reports no result back.
    Logger.log("AuthDataFetcher", "log out msg: " + TipChargeApi.fetchContent(request));
  }
  
}
