/*
 * Shows an about screen with two labels built from the installed package's version name: the full
 * name, and a build label made of everything after its fourth character.
 */
package cit.mobidiv.input.multilang;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        TextView tv = (TextView) findViewById(R.id.version);
        String versionName = "2.0.0";
        try {
        	versionName = getPackageManager().getPackageInfo(getPackageName(), 
        			PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {}
        tv.setText(this.getString(R.string.version) + " " + versionName);
        
        tv = (TextView) findViewById(R.id.build);
        // If the package lookup fails, the fallback "2.0.0" stays in place, so the build label
        // reads "0".
        tv.setText(this.getString(R.string.build) + " " + versionName.substring(4));
    }    

}
