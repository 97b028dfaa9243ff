/*
 * Interface declaring no methods, so implementing it requires no code.
 */
package com.pg.encryption.service;

public interface FileEncryptionService {
}
