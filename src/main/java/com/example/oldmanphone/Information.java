/*
 * An empty Activity subclass; lifecycle and display come entirely from the Android base class.
 */
package com.example.oldmanphone;

import android.app.Activity;

public class Information extends Activity {
}
