/*
 * Declares an activity with no members of its own, inheriting everything from Activity.
 */
package com.example.oldmanphone;

import android.app.Activity;

public class Huangli extends Activity {
}
