/*
 * Wraps one TDURLBuilder to call remote API methods that return table data. Each public query sets
 * the builder's method to its own name and replaces its parameters with a fresh map holding one
 * value, then delegates to get. get either starts an asynchronous load that reports to the
 * listener set with setOnDataReceivedListener and returns null at once, or loads synchronously and
 * returns the table stored under the method name. The builder is shared by all queries, so each
 * call overwrites the method and parameters left by the previous one before building the URL.
 */
package it.valvomex.tlib.data;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

public class TDSitengineService
{
	private String apiKey;
	private TDURLBuilder builder;
	/**
	 * Defaults to true, so until setAsynchronous(false) is called every query returns null and
	 * results reach only the listener.
	 */
	private boolean asynchronous = true;
	/**
	 * Passed as is to every asynchronous load; it stays null unless setOnDataReceivedListener is
	 * called first.
	 */
	private TDDataParser.OnDataReceivedListener dataReceiverListener;

	private String format;

	/**
	 * The builder starts with no method, so it cannot build a URL until a query sets one; the API
	 * key is not part of the URL but is handed to the loader separately.
	 */
	public TDSitengineService(String baseUrl, String apiBase, String apiKey)
	{
		this.apiKey = apiKey;

		builder = TDURLBuilder.createBuilder(baseUrl, apiBase, null);
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public String getFormat()
	{
		return format;
	}

	public boolean isAsynchronous()
	{
		return asynchronous;
	}

	/**
	 * Overloads taking an int send the parameter "idSezione", those taking a String send
	 * "sezione"; loopArticoli(5, context) builds method=apiBase.loopArticoli with idSezione set to
	 * "5".
	 */
	public TDTableData loopArticoli(int idSezione, Context context)
	{
		builder.setMethod("loopArticoli");
		HashMap<String, String> par = new HashMap<String, String>();
		// Concatenating with "" turns the int into its decimal text, so 5 becomes "5" and -1
		// becomes "-1".
		par.put("idSezione", "" + idSezione);
		builder.setParameters(par);
		return get("loopArticoli", context);
	}

	public TDTableData loopArticoli(String sezione, Context context)
	{
		builder.setMethod("loopArticoli");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("sezione", sezione);
		builder.setParameters(par);
		return get("loopArticoli", context);
	}

	public TDTableData loopFoto(int idArticolo, Context context)
	{
		builder.setMethod("loopFoto");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("idArticolo", "" + idArticolo);
		builder.setParameters(par);
		return get("loopFoto", context);
	}

	public TDTableData loopSezione(int idSezione, Context context)
	{
		builder.setMethod("loopSezione");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("idSezione", "" + idSezione);
		builder.setParameters(par);
		return get("loopSezione", context);
	}

	public TDTableData loopSezione(String sezione, Context context)
	{
		builder.setMethod("loopSezione");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("sezione", sezione);
		builder.setParameters(par);
		return get("loopSezione", context);
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public void setAsynchronous(boolean asynchronous)
	{
		this.asynchronous = asynchronous;
	}

	/**
	 * Kept here for getFormat and pushed to the builder, which then appends fmt to every later
	 * URL; setting null removes it again.
	 */
	public void setFormat(String format)
	{
		this.format = format;
		builder.setFormat(format);
	}

	public void setOnDataReceivedListener(TDDataParser.OnDataReceivedListener dataReceiverListener)
	{
		this.dataReceiverListener = dataReceiverListener;
	}

	public TDTableData testiArticoli(int idArticolo, Context context)
	{
		builder.setMethod("testiArticoli");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("idArticolo", "" + idArticolo);
		builder.setParameters(par);
		return get("testiArticoli", context);
	}

	public TDTableData testiArticoliSezione(int idSezione, Context context)
	{
		builder.setMethod("testiArticoliSezione");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("idSezione", "" + idSezione);
		builder.setParameters(par);
		return get("testiArticoliSezione", context);
	}

	public TDTableData testiArticoliSezione(String sezione, Context context)
	{
		builder.setMethod("testiArticoliSezione");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("sezione", sezione);
		builder.setParameters(par);
		return get("testiArticoliSezione", context);
	}

	/**
	 * tableKey must equal the method name, because the parsed response is looked up by that key.
	 */
	private TDTableData get(String tableKey, Context context)
	{
		try
		{
			if (isAsynchronous())
			{
				// The URL is passed as a string and the result arrives later through the listener,
				// so this path has nothing to return.
				TDDataParser.loadAsync(builder.build().toString(), apiKey, context, dataReceiverListener);
				return null;
			}
			else
			{
				TDDataParser data = TDDataParser.load(builder.build(), apiKey, context);
				// Returns whatever table the parser holds under tableKey.
				return data.getTableData(tableKey);
			}
		}
		catch (IOException e)
		{
			// The exception is only printed, so the caller gets null, the same value asynchronous
			// mode returns; null alone does not tell the two apart.
			e.printStackTrace();
		}
		return null;
	}

	public TDTableData loopSezioneArticoli(int idSezione, Context context)
	{
		builder.setMethod("loopSezioneArticoli");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("idSezione", "" + idSezione);
		builder.setParameters(par);
		return get("loopSezioneArticoli", context);
	}

	public TDTableData loopSezioneArticoli(String sezione, Context context)
	{
		builder.setMethod("loopSezioneArticoli");
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("sezione", sezione);
		builder.setParameters(par);
		return get("loopSezioneArticoli", context);
	}
}
