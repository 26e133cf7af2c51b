/*
 * Shows the charging screen titled with the "charger" extra and starts ChargingService each time
 * it is created.
 */
package com.vg.tipcharge.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.ChargingService;

public class ChargeControlActivity extends FragmentActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String chargerTitle = intent.getStringExtra("charger");
        setContentView(R.layout.charging);
         
        TextView nameText = (TextView) findViewById(R.id.chName);
        nameText.setText(chargerTitle);     
        // Starting a service that is already running creates no second instance; it only delivers
        // another start request.
        startService(new Intent(this, ChargingService.class));
    }
	
	
}
