package app.calc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.oldmanphone.*;

import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** What the screen tests share: the main looper, views by id, the app's DialogActivity and Android's permission answers. */
public class Screens {
	public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	public static String text(View v) { return ((TextView) v).getText().toString(); }

	public static String text(View v, int id) { return text(v.findViewById(id)); }

	// the text while visible, else null
	public static String shown(View v, int id) {
		View t = v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? text(t) : null;
	}

	public static int vis(View v, int id) { return v.findViewById(id).getVisibility(); }

	public static void click(View v, int id) { v.findViewById(id).performClick(); }

	public static void click(Fragment f, int id) { click(f.getView(), id); }

	public static void is(Class<?> c, Intent i) { assertEquals(c.getName(), i.getComponent().getClassName()); }

	public static IntentForResult next(Activity a) { return shadowOf(a).getNextStartedActivityForResult(); }

	// the next page started for a result, which is of this class
	public static Intent next(Activity a, Class<?> page) {
		Intent i = next(a).intent;
		is(page, i);
		return i;
	}

	public static DialogActivity dialog(Intent i) { return Robolectric.buildActivity(DialogActivity.class, i).setup().get(); }

	// plays Yes on the dialog and hands its result back to the activity that asked
	public static DialogActivity yes(Activity owner, IntentForResult ask) {
		DialogActivity d = dialog(ask.intent);
		d.findViewById(R.id.yesbtn).performClick();
		shadowOf(owner).receiveResult(ask.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		return d;
	}

	// Yes on the next dialog, which has this code and message; returns what starts next
	public static IntentForResult yes(Activity owner, int code, String message) {
		IntentForResult d = next(owner);
		assertEquals(code, d.requestCode);
		assertEquals(message, d.intent.getStringExtra("message"));
		yes(owner, d);
		return next(owner);
	}

	// Android's answer to a permission request, as it reaches the activity
	public static void answer(Activity a, int code, String[] perms, int... results) {
		Intent d = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, d);
	}

	// answers the last permission request, granting all or none; returns what it asked
	public static String[] permit(Activity a, boolean grant) {
		PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		int[] g = new int[r.requestedPermissions.length];
		Arrays.fill(g, grant ? 0 : -1);
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
		answer(a, r.requestCode, r.requestedPermissions, g);
		return r.requestedPermissions;
	}

	// the engine's service binds (Robolectric binds none) and reports ready
	public static void engineUp(TextToSpeech t) throws Exception {
		ReflectionHelpers.setField(t, "mServiceConnection", ReflectionHelpers.callConstructor(
				Class.forName(TextToSpeech.class.getName() + "$DirectConnection"), ReflectionHelpers.ClassParameter.from(TextToSpeech.class, t)));
		shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}
}
