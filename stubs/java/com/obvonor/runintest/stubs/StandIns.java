package com.obvonor.runintest.stubs;

import com.obvonor.runintest.NvRAMAgent;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registers the host's stand-ins for the device's binder services, and removes them again: a
 * registration would otherwise outlive the run that made it.
 */
public class StandIns extends ShadowServiceManager {
    public static NvRAMAgentStandIn nvram;

    public static void install() {
        nvram = new NvRAMAgentStandIn();
        addBinderService("NvRAMAgent", NvRAMAgent.class, nvram);
    }

    public static void remove() {
        binderServices.remove("NvRAMAgent");
    }
}
