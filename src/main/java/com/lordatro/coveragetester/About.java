/*
 * Shows the About screen. onCreate inflates the layout, builds the version line from the package
 * manager and attaches two click listeners: one closes the activity and the other opens an email
 * chooser addressed to support. The listeners are fields created with the instance, so they
 * already exist when onCreate attaches them.
 */
package com.lordatro.coveragetester;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Activity to display About information.
 */
public class About extends SherlockActivity {
	public static final String TAG = "About";
	
    /**
     * The single recipient, wrapped in a String array because EXTRA_EMAIL expects an array of
     * addresses.
     */
    private static final String COVERAGE_TESTER_SUPPORT_EMAIL = "support@vendor.example";
    
    // OK button
    View.OnClickListener mOKListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	finish();
        }
    };

	// Contact support
    View.OnClickListener mBugMeSupportLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any exception while building or launching the chooser is caught and dropped, so the
            // screen stays as it is.
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {COVERAGE_TESTER_SUPPORT_EMAIL} );
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.coverage_tester_support_request_subject));
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.contact_coverage_tester_support_chooser_title)));
            }
            catch(Exception e) {
            }
        }
    };

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Display about layout
		setContentView(R.layout.about_layout);
		
		// Version text
		TextView vt = (TextView) findViewById(R.id.VersionTextView);
		// Try to set the version display
		String version = "";
		// These defaults stay in place if the lookup fails, so the label then shows an empty
		// version and build 0.
		int build = 0;
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
			build = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package name not found", e);
		}
		// For example, versionName "1.2" and versionCode 5 give the version resource string
		// followed by "1.2 (build 5)".
		String versionString = String.format("%s %s (build %d)", getResources().getString(R.string.version), version, build);
		vt.setText(versionString);
		
		// Contact support
        Button contactSupportButton = (Button) findViewById(R.id.ContactSupportButton);
        contactSupportButton.setOnClickListener(mBugMeSupportLinkListener);

		// OK Button
		Button okButton = (Button) findViewById(R.id.AboutOKButton);
		okButton.setOnClickListener(mOKListener);
		
		TextView tv = (TextView) findViewById(R.id.DevelopedByTextView);
		// LinkMovementMethod makes the links in this text clickable.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

}
