/*
 * Tests the Inquiry form against a local StubServer on port 18765, which is started before and
 * stopped after each test so one test's stored inquiries do not reach the next. submit types text,
 * taps submit and polls for the DialogActivity the reply opens, and yes then answers it. The
 * request runs on a real thread, so the polling sleeps between main-looper idles until the reply's
 * work has been posted and run.
 */
package com.example.oldmanphone;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import server.StubServer;

/** The Inquiry form posting to StubServer's inquiry.php. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(18765).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types text, taps submit; returns the dialog the reply brings (the request runs on a real thread). */
	static IntentForResult submit(Inquiry form, String text) throws InterruptedException {
		form.inquiryText.setText(text);
		form.submitButton.performClick();
		// The button is disabled at once, before any reply.
		assertFalse(form.submitButton.isEnabled());
		IntentForResult shown = null;
		// Up to 500 rounds of 20 ms, about 10 seconds, for the reply.
		for (int i = 0; i < 500 && shown == null; i++) {
			Thread.sleep(20);
			idle();
			shown = next(form);
		}
		is(DialogActivity.class, shown.intent);
		return shown;
	}

	@Test
	public void submitPostsTextServerStoresItThanksAndCloses() throws Exception {
		Inquiry form = Robolectric.buildActivity(Inquiry.class).setup().get();
		// The ampersand, equals sign, pipe and newline reach the server unchanged.
		IntentForResult shown = submit(form, "屏幕太暗 & a=b|c\n第二行");
		assertEquals(List.of("屏幕太暗 & a=b|c\n第二行"), server.getInquiries());
		assertEquals(StubServer.THANK_YOU, shown.intent.getStringExtra("message"));
		// The button stays disabled after the thank-you, since the form closes on 确定.
		assertFalse(form.submitButton.isEnabled());
		yes(form, shown); // 确定 closes the form
		assertTrue(form.isFinishing());
	}

	@Test
	public void otherFlagOrFailedRequestShowsMessageAndEnablesButton() throws Exception {
		Inquiry form = Robolectric.buildActivity(Inquiry.class).setup().get();
		// Blank text is still posted; the server's empty-inquiry reply re-enables the button.
		IntentForResult shown = submit(form, " ");
		assertEquals(StubServer.EMPTY_INQUIRY, shown.intent.getStringExtra("message"));
		assertTrue(form.submitButton.isEnabled());
		assertTrue(server.getInquiries().isEmpty());
		yes(form, shown); // the form stays for another try
		assertFalse(form.isFinishing());

		// With the server stopped the request fails, and the app shows its own submitfail string.
		server.stop();
		shown = submit(form, "有人吗");
		assertEquals(form.getString(R.string.submitfail), shown.intent.getStringExtra("message"));
		assertTrue(form.submitButton.isEnabled());
	}
}
