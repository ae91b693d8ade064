package com.miritor.princesscoloringgame;

/**
 * State shared by the home screen, the colouring screen and the gallery. The folder names and the
 * file tag hold no '_', because the gallery splits saved file paths on '_' and "im-name".
 */
public class AppState
{
	public static String selectedImagePath = "";
	public static String linkedImagePath = "";
	public static String callerScreen = "";
	public static String nextScreen = "";
	/**
	 * These names are mutable statics, but any new value must still hold no '_', or the gallery's
	 * split on saved paths breaks.
	 */
	public static String savedFolderName = "SavedPictures";
	public static String linkedFolderName = "LinkedLayers";
	public static String fileTag = "PCGTAG";
	public static boolean navigationDone = false;
}
