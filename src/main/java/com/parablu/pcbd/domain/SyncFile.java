package com.parablu.pcbd.domain;

/** A file of the sync area; kept in its own collection apart from backup files. */
public class SyncFile extends BackupFile {
}
