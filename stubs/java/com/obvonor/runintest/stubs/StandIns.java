package com.obvonor.runintest.stubs;

import android.hardware.display.IDisplayManager;
import android.os.IRecoverySystem;

import com.obvonor.runintest.GlobalVariableApp;
import com.obvonor.runintest.NvRAMAgent;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registers the host's stand-ins for the device's binder services, and removes them again: a
 * registration would otherwise outlive the run that made it. Media files play for 5 s.
 */
public class StandIns extends ShadowServiceManager {
    public static NvRAMAgentStandIn nvram;
    public static DisplayStandIn display;
    public static RecoveryStandIn recovery;

    public static void install() {
        nvram = new NvRAMAgentStandIn();
        addBinderService("NvRAMAgent", NvRAMAgent.class, nvram);
        // the device has passed its MMI test, which marks byte 104 of record 36 with 100
        byte[] productInfo = new byte[NvRAMAgentStandIn.RECORD_SIZE];
        productInfo[104] = 100;
        nvram.writeFile(GlobalVariableApp.AP_CFG_REEB_PRODUCT_INFO_LID, productInfo);
        display = new DisplayStandIn();
        addBinderService("display", IDisplayManager.class, display);
        recovery = new RecoveryStandIn();
        addBinderService("recovery", IRecoverySystem.class, recovery);
        // Every source, whatever its file, gives 5000 ms and prepares at once, whereas a device
        // reads the real length from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MicrophoneStandIn.soundLevel = 0;
    }

    public static void remove() {
        binderServices.remove("NvRAMAgent");
        binderServices.remove("display");
        binderServices.remove("recovery");
    }
}
