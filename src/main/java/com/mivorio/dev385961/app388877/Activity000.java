/*
 * Builds the home screen's list from the activity class names in a string array resource and
 * starts the tapped one. Each row's title is that activity's manifest label, or the bare class
 * name when the package manager cannot find the class. The class-name array is kept for the click
 * listener, so a row's position leads back to its class.
 */
package com.mivorio.dev385961.app388877;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: it lists the pages that activity_000_classes names and opens the one tapped. */
public class Activity000 extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_000);
		setSupportActionBar(findViewById(R.id.toolbar));

		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		PackageManager packageManager = getPackageManager();
		for(int i = 0; i < classNames.length; i++)
		{
			try
			{
				titles[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(packageManager).toString();
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// The row still appears, titled by its class name.
				titles[i] = classNames[i];
			}
		}

		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes classNames directly because titles was filled in the same
				// order.
				startActivity(new Intent().setClassName(Activity000.this, classNames[position]));
			}
		});
	}
}
