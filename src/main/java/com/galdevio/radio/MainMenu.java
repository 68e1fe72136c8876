/*
 * Builds the launcher list in code: each class name in the array is shown by its manifest label,
 * and a click opens the class at the same position.
 */
package com.galdevio.radio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one chosen.
 */
public class MainMenu extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept from onCreate so that a clicked position indexes the same array the list shows.
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		CharSequence[] titles = new CharSequence[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			try {
				// A class the manifest doesn't declare throws NameNotFoundException, and its full
				// class name becomes its title instead.
				titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager());
			} catch (PackageManager.NameNotFoundException e) {
				titles[i] = classNames[i];
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class must be a declared activity of this package, or startActivity throws
		// ActivityNotFoundException.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}
}
