package com.stability.camerastability;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in for the device's external EMMC test (another app's activity): it writes a test file,
 * reads it back and finishes with RESULT_OK and the extra ret_logstring when they match,
 * RESULT_CANCELED when not.
 */
public class EMMCTestExtActivity extends Activity {
    private static final int FILE_SIZE = 64 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int round = getIntent().getIntExtra("emmc current time", 0);
        byte[] written = new byte[FILE_SIZE];
        new Random(round).nextBytes(written);
        File file = new File(getFilesDir(), "emmc_test.bin");
        setResult(RESULT_CANCELED);
        try {
            Files.write(file.toPath(), written);
            if (Arrays.equals(written, Files.readAllBytes(file.toPath()))) {
                setResult(RESULT_OK, new Intent().putExtra("ret_logstring",
                        "EMMC test " + round + ": " + FILE_SIZE + " bytes written and read back"));
            }
        } catch (IOException e) {
            // stays RESULT_CANCELED
        } finally {
            file.delete();
        }
        finish();
    }
}
