/*
 * Builds Apache HttpClient instances with fixed timeouts and posts form data. getHttpClient checks
 * the active network through isCmwapNet and routes through the fixed proxy host and port when the
 * network's extra info is "cmwap". doHttpPostWithKeyMap builds a fresh client for each call and
 * encodes the map as a UTF-8 form body. It then reads the response and shuts down the client's
 * connection manager before returning 0 or -1.
 */
package net.lanralor.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	
	private static final int CONNECTION_TIME_OUT = 4000;
	private static final int SOCKET_TIME_OUT = 6000;
	
	public static final String CmwapNet_IP = "10.0.0.172";
	public static final int    CmwapNet_Port = 80;
	
	
	/**
	 * Lowercases the active network's extra info. The value stays empty when there is no active
	 * network or no extra info, so either case yields false.
	 */
	private static boolean isCmwapNet(Context mContext){
		ConnectivityManager 	connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo 		    info = connManager.getActiveNetworkInfo();
		String extraInfo = "";
		if ((info != null) && (info.getExtraInfo() != null)) {
			extraInfo = info.getExtraInfo().toLowerCase();
		}
		if (extraInfo.equalsIgnoreCase("cmwap")) {
			return true;
		}
		return false;
	}
	
	public static DefaultHttpClient getHttpClient(Context mContext){
		HttpParams	httpParameters = new BasicHttpParams();
		// Timeouts are in milliseconds: 4 s to connect and 6 s waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIME_OUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		if (HttpUtil.isCmwapNet(mContext)) {
			HttpHost proxy =new HttpHost(HttpUtil.CmwapNet_IP,HttpUtil.CmwapNet_Port);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
		}
		return httpClient;
	}
	
	/**
	 * Returns 0 for any status other than 400, so 200 and 500 both give 0. Returns -1 for status
	 * 400 or when an IOException is thrown while posting or reading.
	 */
	public static int doHttpPostWithKeyMap(Context mContext ,String url ,HashMap<String, String> requestKeyMap){
		int result = -1;
		
		HttpClient httpclient = HttpUtil.getHttpClient(mContext);
		StringBuilder builder = new StringBuilder();
		
		HttpPost	 httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(requestKeyMap != null){
			for(String key : requestKeyMap.keySet()){
				params.add(new BasicNameValuePair(key,requestKeyMap.get(key)));
			}
		}
		InputStreamReader inStreamReader = null;
		BufferedReader buffReader = null;
		
		try {
			// A null or empty map sends the POST with no body at all.
			if(params.size() != 0){
				httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			}
			HttpResponse response = httpclient.execute(httpPost);
			
			inStreamReader = new InputStreamReader(response.getEntity().getContent());
			buffReader = new BufferedReader(inStreamReader, 2 * 1024);

			// The whole body is read line by line, dropping line breaks, before the status is
			// checked.
			String line = buffReader.readLine();
			while (line != null) {
				builder.append(line);
				line = buffReader.readLine();
			}

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (400 != statusCode) {
				result = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStreamReader != null) {
					inStreamReader.close();
				}
				if (buffReader != null) {
					buffReader.close();
				}
				// Shutting down the connection manager leaves the client unusable, which is why
				// every call builds its own.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
}
