package it.valvomex.tlib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Contiene informazioni rappresentanti un {@link TDData insieme di dati}. */

public class TDTableData implements TDData
{
	/** Il singolo elemento della tabella. */
	public static class TDTableDataCell
	{
		private TDTableDataHeaderCell headerEl;
		private String content;

		/** Crea l'elemento in base all'{@link TDTableDataHeaderCell intestazione} e al suo contenuto.
		 * @param content il valore dell'elemento */
		public TDTableDataCell(TDTableDataHeaderCell headerEl, String content)
		{
			this.headerEl = headerEl;
			this.content = content;
		}

		/** Restituisce il valore dell'elemento.
		 * @return il valore dell'elemento */
		public String getContent()
		{
			return (content == null ? "" : content);
		}

		/** Restituisce l'intestazione di riferimento dell'elemento.
		 * @return l'intestazione dell'elemento */
		public TDTableDataHeaderCell getHeaderEl()
		{
			return headerEl;
		}

		/** Imposta il valore dell'elemento.
		 * @param content il valore dell'elemento */
		public void setContent(String content)
		{
			this.content = content;
		}

		@Override
		public String toString()
		{
			return getContent();
		}
	}

	/** L'intestazione di una {@link TDTableData tabella}. */
	public static class TDTableDataHeaderCell
	{
		private String fieldName;
		private String typeInList;

		/** Crea l'intestazione in base al suo valore.
		 * @param fieldName il nome del campo
		 * @param typeInList il tipo dell'elemento */
		public TDTableDataHeaderCell(String fieldName, String typeInList)
		{
			this.fieldName = fieldName;
			this.typeInList = typeInList;
		}

		/** Restituisce il nome del campo.
		 * @return il nome del campo */
		public String getFieldName()
		{
			return fieldName;
		}

		/** Resituisce il tipo dell'elemento della {@link TDTableData tabella}.
		 * @return il tipo dell'elemento */
		public String getTypeInList()
		{
			return typeInList;
		}

		@Override
		public String toString()
		{
			return "HeaderEl [text=" + fieldName + ", typeInList=" + typeInList + "]";
		}
	}

	/** Carica da una risorsa xml una {@link TDTableData tabella} con specificato {@link TDData#getDatakey() datakey}.
	 * @param resource l'identificativo della risorsa xml
	 * @param datakey il datakey della tabella da caricare
	 * @param context il contesto in attività
	 * @return la tabella richiesta
	 * @throws IllegalStateException */

	public static TDTableData loadTable(int resource, String datakey, Context context) throws IllegalStateException
	{
		// Throws IllegalStateException when the resource holds no table with this datakey.
		return loadTable(context.getResources().getXml(resource), datakey);
	}

	/** Carica da una stringa indicante un URL una {@link TDTableData tabella} con specificato {@link TDData#getDatakey() datakey}.
	 * @param url la stringa indicante l'URL
	 * @param datakey il datakey della tabella da caricare
	 * @param context il contesto in attività
	 * @return la tabella richiesta
	 * @throws IllegalStateException */

	public static TDTableData loadTable(String url, String datakey, Context context) throws IllegalStateException
	{
		// Unlike the overloads, network or parse failures give null here instead of an exception;
		// a missing datakey still throws IllegalStateException.
		TDTableData td = null;

		try (InputStreamReader in = new InputStreamReader(new URL(url).openStream()))
		{
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(in);
			td = loadTable(parser, datakey);
		}
		catch (XmlPullParserException | IOException e)
		{
			td = null;
		}

		return td;
	}

	/** Carica da un file xml una {@link TDTableData tabella} con specificato {@link TDData#getDatakey() datakey}.
	 * @param parser il riferimento al parser per il file risorsa
	 * @param datakey il datakey della tabella da caricare
	 * @return la tabella richiesta
	 * @throws IllegalStateException */
	public static TDTableData loadTable(XmlPullParser parser, String datakey) throws IllegalStateException
	{
		TDDataParser tdp = TDDataParser.load(parser);

		// The datakey is checked first so a missing table raises an exception instead of returning
		// null.
		if (tdp.getAllDataKeys().contains(datakey))
			return tdp.getTableData(datakey);

		throw new IllegalStateException("tabella " + datakey + " non trovata");
	}

	private String datakey;
	private ArrayList<TDTableDataHeaderCell> header;
	private ArrayList<ArrayList<TDTableDataCell>> data;
	/**
	 * Maps each field name to its column position; kept in step with header by addField only.
	 */
	private HashMap<String, Integer> columnsIndexes = new HashMap<String, Integer>();

