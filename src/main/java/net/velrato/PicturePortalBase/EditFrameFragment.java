/*
 * Shows two horizontal lists of bitmaps, one of masks and one of frame patterns, and keeps one
 * highlighted row in each. The fragment arguments "mask" and "frame_id" give the starting
 * highlight. Each list's BitmapAdapter remembers its current selection, and a click moves the
 * highlight by repainting the old and new rows before telling the listener. setMaskAndFrame moves
 * both highlights from outside without calling the listener.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class EditFrameFragment extends Fragment {

	private EditFrameListener listener = null;
	/**
	 * Opaque white in ARGB form, used as the colour of the frame pattern thumbnails built for the
	 * frame list.
	 */
	public final static int FRAME_COLOR_WHITE = 0xFFFFFFFF;

	/**
	 * Adapter of bitmaps in which the row at selected_index gets selected_color and every other
	 * row gets normal_color; an index of -1 highlights no row.
	 */
	public static class BitmapAdapter extends ArrayAdapter<Bitmap> {
		private int selected_index = -1;
		private int selected_color = 0;
		private int normal_color = 0;

		public BitmapAdapter(Context context, ArrayList<Bitmap> pattern_list,
				int selected_index, int selected_color, int normal_color) {

			super(context, 0, pattern_list);
			this.selected_index = selected_index;
			this.selected_color = selected_color;
			this.normal_color = normal_color;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the
			// view
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.ver_list_layout, null);
			}
			ImageView list_image = (ImageView) view
					.findViewById(R.id.ver_list_image);
			list_image.setImageBitmap(getItem(position));
			// Both branches set the background because a recycled view still carries the colour of
			// the row it showed before.
			if (selected_index == position) {
				view.setBackgroundColor(selected_color);
			} else {
				view.setBackgroundColor(normal_color);
			}
			return view;
		}

		public int getSelectedIndex() {
			return selected_index;
		}

		/**
		 * Only stores the index; rows already on screen keep their colour until they are rebound
		 * or painted directly, which is why the click handlers and setMaskAndFrame also paint
		 * rows.
		 */
		public void setSelectedIndex(int index) {
			selected_index = index;
		}
	}

	public interface EditFrameListener {
		public int getFrameID();

		public long getMask();

		public void onFrameClick(int position);

		public void onMaskClick(long position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.edit_frame_layout, container,
				false);

		final HorListView mask_list = (HorListView) view
				.findViewById(R.id.mask_list);
		
		mask_list.setDynamics(new PicturePortalMasks.Dynamics());
		
		mask_list.setAdapter(new BitmapAdapter(getActivity(),
				PicturePortalMasks.getMaskBitmapList(getActivity(), true),
				getArguments().getInt("mask"), getResources().getColor(
						R.color.frame_select_bk_color), getResources()
						.getColor(R.color.frame_unselect_bk_color)));

		mask_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// ArrayAdapter uses each item's position as its id, so id equals position here. A
				// click on the row that is already highlighted does nothing and is not reported.
				BitmapAdapter ba = (BitmapAdapter) mask_list.getAdapter();
				int current_index = ba.getSelectedIndex();
				if (current_index != position) {
					ba.setSelectedIndex(position);
					// The list holds one child per adapter position, so the child at current_index
					// is the old row; there is none for -1.
					setRowColor(mask_list, current_index, R.color.frame_unselect_bk_color);
					view.setBackgroundColor(getResources().getColor(
							R.color.frame_select_bk_color));
					if (listener != null)
						listener.onMaskClick(id);
				}
			}
		});

		final HorListView frame_list = (HorListView) view
				.findViewById(R.id.frame_list);
		
		frame_list.setDynamics(new PicturePortalPatterns.Dynamics());

		frame_list.setAdapter(new BitmapAdapter(getActivity(),
				PicturePortalPatterns.createPatternBitmaps(getActivity(), FRAME_COLOR_WHITE),
				getArguments().getInt("frame_id"), getResources()
						.getColor(R.color.frame_select_bk_color),
				getResources().getColor(R.color.frame_unselect_bk_color)));
		frame_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				BitmapAdapter ba = (BitmapAdapter) frame_list.getAdapter();
				int current_index = ba.getSelectedIndex();
				if (current_index != position) {
					ba.setSelectedIndex(position);
					setRowColor(frame_list, current_index, R.color.frame_unselect_bk_color);
					view.setBackgroundColor(getResources().getColor(
							R.color.frame_select_bk_color));
					if (listener != null)
						listener.onFrameClick((int) id);
				}
			}
		});

		return view;
	}

	public void setListener(EditFrameListener listener) {
		this.listener = listener;
	}

	public void setMaskAndFrame(int mask_index, int frame_index) {

		// getView() is null until onCreateView has returned, so this must only be called while the
		// fragment's view exists.
		View view = getView();

		HorListView mask_list = (HorListView) view.findViewById(R.id.mask_list);
		BitmapAdapter mask_adapter = (BitmapAdapter) mask_list.getAdapter();

		int current_index = mask_adapter.getSelectedIndex();
		mask_adapter.setSelectedIndex(mask_index);

		// The old row is unselected before the new one is selected, so when mask_index equals the
		// old index the row still ends up highlighted; the same order is used for the frame list
		// below.
		setRowColor(mask_list, current_index, R.color.frame_unselect_bk_color);
		setRowColor(mask_list, mask_index, R.color.frame_select_bk_color);

		HorListView frame_list = (HorListView) view
				.findViewById(R.id.frame_list);
		BitmapAdapter frame_adapter = (BitmapAdapter) frame_list.getAdapter();

		current_index = frame_adapter.getSelectedIndex();
		frame_adapter.setSelectedIndex(frame_index);

		setRowColor(frame_list, current_index, R.color.frame_unselect_bk_color);
		setRowColor(frame_list, frame_index, R.color.frame_select_bk_color);

	}

	/**
	 * Paints the row at index, if the list has one there: not for -1, past the end, or before the
	 * list's first layout.
	 */
	private void setRowColor(HorListView list, int index, int color_id) {
		View row = list.getChildAt(index);
		if (row != null)
			row.setBackgroundColor(getResources().getColor(color_id));
	}

}
