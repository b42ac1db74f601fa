/*
 * Builds resource URLs from file names, sharded into folders by the name's first two and next two
 * characters, with optional fill or crop sizing segments, plus two static map image URLs for a
 * coordinate.
 */
package com.elritec.app.doctor.util;

import com.elritec.app.doctor.ApiClient;

public class UrlJointUtil {
	/**
	 * Files are served from ApiClient.baseUrl, sharded by name: "abcdef.jpg" maps to "/ab/cd/abcdef.jpg". Names shorter than four
	 * characters throw StringIndexOutOfBoundsException.
	 */
	public static String joint(String fileName) {
		return ApiClient.baseUrl + fileName.substring(0, 2) + "/" + fileName.substring(2, 4)
				+ "/" + fileName;
	}
	
	/**
	 * baseUrl is joined without an added slash; "abcdef.jpg" with 200 gives baseUrl +
	 * "fill/200,200/ab/cd/abcdef.jpg".
	 */
	public static String joint(String fileName, int width) {
		return ApiClient.baseUrl
				+ "fill/" + width + "," + width + "/"
				+ fileName.substring(0, 2) + "/" 
				+ fileName.substring(2, 4)
				+ "/" + fileName;
	}
	
	/**
	 * Same sharding, placed under a crop segment that holds width then height.
	 */
	public static String joint(String fileName, int width, int height) {
		return ApiClient.baseUrl
				+ "photograph/crop/" + width + "," + height + "/"
				+ fileName.substring(0, 2) + "/" 
				+ fileName.substring(2, 4)
				+ "/" + fileName;
	}
	
	public static String joint(String domain, String fileName) {
		// Here a slash is inserted after domain, unlike with baseUrl.
		return domain + "/" + fileName.substring(0, 2)
				+ "/" + fileName.substring(2, 4) + "/" + fileName;
	}

	/**
	 * 知道经纬度 返回Gogle地图的url
	 * @param latitude	纬度
	 * @param longitude	经度
	 * @return
	 */
	public static String joint(double latitude, double longitude){
		return "http://maps.google.com/maps/api/staticmap?center=" + latitude 
				+ "," + longitude + "&zoom=13&markers=" + latitude + "," + longitude + 
				"&size=500x300&sensor=TRUE_OR_FALSE&language=zh-CN&mobile=true";
	}
	
	/**
	 * Same map request as joint(double, double) but at zoom 12 and with no marker.
	 */
	public static String joint2(double latitude, double longitude){
		return "http://maps.google.com/maps/api/staticmap?center=" + latitude 
				+ "," + longitude + "&zoom=12"
				+ "&size=500x300&sensor=TRUE_OR_FALSE&language=zh-CN&mobile=true";
	}
}
