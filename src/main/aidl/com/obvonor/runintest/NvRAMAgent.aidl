package com.obvonor.runintest;

/** The platform's NVRAM agent: reads and writes whole NVRAM records by their file id. */
interface NvRAMAgent {
    byte[] readFile(int file_lid);
    int writeFile(int file_lid, in byte[] buff);
}
