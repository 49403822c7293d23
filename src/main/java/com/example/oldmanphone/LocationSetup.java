/*
 * Declares an activity that overrides nothing, so it behaves exactly as Android's Activity.
 */
package com.example.oldmanphone;

import android.app.Activity;

public class LocationSetup extends Activity {
}
