/*
 * Runs one HTTP request per call() and hands the response text to a subclass, which supplies the
 * address through getURL() and reads the body in parseDoc(). Subclasses may also override
 * getMethod(), getParams() and getEncoding() to switch to a form POST or change the charset. GET
 * responses that parse are stored in one static DocCache shared by every instance and reused for
 * five minutes, so initDocCache() must run before any cacheable GET. cancel() may be called from
 * another thread while call() is blocked in the network loop.
 */
package com.telvazo.api;

import android.text.TextUtils;
import android.util.Log;

import com.telvazo.App;
import com.telvazo.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class APIMethod {

	/**
	 * Caps the attempts in get() and post() at two; a failed attempt that was not cancelled is
	 * followed by a one-second pause.
	 */
	private static final int MAX_RETRIES = 2;
	/**
	 * 1000 * 60 * 5 = 300000 ms, so a cached document younger than five minutes is returned
	 * without a network request.
	 */
	private static final long SONG_LINK_LIFETIME = 1000 * 60 * 5;
	
	private static DocCache sCache;
	
	public static void initDocCache(App app){
		sCache = new DocCache(app);
	}
	
	/**
	 * Volatile so that cancel() on another thread sees the request the worker thread is currently
	 * executing.
	 */
	private volatile HttpRequestBase mRequest;
	
	/**
	 * Last HTTP status seen, and also the retry loops' stop condition; readStream() sets it to 0
	 * when the body cannot be read completely.
	 */
	private int mResultCode;
	private volatile boolean mCancelled;
	private boolean mCacheable = true;
	
	/**
	 * Returns the raw text, not the parse result, so callers get it even when parseDoc() rejects
	 * it; an empty string means every attempt failed or nothing was read.
	 */
	public String call(){
		String url = getURL();
		String doc = null;
		boolean loadedFromCache = false;
		if (getMethod().equals("GET")){
			if (mCacheable){
				DocCache.CacheItem ci = sCache.getDoc(url);
				// A cache miss yields an item with time 0, so the difference equals the current
				// clock, far above 300000, and the network is used.
				if (System.currentTimeMillis() - ci.mUpdateTime < SONG_LINK_LIFETIME){
					Logger.l("load from cache");
					doc = ci.mText;
					loadedFromCache = true;
				}
			}
			// An empty cached text also falls through to a fresh download.
			if (TextUtils.isEmpty(doc))
				doc = get(url);
		} else {
			doc = post(url);
		}
		// Parsing is skipped when cancelled or empty, so subclass results stay unset in those
		// cases.
		if (mCancelled || TextUtils.isEmpty(doc))
			return doc;
		boolean parsedOK = parseDoc(doc);
		// Documents read from the cache are not written back; rewriting them would reset their
		// stored time and keep an old copy alive indefinitely.
		if (parsedOK && getMethod().equals("GET") && mCacheable && !loadedFromCache){
			sCache.insertDoc(url, doc);
		}
		return doc;
	}
	
	protected abstract String getURL();
	
	protected abstract boolean parseDoc(String doc);
	
	public int getResultCode(){
		return mResultCode;
	}
	
	/**
	 * Aborting makes the blocked execute() throw, which the retry loop catches; the set flag then
	 * ends the loop without a pause.
	 */
	public void cancel(){
		mCancelled = true;
		if (mRequest != null && !mRequest.isAborted()){
			mRequest.abort();
		}
	}
	
	/**
	 * Fills the form fields that post() encodes as the request body; with no override the body is
	 * an empty form.
	 */
	protected void getParams(ArrayList<NameValuePair> nameValuePairs){
		
	}
	
	protected void prepareRequest(HttpRequestBase request){
		
	}
	
	/**
	 * Any value other than "GET" sends call() down the POST path and bypasses the cache.
	 */
	protected String getMethod(){
		return "GET";
	}
	
	/**
	 * Charset used by readStream() to decode the response bytes.
	 */
	protected String getEncoding(){
		return "UTF-8";
	}
	
	/**
	 * Passing false stops call() from both reading and writing the cache.
	 */
	protected void setCacheable(boolean cacheable){
		mCacheable = cacheable;
	}
	
	/**
	 * Each attempt builds a fresh client with 5-second connect and read timeouts and shuts it down
	 * afterwards. Example: a 503 on the first try logs the reason, sleeps one second, and a 200 on
	 * the second try fills the buffer and ends the loop.
	 */
	private String get(String urlStr) {
		StringBuffer sb = new StringBuffer();
		for (int iTry = 0; !mCancelled && mResultCode != HttpStatus.SC_OK && iTry < MAX_RETRIES; iTry++) {
			Logger.l("get: " + urlStr);
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				mRequest = new HttpGet(urlStr);
				HttpResponse response = httpClient.execute(mRequest);
				mResultCode = response.getStatusLine().getStatusCode();
				if (mResultCode != HttpStatus.SC_OK) {
					Logger.l(response.getStatusLine().getReasonPhrase());
				} else {
					readStream(response, sb);
				}
				// Releases the response body on every status before the connection manager is shut
				// down.
				response.getEntity().consumeContent();
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// The status is left as it was, so the loop retries if attempts remain.
				Logger.l("Error while connecting: " + urlStr);
			}
			if (!mCancelled && mResultCode != HttpStatus.SC_OK) {
				Logger.l(Log.WARN, "wait and try to load again");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag for the caller and stops retrying at once.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same retry scheme as get(), but every attempt builds a form-encoded body from getParams()
	 * and sends fixed browser-style headers.
	 */
	private String post(String urlStr){
		StringBuffer sb = new StringBuffer();
		for (int iTry = 0; !mCancelled && mResultCode != HttpStatus.SC_OK && iTry < MAX_RETRIES; iTry++) {
			Logger.l("post: " + urlStr);
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				mRequest = new HttpPost(urlStr);
				mRequest.addHeader("Accept", "*/*");
				mRequest.addHeader("Accept-Encoding", "gzip,deflate,sdch");
				mRequest.addHeader("Accept-Language", "en-US,en;q=0.8");
				mRequest.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
				mRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
				mRequest.addHeader("If-Modified-Since", "Sat, 1 Jan 2000 00:00:00 GMT");
				mRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/14.0.835.186 Safari/535.1");
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Called once per attempt, so an override must give the same fields each time.
				getParams(nameValuePairs);
				((HttpPost)mRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(mRequest);
				mResultCode = response.getStatusLine().getStatusCode();
				if (mResultCode != HttpStatus.SC_OK) {
					Logger.l(response.getStatusLine().getReasonPhrase());
				} else {
					readStream(response, sb);
				}
				response.getEntity().consumeContent();
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				Logger.l("Error while connecting: " + urlStr);
			}
			if (!mCancelled && mResultCode != HttpStatus.SC_OK) {
				Logger.l(Log.WARN, "wait and try to load again");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * readLine() strips line terminators, so the buffer ends up holding all lines joined with no
	 * separators.
	 */
	private void readStream(HttpResponse response, StringBuffer sb) {
		try {
			InputStream content = response.getEntity().getContent();
			// A body sent compressed, as the POST headers allow, is inflated before it is read.
			Header encoding = response.getEntity().getContentEncoding();
			if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
				content = new GZIPInputStream(content);
			} else if (encoding != null && encoding.getValue().equalsIgnoreCase("deflate")) {
				content = new InflaterInputStream(content);
			}
			try {
				BufferedReader rd = new BufferedReader(new InputStreamReader(content, getEncoding()));
				try {
					for (String line = rd.readLine(); line != null; line = rd.readLine()) {
						sb.append(line);
					}
				} catch (Exception e1) {
					Logger.l(e1);
					// A body cut short is dropped, and the attempt counts as failed.
					sb.setLength(0);
					mResultCode = 0;
				}
				rd.close();
			} catch (Exception e1) {
				Logger.l("Error while reading");
			}
			// Closes the possibly wrapping stream, which also closes the underlying entity stream.
			content.close();
		} catch (Exception e) {
			Logger.l("Error while opening input stream");
		}
	}
}
