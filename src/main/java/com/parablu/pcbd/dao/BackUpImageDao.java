/*
 * Interface with no methods, so this type offers nothing to call.
 */
package com.parablu.pcbd.dao;

public interface BackUpImageDao {
}
