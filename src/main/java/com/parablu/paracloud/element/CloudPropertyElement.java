/*
 * Holds cloud-wide settings as three strings and four booleans, each with a plain getter and
 * setter and no checks. The fields have the same names, types and accessor names as those of
 * CloudProperties, minus its id. Strings stay null and booleans stay false until they are set.
 */
package com.parablu.paracloud.element;

public class CloudPropertyElement {

	private String mntParacloudPath;
	private String adfsUrl;
	private String searchExclusionExtName;
	private boolean sslAuthEnabled;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private boolean muxedEnabled;

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}

	public String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public void setSearchExclusionExtName(String searchExclusionExtName) {
		this.searchExclusionExtName = searchExclusionExtName;
	}

	/**
	 * This boolean is read through a get-prefixed accessor, while the other three flags use is.
	 * JavaBeans introspection accepts either form for a primitive boolean, but code that calls it
	 * by name must use getSslAuthEnabled.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public void setMuxedEnabled(boolean muxedEnabled) {
		this.muxedEnabled = muxedEnabled;
	}

}
