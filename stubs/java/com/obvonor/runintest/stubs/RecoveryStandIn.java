package com.obvonor.runintest.stubs;

import android.os.IRecoverySystem;

/**
 * Stand-in for the device's recovery service ("recovery"), which the host lacks: it accepts the
 * update command for the bootloader, so RecoverySystem goes on to reboot into recovery.
 */
public class RecoveryStandIn extends IRecoverySystem.Default {
    public volatile String command;

    @Override
    public boolean allocateSpaceForUpdate(String packageFile) {
        return true;
    }

    @Override
    public boolean setupBcb(String command) {
        // Only keeps the command, whereas the platform service writes it to the bootloader control
        // block.
        this.command = command;
        return true;
    }
}
