/*
 * Shows a list whose rows are the fixed numbers 1 and 2 as text, on the portal list background
 * colour. The adapter keeps its own list of the values and builds each row from the label in
 * edit_frame_item_layout.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class EditFrameListFragment extends ListFragment {

	/**
	 * Adapter that turns each Integer into the text of a row's label. Its values list must line up
	 * with the adapter's items, since getView reads it by position.
	 */
	private class FrameListArray extends ArrayAdapter<Integer> {
		private final Context context;
		private final ArrayList<Integer> values;

		public FrameListArray(Context context, Integer[] values) {
			super(context, R.layout.edit_frame_item_layout, values);
			this.context = context;
			// The array constructor copies the values into a new list, while the list constructor
			// keeps the caller's list itself.
			this.values = new ArrayList<Integer>(Arrays.asList(values));
		}

		public FrameListArray(Context context, ArrayList<Integer> values) {
			super(context, R.layout.edit_frame_item_layout, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused; parent is passed
			// only for layout parameters, with attach set to false.
			View rowView = inflater.inflate(R.layout.edit_frame_item_layout,
					parent, false);
			TextView text_view = (TextView) rowView.findViewById(R.id.label);
			text_view.setText(values.get(position).toString());
			return rowView;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(1);
		items.add(2);

		FrameListArray adapter = new FrameListArray(getActivity(), items);
		setListAdapter(adapter);

		getListView().setBackgroundColor(getResources().getColor(R.color.portal_list_bk_color));
		
	}

}
