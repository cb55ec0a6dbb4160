package com.briribex.common.widget.slidelistview;

/**
 * How a back view of a slide list item appears: SCROLL moves it in beside the front view, REVEAL
 * leaves it in place under the front view as the front slides away.
 */
public enum SlideMode {
    SCROLL,
    REVEAL
}
