/*
 * Fetches text over HTTP for the app, choosing by API level between the Apache DefaultHttpClient
 * (API 10 and below, with keep-alive switched off) and HttpURLConnection (newer levels). The
 * public postUrl, httpUrl and downloadUrl methods pick the path and pass flags to the protected
 * workers that do the I/O. Only downloadUrl turns on caching: responses are stored as files in the
 * app cache directory, named by the MD5 of the URL, and reused while younger than the configured
 * duration. Failures are logged and reported through xAppMgr as a toast (type 0) or an alert (type
 * 1); any other type stays silent.
 */
package com.quanero.iconnect.utils;

import android.content.Context;
import android.os.Build;

import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebDataManager {
	
	/**
	 * Log tag passed to Log for every failure message in this class.
	 */
	private final static String THIS_FILE = "WebDataManager";
	/**
	 * Maximum age in milliseconds of a cached file before it is fetched again; zero or a negative
	 * value means cached files never expire.
	 */
	private long mCacheDuration;
	/**
	 * Directory holding one cache file per cached URL, shared by both connection paths.
	 */
	private File cacheDir; 
	private DateFormat mDateFormatter; 
	
	/**
	 * Records the cache lifetime and makes sure the context's cache directory exists before any
	 * cache file is opened in it.
	 */
	public WebDataManager(Context context, long _cacheDuration){
		mCacheDuration = _cacheDuration;
		mDateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); // RFC822 Format
		cacheDir = context.getCacheDir();
		if(!cacheDir.exists()){ cacheDir.mkdirs(); }		
	}
	
    /**
     * On API 10 and below, postData is appended to the URL rather than sent as a body, so the
     * caller must pass a complete query suffix such as "?a=1". On newer levels it goes as a form
     * body with no cookie or referer. Neither path caches.
     */
    public String postUrl(String strUrl, String postData, int nTimeOut, int nAlertType) throws IOException {
        String data = "";
		// old API levels: disable keep-alive and use the Apache client
		if (Build.VERSION.SDK_INT <= 10) {
			// This is a process-wide system property, so it also changes later HttpURLConnection
			// use elsewhere in the app.
			System.setProperty("http.keepAlive", "false");
			data = httpClientConn(strUrl + postData, false, true, nTimeOut, nAlertType);
		} else {
			data = postUrlConn(strUrl, postData, null, null, nTimeOut, nAlertType);
		}
		return data;
    }
    
    /**
     * Defaults to a 5000 ms timeout and toast-style (type 0) error reporting.
     */
    public String postUrl(String strUrl, String postData) throws IOException {
    	return postUrl(strUrl, postData, 5000, 0);
    }
	
	/**
	 * Plain GET that always hits the network, because the cache flag is false.
	 */
	public String httpUrl(String strUrl, int nTimeOut, int nAlertType) throws IOException{
		String data = "";		
		// old API levels: disable keep-alive and use the Apache client
		if (Build.VERSION.SDK_INT <= 10) {
			System.setProperty("http.keepAlive", "false");
			data = httpClientConn(strUrl, false, false, nTimeOut, nAlertType);
		} else {
			data = httpUrlConn(strUrl, false, false, nTimeOut, nAlertType);
		}
		return data;
	}
	
	public String httpUrl(String strUrl) throws IOException{
		return httpUrl(strUrl, 5000, 0);
	}
	
    /**
     * GET that reads from and writes to the file cache, so repeated calls inside mCacheDuration
     * return stored text without network traffic.
     */
    public String downloadUrl(String strUrl, int nTimeOut, int nAlertType) throws IOException {
        String data = "";       
		// old API levels: disable keep-alive and use the Apache client
		if (Build.VERSION.SDK_INT <= 10) {
			System.setProperty("http.keepAlive", "false");
			data = httpClientConn(strUrl, true, false, nTimeOut, nAlertType);
		} else {
			data = httpUrlConn(strUrl, true, false, nTimeOut, nAlertType);
		}
		
		return data;
    }
    
    public String downloadUrl(String strUrl) throws IOException {
    	return downloadUrl(strUrl, 5000, 0);
    }
	
    /**
     * Apache-client worker. A fresh file is read back, otherwise the request runs and a non-empty
     * result is saved to the cache file. Here nTimeOut is the socket read timeout, while
     * connecting may take up to 60000 ms. A response with no entity leaves data null, and the
     * method returns that null.
     */
    protected String httpClientConn(String strUrl, Boolean isCache, Boolean isPost, int nTimeOut, int nAlertType) throws IOException{
        String data = "";
        File dataFile = null;
        Boolean useCache = false;
        long dataTimeMillis = 0;
        long lastModTimeMillis = 0;
        long currentTimeMillis = System.currentTimeMillis();
        try{          	
        	if(isCache == true)
        	{      		
        		// The cache key is the MD5 of the full URL, so any change in query text yields a
        		// different file.
        		String filename = MD5.encodeMD5(strUrl);
        		dataFile = new File(cacheDir, filename);
        		if (dataFile.exists()) {
        			dataTimeMillis = dataFile.lastModified();
        			useCache = true;
        		}          
        	} 
        	// lastModTimeMillis stays 0, so the middle test always passes and the decision rests
        	// on existence and age. Example: with mCacheDuration 600000, a file written 240000 ms
        	// ago is read from disk; one written 720000 ms ago is refetched.
        	if (useCache == true && (lastModTimeMillis <= 0 || lastModTimeMillis <= dataTimeMillis) &&
        			(mCacheDuration <= 0 || (currentTimeMillis - dataTimeMillis) < mCacheDuration)) {
        		useCache = true;
        	} else { 
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
                HttpConnectionParams.setSoTimeout(httpParameters, nTimeOut);
                HttpConnectionParams.setTcpNoDelay(httpParameters, true);
           	
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        		if (isPost) {
                    HttpPost httpObj = new HttpPost(strUrl);        		
                 // Create a response handler
                    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                        public String handleResponse(
                                HttpResponse response) throws HttpResponseException, IOException {
                            StatusLine statusLine = response.getStatusLine();
                            // Any status of 300 or more becomes an HttpResponseException, which
                            // the catch below turns into a user-facing error.
                            if(statusLine.getStatusCode() >= 300) {
                                throw new HttpResponseException(statusLine.getStatusCode(),
                                        statusLine.getReasonPhrase());
                            }

                            HttpEntity entity = response.getEntity();
                            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
                        }
                    };        		
                    data = httpclient.execute(httpObj, responseHandler);       			
        		} else {
        		    HttpGet httpObj = new HttpGet(strUrl);        
                 // Create a response handler
                    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                        public String handleResponse(
                                HttpResponse response) throws HttpResponseException, IOException {
                            StatusLine statusLine = response.getStatusLine();
                            if(statusLine.getStatusCode() >= 300) {
                                throw new HttpResponseException(statusLine.getStatusCode(),
                                        statusLine.getReasonPhrase());
                            }

                            HttpEntity entity = response.getEntity();
                            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
                        }
                    };        		
                    data = httpclient.execute(httpObj, responseHandler);       		    
        		}
                httpclient.getConnectionManager().shutdown();
        		useCache = false;
        	}        	
        }catch(Exception e){
            Log.v(THIS_FILE, "Exception while downloading url:httpClientConn:" + e.toString() + ":" + strUrl);    
            // The user is alerted only when fewer than 3 characters were obtained, for example the
            // empty string left when execute threw.
            if(data == null || data.length() < 3) {
                if (nAlertType == 0) {
        			xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_network));
        		}
        		else if (nAlertType == 1) {
        			xAppMgr.alertMessage(xAppMgr.getStringByID(R.string.err_network));
        		}        	    
            }  
        }       
        // When a fetch fails, useCache is false and data is empty or null, so the write branch
        // skips the write and an existing older cache file is kept.
        if(isCache){       	
        	if(useCache) {  
        	// read from cache	        		
	        	BufferedReader inputReader = null;
	      		try {
	      			inputReader = new BufferedReader(new FileReader(dataFile));
	      			String inputString;
	      			StringBuffer outputBuffer = new StringBuffer();
	      			while ((inputString = inputReader.readLine()) != null) {
	      				// Every cached line gets a trailing newline, so text read from cache can
	      				// differ from the text first received; it always ends with a newline.
	      				outputBuffer.append(inputString + "\n");
	      			}
	      			data = outputBuffer.toString();
	      		} catch (IOException e) {
	      			e.printStackTrace();
	      		} finally {
	      			if (inputReader != null) {
	      				inputReader.close();
	      			}
	      		}
        	} else {  		        		
        		if(dataFile != null){
            		// write to cache
            		BufferedWriter outputWriter = null;
            		if(data != null && data.length() > 0) {
    	      		try {
    	      			// FileWriter replaces the file's contents, which also resets its
    	      			// modification time and restarts the expiry window.
    	      			outputWriter = new BufferedWriter(new FileWriter(dataFile));
    	      			outputWriter.write(data);
    	      		} catch (IOException e) {
    	      			e.printStackTrace();
    	      		} finally {
    	      			if (outputWriter != null) {
    	      				outputWriter.close();
    	      			}
    	      		}  
            		}
        		}
        	}
        }      
        
        return data;
	}
	
	/**
	 * HttpURLConnection worker with the same cache rules as httpClientConn. nTimeOut only limits
	 * connecting, and no read timeout is set. A malformed URL or a network failure ends in the
	 * catch with data still empty.
	 */
	protected String httpUrlConn(String strUrl, Boolean isCache, Boolean isPost, int nTimeOut, int nAlertType) throws IOException{
        String data = "";
        File dataFile = null;
        InputStream iStream = null;
        Boolean useCache = false;
        long dataTimeMillis = 0;
        long lastModTimeMillis = 0;
        long currentTimeMillis = System.currentTimeMillis();
        try{
            URL url= new URL(strUrl);
            if(isCache == true)
        	{      		
        		String filename = MD5.encodeMD5(strUrl);
        		dataFile = new File(cacheDir, filename);
        		if (dataFile.exists()) {
        			dataTimeMillis = dataFile.lastModified();
        			useCache = true;
        		}          
        	}   
            // The connection object is created even on a cache hit, but connect is called only in
            // the fetch branch.
            HttpURLConnection urlConnection= (HttpURLConnection) url.openConnection();
        	if (useCache == true && (lastModTimeMillis <= 0 || lastModTimeMillis <= dataTimeMillis) &&
        			(mCacheDuration <= 0 || (currentTimeMillis - dataTimeMillis) < mCacheDuration)) {
        		useCache = true;
        	} else {         	
	        	if (isPost) {
	            	urlConnection.setRequestMethod("POST");
	        	}	        
	            urlConnection.setConnectTimeout(nTimeOut);	        
	            urlConnection.connect();	        
	            iStream = urlConnection.getInputStream();	        
	            BufferedReader  br= new BufferedReader(new InputStreamReader(iStream));	        
	            StringBuffer sb= new StringBuffer();	        
	            String line= "";
	            // readLine strips line terminators and nothing is re-added, so a multi-line
	            // response comes back as one joined line and is cached that way.
	            while ((line= br.readLine()) != null) {
	                sb.append(line);
	            }	        
	            data= sb.toString();
	            br.close();
	            useCache = false;
        	}
        }catch(Exception e){
            Log.d(THIS_FILE, "Exception while downloading url:httpUrlConn:" + e.toString() + ":" + strUrl);
            // An EOFException is logged but never reported to the user.
            if(!(e instanceof EOFException)) {
                if(data == null || data.length() < 3) {
                    if (nAlertType == 0) {
            			xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_network));
            		}
            		else if (nAlertType == 1) {
            			xAppMgr.alertMessage(xAppMgr.getStringByID(R.string.err_network));
            		}      
                }          	
            }
        }finally{
            // On success the reader close above has already closed this stream; this close matters
            // when reading failed partway.
            if(iStream!=null){
                iStream.close();
            }
        }
        if(isCache){       	
        	if(useCache) {  
        	// read from cache	        		
	        	BufferedReader inputReader = null;
	      		try {
	      			inputReader = new BufferedReader(new FileReader(dataFile));
	      			String inputString;
	      			StringBuffer outputBuffer = new StringBuffer();
	      			while ((inputString = inputReader.readLine()) != null) {
	      				outputBuffer.append(inputString + "\n");
	      			}
	      			data = outputBuffer.toString();
	      		} catch (IOException e) {
	      			e.printStackTrace();
	      		} finally {
	      			if (inputReader != null) {
	      				inputReader.close();
	      			}
	      		}
        	} else {  		        		
        		if(dataFile != null){
            		// write to cache
            		BufferedWriter outputWriter = null;
            		// data is never null on this path because it starts empty and is only replaced
            		// by a StringBuffer result, so no null check is needed here.
            		if(data.length() > 0) {
    	      		try {
    	      			outputWriter = new BufferedWriter(new FileWriter(dataFile));
    	      			outputWriter.write(data);
    	      		} catch (IOException e) {
    	      			e.printStackTrace();
    	      		} finally {
    	      			if (outputWriter != null) {
    	      				outputWriter.close();
    	      			}
    	      		}  
            		}
        		}
        	}
        }
        
        return data;
	}
	
	/**
	 * Sends postData as a form-encoded POST with fixed browser-style headers plus optional cookie
	 * and referer; an IOException is printed, shown as nAlertType asks and an empty string returned.
	 */
	protected String postUrlConn(String strUrl, String postData, String cookie, String referer, int nTimeOut, int nAlertType) throws IOException{
		String httpData = "";
		BufferedWriter wr = null;
		boolean isClose = false;
		try{
			URL url = new URL(strUrl);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.setConnectTimeout(nTimeOut);		
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setRequestMethod("POST");
			httpConnection.setUseCaches(false);
			httpConnection.setAllowUserInteraction(false);
			// setFollowRedirects is static and applies to every HttpURLConnection in the process,
			// not just this one.
			HttpURLConnection.setFollowRedirects(true);
			httpConnection.setInstanceFollowRedirects(true);
			httpConnection.setRequestProperty("User-agent","Mozilla/5.0 (Windows; U; Windows NT 6.0; zh-TW; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 GTB5 (.NET CLR 3.5.30729)");
			httpConnection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			httpConnection.setRequestProperty("Accept-Language","zh-tw,en-us;q=0.7,en;q=0.3");
			httpConnection.setRequestProperty("Accept-Charse","Big5,utf-8;q=0.7,*;q=0.7");
			if (cookie != null) {
				httpConnection.setRequestProperty("Cookie", cookie);
			}
			if (referer != null) {
				httpConnection.setRequestProperty("Referer", referer);
			}
			httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				
			if (postData != null) {
				// Content-Length counts bytes in the platform default charset, while writeBytes
				// sends one byte per char, so the two agree for ASCII-only form data.
				httpConnection.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
				DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
				dos.writeBytes(postData);				
			}
			// HttpURLConnection throws an IOException here for error statuses, which sends control
			// to the catch and leaves httpData empty.
			InputStream inputstream = httpConnection.getInputStream();       
	        BufferedReader  br= new BufferedReader(new InputStreamReader(inputstream));	        
	        StringBuffer sb = new StringBuffer();	        
	        String line = "";
	        while ((line= br.readLine()) != null) {
	            sb.append(line);
	        }	        
	        httpData= sb.toString();
	        br.close();
			if(inputstream != null){
				inputstream.close();
			}
			if (wr != null) {
				isClose = true;
				wr.close();
			}
		}catch(IOException e){
			// Only IOException is handled; any other exception escapes to the caller without an
			// alert.
			e.printStackTrace();
			if (nAlertType == 0) {
				xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_network));
			}
			else if (nAlertType == 1) {
				xAppMgr.alertMessage(xAppMgr.getStringByID(R.string.err_network));
			}
		}finally {
			if (wr != null && !isClose) {
				wr.close();
			}
		}
		// Returns the joined response lines, or the empty string when any I/O step failed.
		return httpData;
	}

}
