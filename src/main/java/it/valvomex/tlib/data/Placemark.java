package it.valvomex.tlib.data;

/**
 * Placemark object
 * This class hosts all the necessary informations of a placemark, such as name, description and coordinates
 * If you need a point based placemark, check the PointPlacemark extension 
 */
public abstract class Placemark {
	
	private String description; //placemark description
	private int id; //placemark id
	private String name; //place mark name
	
	/**
	 * Placemark builder
	 * Use this builder to create a placemark instance
	 */
	public static class Builder {
		
		/**
		 * This method creates a PointPlacemark
		 * @param 
		 * name placemark name
		 * @param 
		 * description placemark description
		 * @param 
		 * latitude double latitude
		 * @param 
		 * longitude double longitude
		 * @return 
		 * PointPlacemark
		 */
		public PointPlacemark createPlacemark (String name, String description, double latitude, double longitude) {
			// Joined as a KML tuple, "lng,lat", the order the string parser reads.
			return (PointPlacemark) createPlacemark(name, description, String.valueOf(longitude) + "," + String.valueOf(latitude));
		}
		
		/**
		 * This method creates a Placemark
		 * @param 
		 * name placemark name
		 * @param 
		 * description placemark description
		 * @param 
		 * coordinates placemark coordinates in xml format (lng,lat alt)
		 * @return 
		 * Placemark, or null if no coordinates are given
		 */
		public Placemark createPlacemark(String name, String description, String coordinates) {
			Placemark placemark = null;
			// Splitting on newline and space separates the coordinate tuples; each tuple is
			// "lng,lat" or "lng,lat,alt".
			String[] estrazioneCoordinate = coordinates.split("[\n ]"); //divido per a capo e per spazio bianco
			//conto le coordinate non vuote
			int totaleCoo = 0;
			// Blank pieces from leading, trailing or repeated separators are not counted, so " 1,2
			// " counts as one tuple.
			for (int i = 0; i < estrazioneCoordinate.length; i++) if (estrazioneCoordinate[i].trim().length() != 0) totaleCoo++;
			//se errore non ho coordinate
			if (totaleCoo == 0) return placemark;
			// Only the single-tuple case builds a placemark; with two or more tuples placemark
			// stays null.
			if (totaleCoo == 1) {
				placemark = new PointPlacemark();
				// The one tuple, without the white space that KML puts before it.
				String coo1 = coordinates.trim().split("[\n ]")[0];
				String[] stringaCoordinate = coo1.split(",");
				((PointPlacemark) placemark).setCoordinates(stringaCoordinate);
			}
			// With more than one tuple there is no placemark.
			if (placemark == null) return placemark;
			placemark.setName(name);
			placemark.setDescription(description);
			
			return placemark;
		}
	}

	/**
	 * Get the placemark description
	 * 
	 * @return
	 * Placemark description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get placemark id
	 * 
	 * @return
	 * Placemark id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Get placemark name
	 * 
	 * @return
	 * Placemark name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Check coordinates
	 * 
	 * @return
	 * True if coordinates are valid
	 */
	public abstract boolean isValidCoordinates();
	
	/**
	 * Set the placemark description
	 * 
	 * @param description
	 * Placemark description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Set the placemark id
	 * 
	 * @param id
	 * Placemark id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Set the placemark name
	 * 
	 * @param name
	 * Placemark name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Subclasses prepend their own fields and then append this text.
		String returnString =  "Placemark  -";
		returnString += " Name: " + name + " Description: " + description; 
		return returnString;
	}
}
