/*
 * Declares an empty activity; all its behaviour is inherited from Android's Activity.
 */
package com.example.oldmanphone;

import android.app.Activity;

public class Fontsize extends Activity {
}
