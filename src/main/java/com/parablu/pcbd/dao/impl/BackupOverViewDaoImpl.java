/*
 * Adds size deltas to one device's DeviceBackupOverView document in a single MongoDB update,
 * creating the document when none matches deviceUUID.
 */
package com.parablu.pcbd.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;

import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.domain.DeviceBackupOverView;

public class BackupOverViewDaoImpl extends BaseDao implements BackupOverViewDao {

	@Override
	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizePG, Long sizeCloud,
			Long latestVersionSize, Long pgCompressedSize) {
		// Each non-null argument becomes a $inc, so null means leave that total unchanged and a
		// negative value lowers it. For example, sizePG=100, sizeCloud=-20 and the rest null raise
		// sizePG by 100 and lower sizeCloud by 20.
		List<Bson> updates = new ArrayList<Bson>();
		if (sizePG != null)
			updates.add(Updates.inc("sizePG", sizePG));
		if (sizeCloud != null)
			updates.add(Updates.inc("sizeCloud", sizeCloud));
		if (latestVersionSize != null)
			updates.add(Updates.inc("latestVersionSize", latestVersionSize));
		if (pgCompressedSize != null)
			updates.add(Updates.inc("pgCompressedSize", pgCompressedSize));
		// The update is skipped when all four arguments are null, so no empty update is sent. With
		// upsert, a missing document is created holding deviceUUID and the given deltas as its
		// starting totals.
		if (!updates.isEmpty())
			collection(DeviceBackupOverView.class).updateOne(eq("deviceUUID", deviceUUID), Updates.combine(updates),
					new UpdateOptions().upsert(true));
	}
}
