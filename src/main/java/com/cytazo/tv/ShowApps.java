/*
 * Shows every launcher-visible app as a list of icon, label and package name, and starts the
 * chosen app when a row is tapped. showApps must run loadApps first, because loadListView and
 * addClickListener both read the apps list and the package manager that it sets up.
 */
package com.cytazo.tv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ShowApps extends AppCompatActivity {

	private List<AppDetail> apps;
	private ListView list;
	private PackageManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_apps);
		showApps();
		
		getSupportActionBar().setTitle("List Apps");
	}
	
	private void loadListView() {
	
		list = (ListView)findViewById(R.id.apps_list);
		
		// The rows read directly from apps by position, and recycled views are reused and only
		// filled in again.
		ArrayAdapter<AppDetail> adapter = new ArrayAdapter<AppDetail>(this, R.layout.app_list_item, apps){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = getLayoutInflater().inflate(R.layout.app_list_item, null);
				}
				
				ImageView appIcon = (ImageView)convertView.findViewById(R.id.item_app_icon);
				appIcon.setImageDrawable(apps.get(position).icon);
				
				TextView appLabel = (TextView)convertView.findViewById(R.id.item_app_label);
				appLabel.setText(apps.get(position).label);
				
				TextView appName = (TextView)convertView.findViewById(R.id.item_app_name);
				appName.setText(apps.get(position).name);
				
				return convertView;
			}
		};
		list.setAdapter(adapter);		
	}
	
	private void loadApps() {
		
		manager = getPackageManager();
		apps = new ArrayList<AppDetail>();
		
		// This query lists each launcher activity, so a package with two launcher activities
		// appears twice.
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
		for(ResolveInfo ri:availableActivities){
			AppDetail app = new AppDetail();
			app.label = ri.loadLabel(manager);
			app.name = ri.activityInfo.packageName;
			app.icon = ri.activityInfo.loadIcon(manager);
			apps.add(app);
		}
	}
	
	private void addClickListener() {
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The launch intent is looked up by package name, not by the activity that was
				// listed.
				Intent i = manager.getLaunchIntentForPackage(apps.get(position).name.toString());
				startActivity(i);
			}
		});
	}
	
	public void showApps(){
		loadApps();
		loadListView();
		addClickListener();
	}
		
	public class AppDetail {
		CharSequence label;
		/**
		 * Holds the package name, which the click handler uses to find the launch intent.
		 */
		CharSequence name;
		Drawable icon;
	}
}
