/*
 * Takes a one-time snapshot of installed packages whose names start with this app's package prefix
 * and end in "dictionary". It answers membership checks against that snapshot and resolves a
 * dictionary package's raw resource id. Installs or removals after construction are not seen, so
 * callers build a new instance to pick them up.
 */
package cit.mobidiv.input.multilang;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindDictionary {
	private Context context;
	private String defaultPkgPrefix;
	private String defaultPkgSuffix;
	private String [] dictPkgNames;
	
	public FindDictionary(Context context) {
		this.context = context;
		defaultPkgPrefix = "cit.mobidiv.input.multilang.";
		defaultPkgSuffix = "dictionary";
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> installedPkgs = manager.getInstalledPackages(0);
		List<String> dictPackagesTmp = new ArrayList<String>();
		
		for (int i=0; i<installedPkgs.size(); i++) {
			String pkg = installedPkgs.get(i).packageName;
			if (pkg.startsWith(defaultPkgPrefix) && pkg.endsWith(defaultPkgSuffix)) 
				dictPackagesTmp.add(pkg);
		}
		dictPkgNames = dictPackagesTmp.toArray(new String[0]);
	}
	
	public int getResId(String pkgName) {
		int id = 0;
		if(pkgName.startsWith(defaultPkgPrefix)) {
			Resources res = null;
			
			try {
				res = context.getPackageManager().getResourcesForApplication(pkgName);
			} catch (NameNotFoundException e) {}
			
			// Returns 0 for a package whose resources cannot be resolved, just as for names
			// without the prefix.
			if (res == null) return 0;
			
			// Strips the prefix and everything from "dictionary" on, then lowercases. For example,
			// "cit.mobidiv.input.multilang.Frdictionary" looks up the raw resource "fr".
			String dictName = pkgName.substring(defaultPkgPrefix.length());
			int pos = dictName.indexOf(defaultPkgSuffix);
			dictName = dictName.substring(0, pos);			
			dictName = dictName.toLowerCase(Locale.ENGLISH);
			id = res.getIdentifier(dictName, "raw", pkgName);
		}
		return id;
	}
	
	public boolean isDictInstalled(String pkgName) {
		for (int i=0; i<dictPkgNames.length; i++) {
			if (dictPkgNames[i].equals(pkgName)) 
				return true;
		}
		return false;
	}
}
