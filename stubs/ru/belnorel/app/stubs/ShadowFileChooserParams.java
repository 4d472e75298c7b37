/*
 * Stand-in for the part of Android's host that Robolectric leaves out: on a device the system
 * WebView implements WebChromeClient.FileChooserParams.parseResult, and here there is no WebView
 * provider. Registered for runs and tests in robolectric.properties; it reads the picker's result
 * as the platform does: RESULT_OK with a data Uri gives that Uri, anything else null.
 */
package ru.belnorel.app.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
