/*
 * Alert dialog fragment that ends its host: the title and message come from the arguments set by
 * newInstance, and both pressing OK and cancelling finish the activity under the dialog.
 */
package com.dalnoren.gdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a title and a message with an OK button. Closing the dialog either way also finishes the
 * shell activity that shows it.
 */
public class GeneralDialogFragment extends DialogFragment {

	/**
	 * The arguments bundle carries the text so the dialog can be rebuilt after recreation.
	 */
	public static GeneralDialogFragment newInstance(String title, String message) {
		GeneralDialogFragment f = new GeneralDialogFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"))
			.setMessage(getArguments().getString("message"))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Taken before dismissing, so the finish below does not rely on the fragment
					// still being attached once the dialog closes.
					Activity activity = getActivity();
					dialog.dismiss();
					if (activity != null) {
						activity.finish();
					}
				}
			});

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
