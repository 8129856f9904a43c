/*
 * Tree node for parsed XML holding a name, attributes, children, a parent link and a text buffer.
 * Text lives in child nodes named "!text": getText on such a node returns its own buffer, on any
 * other node it concatenates the text of all its descendants, and getElementChildren leaves these
 * nodes out. searchElement walks a dot-separated path of names, each optionally followed by "#n"
 * to pick the n-th match, counting from 1.
 */
package it.valvomex.tlib.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class TDXmlElement
{
	private String elementName;
	private HashMap<String, String> attributes;
	private ArrayList<TDXmlElement> children;
	private TDXmlElement elementParent;
	private StringBuilder innerText;

	public TDXmlElement(String en)
	{
		this(en, null);
	}

	public TDXmlElement(String en, TDXmlElement ep)
	{
		attributes = new HashMap<String, String>();
		elementName = en;
		// Left null until the first addChild, so getElementChildren returns null rather than an
		// empty list for leaves.
		children = null;
		elementParent = ep;
		innerText = new StringBuilder("");
	}

	public void addAttributes(Attributes attr)
	{
		// Keyed by local name; a later attribute with the same local name overwrites the earlier
		// one.
		for (int i = 0; i < attr.getLength(); i++)
			attributes.put(attr.getLocalName(i), attr.getValue(i));
	}

	public void addAttributes(HashMap<String, String> attr)
	{
		attributes.putAll(attr);
	}

	public void addChild(TDXmlElement elem)
	{
		if (children == null)
			children = new ArrayList<TDXmlElement>();

		children.add(elem);
	}

	public void addText(String text)
	{
		innerText.append(text);
	}

	public final HashMap<String, String> getAttributes()
	{
		return attributes;
	}

	public ArrayList<TDXmlElement> getElementChildren()
	{
		if (children == null)
			return null;

		ArrayList<TDXmlElement> retVal = new ArrayList<TDXmlElement>();

		for (TDXmlElement el : children)
			if (!el.getElementName().equals("!text"))
				retVal.add(el);

		return retVal;
	}

	public String getElementName()
	{
		return elementName;
	}

	public TDXmlElement getElementParent()
	{
		return elementParent;
	}

	public String getText()
	{
		// The buffer is read only on "!text" nodes; text added to other nodes never shows up in
		// getText.
		if (elementName.equals("!text"))
			return innerText.toString();

		StringBuilder retVal = new StringBuilder("");

		if (children == null)
			return retVal.toString();

		for (int i = 0; i < children.size(); i++)
			retVal.append(children.get(i).getText());

		return retVal.toString();
	}

	public boolean isRoot()
	{
		return getElementParent() == null;
	}

	public TDXmlElement searchElement(String find)
	{
		ArrayList<String> path = toArrayList(find.split("\\."));
		ArrayList<TDXmlElement> base = new ArrayList<TDXmlElement>();
		// The search starts from a list holding only this element, so the first path segment must
		// name this element itself, as in "root.item#2.name".
		base.add(this);
		return getElement(path, base);
	}

	public void setElementParent(TDXmlElement ep)
	{
		this.elementParent = ep;
	}

	@Override
	public String toString()
	{
		String retVal = "";
		retVal += "Name: " + getElementName() + "\n";
		retVal += "Attributes: " + getAttributes().toString() + "\n";
		retVal += "Text: " + getText() + "\n";
		return retVal;
	}

	public static <K> ArrayList<K> toArrayList(K[] a)
	{
		ArrayList<K> list = new ArrayList<K>();

		for (K k : a)
			list.add(k);

		return list;
	}

	/** Cerca il percorso di nomi (con indice opzionale "nome#n") tra gli elementi dati. */
	private TDXmlElement getElement(ArrayList<String> path, ArrayList<TDXmlElement> children)
	{
		// index defaults to 1, the first match; for path ["item#2","name"] over children a, item,
		// item, the first item raises count to 2 and the second one matches and the search
		// descends.
		int index = 1, count = 1;
		String el = path.get(0);

		ArrayList<String> elar = toArrayList(el.split("#"));

		if (elar.size() == 2)
		{
			el = elar.get(0);
			// A suffix that is not a number makes parseInt throw NumberFormatException.
			index = Integer.parseInt(elar.get(1));
		}

		if (children == null)
			return null;

		// count grows only on elements with the wanted name, so "#n" counts among siblings sharing
		// that name.
		for (TDXmlElement elem : children)
			if (el.equals(elem.elementName))
				if (path.size() == 1 && count == index)
					return elem;
				else if (count == index)
				{ // path.size() > 1
					// The path list is consumed as the search descends; searchElement builds a
					// fresh one on each call.
					path.remove(0);
					// If the chosen element has no match deeper down, the result is null and later
					// siblings are not tried.
					return getElement(path, elem.getElementChildren());
				}
				else
					count++;

		return null;
	}
}
