package it.valvomex.tlib.network;

import android.net.ParseException;

import it.valvomex.tlib.core.L;
import it.valvomex.tlib.core.TCUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TNRequestResponseHelper {
	private static final String TAG = "TNRequestResponseHelper";

	/**
	 * Parses "a=1; b=2" into {a:1, b:2}, trimming keys and decoded values. A parameter without '='
	 * has the value "".
	 */
	public static HashMap<String,String> fromHeaderParameters(String headerStr) {
		if(headerStr == null) return new HashMap<String, String>();
		String[] params = TCUtils.explode(";", headerStr);
		HashMap<String,String> paramsMap = new HashMap<String, String>(params.length);
		for(String param: params) {
			String[] parts = TCUtils.explode("=", param);
			paramsMap.put(parts[0].trim(), parts.length > 1 ? TCUtils.decodeUrl(parts[1]).trim() : "");
		}
		return paramsMap;
	}

	/**
	 * Same as fromHeaderParameters but without trimming. Repeated keys keep the last value.
	 */
	public static HashMap<String,String> fromQueryString(String query) {
		if(query == null) return new HashMap<String, String>();
		String[] params = TCUtils.explode("&", query);
		HashMap<String,String> paramsMap = new HashMap<String, String>(params.length);
		for(String param: params) {
			String[] parts = TCUtils.explode("=", param);
			paramsMap.put(parts[0], parts.length > 1 ? TCUtils.decodeUrl(parts[1]) : "");
		}
		return paramsMap;
	}

	/**
	 * Fa il get di dati dal server
	 * @param url
	 * @return il body della risposta, o null in caso di errore
	 */
	public static String getData(String url) {
		return TNRequestResponseHelper.getData(url, null);
	}

	/**
	 * Fa il get di dati dal server
	 * @param url
	 * @param headers : header da aggiungere alla richiesta
	 * @return il body della risposta, o null in caso di errore
	 */
	public static String getData(String url, List<BasicNameValuePair> headers) {
		// Instantiate an HttpClient
		HttpClient httpClient = new DefaultHttpClient();

		// Create an HttpGet
		HttpGet httpGet = new HttpGet(url);

		// addHeader appends, so a repeated name is sent more than once instead of being replaced.
		if(headers != null) {
			for(BasicNameValuePair header: headers) {
				httpGet.addHeader(header.getName(), header.getValue());
			}
		}

		try {
			// Execute the GET call and obtain the response
			HttpResponse getResponse = httpClient.execute(httpGet);

			for(Header h: getResponse.getAllHeaders()){
				L.d(TAG, h.getName()+" "+h.getValue());
			}

			return TNRequestResponseHelper.getResponseBody(getResponse);
		} catch (IOException e) {
			// Null on network failure, matching the documented contract.
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns null when the body cannot be read; on I/O errors the entity is consumed so the
	 * connection can be reused.
	 */
	public static String getResponseBody(HttpResponse response) {
		String result = null;
		HttpEntity entity = null;

		try {
			entity = response.getEntity();
			result = TNRequestResponseHelper.getResponseBody(entity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			if (entity != null) {
				try { entity.consumeContent(); } catch (IOException e2) {}
			}
		}
		return result;
	}

	/**
	 * Torna il body della risposta
	 * @param c
	 * @return
	 * @throws IOException
	 */
	public static String getResponseBody(HttpURLConnection c) throws IOException {
		String inputLine;
		StringBuilder response = new StringBuilder(10000);

		// readLine strips line terminators, so the returned body has its lines joined without
		// newlines.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		}

		return response.toString();
	}

	public static String postData(String url, List<NameValuePair> nameValuePairs) {

		// Instantiate an HttpClient
		HttpClient httpClient = new DefaultHttpClient();

		// Create an HttpPost
		HttpPost httpPost = new HttpPost(url);

		try {
			// Setup the request parameters
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute the POST call and obtain the response
			HttpResponse postResponse = httpClient.execute(httpPost);

			return TNRequestResponseHelper.getResponseBody(postResponse);
		} catch (IOException e) {
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Converte un hashmap in una query string
	 * 
	 * @param map
	 * @return
	 */
	public static String toQueryString(HashMap<String,String> map) {
		// Order follows HashMap iteration and is not stable. Keys and values are encoded one by
		// one, so '&' or '=' inside them stays safe.
		String[] param = new String[map.size()];
		int i = 0;

		for(String key: map.keySet()) {
			param[i] = TCUtils.encodeUrl(key)+"="+TCUtils.encodeUrl(map.get(key));
			i++;
		}
		return TCUtils.implode("&", param);
	}

	/**
	 * The character set from an {@link org.apache.http.HttpEntity} as a String.
	 *
	 * @param entity The entity to get the charset for.
	 * @return The character set, or {@code null} if not found.
	 * @throws ParseException if header elements cannot be parsed
	 * @throws IllegalArgumentException if entity is {@code null}
	 */
	public static String getContentCharSet(final HttpEntity entity)
			throws ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				// Only the first element of Content-Type is checked, e.g. "text/html;
				// charset=UTF-8" gives "UTF-8".
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * Torna il body della risposta
	 * @param entity
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	private static String getResponseBody(HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}

		// getContentLength returns -1 for unknown lengths, which passes this check.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}

		String charset = TNRequestResponseHelper.getContentCharSet(entity);
		if (charset == null) {
			// Falls back to ISO-8859-1, the HTTP/1.1 default for text when no charset is given.
			charset = "ISO-8859-1";
		}

		InputStreamReader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();

		try {
			char[] tmp = new char[1024];
			int l;
			while((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}

		return buffer.toString();
	}
}
