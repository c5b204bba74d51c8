// Stand-in for the QR-code scanner screen (com.zxing.activity.CaptureActivity): no camera, a text field
// and OK. OK returns RESULT_OK with the typed text as the String extra "result"; Back returns
// RESULT_CANCELED.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;

public class CaptureActivity extends Activity {

	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(this);
		input.setHint("Serial");
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("result", input.getText().toString()));
				finish();
			}
		});
		layout.addView(input);
		layout.addView(ok);
		setContentView(layout);
		setResult(RESULT_CANCELED);
	}
}
