/*
 * Shows a confirmation dialog before a delete and calls a listener only when the user confirms.
 * The "mode" argument picks the message, and the hosting code registers the listener with
 * setDeleteListener.
 */
package net.velrato.PicturePortalBase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks before deleting: with argument "mode" 1 the picture, without arguments the portal. Only
 * confirming calls the listener; both buttons close the dialog.
 */
public class DeleteDialog extends DialogFragment {

	public interface DeleteDialogListener {
		public void onDeleteDialog();
	}

	/**
	 * Stays null until setDeleteListener is called; in that case OK closes the dialog without
	 * reporting anything.
	 */
	private DeleteDialogListener listener = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// A missing Bundle or a missing key both give mode 0, so any mode other than 1 shows the
		// portal text.
		int mode = args == null ? 0 : args.getInt("mode", 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(mode == 1 ? R.string.delete_picture_text : R.string.delete_portal_text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onDeleteDialog();
			}
		});
		// A null click listener still closes the dialog but skips the listener.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	public void setDeleteListener(DeleteDialogListener listener) {
		this.listener = listener;
	}
}
