/*
 * Runs the release-info entry point with the text option and checks what it prints. System.out is
 * swapped for a UTF-8 buffer and restored in finally, so later tests print normally even if main
 * throws.
 */
package com.lanbelor.releaseinfo.a2r2dtos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {

    @Test
    void mainWithTextOptionPrintsTheReleaseValues() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            AppReleaseInfo.main(new String[] {"-t"});
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        // The text report must be exactly ten lines; the checks below pick out single values.
        assertEquals(10, text.lines().count());
        assertTrue(text.contains("Project: A2R2DTOs"));
        assertTrue(text.contains("Version: 6.0.0"));
        assertTrue(text.contains("Build number: 1970"));
        assertTrue(text.contains("Build time stamp: 2025-07-02T14:14:21Z"));
        assertTrue(text.contains("Home: http://www.vendor.example"));
    }
}
