package com.teltelix.adbserverlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltelix.adbserverlibs.utils.ShellUtil;

import org.junit.Test;

/**
 * Commands whose output is not wanted.
 */
public class ShellUtilTest {

    @Test(timeout = 30000)
    public void unwantedOutputLargerThanAPipeDoesNotBlockTheShell() {
        ShellUtil.CommandResult result = ShellUtil.runCommands(new String[]{
                "head -c 300000 /dev/zero", "head -c 300000 /dev/zero >&2"}, false, false);
        assertEquals(0, result.exitCode);
        assertNull(result.responseMsg);
    }
}
