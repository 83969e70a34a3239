package com.obvonor.runintest.stubs;

import com.obvonor.runintest.NvRAMAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's NVRAM agent service ("NvRAMAgent"), which the host lacks. It keeps
 * fixed-size records, zero until written; readFile returns what writeFile stored.
 */
public class NvRAMAgentStandIn extends NvRAMAgent.Stub {
    public static final int RECORD_SIZE = 1024;

    private final Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();

    @Override
    public synchronized byte[] readFile(int fileLid) {
        byte[] record = records.get(fileLid);
        return record == null ? new byte[RECORD_SIZE] : record.clone();
    }

    @Override
    public synchronized int writeFile(int fileLid, byte[] buff) {
        records.put(fileLid, Arrays.copyOf(buff, RECORD_SIZE));
        return Math.min(buff.length, RECORD_SIZE);
    }
}
