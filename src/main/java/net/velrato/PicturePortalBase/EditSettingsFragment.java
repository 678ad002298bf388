/*
 * Shows a speed seek bar with a percentage label and an animation mode spinner, both set from the
 * long arguments "speed" and "mode". User changes go to an EditSettingsListener. The bar's
 * progress is used directly as the speed value, and the spinner's position as the mode value.
 */
package net.velrato.PicturePortalBase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class EditSettingsFragment extends Fragment {

	private EditSettingsListener listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.edit_settings_layout,
				container, false);

		SeekBar.OnSeekBarChangeListener speed_change_listener = new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label refresh and the callback both happen only while a listener is set. For
				// progress 40 the label reads the speed text followed by "40%".
				if (listener != null) {
					String speed_text = getString(R.string.speed_text);
					final TextView speed_textview = (TextView) view
							.findViewById(R.id.portal_speed_textview);
					speed_textview.setText(speed_text + progress + "%");
					listener.onSpeedChange(progress);
				}
			}
		};

		long speed = getArguments().getLong("speed");

		SeekBar speed_bar = (SeekBar) view.findViewById(R.id.speed_seek_bar);
		// The progress is set before the change listener is attached, so this starting value does
		// not reach the listener, and the label is filled in by hand below.
		speed_bar.setProgress((int) speed);
		speed_bar.setOnSeekBarChangeListener(speed_change_listener);

		String speed_text = getString(R.string.speed_text);

		TextView speed_textview = (TextView) view
				.findViewById(R.id.portal_speed_textview);
		speed_textview.setText(speed_text + speed + "%");

		AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null)
					listener.onModeChange(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		long mode = getArguments().getLong("mode");
		Spinner animation_mode = (Spinner) view
				.findViewById(R.id.animation_mode);
		// The stored mode is used as the spinner's position, so it must lie within the spinner's
		// item range.
		animation_mode.setSelection((int) mode);
		animation_mode.setOnItemSelectedListener(item_selected_listener);

		return view;
	}

	public void setListener(EditSettingsListener listener) {
		this.listener = listener;
	}

	public void setOptions(int color) {

	}

	public interface EditSettingsListener {
		public void onSpeedChange(long speed);

		public void onModeChange(long mode);
	}

}
