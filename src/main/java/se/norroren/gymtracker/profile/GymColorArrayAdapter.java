package se.norroren.gymtracker.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import se.norroren.gymtracker.data.GymColor;

/**
 * Shows each colour's name written in that colour. A transparent colour is written opaque so its
 * name can be read.
 */
public class GymColorArrayAdapter extends ArrayAdapter<GymColor> {

	public GymColorArrayAdapter(Context context, int resource, List<GymColor> colors) {
		super(context, resource, colors);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setTextColor(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setTextColor(super.getDropDownView(position, convertView, parent), position);
	}

	private View setTextColor(View view, int position) {
		((TextView) view).setTextColor(0xFF000000 | getItem(position).getColor());
		return view;
	}
}
