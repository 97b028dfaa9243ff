package com.pg.dao;

public interface BackupFileDao {
}
