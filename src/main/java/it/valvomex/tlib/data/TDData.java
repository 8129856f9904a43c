package it.valvomex.tlib.data;

/**
 * Data interface, contains the methods required by the Data class
 */
public interface TDData {
	
	/**
	 * Key that identifies this data item.
	 */
	public String getDatakey();

	public void setDatakey(String datakey);
}
