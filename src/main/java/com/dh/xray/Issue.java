/*
 * Declares an empty class in the xray package with no fields or methods.
 */
package com.dh.xray;

public class Issue {
}
