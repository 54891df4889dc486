/*
 * Trims file paths by position only: replaceExtension("city.map", 3, "poi") yields "city.poi", and
 * extractName drops the directory and the last four characters.
 */
package com.tormetor.applications.android.maps2go.util;

import java.io.File;

public class FileUtil {

	public static String replaceExtension(String fileName, int lengthOfExisting, String extension)
	{
		return fileName.substring(0, fileName.length() - lengthOfExisting).concat(extension);
	}

	public static String extractName(String fileName)
	{
		return fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length() - 4);
	}
}