	/** Crea una nuova tabella vuota. */
	public TDTableData()
	{
		header = new ArrayList<TDTableDataHeaderCell>();
		data = new ArrayList<ArrayList<TDTableDataCell>>();
	}

	/** Crea una nuova tabella con la capacità specificata.
	 * @param capacity la capacità della lista interna degli elementi della tabella */
	public TDTableData(int capacity)
	{
		header = new ArrayList<TDTableDataHeaderCell>();
		data = new ArrayList<ArrayList<TDTableDataCell>>(capacity);
	}

	/** Copia una {@link TDTableData tabella} da un'altra esistente.
	 * @param td la tabella da copiare */
	public TDTableData(TDTableData td)
	{
		// Shallow copy: header and row lists are new, but the cells and header objects are shared
		// with the source table.
		this.header = new ArrayList<TDTableDataHeaderCell>(td.header);
		this.columnsIndexes = new HashMap<String, Integer>(td.columnsIndexes);
		this.datakey = td.datakey;
		this.data = new ArrayList<ArrayList<TDTableDataCell>>(td.getRowCount());
		for (ArrayList<TDTableDataCell> l : td.data)
			this.data.add(new ArrayList<TDTableDataCell>(l));
	}

	/** Aggiunge la colonna.
	 * @param field il nome della colonna da aggiungere
	 * @param type il tipo della colonna da aggiungere */
	public void addField(String field, String type)
	{
		header.add(new TDTableDataHeaderCell(field, type));
		// The index is the current map size, so adding a field name twice overwrites its entry and
		// later indexes no longer match header positions.
		columnsIndexes.put(field, columnsIndexes.size());
	}

	/** Aggiunge la riga. */
	public void addRow()
	{
		// Starts an empty row; cells are filled left to right with addRowEl.
		data.add(new ArrayList<TDTableDataCell>(header.size()));
	}

	/** Aggiunge la riga.
	 * @param elements l'insieme di elementi per la creazione dell'insieme di righe */
	public void addRow(ArrayList<TDTableDataCell> elements)
	{
		// The list is stored as given, not copied, so later changes to it show in the table.
		data.add(elements);
	}

	/** Aggiunge l'elemento alla riga specificata.
	 * @param line l'indice di riga in cui si vuole aggiungere l'elemento
	 * @param element l'elemento da aggiungere */
	public void addRowEl(int line, String element)
	{
		// The new cell takes the header of the next free column: a row with 2 cells gets header 2.
		// Adding more cells than columns throws IndexOutOfBoundsException.
		int fieldIndex = getRow(line).size();
		TDTableDataCell tde = new TDTableDataCell(header.get(fieldIndex), element);
		getRow(line).add(tde);
	}

	/** Aggiunge l'elemento alla riga attualmente specifica.
	 * @param element l'elemento da aggiungere */
	public void addRowEl(String element)
	{
		// Appends to the last row; with no rows the index is -1 and the call throws.
		addRowEl(data.size() - 1, element);
	}

	/** Restituisce il numero di colonne della tabella.
	 * @return il numero di colonne della tabella */
	public int getColumnCount()
	{
		return header.size();
	}

	/** Restituisce il numero dell'indice di colonna di riferimento.
	 * @return l'indice di colonna del riferimento */
	public int getColumnIndex(String field)
	{
		// Unboxes the map value, so an unknown field throws NullPointerException instead of
		// returning -1.
		return columnsIndexes.get(field);
	}

	/** Restituisce il valore dell'elemento nella posizione specificata all'interno della riga data.
	 * @param arrayList la riga in cui si trova l'oggetto contenente il valore
	 * @param pos la posizione dell'oggetto contenente il valore
	 * @return il valore dell'elemento specificato */
	public String getContent(ArrayList<TDTableDataCell> arrayList, int pos)
	{
		// Null cells read as ""; a cell whose content is null also gives "" via getContent.
		return (arrayList.get(pos) == null ? "" : arrayList.get(pos).getContent());
	}

	/** Restituisce il valore dell'elemento di riferimento all'interno della riga data.
	 * @param arrayList la riga in cui si trova l'oggetto contenente il valore
	 * @param field il campo riferito all'oggetto contenente il valore
	 * @return il valore dell'elemento specificato */
	public String getContent(ArrayList<TDTableDataCell> arrayList, String field)
	{
		return (arrayList.get(columnsIndexes.get(field)) == null ? "" : arrayList.get(columnsIndexes.get(field)).getContent());
	}

