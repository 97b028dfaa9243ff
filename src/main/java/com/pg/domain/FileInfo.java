/*
 * Declares no fields or methods, so its instances carry no state.
 */
package com.pg.domain;

public class FileInfo {
}
