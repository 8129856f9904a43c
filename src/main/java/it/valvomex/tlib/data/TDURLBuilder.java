/*
 * Holds the parts of an API request and assembles them into a URL on build. The setters may be
 * called in any order; build returns null until baseUrl, apiBase and method are all set.
 */
package it.valvomex.tlib.data;

import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.network.TNRequestResponseHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Builds requests like base?method=apiBase.method&params&fmt=format.
 */
public class TDURLBuilder
{
	private String apiBase;
	private String baseUrl;
	private String format;
	private String method;
	private HashMap<String, String> parameters;

	private TDURLBuilder()
	{
	}

	public static TDURLBuilder createBuilder(String baseUrl, String apiBase, String method)
	{
		TDURLBuilder retVal = new TDURLBuilder();

		retVal.setBaseUrl(baseUrl);
		retVal.setApiBase(apiBase);
		retVal.setMethod(method);

		return retVal;
	}

	public URL build() throws MalformedURLException
	{
		// Missing parts give null instead of an exception, so callers must check the result.
		if (baseUrl == null || apiBase == null || method == null)
			return null;

		String par = "";

		if (parameters != null && parameters.size() > 0)
			par = TNRequestResponseHelper.toQueryString(parameters);

		if (format != null)
		{
			if (par.length() > 0)
				par += "&";

			par += "fmt=" + format;
		}

		// Only apiBase and method are encoded here; with format "xml" and no parameters this gives
		// base?method=site.loopFoto&fmt=xml, and with neither the URL ends in "&".
		return new URL(baseUrl + "?method=" + TCUtils.encodeUrl(apiBase) + "." + TCUtils.encodeUrl(method) + "&" + par);
	}

	public String getApiBase()
	{
		return apiBase;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public String getFormat()
	{
		return format;
	}

	public String getMethod()
	{
		return method;
	}

	public HashMap<String, String> getParameters()
	{
		return parameters;
	}

	public void setApiBase(String apiBase)
	{
		this.apiBase = apiBase;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;

		// A single trailing "?" is dropped because build adds its own; a null baseUrl throws
		// NullPointerException here.
		if (baseUrl.endsWith("?"))
			this.baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setParameters(HashMap<String, String> parameters)
	{
		// The map is kept by reference, so later changes to it show up in the next build.
		this.parameters = parameters;
	}
}
