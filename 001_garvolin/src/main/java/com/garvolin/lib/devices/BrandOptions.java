/*
 * Holds brand-dependent settings as static fields shared by the whole process, with no instance
 * state, so every caller sees the last value any setter stored. The brand starts at one fixed enum
 * constant, while every other field stays null until its setter is called, so readers must either
 * set these values first or handle null.
 */
package com.garvolin.lib.devices;

import java.util.List;

import javafx.scene.image.Image;

/*
 * Store here information about brand preferences used here and there by devices.
 */
public class BrandOptions {

	/**
	 * This field is public and non-final, so code can assign it directly instead of calling
	 * setDeviceBrand; both paths change the same value.
	 */
	static public DeviceBrand sBrand = DeviceBrand.TDK;
	
	private static Device deviceModel;

	private static List<Device> brandDevicesList;

	private static Image genericImage;

	private static String genericURL;
			
	//To paint the main in the selected Device brand color 
	private static String deviceStylesheet;

	private static String lnkFileName;

	public static DeviceBrand getDeviceBrand() {
		return sBrand;
	}

	public static void setDeviceBrand(DeviceBrand newBrand) {
		sBrand = newBrand;
	}
	
	public static Device getDeviceModel() {
		return deviceModel;
	}

	public static void setDeviceModel(Device model) {
		deviceModel = model;
	}
		

	public static List<Device> getBrandDevicesList() {
		return brandDevicesList;
	}
	
	/**
	 * The setter keeps the caller's list reference itself, so later changes to that list show
	 * through getBrandDevicesList.
	 */
	public static void setBrandDeviceList(List<Device> brandList) {
		BrandOptions.brandDevicesList = brandList;
	}


	public static String getBrandStylesheet() {
		return deviceStylesheet;
	}

	public static void setBrandStylesheet(String stylesheet) {
		BrandOptions.deviceStylesheet = stylesheet;
	}



	public static Image getBrandGenericImage() {
		return genericImage;
	}


	public static void setBrandGenericImage(Image brandGenericImage) {
		BrandOptions.genericImage = brandGenericImage;
	}


	public static String getGenericURL() {
		return genericURL;
	}


	public static void setGenericURL(String newURL) {
		BrandOptions.genericURL = newURL;
	}


	public static String getLinkFileName() {
		return lnkFileName;
	}


	public static void setLnkFileName(String sLnkFileName) {
		lnkFileName = sLnkFileName;
	}


	
}
