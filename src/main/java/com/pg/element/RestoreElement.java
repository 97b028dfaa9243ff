/*
 * Class with no fields or methods; instances carry no state.
 */
package com.pg.element;

public class RestoreElement {
}
