/*
 * Asks the recovery system to install the update package at a fixed path, both from a button and
 * automatically each time the screen resumes.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class DDRTestActivity extends Activity {
    
    Button button_ddr;
    
    String path = "data/data/com.obvonor.runintest/update.zip";
    File targetFile = new File(path);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ddrtest);
        
        button_ddr = (Button) findViewById(R.id.button_ddr);
        button_ddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ddrTest();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first, so opening the screen starts the install
        // without a tap.
        ddrTest();
    }
    
    public void ddrTest() {
        try {
            // installPackage reboots into recovery on success; any exception is only printed, and
            // the screen stays up.
            RecoverySystem.installPackage(getApplicationContext(), targetFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
