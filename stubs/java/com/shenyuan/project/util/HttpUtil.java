/*
 * Stand-in for com.shenyuan.project.util.HttpUtil, an outside library the app was built with and
 * that no registry serves: the app's one shared android-async-http client and its shortcuts.
 * When the system property httputil.base is set (e.g. http://127.0.0.1:8080), every request goes
 * to that scheme, host and port, its path and query kept, so the app can reach the backend
 * stand-in in stubs/backend.
 */
package com.shenyuan.project.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

public class HttpUtil {

	private static final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
				Context context) {
			String base = System.getProperty("httputil.base");
			if (base != null && base.length() > 0 && uriRequest instanceof HttpRequestBase) {
				URI uri = uriRequest.getURI();
				URI target = URI.create(base);
				String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
				((HttpRequestBase) uriRequest).setURI(URI.create(target.getScheme() + "://"
						+ target.getRawAuthority() + uri.getRawPath() + query));
			}
			// Each request keeps its own attributes (its connection among them) in a child of the
			// shared context, so requests that run at once do not read each other's connection.
			return super.sendRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	public static AsyncHttpClient getClient() {
		return client;
	}

	public static void get(String url, ResponseHandlerInterface handler) {
		client.get(url, handler);
	}

	public static void get(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
		client.get(context, url, params, handler);
	}

	public static void post(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
		client.post(context, url, params, handler);
	}
}
