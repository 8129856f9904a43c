/*
 * Holds one datakey and a single string content; TDDataParser fills it from a SimpleData element,
 * and toString shows both values.
 */
package it.valvomex.tlib.data;

/**
 * Un contentitore di dati del tipo {datakey, content}
 *
 */
public class TDSimpleData implements TDData {
	
	private String datakey;
	
	private String content;

	@Override
	public void setDatakey(String pDatakey) {
		datakey = pDatakey;
	}
	
	public void setContent(String pContent) {
		content = pContent;
	}
	
	public String getContent(){
		return content;
	}
	
	@Override
	public String getDatakey(){
		return datakey;
	}

	@Override
	public String toString() {
		return "SimpleData [datakey=" + datakey + ", content=" + content + "]";
	}

}
