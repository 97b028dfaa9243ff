/*
 * Shared lookups and updates for users, backup policies, authorization tokens, a user's devices,
 * the latest backup file, and the key for decrypting data written at a given time. Every method
 * takes a cloud id as its first argument.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;

import java.util.List;

public interface UtilDao {

	User getUserForName(int cloudId, String userName);

	BackupPolicy getBackupPolicy(int cloudId, String policyName);

	void saveUser(int cloudId, User user);

	void updateBkpTargetStatus(int cloudId, String userName);

	PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName);

	PciAuthorizationTokens getPciAuthorizationTokens(int cloudId);

	User getUserInfo(int cloudId, String userName, String userId);

	BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	List<Device> getAllDevicesForUser(int cloudId, String userName);

	EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String type);

}
