/*
 * A portal picker list whose adapter does the selection work while building rows. Each row shows
 * the portal name and keeps the portal id in the TextView's hint. A row whose id equals desired_id
 * is highlighted, scrolled to and reported each time it is built. reload swaps in a fresh adapter,
 * clears the highlight and reports null first. A click moves the highlight, clears desired_id and
 * reports the clicked id. The selected_view and desired_id fields are shared by the adapter and
 * the fragment.
 */
package net.velrato.PicturePortalBase;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Portal picker list. It highlights the row whose id matches the id passed to reload(), or the row
 * the user clicked after it, and reports selections to the listener.
 */
public class PortalListFragment extends ListFragment {
	/**
	 * The currently highlighted label, or null when none is highlighted; its hint is the selected
	 * portal id.
	 */
	private TextView selected_view = null;
	/**
	 * The id that reload asked to select; it stays set until the user clicks a row.
	 */
	private String desired_id = null;
	
	public class PortalListArray extends ArrayAdapter<PicturePortalFile.PortalFileID> {
		private final Context context;
		private final ArrayList<PicturePortalFile.PortalFileID> values;

		public PortalListArray(Context context, PicturePortalFile.PortalFileID[] values) {
			super(context, R.layout.portal_list_row_layout, values);
			this.context = context;
			// The array is copied into a list so getView can index values the same way in both
			// constructors.
			this.values = new ArrayList<PicturePortalFile.PortalFileID>(Arrays.asList(values));
		}
		
		public PortalListArray(Context context, ArrayList<PicturePortalFile.PortalFileID> values) {
			super(context, R.layout.portal_list_row_layout, values);
			this.context = context;
			// The same list is shared with ArrayAdapter, not copied.
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused, so each rebuild
			// yields a new label view.
			View rowView = inflater.inflate(R.layout.portal_list_row_layout, parent, false);
			TextView text_view = (TextView) rowView.findViewById(R.id.label);
			
			// Strip the ".pp" extension to get the portal id
			String portal_id = values.get(position).file_name;
			// Assumes a 3-character extension, so "abc.pp" gives "abc"; a name shorter than 3
			// characters would throw.
			portal_id = portal_id.substring( 0, portal_id.length() - 3 );
			
			text_view.setText(values.get(position).portal_name);
			text_view.setHint(portal_id);
			
			// Runs every time the desired row is rebuilt, so the listener can be told the same id
			// more than once.
			if( desired_id != null && portal_id.compareTo(desired_id) == 0 ) {
				if( selected_view != null ) {
					selected_view.setBackgroundColor(getResources().getColor(R.color.portal_list_unselect_color));
				}
				selected_view = text_view;		
				selected_view.setBackgroundColor(getResources().getColor(R.color.portal_list_select_color));
				getListView().smoothScrollToPosition(position);
				
				if( listener != null ) {
					listener.onListSelect(portal_id);
				}
			} else if( selected_view != null && portal_id.contentEquals(selected_view.getHint()) ) {
				// The clicked row is rebuilt, e.g. scrolled out and back: the new view keeps the
				// highlight.
				selected_view = text_view;
				selected_view.setBackgroundColor(getResources().getColor(R.color.portal_list_select_color));
			}		
			
			return rowView;
		}
	}

	public interface PortalListListener {
		public void onListSelect(String portal_id);
	}

	private PortalListListener listener = null;

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ArrayList<PicturePortalFile.PortalFileID> filenames = PicturePortalFile.getPortalFileIDs();
		PortalListArray adapter = new PortalListArray(getActivity(), 
				filenames);
		setListAdapter(adapter);			
		getListView().setBackgroundColor(getResources().getColor(R.color.portal_list_bk_color));
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d( PortalListFragment.class.getName(), "PortalListFragment - Click" );
		if( selected_view != null ) {
			selected_view.setBackgroundColor(getResources().getColor(R.color.portal_list_unselect_color));
		}
		// v is the row root returned by getView and is cast to TextView here, so the row layout's
		// root must be the label for its hint to be read.
		selected_view = (TextView)v;		
		selected_view.setBackgroundColor(getResources().getColor(R.color.portal_list_select_color));
		// The user's pick replaces the id given to reload, so a rebuilt row no longer selects it.
		desired_id = null;
		
		if( listener != null ) {
			listener.onListSelect((String) selected_view.getHint());
		}
	}
	
	public void setListener(PortalListListener new_listener) {
		listener = new_listener;
	}
	
	public void reload(String id) {
		ArrayList<PicturePortalFile.PortalFileID> filenames = PicturePortalFile.getPortalFileIDs();
		PortalListArray adapter = new PortalListArray(getActivity(), 
				filenames);
		setListAdapter(adapter);	
		selected_view = null;
		desired_id = id;

		for( int i = 0; i < adapter.getCount(); ++i ) {
			// Compares against the file name with ".pp" added; if several match, the last one is
			// selected.
			if( adapter.getItem(i).file_name.compareTo(desired_id + ".pp") == 0 ) {
				setSelection(i);
			}
		}
		
		if( listener != null ) {
			// Reported at once, before the new rows are built; the desired row reports its id
			// later from getView.
			listener.onListSelect(null);
		}
	}
}
