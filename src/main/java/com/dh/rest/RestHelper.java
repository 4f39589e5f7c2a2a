/*
 * Builds Apache HttpClient requests and clients for REST calls, and logs their traffic through
 * LogXray. Each request builder creates a GET, POST, PUT or DELETE for a URL and adds a bearer
 * Authorization header holding the token from PropertiesHandler. Callers then send the request
 * with a client from getHttpClient, which uses a custom SSL socket factory, or from
 * getHttpClient1, which uses a fixed proxy. The print methods log a request or response, and
 * getResponseContent turns a response body into a String. Every member is static and keeps no
 * state of its own.
 */
package com.dh.rest;

import com.dh.config.PropertiesHandler;
import com.dh.utils.LogXray;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class RestHelper {

	/**
	 * Logs the method, URI, host and two headers at debug level only, and never logs the body. A
	 * header that is absent is concatenated as the text null.
	 */
	public static void printRequest(HttpGet request) {
		LogXray.debug("***********************************************************");
		LogXray.debug("Request:");
		LogXray.debug(request.getMethod() + " " + request.getURI());
		LogXray.debug("HOST: " + request.getURI().getHost());
		LogXray.debug("Content-Type: " + request.getFirstHeader("Content-Type"));
		LogXray.debug("Content-Length: " + request.getFirstHeader("Content-Length"));
	}
	
	/**
	 * Logs the same header lines as printRequest but at info level, then the body when it can be
	 * read again.
	 */
	public static void printPostRequest(HttpPost request) {
		LogXray.info("***********************************************************");
		LogXray.info("Request:");
		LogXray.info(request.getMethod() + " " + request.getURI());
		LogXray.info("HOST: " + request.getURI().getHost());
		LogXray.info("Content-Type: " + request.getFirstHeader("Content-Type"));
		LogXray.info("Content-Length: " + request.getFirstHeader("Content-Length"));
		
		HttpEntity entity = request.getEntity();
		try {
			// A streamed body could be read only once, so only a repeatable one is logged.
			if (entity != null && entity.isRepeatable()) {
				LogXray.info("Content: " + EntityUtils.toString(entity, "UTF-8"));
			}
		} catch (ParseException e) {
			// A read failure is printed to standard error and does not propagate, so logging the
			// request does not stop the caller.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Works the same way as printPostRequest, apart from the request type.
	 */
	public static void printPutRequest(HttpPut request) {
		LogXray.info("***********************************************************");
		LogXray.info("Request:");
		LogXray.info(request.getMethod() + " " + request.getURI());
		LogXray.info("HOST: " + request.getURI().getHost());
		LogXray.info("Content-Type: " + request.getFirstHeader("Content-Type"));
		LogXray.info("Content-Length: " + request.getFirstHeader("Content-Length"));
		
		HttpEntity entity = request.getEntity();
		try {
			// A streamed body could be read only once, so only a repeatable one is logged.
			if (entity != null && entity.isRepeatable()) {
				LogXray.info("Content: " + EntityUtils.toString(entity, "UTF-8"));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reads the whole body before logging it. A streamed body can be read only once, so a later
	 * getResponseContent call on the same response cannot return it again.
	 */
	public static void printResponse(HttpResponse response) {
		int responseCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// Stays empty if reading fails, so the Content line is then blank.
		String strResponseBody = "";
		try {
			strResponseBody = EntityUtils.toString(entity, "UTF-8");
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogXray.debug("");
		LogXray.debug("Response:");
		LogXray.debug("Content-Type: " + response.getFirstHeader("Content-Type"));
		LogXray.debug("Content-Length: " + response.getFirstHeader("Content-Length"));
		// Only the status is logged at info level; the headers and body appear only when the
		// logger allows debug output.
		LogXray.info("Status : " + responseCode);
		LogXray.debug("Content: " + strResponseBody);
	}

	/**
	 * Builds a client that routes requests through the configured proxy host and port.
	 */
	public static HttpClient getHttpClient1() {
		// The scheme used to reach the proxy is plain http.
		HttpHost proxy = new HttpHost(PropertiesHandler.getProxyURL(), PropertiesHandler.getProxyPort(), "http");
		// Every request from this client is routed through the proxy, whatever its target host.
		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
		return HttpClientBuilder.create().setRoutePlanner(routePlanner).build();
	}

	/**
	 * Reads the token from PropertiesHandler on each call, so a request built after the token
	 * changes carries the new value. The other three builders work the same way.
	 */
	public static HttpGet getRequestGET(String url) {
		HttpGet req = new HttpGet(url);
		req.setHeader("Authorization", "Bearer " + PropertiesHandler.getAccessToken());
		return req;
	}

	public static HttpPost getRequestPOST(String url) {
		HttpPost req = new HttpPost(url);
		req.setHeader("Authorization", "Bearer " + PropertiesHandler.getAccessToken());
		return req;
	}
	
	public static HttpPut getRequestPUT(String url) {
		HttpPut req = new HttpPut(url);
		req.setHeader("Authorization", "Bearer " + PropertiesHandler.getAccessToken());
		return req;
	}	

	public static HttpDelete getRequestDELETE(String url) {
		HttpDelete req = new HttpDelete(url);
		req.setHeader("Authorization", "Bearer " + PropertiesHandler.getAccessToken());
		return req;
	}	
	
	/**
	 * Returns the body decoded as UTF-8, or an empty string when reading fails, so callers cannot
	 * tell a failed read from an empty body.
	 */
	public static String getResponseContent(HttpResponse res) {
		String content = "";
		HttpEntity entity = res.getEntity();
		try {
			content = EntityUtils.toString(entity, "UTF-8");
		} catch (ParseException | IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	public static HttpClient getHttpClient() {
		CloseableHttpClient httpclient = null;
		try {
			// The SSL context uses SSLContextBuilder defaults and loads no custom trust or key
			// material.
			SSLContext sslcontext = SSLContextBuilder.create().build();

			SSLConnectionSocketFactory sslConSocFactory = new SSLConnectionSocketFactory(sslcontext);
			
			httpclient = HttpClients.custom().setSSLSocketFactory(sslConSocFactory).build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null if building the SSL context or the client throws, so callers must check the
		// result before use.
		return httpclient;
	}
}
