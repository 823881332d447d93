/*
 * Backs a list of equalizer presets, one row per preset, showing its name. The row whose name
 * equals VideoPlayerActivity.currentPresetName gets a blue background and every other row a light
 * grey one, so that static field must not be null when rows are built. The list is held as passed
 * in, so later changes to it show after notifyDataSetChanged.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.videoplayer.VideoPlayerActivity;
import com.techappdeveloper.musicplayer.R;

import java.util.List;

public class PresetAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<EqualizerPreset> presets;
	private Context context;

	public PresetAdapter(Context context, List<EqualizerPreset> presets) {
		this.context = context;
		this.presets = presets;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return presets.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, so callers take the preset from their own list by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.preset_item, null);
			TextView textView = (TextView) convertView.findViewById(R.id.preset_name);
			// The name view is kept as the tag so recycled rows skip findViewById.
			convertView.setTag(textView);
		}
		//the preset name view is kept as the row's tag
		TextView presetTextView = (TextView) convertView.getTag();
		presetTextView.setText(presets.get(position).getName());
		// Both branches set a colour, so a recycled row never keeps a highlight from its earlier
		// position.
		if (VideoPlayerActivity.currentPresetName.equals(presets.get(position).getName())) {
			presetTextView.setBackgroundColor(Color.rgb(0, 153, 255));
		} else {
			presetTextView.setBackgroundColor(Color.rgb(244, 244, 244));
		}
		return convertView;
	}

}
