/*
 * Sends one blocking HTTP request without caching, reads the whole body, and records how long DNS
 * lookup, connecting, sending and receiving each took. Parameters are form-encoded by encode and
 * go into the URL or the POST body. The result is a ResponsePackage with the status, the body when
 * it is a non-empty 200, and the timings.
 */
package com.zaltatro.ringtone.request;

import com.zaltatro.common.network.RequestTiming;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Sends one request to the ringtone server and reads the whole answer. */
public class HttpRequester {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * Parameters go into the query string of a GET and the form body of a POST; a null value is
	 * sent empty. A connect timeout throws ConnectTimeoutException, other failures IOException.
	 */
	public static ResponsePackage request(String url, HashMap<String, Object> params, String method, Header[] headers)
			throws IOException {
		String query = encode(params);
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && query.length() > 0) {
			// Adds to an existing query when the URL has one: "a?x=1" with "b=2" becomes
			// "a?x=1&b=2".
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		URL target = new URL(url);
		long start = System.currentTimeMillis();
		// This lookup exists only to time DNS; the connection later resolves the host again. An
		// unknown host fails here with an IOException before any connection.
		InetAddress.getAllByName(target.getHost());
		long dns = System.currentTimeMillis() - start;

		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod(post ? "POST" : "GET");
		conn.setDoOutput(post);
		if (headers != null) {
			for (Header header : headers) {
				conn.setRequestProperty(header.getName(), header.getValue());
			}
		}
		try {
			long connectStart = System.currentTimeMillis();
			try {
				conn.connect();
			} catch (SocketTimeoutException e) {
				// Only a timeout during connect() becomes ConnectTimeoutException, so callers can
				// tell it apart; read timeouts stay SocketTimeoutException.
				throw new ConnectTimeoutException("connect to " + target.getHost() + " timed out");
			}
			long connect = System.currentTimeMillis() - connectStart;
			long sendStart = System.currentTimeMillis();
			if (post) {
				// The POST body is the same form string a GET would have put in the URL, sent as
				// UTF-8.
				byte[] body = query.getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			int status = conn.getResponseCode();
			// "send" includes writing the body and waiting for the status line, because
			// getResponseCode blocks until the answer starts.
			long send = System.currentTimeMillis() - sendStart;
			long recvStart = System.currentTimeMillis();
			// A status of 400 or more reads the error stream, which may be null; the body is still
			// drained and closed.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String content = null;
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				try {
					byte[] chunk = new byte[8192];
					for (int n; (n = in.read(chunk)) > 0; ) {
						buf.write(chunk, 0, n);
					}
				} finally {
					in.close();
				}
				// The body is kept only for a 200 with at least one byte. A 204, a redirect or an
				// error status leaves content null even when a body was read.
				content = status == HttpURLConnection.HTTP_OK && buf.size() > 0 ? buf.toString("UTF-8") : null;
			}
			long recv = System.currentTimeMillis() - recvStart;
			return new ResponsePackage(status, content, new RequestTiming(dns, connect, send, recv));
		} finally {
			// Runs on every path, including exceptions thrown while writing or reading.
			conn.disconnect();
		}
	}

	private static String encode(HashMap<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			// Follows HashMap iteration order, so the order of parameters in the string is not
			// fixed.
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				// A null value leaves "key=" with nothing after it. URLEncoder uses form encoding,
				// so a space becomes "+".
				if (e.getValue() != null) {
					sb.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			}
		}
		return sb.toString();
	}
}
