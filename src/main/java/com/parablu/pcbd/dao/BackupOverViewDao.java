/*
 * Contract for adding optional size deltas to one device's stored totals.
 */
package com.parablu.pcbd.dao;

public interface BackupOverViewDao {

	void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizePG, Long sizeCloud, Long latestVersionSize,
			Long pgCompressedSize);

}
