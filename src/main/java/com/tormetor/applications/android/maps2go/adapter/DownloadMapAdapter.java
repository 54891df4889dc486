/*
 * Turns a list of DownloadableMap entries into two-line rows, with the entry name on top and a
 * state line below; setData swaps in a new list and tells the view to redraw.
 */
package com.tormetor.applications.android.maps2go.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormetor.applications.android.maps2go.DownloadableMap;
import com.tormetor.applications.android.maps2go.lite.R;

import java.util.ArrayList;

/**
 * Rows of a map server listing: the name, and below it whether the entry is a folder or a map that
 * is already downloaded.
 */
public class DownloadMapAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<DownloadableMap> maps;

	public DownloadMapAdapter(Context context, ArrayList<DownloadableMap> maps) {
		this.context = context;
		this.maps = maps;
	}

	public void setData(ArrayList<DownloadableMap> maps) {
		// The list is kept by reference, so later changes by the caller show at the next redraw.
		this.maps = maps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change when setData replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when one is given, since every row uses the same layout.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		DownloadableMap map = maps.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(map.getName());
		String state = "";
		// A folder shows the folder label even if it is marked downloaded, and a map that is not
		// downloaded leaves the second line empty.
		if (map.isDirectory()) {
			state = context.getString(R.string.map_folder);
		} else if (map.isDownloaded()) {
			state = context.getString(R.string.map_downloaded);
		}
		((TextView) row.findViewById(android.R.id.text2)).setText(state);
		return row;
	}
}
