/*
 * Lets the user browse the memory card from Utils.SD_CARD and pick a sound file. Tapping a folder
 * lists it in place; tapping a file stores its absolute path in private preferences and closes the
 * screen. open refills the files list and the adapter together, so a clicked position indexes
 * both.
 */
package com.belromex.ctimer;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files under the memory card for the own alarm sound. A folder opens; a picked file's
 * path is stored as "str_song_path" in "Pref_File", where the earlier timer reads it.
 */
public class FileSelector extends ListActivity {

	private final List<File> files = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open(new File(Utils.SD_CARD));
	}

	private void open(File dir) {
		files.clear();
		// listFiles gives null for an unreadable or missing folder, and the list then shows empty.
		File[] list = dir.listFiles();
		if (list != null) {
			files.addAll(Arrays.asList(list));
		}
		List<String> names = new ArrayList<>();
		for (File f : files) {
			// Folders get a trailing slash, e.g. "Music/" beside "song.mp3".
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		setTitle(dir.getAbsolutePath());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File picked = files.get(position);
		if (picked.isDirectory()) {
			open(picked);
		} else {
			getSharedPreferences("Pref_File", Context.MODE_PRIVATE).edit()
					.putString("str_song_path", picked.getAbsolutePath()).commit();
			finish();
		}
	}
}
