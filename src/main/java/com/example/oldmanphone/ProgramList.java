/*
 * Declares an activity with no members of its own, so it behaves as a plain Activity.
 */
package com.example.oldmanphone;

import android.app.Activity;

public class ProgramList extends Activity {
}
