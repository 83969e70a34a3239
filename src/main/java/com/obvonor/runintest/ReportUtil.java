/*
 * Serializable holder for two counters, total and fail, both starting at zero.
 */
package com.obvonor.runintest;

import java.io.Serializable;

public class ReportUtil implements Serializable {
    public int total = 0;
    public int fail = 0;
}
