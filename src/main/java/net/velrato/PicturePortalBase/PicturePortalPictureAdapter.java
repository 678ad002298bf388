package net.velrato.PicturePortalBase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter showing one thumbnail per picture entry; it holds the bitmaps passed in through
 * picture_list.
 */
public class PicturePortalPictureAdapter extends ArrayAdapter<PicturePortalPictureList> {
    public PicturePortalPictureAdapter(Context context, ArrayList<PicturePortalPictureList> picture_list) {
        super(context, 0, picture_list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.picture_list_layout, null);
        }
        // Lookup view for data population
        ImageView picture_list_image = (ImageView) view.findViewById(R.id.picture_list_image);
        // Populate the data into the template view using the data object
        picture_list_image.setImageBitmap(getItem(position).image);
        // Return the completed view to render on screen
        return view;
    }

    /**
     * Frees every entry's bitmap; the adapter must not be drawn afterwards, and an entry with a
     * null image throws here.
     */
    public void recycle() {
        for (int position=0; position < getCount(); position++) {
            getItem(position).image.recycle();
        }
    }
}
