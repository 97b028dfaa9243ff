/*
 * Class with no fields or methods, so instances carry no data.
 */
package com.parablu.pcbd.domain;

public class BackUpImage {
}
