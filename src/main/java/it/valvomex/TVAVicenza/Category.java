package it.valvomex.TVAVicenza;

/**
 * A category of programmes, as the server lists it.
 */
public class Category {
	private String name;
	private String categoryId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
}