	/** Restituisce il valore dell'elemento di riferimento nella riga data e colonna data.
	 * @param line la riga in cui si trova l'oggetto contenente il valore
	 * @param column la colonna in cui si trova l'oggetto contenente il valore
	 * @return il valore dell'elemento specificato */
	public String getContent(int line, int column)
	{
		return (getRow(line).get(column) == null ? "" : getRow(line).get(column).getContent());
	}

	/** Restituisce il valore dell'elemento di riferimento nella riga data e campo dato.
	 * @param line la riga in cui si trova l'oggetto contenente il valore
	 * @param field il campo riferito all'oggetto contenente il valore
	 * @return il valore dell'elemento specificato */
	public String getContent(int line, String field)
	{
		return getContent(line, columnsIndexes.get(field));
	}

	/** Crea un {@link Cursor cursore} dalla tabella.
	 * @return il cursore ottenuto */
	public Cursor getCursor()
	{
		// Column names come from header order, and every value is read as a String through
		// getContent.
		String[] columnNames = new String[getColumnCount()];

		for (int i = 0; i < getColumnCount(); i++)
			columnNames[i] = getHeader().get(i).getFieldName();

		MatrixCursor retVal = new MatrixCursor(columnNames);

		for (int i = 0; i < getRowCount(); i++)
		{
			String[] rowValues = new String[getColumnCount()];

			for (int w = 0; w < rowValues.length; w++)
				rowValues[w] = getContent(i, w);

			retVal.addRow(rowValues);
		}

		return retVal;
	}

	public List<? extends List<?>> getData()
	{
		// Returns the live internal list, not a copy.
		return data;
	}

	@Override
	public String getDatakey()
	{
		return datakey;
	}

	/** Restituisce la lista di {@link TDTableDataHeaderCell intestazioni} con {@link TDTableDataHeaderCell#getTypeInList() tipo nullo}.
	 * @return la lista di intestazioni con tipo nullo */
	public ArrayList<String> getDetailFields()
	{
		// Fields whose type is null count as detail fields; getTitleFields returns the complement.
		ArrayList<String> fields = new ArrayList<String>(header.size());

		for (TDTableDataHeaderCell hf : header)
			if (hf.getTypeInList() == null)
				fields.add(hf.getFieldName());

		return fields;
	}

	/** Restituisce l'{@link TDTableDataCell elemento} della riga data e indice di colonna dato.
	 * @param line la riga in cui si trova l'elemento
	 * @param column l'indice di colonna in cui si trova l'elemento
	 * @return l'elemento corrispondente */
	public TDTableDataCell getElement(int line, int column)
	{
		return getRow(line).get(column);
	}

	/** Restituisce l'{@link TDTableDataCell elemento} della riga data e nome del campo dato.
	 * @param line la riga in cui si trova l'elemento
	 * @param field il nome del campo in cui si trova l'elemento
	 * @return l'elemento corrispondente */
	public TDTableDataCell getElement(int line, String field)
	{
		return getRow(line).get(columnsIndexes.get(field));
	}

	/** Restituisce la lista di {@link TDTableDataHeaderCell intestazioni}.
	 * @return la lista di intestazioni */
	public ArrayList<TDTableDataHeaderCell> getHeader()
	{
		return header;
	}

	/** Restituisce una riga della {@link TDTableData tabella}.
	 * @param pos la posizione della riga nella lista di righe
	 * @return la riga richiesta */
	public ArrayList<TDTableDataCell> getRow(int pos)
	{
		return data.get(pos);
	}

	/** Restituisce il numero di righe della tabella.
	 * @return il numero di righe */
	public int getRowCount()
	{
		return data.size();
	}

	/** Restituisce la lista di {@link TDTableDataHeaderCell intestazioni} con {@link TDTableDataHeaderCell#getTypeInList() tipo non nullo}.
	 * @return la lista di intestazioni con tipo non nullo */
	public ArrayList<String> getTitleFields()
	{
		ArrayList<String> fields = new ArrayList<String>(header.size());

		for (TDTableDataHeaderCell hf : header)
			if (hf.getTypeInList() != null)
				fields.add(hf.getFieldName());

		return fields;
	}

	@Override
	public void setDatakey(String datakey)
	{
		this.datakey = datakey;
	}

	@Override
	public String toString()
	{
		return "TableData [datakey=" + datakey + ",\nheader=" + header + ",\ndata=" + data + "]";
	}
}
