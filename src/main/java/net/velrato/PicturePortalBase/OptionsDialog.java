/*
 * Builds the portal options dialog by hand as a vertical layout: a name field, a frame that holds
 * an EditSettingsFragment, and a row of cancel and OK buttons. The dialog's own arguments are
 * passed on to the child fragment, so both start from the same values. When OK is pressed it reads
 * mode and speed from the child's widgets, not from its arguments. Whatever the user changed in
 * the fragment is therefore what reaches the listener.
 */
package net.velrato.PicturePortalBase;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

/**
 * Portal options: a name field above an EditSettingsFragment (speed bar and mode spinner) that
 * gets the same "speed", "mode" and "name" arguments and has the activity as its listener. OK
 * reports the name and the fragment's current mode and speed; cancel only closes.
 */
public class OptionsDialog extends DialogFragment {

	public interface OptionsDialogListener {
		public void onOptionsDialog(String name, int mode, int speed);
	}

	private OptionsDialogListener listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);

		final EditText name_edit = new EditText(getActivity());
		name_edit.setSingleLine(true);
		// getArguments() must be non-null here; a dialog shown without arguments throws at this
		// line.
		name_edit.setText(getArguments().getString("name"));
		view.addView(name_edit);

		FrameLayout settings_frame = new FrameLayout(getActivity());
		// This id is both the container for the child transaction and the key the OK handler uses
		// to find the fragment again.
		settings_frame.setId(R.id.edit_settings);
		view.addView(settings_frame);

		EditSettingsFragment esf = new EditSettingsFragment();
		esf.setArguments(getArguments());
		// The hosting activity must implement EditSettingsListener; otherwise this cast throws
		// ClassCastException.
		esf.setListener((EditSettingsFragment.EditSettingsListener) getActivity());
		// This uses the child fragment manager, so the settings fragment belongs to this dialog.
		getChildFragmentManager().beginTransaction().replace(R.id.edit_settings, esf).commit();

		LinearLayout buttons = new LinearLayout(getActivity());
		Button cancel_button = new Button(getActivity());
		cancel_button.setId(android.R.id.button2);
		cancel_button.setText(android.R.string.cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.addView(cancel_button);

		Button ok_button = new Button(getActivity());
		// The standard button ids let the buttons be found by id like the buttons of an
		// AlertDialog.
		ok_button.setId(android.R.id.button1);
		ok_button.setText(android.R.string.ok);
		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View settings_view = getChildFragmentManager().findFragmentById(R.id.edit_settings).getView();
				// The mode is the spinner's position, so picking the third entry sends 2.
				int mode = ((Spinner) settings_view.findViewById(R.id.animation_mode)).getSelectedItemPosition();
				// The speed is the seek bar's raw progress value, with no scaling.
				int speed = ((SeekBar) settings_view.findViewById(R.id.speed_seek_bar)).getProgress();
				if (listener != null)
					listener.onOptionsDialog(name_edit.getText().toString(), mode, speed);
				dismiss();
			}
		});
		buttons.addView(ok_button);
		view.addView(buttons);

		return view;
	}

	public void setListener(OptionsDialogListener listener) {
		this.listener = listener;
	}
}
