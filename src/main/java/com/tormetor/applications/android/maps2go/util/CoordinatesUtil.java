package com.tormetor.applications.android.maps2go.util;

/**
 * Converts between decimal degrees and E6 integers, where degrees are multiplied by 10^6.
 */
public class CoordinatesUtil {
	
	/**
	 * The cast truncates toward zero, so 48.1234567 gives 48123456 and -12.3456789 gives
	 * -12345678. Degrees within ±180 give at most ±180000000, which fits in an int.
	 */
	public static int convertCoordinateToE6(double coordinate) {
		
		/* Calculates latitude/longitude in E6 format (degrees are multiplied to 10^6) */
		return (int) (coordinate * 1E06);
	}
	
	/**
	 * Inverse of convertCoordinateToE6, so 48123456 gives 48.123456. Digits dropped by the
	 * truncation are not recovered.
	 */
	public static double convertE6ToCoordinate(int coordinateE6) {
		
		/* Calculates coordinate from it's representation in E6 format */
		return coordinateE6 / 1E06; 
	}
}
