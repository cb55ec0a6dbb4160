/*
 * Empty class with no members or behaviour.
 */
package com.britevio.eccalc.ichat.adapter;

public class EmptyHolder {
}
