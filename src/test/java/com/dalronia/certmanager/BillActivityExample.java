/*
 * Runs BillActivity once under Robolectric with extras taken from system properties and prints how
 * the run turned out. If the activity already finished during setup, it prints the result code and
 * the reason extra from the result intent. Otherwise it prints the URL the WebView last loaded.
 * Leaving every property out gives an issue request with an empty reference.
 */
package com.dalronia.certmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calling app's part: starts BillActivity with the extras given as -Doperation, -Dreference,
 * -Dserial and -Dmain, and prints the URL the WebView was sent to, or the result it finished with.
 */
@RunWith(RobolectricTestRunner.class)
public class BillActivityExample
{
    @Test
    public void start() {
        // An unset property falls back to its default: the operation becomes ISSUE and the
        // reference and serial become empty strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class)
                .putExtra(BillActivity.OPERATION, System.getProperty("operation", BillActivity.ISSUE))
                .putExtra(BillActivity.REFERENCE, System.getProperty("reference", ""))
                .putExtra(BillActivity.SERIAL, System.getProperty("serial", ""))
                .putExtra(BillActivity.IS_MAIN_SERVER, Boolean.getBoolean("main"));
        // setup() drives the activity through create, start and resume, so a request that fails
        // its checks has already finished by the time get() returns.
        BillActivity activity = Robolectric.buildActivity(BillActivity.class, intent).setup().get();

        if (activity.isFinishing()) {
            int resultCode = shadowOf(activity).getResultCode();
            // Any code other than RESULT_OK is labelled RESULT_CANCELED, but the raw code is
            // printed beside it.
            System.out.println((resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                    + " (" + resultCode + "), REASON: "
                    + shadowOf(activity).getResultIntent().getStringExtra(BillActivity.REASON));
        } else {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The cast relies on the WebView being the first child of the content view's first
            // child, the same lookup BillActivityTest uses.
            WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            System.out.println(shadowOf(webView).getLastLoadedUrl());
        }
    }
}
