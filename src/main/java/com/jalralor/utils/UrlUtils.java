/*
 * Builds query URLs for fetching a single image or an album image from a fixed media server.
 */
package com.jalralor.utils;

public class UrlUtils {
	
	public static String createGetImageUrl(Long imageId, String category, Object dataId, String function){
		String url = "http://media.example:8616/crmImageManage/getImage.action?";
		// imageId takes precedence over the other arguments; without it, category, dataId and
		// function are all needed, otherwise null is returned.
		if (imageId != null) {
			url += "imageId=" + imageId;
		}else if (category != null && dataId != null && function != null) {
			url += "category=" + category + "&dataId=" + dataId + "&function=" + function;
		}else {
			url = null;
		}
		return url;
	}
	
	public static String createGetAlbumImageUrl(Long albumId, String albumName, String category, Object dataId, Integer index){
		String url = "http://media.example:8616/crmAlbumManage/getAlbumImageByIndex.action?";
		if (albumId != null) {
			url += "albumId=" + albumId;
		}else {
			// Null arguments are concatenated as the text "null", and index is always appended.
			url += "albumName=" + albumName + "&category=" + category + "&dataId=" + dataId;
		}
		url += "&index=" + index;
		return url;
	}
}
