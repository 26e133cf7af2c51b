/*
 * Shows the about screen with a version line built from string resources and a tappable web link
 * made from the about_link string. The link text is wrapped in a SpannableString that carries a
 * URL span plus style and colour spans. LinkMovementMethod then makes that span react to taps.
 */
package com.vg.tipcharge.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.vg.tipcharge.R;

public class AboutActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		TextView versionText = (TextView)findViewById(R.id.textVersion);
		String version = getString(R.string.version_code);
		versionText.setText(getString(R.string.about_version, version));
		
		String link = getResources().getString(R.string.about_link);
		TextView webLink = (TextView)findViewById(R.id.textWebLink);
	    SpannableString spannableLink = new SpannableString(link);
	    URLSpan linkSpan = new URLSpan("http://"+link);
	    // Every span covers the whole text, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps a span
	    // from growing over text inserted at either edge.
	    spannableLink.setSpan(linkSpan, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
	    spannableLink.setSpan(styleSpan, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.argb(0xff, 0x99, 0xcc, 0x33));
	    spannableLink.setSpan(foregroundColorSpan, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.BLACK);
	    spannableLink.setSpan(backgroundColorSpan, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    webLink.setText(spannableLink);
	    // Without this movement method the TextView draws the link but ignores taps on it.
	    webLink.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
}
