/*
 * Shows a dialog that asks for an email address and sends it through SendOptInInformationTask.
 * Both the OK button and the keyboard's done action end up in onEditorAction, so validation and
 * sending happen in one place. Empty or invalid input only shows a short toast and keeps the
 * dialog open. Valid input logs an analytics event, starts the task, thanks the user and closes
 * the dialog. The tracker is set in onCreateView and used in onEditorAction, so the view must be
 * created first.
 */
package com.dalnoren.gdc;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.apis.SendOptInInformationTask;
import com.dalnoren.gdc.utils.Utils;

public class OptInDialogFragment extends DialogFragment implements
		TextView.OnEditorActionListener {

	private Button okButton;
	private EditText emailEditText;
	private GoogleAnalyticsTracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tracker = GDCApp.getGoogleAnalyticsTracker(getActivity());
		tracker.trackPageView("Opt-in dialog");

		View v = inflater.inflate(R.layout.fragment_opt_in_dialog, container);
		emailEditText = (EditText) v.findViewById(R.id.emailEditText);
		okButton = (Button) v.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the done action to the field, which calls the listener registered below,
				// so the button and the keyboard share one path.
				emailEditText
						.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
		});

		getDialog().setTitle("Opt-in for breaking news");

		// Show soft keyboard automatically
		emailEditText.requestFocus();
		getDialog().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		emailEditText.setOnEditorActionListener(this);

		return v;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = true;
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// The empty check comes first so that blank input gets its own message instead of
			// "Invalid email".
			if (emailEditText.getText().toString().equals("")) {
				showToast("Email cannot be empty", Toast.LENGTH_SHORT);
			} else if (!Utils.isEmailValid(emailEditText.getText().toString())) {
				showToast("Invalid email", Toast.LENGTH_SHORT);
			} else {
				tracker.trackEvent("Opt-ins", "", "", 1);
				new SendOptInInformationTask().execute(emailEditText.getText().toString());
				Toast.makeText(getActivity(),
						"You're in the game! Thanks for signing up.",
						Toast.LENGTH_LONG).show();
				dismiss();
			}
		} else {
			// Returning false for any other action lets the field's default handling run.
			ret = false;
		}

		return ret;
	}

	public void showToast(String text, int length) {
		Toast.makeText(getActivity(), text, length).show();
	}
}
