/*
 * Lets upload tell its caller that the post attempt has ended.
 */
package com.cm.base.infoc.callback;

public interface UploadCallback {
    void onFinish();
}
