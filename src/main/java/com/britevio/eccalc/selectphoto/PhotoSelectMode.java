package com.britevio.eccalc.selectphoto;

/**
 * Whether the photo picker returns one picture or several.
 */
public enum PhotoSelectMode {
    SINGLE,
    MULTI
}
