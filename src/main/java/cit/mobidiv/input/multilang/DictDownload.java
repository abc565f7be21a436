/*
 * Lists the languages whose dictionaries can be managed and lets a tap install or remove a
 * dictionary package. init rebuilds the shared enabledLanguages list that DownloadAdapter renders:
 * built-in dictionaries appear greyed and always checked, and external ones are checked when their
 * package is installed. Checking an uninstalled row downloads the package file on a background
 * thread and reports progress through the shared progress field and progressHandler. When the
 * download finishes, it opens the system installer. Unchecking an installed row opens the
 * uninstall screen, and refresh rebuilds the list on resume, after the error dialog closes and
 * after a failed download.
 */
package cit.mobidiv.input.multilang;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DictDownload extends ListActivity implements OnDismissListener {
	
	private static final int MSG_REFRESH = 1;
	LinearLayout mainLayout;
	LinearLayout.LayoutParams buttonLayoutParams;
	ListView listView;
	/**
	 * Cleared while a download runs, so further taps do nothing until the background thread
	 * finishes.
	 */
	boolean checkEnabled = true;
	Button actionButton;
	Context mContext;
	int mCount;
	private KeyboardLanguages mLanguages;
	/**
	 * Name of the dictionary being downloaded; it supplies both the remote and the local file
	 * name.
	 */
	String apkName;
	
	/**
	 * Created on the activity's main thread, so a refresh requested from the download thread runs
	 * there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_REFRESH:
				refresh();
				break;
			}
		}
	};
	
	/**
	 * Shows the latest value of the shared progress field; the messages themselves carry no data.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.setProgress(progress);
		}
	};
	
	ProgressDialog dialog = null;
	/**
	 * Percentage from 0 to maximum, written by the download thread.
	 */
	int progress = 0;
	
	HttpURLConnection connection = null;
	InputStream iStream = null;
	OutputStream oStream = null;
	/**
	 * Content length reported by the server; when it is -1 (unknown), progress never moves and the
	 * download is never counted as complete.
	 */
	int totalBytes = 0;
	int maximum = 100;
	String downloadUrl = "https://www.dictionary-host.example/it/xtype/";
	
	private List<Language> enabledLanguages = new ArrayList<Language>();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		View view = LayoutInflater.from(this).inflate(R.layout.download, null);
		
		listView = (ListView) view.findViewById(android.R.id.list);
		mContext = this;
		mLanguages = KeyboardLanguages.getInstance(this);
		mLanguages.load();
		init();
		
		DownloadAdapter adapter = new DownloadAdapter(this);
		setListAdapter(adapter);
		setContentView(view);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}
	
	/**
	 * Re-runs init so checkboxes follow the currently installed packages, then redraws the visible
	 * rows.
	 */
	private void refresh() {
		init();
		getListView().invalidateViews();
		System.gc();
	}
	
	/**
	 * A new FindDictionary is built on each call because it captures the installed package list
	 * only once, at construction.
	 */
	private void init() {
		mCount = 0;
		FindDictionary dictionaries = new FindDictionary(this);
		enabledLanguages.clear();
		for (int i=0; i<mLanguages.length(); i++) {
			Language lang = mLanguages.get(i);
			String dictName = lang.getDictName();
			String pkgName = MobidivIME.getDictPackageName(dictName);
			Drawable icon = null;
			// Only languages whose code bit is set in KEYBOARD_AVAILABLE_LANGS and that report a
			// dictionary are listed.
			if ((KeyboardLanguages.KEYBOARD_AVAILABLE_LANGS & lang.getCode()) != 0 && lang.isDictAvailable() ) {
				mCount++;
				Resources res;
				if(lang.isDictExternal()) {
					try {
						// An external dictionary supplies its own "icon" drawable; if its package
						// is not found, the icon stays null.
						res = getPackageManager().getResourcesForApplication(pkgName);
						if (res != null) {
			    				int id = res.getIdentifier("icon", "drawable", pkgName);
			    				if(id != 0)
			    					icon = res.getDrawable(id);
			    			}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					res = getResources();
					if (res != null) {
						// Built-in dictionaries use this app's drawable named after the
						// dictionary; for example, "Xy" looks up "xy_flag".
						String iconName = lang.getDictName() + "_flag";				
						iconName = iconName.toLowerCase(Locale.ENGLISH);
						
						int id = res.getIdentifier(iconName, "drawable", getPackageName());
						if(id != 0)
							icon = res.getDrawable(id);
					}
				}
				
				lang.setIcon(icon);
				
				// External rows can be toggled and mirror installation; built-in rows are disabled
				// and always checked, and onListItemClick ignores disabled rows.
				if(lang.isDictExternal()) {
					lang.setEnabled(true);
					if (dictionaries.isDictInstalled(pkgName)) lang.setChecked(true);
					else lang.setChecked(false);
				} else {
					lang.setEnabled(false);
					lang.setChecked(true);
				}
				
				enabledLanguages.add(lang);
				
			}	
		}
	}
	
	public boolean isConnected() {
	    ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connec == null) return false;
	    
	    NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mobile3G = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	   
	    // Reports only whether Wi-Fi or mobile data is available, not whether a connection is
	    // actually established.
	    return (wifi != null && wifi.isAvailable()) || 
	    		(mobile3G != null && mobile3G.isAvailable());
	}
	
	/**
	 * Opens a GET request for apkName plus ".apk" under downloadUrl, with 5-second connect and
	 * read timeouts, and creates a file of the same name in the app's files directory. On success
	 * it leaves connection, iStream, oStream and totalBytes set for the caller. A URL or IO error
	 * returns false and may leave some of them set, which endConnection tolerates.
	 */
	public boolean startConnection(String apkName) {
        // Create the file inside of the internal storage
		boolean success = false;
        try {	
			URL url = new URL(downloadUrl + apkName + ".apk");
				
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			
			iStream = connection.getInputStream();
			oStream = this.openFileOutput(apkName + ".apk", Context.MODE_WORLD_READABLE );
			       
			totalBytes = connection.getContentLength();
				
			success = true;	
		} catch (MalformedURLException mue) {
			
		} catch (IOException ioe) {
			
		}
		return success;
	}
	
	/**
	 * Closes whatever startConnection opened and skips null streams; it returns false only if a
	 * close throws.
	 */
	public boolean endConnection() {
		try {
			if (iStream != null) iStream.close();
			if (oStream != null) {
				oStream.flush();
				oStream.close();
			}
			if(connection != null) connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void showError() {
		if (mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			if (builder != null) {
				builder.setCancelable(false);
				builder.setIcon(R.drawable.ic_dialog_keyboard);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setTitle(mContext.getResources().getString(R.string.no_internet_connection));
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// Dismissing the dialog refreshes the list, which puts the row toggled before the
				// failed check back in step with the installed state.
				alertDialog.setOnDismissListener(this);
			}
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		refresh();		
	}
	
	/**
	 * Finds the tapped row's language by matching its displayed name, flips the checkbox and the
	 * stored checked state, then acts on the new state.
	 */
	private void doAction(View view) {
		if (checkEnabled) {

			ViewGroup parentView = (ViewGroup) view;
			int position = -1;
			TextView textView = (TextView) parentView.findViewById(R.id.langText);
			CheckBox checkBoxView = (CheckBox) parentView.findViewById(R.id.langCheck);
			
			FindDictionary dictionaries = new FindDictionary(this);
			
			if(checkBoxView != null) checkBoxView.toggle();
			
			for (int i = 0; i < enabledLanguages.size(); i++) {
				if (enabledLanguages.get(i).getName(this).equals(textView.getText())) {
					enabledLanguages.get(i).setChecked(checkBoxView.isChecked());
					position = i;
					break;
				}
			}

			String dictName = enabledLanguages.get(position).getDictName();
			String pkgName = MobidivIME.getDictPackageName(dictName);
				
			// Checked and not installed starts a download; checked and already installed does
			// nothing.
			if (enabledLanguages.get(position).isChecked()) {
				if (!dictionaries.isDictInstalled(pkgName)) {
					
					// Downloads the dictionary package and launches its installer
					final Thread background = new Thread(new Runnable() {
						boolean downloaded = false;
						
			            public void run() {
			            	checkEnabled = false;
			            	if (startConnection(apkName)) {
								try {
									byte[] buffer = new byte[1024];
									int len = 0;
									int readBytes = 0;
								
									while ((len = iStream.read(buffer)) > 0) {
										oStream.write(buffer, 0, len);
										readBytes += len;
										// Integer percentage: for example, 512 of 2048 bytes with
										// maximum 100 gives 25.
										if (totalBytes > 0) progress = (maximum * readBytes) / totalBytes;
										progressHandler.sendMessage(progressHandler.obtainMessage());
									}
									// Success requires the byte count to equal the reported length
									// exactly.
									if(readBytes == totalBytes) downloaded = true;
									else downloaded = false;
								} catch (IOException ioe) {
									downloaded = false;
								}			
							}
							dialog.dismiss();
							endConnection();
							
							String fileName = getFilesDir() + "/" + apkName + ".apk";
							
							// A complete file is handed to the package installer through a file
							// URI. On failure, the list is refreshed on the main thread so the row
							// shows as unchecked again.
							if (downloaded) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(fileName)),
												"application/vnd.android.package-archive");
								startActivity(intent);
								
			                } else {
			                	mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH));
			                }
							checkEnabled = true;
						}
					});
					
					if (!isConnected()) {
						showError();
					} else {
						dialog = new ProgressDialog(this);
						dialog.setCancelable(false);
						dialog.setMessage(mContext.getResources().getString(R.string.downloading));
						dialog.setProgress(0);
						dialog.setMax(maximum);
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.show();
						// Set before start because run reads it.
						apkName = dictName;
						background.start();
            
					}
				}
			} else {
				// Unchecking an installed dictionary asks the system to uninstall its package; the
				// list follows on the next resume.
				if (dictionaries.isDictInstalled(pkgName)) {
					Uri packageURI = Uri.parse("package:"+pkgName);
					Intent uninstallIntent = 
						new Intent(Intent.ACTION_DELETE, packageURI);
					startActivity(uninstallIntent);
				}
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Disabled rows, which are the built-in dictionaries, ignore taps.
		if(v.isEnabled()) {
			doAction(v);
			super.onListItemClick(l, v, position, id);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public class DownloadAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;
		ViewHolder mHolder;
		Bitmap mIcon;
		Context context;
		
		public DownloadAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return enabledLanguages.size();
		}
		
		@Override
		public Object getItem(int position) {
			return enabledLanguages.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Language lang = enabledLanguages.get(position);
			boolean bEnabled = lang.isEnabled();
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.download_row, null);
				mHolder = new ViewHolder();
				mHolder.check = (CheckBox) convertView.findViewById(R.id.langCheck);
				mHolder.text = (TextView) convertView.findViewById(R.id.langText);
				mHolder.image = (ImageView) convertView.findViewById(R.id.langIcon);	
			} else {
				// A recycled row carries its holder in its tag, which is set below on every call.
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			// The checkbox takes neither focus nor clicks, so taps reach the row and
			// onListItemClick.
			mHolder.check.setFocusable(false);
        	mHolder.check.setClickable(false);
        	
			mHolder.image.setBackgroundDrawable((lang.getIcon()));
			mHolder.text.setText(lang.getName(DictDownload.this));
        	
			mHolder.text.setTextColor((bEnabled) ? Color.WHITE : Color.GRAY);
        	mHolder.check.setChecked(lang.isChecked());
        	mHolder.check.setEnabled(bEnabled);
			convertView.setTag(mHolder);
        
        	convertView.setFocusable(false);
        	// onListItemClick checks this enabled state.
        	convertView.setEnabled(bEnabled);
			return convertView;
		}
	}
	
	private static class ViewHolder {
		public CheckBox check;
		public TextView text;
		public ImageView image;
	}
}
