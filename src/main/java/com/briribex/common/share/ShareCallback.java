/*
 * Callback that SinaAuthListener invokes after it has stored a valid Weibo token.
 */
package com.briribex.common.share;

interface ShareCallback {
    void onFinished();
}
