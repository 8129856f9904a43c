package it.valvomex.tlib.data;

/**
 * PointPlacemark object
 * This class hosts all the necessary informations of a point based placemark, such as name, description, latitude and longitude
 */
public class PointPlacemark extends Placemark {
	
	private static final String TAG="PointPlacemark";
	
	private double latitude; //latitude coordinate
	private double longitude; //longitude coordinate

	/**
	 * Creates an empty point placemark
	 */
	public PointPlacemark() {}
	
	/**
	 * Creates a point placemark
	 * @param 
	 * latitude point latitude
	 * @param 
	 * longitude point longitude 
	 */
	public PointPlacemark (double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Get geographical distance in meters (Haversine formula)
	 * 
	 * @return
	 * double
	 */
	public double geographicDistance(PointPlacemark placemark) {
		final int RADIUS = 6371000; // meters // Earth's radius
		// Rounds through the truncated micro-degree values, so inputs that differ by less than
		// 1E-6 degrees give a distance of 0.
		double lat1 = this.getLatitudeE6() / 1E6;
		double lng1 = this.getLongitudeE6() / 1E6;
		double lat2 = placemark.getLatitudeE6() / 1E6;
		double lng2 = placemark.getLongitudeE6() / 1E6;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		
		// Haversine term: a is the square of half the chord length between the points on a unit
		// sphere, which keeps it in the range 0 to 1.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
		           Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		           Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Central angle in radians. Multiplied by the mean radius it gives meters; two points 1
		// degree of latitude apart are about 111195 m.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return RADIUS * c;
	}
	
	/**
	 * Get latitude
	 * 
	 * @return
	 * double latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}
	
	/**
	 * Get latitude as micro-degrees
	 * 
	 * @return
	 * latitude * 1E6
	 */
	public int getLatitudeE6() { //formato usato da GoogleMaps
		// The cast truncates toward zero, so 45.1234567 becomes 45123456. Any value within plus or
		// minus 180 fits in an int.
		return (int) (this.latitude * 1E6);
	}
	
	/**
	 * Get longitude
	 * 
	 * @return
	 * double longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}
	
	/**
	 * Get longitude as micro-degrees
	 * 
	 * @return
	 * longitude * 1E6
	 */
	public int getLongitudeE6() {
		return (int) (this.longitude * 1E6);
	}

	/* (non-Javadoc)
	 * @see it.valvomex.tlib.data.Placemark#isValidCoordinates()
	 */
	public boolean isValidCoordinates(){
		// The bounds are inclusive. NaN fails every comparison, so it reports invalid.
		return (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180);
	}
	
	/**
	 * Set coordinates
	 * 
	 * @param 
	 * latitude point latitude
	 * @param 
	 * longitude point longitude
	 */
	public void setCoordinates (double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;

	}
	
	/**
	 * Set Coordinates from a String array
	 * 
	 * @param 
	 * String[] array containing longitude at index 0 and latitude at index 1
	 */
	public void setCoordinates(String[] coordinates) {
		// The array order is longitude then latitude, as in a KML tuple. A missing index 1 throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		this.latitude = Double.parseDouble(coordinates[1].trim());
		this.longitude = Double.parseDouble(coordinates[0].trim());
	}
	
	/* (non-Javadoc)
	 * @see it.valvomex.tlib.data.Placemark#toString()
	 */
	public String toString() {
		String returnString = "PointPlacemark -";
		returnString += " Coordinates: [lat: " + this.latitude + " lng: " + this.longitude + "] "; 
		returnString += super.toString();
		return returnString;
	}
}
