/*
 * Lets the user turn proofing on or off by starting ProofingService with an action intent.
 */
package com.adobe.dpspubs.inspire.proofing;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DpsActivity;

/**
 * Opened from the proofing notification, which shows only while ProofingService runs, so the
 * switch starts on. Turning it off or on sends the service its DISABLE_PROOFING or
 * ENABLE_PROOFING action.
 */
public class ProofingActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proofing);

        CompoundButton proofingSwitch = (CompoundButton) findViewById(R.id.proofing_switch);
        // The listener is set after the switch is inflated, so its starting checked state sends
        // nothing; only user toggles do.
        proofingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These action strings must match the ones ProofingService handles.
                String action = isChecked ? "dps.action.ENABLE_PROOFING" : "dps.action.DISABLE_PROOFING";
                DpsLog.d(DpsLogCategory.PROOFING, "Proofing switch sends %s", action);
                Intent intent = new Intent(ProofingActivity.this, ProofingService.class);
                intent.setAction(action);
                // startService delivers the intent to the service's onStartCommand for both
                // directions, disable included.
                startService(intent);
            }
        });
    }
}
