/*
 * Interface with no methods, so this type declares no operations.
 */
package com.parablu.pcbd.dao;

public interface ExternalStorageBackupFileDao {
}
