/*
 * Sends the typed text to the app's server page as an inquiry POST, and blocks the submit button
 * while the request runs. The reply goes to InquiryListener. The activity finishes when an
 * activity it started with request code 1 returns result 1.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.calc.ui.HttpRequester;
import app.calc.ui.InquiryListener;

/**
 * 咨询：提交文字到服务器
 */
public class Inquiry extends Activity {
	public EditText inquiryText;
	public Button submitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inquiry);
		inquiryText = (EditText) findViewById(R.id.inquirytext);
		submitButton = (Button) findViewById(R.id.submitbtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot start another request while this one runs.
				submitButton.setEnabled(false);
				HttpRequester requester = new HttpRequester(getString(R.string.app_url));
				// These entries become the form fields of the POST body.
				requester.params.put("0-action", "inquiry");
				requester.params.put("0-content", inquiryText.getText().toString());
				requester.resultCallback = new InquiryListener(Inquiry.this);
				// The page name is appended to the app_url string to form the address.
				requester.execute("inquiry.php");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1)
			finish();
	}
}
