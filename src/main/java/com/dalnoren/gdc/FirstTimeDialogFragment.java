package com.dalnoren.gdc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user to choose favourites. OK opens the favourite teams screen.
 */
public class FirstTimeDialogFragment extends DialogFragment {

      @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFavoriteTeamsTitle)
               .setMessage(getString(R.string.selectFavoriteTeamsMessage))
               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                   @Override
				public void onClick(DialogInterface dialog, int id) {
                      	dialog.dismiss();
               			// dismiss() removes the fragment later, so getActivity() is still set here.
               			startActivity(new Intent(getActivity(), FavoriteTeamsActivity.class));
        	       }
               });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
