/*
 * Reports a thread count for a cloud name; FileDaoImpl reads it from stored configuration.
 */
package com.pg.dao;

public interface FileDao {

	long getThreadSize(String cloudName);

}
