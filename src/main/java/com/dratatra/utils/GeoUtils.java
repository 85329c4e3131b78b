package com.dratatra.utils;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

public class GeoUtils {

	/**
	 * 
	 * @param lat1 The starting point's latitude 
	 * @param lng1 The starting point's longitude
	 * @param bearing The direction we are looking for 
	 * @param dis The distance in metres from lat1, lng1 to return a coord for
	 * @return The coordinate dis metres away from lat1, lng1 in the direction of bearing
	 */
	public static GlobalCoordinates moveBearingDist(double lat1, double lng1,
			double bearing, double dis) {
		 
		// Direct geodesic problem on the WGS84 ellipsoid: bearing in degrees clockwise from north,
		// dis in metres.
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		
		// select a reference elllipsoid
		Ellipsoid reference = Ellipsoid.WGS84;
		
		// set initial position in degrees
		GlobalCoordinates itemCoords = new GlobalCoordinates(
				lat1, lng1);
		
		// receives the bearing at the end point
		double[] endBearing = new double[1];
		
		// calculate new postion
		GlobalCoordinates endCoords = geoCalc
				.calculateEndingGlobalCoordinates(reference, itemCoords,
						bearing, dis, endBearing);

		return endCoords;
	}

	/**
	 * Work out the local coordinates (eg for editing) for lat2 and lng2
	 * relative to lat1 and lng1
	 *  
	 * @param lat1 The starting point's latitude 
	 * @param lng1 The starting point's longitude
	 * @param lat2 The end point's latitude 
	 * @param lng2 The end point's longitude
	 * @return xyz coordinates from lat1/lng1, in kilometres scaled by 10000
	 */
	public static XYZ getCoordinates(double lat1, double lng1, double lat2,
			double lng2) {

		// y is the north-south distance along lng1, x the east-west distance along lat1. Each is
		// signed toward point 2. Scaling km by 10000 makes 1 m equal 10 units.
		double y =  GeoUtils.distance(lat1, lng1, lat2, lng1, 'K');
		double x =  GeoUtils.distance(lat1, lng1, lat1, lng2, 'K');
		if (lat1 > lat2) y = -1 * y;
		if (lng1 > lng2) x = -1 * x;


		return new XYZ(x * 10000, y * 10000, 0);
	}	
	
	/**
	 * Plain Euclidean distance between two points
	 */
	public static double euclidianDis(double lat1, double lng1, 
									  double lat2, double lng2) {
		// The result is in degrees, with a degree of latitude and of longitude treated as the same
		// length.
		double xdiff = lat1 - lat2;
		double ydiff = lng1 - lng2;
		xdiff *= xdiff;
		ydiff *= ydiff;
		double dis = Math.sqrt(xdiff + ydiff);
		return dis;
	}


	/**
	 * Great circle distance between two points
	 * @param lat1 latitude of the 1st point we're generating distance from
	 * @param lon1 longitude of the 1st point
	 * @param lat2 latitude of the 2nd point we're generating distance to
	 * @param lon2 longitude of the 2nd point
	 * @param unit 'K' for kilometres, 'N' for nautical miles, otherwise miles
	 * @return the distance in the given unit
	 */
	public static double distance(double lat1, 
								  double lon1, 
								  double lat2, 
								  double lon2, 
								  char unit) {

		// Identical points return at once; rounding could otherwise push the cosine above 1.
		if (lat1 == lat2 && lon1 == lon2)
			return 0;

		double theta = lon1 - lon2;
		double dist = 
			Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + 
			Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * 
			Math.cos(deg2rad(theta));

		dist = Math.acos(dist);
		// Rounding can put the cosine just outside [-1, 1], where acos gives NaN; that is treated
		// as zero distance.
		if (Double.isNaN(dist)) 
			dist = 0;
		else {
			dist = rad2deg(dist);
			// Degrees of arc to statute miles: 60 nautical miles per degree at 1.1515 miles each.
			// One degree is about 69.09 miles, or about 111.19 km with 'K'.
			dist = dist * 60 * 1.1515;
			if (unit == 'K') {
				dist = dist * 1.609344;
			} else if (unit == 'N') {
				// Statute miles to nautical miles.
				dist = dist * 0.8684;
			}
		}
		return (dist);	
	}

	
	/**
     * Given a latitude and a radius in metres, convert the radius
     * into the degrees it spans on the WGS84 ellipsoid at that latitude.
     * 
     * @param latitude
     * @param d unused
     * @param radius
     * @return the radius in degrees
     */
    public static double boundingDelta(double latitude, double d, double radius) 
    {
        // WGS84 polar and equatorial radii, in metres.
        final double SEMI_MINOR_AXIS = 6356752.3142;
        final double EQUATOR_RADIUS = 6378137.0;
        
        // Calculate the radius of the ellipsoid at this latitude
        double latradius = deg2rad(latitude);
        double a2 = Math.pow(EQUATOR_RADIUS,2);
        double f2 = Math.pow(SEMI_MINOR_AXIS,2)*Math.pow(Math.cos(latradius),2);
        // Ellipse radius ab / sqrt(a² sin² + b² cos²); at latitude 0 this gives the equatorial
        // radius.
        double tinyradius = (EQUATOR_RADIUS*SEMI_MINOR_AXIS)/Math.sqrt(Math.pow(Math.sin(latradius),2)*a2 + f2);

        // Convert the radius into an arc and then into a latitude
        double tinyradc = Math.PI * tinyradius;
        // At the equator, radius 1000 gives 180000 / (π × 6378137), about 0.00898 degrees.
        double latRadius = (180*radius)/tinyradc;
        return latRadius;
    }

	
    /**
     * Converts decimal degrees to radians             
     * @param deg
     * @return degrees converted into radians
     */
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
     * Converts radians to decimal degrees             
     * @param rad
	 * @return radians converted to degrees
	 */
	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
    /**
     * Calculates the bearing from lat1/lon1 to lat2/lon2
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     * @return heading as a bearing between 0 and 360 degrees
     */
    public static double calcBearing(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing; atan2 takes the east component as y and the north
        // component as x, so 0 is north and 90 is east.
        double latitude1 = Math.toRadians(lat1);
        double latitude2 = Math.toRadians(lat2);
        double longDiff= Math.toRadians(lon2)-Math.toRadians(lon1);
        double y= Math.sin(longDiff)*Math.cos(latitude2);
        double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

        // atan2 yields -180 to 180; adding 360 and taking the remainder maps this into [0, 360).
        // Due west gives -90, returned as 270.
        return (Math.toDegrees(Math.atan2(y, x))+360)%360;
    }



}
