/*
 * Empty activity subclass; every method it answers to is inherited from Activity.
 */
package com.example.oldmanphone;

import android.app.Activity;

public class Magnifying extends Activity {
}
