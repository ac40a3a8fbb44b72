/*
 * Runs GitAutoPush in a child JVM against a temporary clone and checks its version banner, a
 * confirmed commit and push, the guards that stop early, and a run where git output overflows a
 * pipe.
 */
package com.pelvelin.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitAutoPushTest {
    static final String MAIN = "com.pelvelin.java.GitAutoPush";
    /**
     * Overrides os.name in the child JVM so the program passes its system check, since Linux is
     * rejected.
     */
    static final String MAC = "-Dos.name=Mac OS X";

    @TempDir
    Path tmp;

    @Test
    void printsVersionBanner() throws Exception {
        String out = new TestRepo(tmp).java("", MAIN, "version");
        // Without an os.name option, the banner shows the host system.
        assertTrue(out.contains("System:  " + System.getProperty("os.name") + "\nVersion: 0.1.2"), out);
    }

    @Test
    void bumpsVersionLogsChangeAndPushes() throws Exception {
        TestRepo repo = new TestRepo(tmp);
        Files.writeString(repo.work.resolve("a.txt"), "change");
        // Quotes, $HOME and backticks must reach the changelog and commit message unchanged,
        // unexpanded by any shell.
        String message = "say \"hi\" $HOME `pwd`";

        repo.java("y\n", MAC, MAIN, "feat", "ui", message);

        JSONObject entry = repo.assertBumpedAndLoggedOnce();
        // Starting from tiny 1 and commit 1, the entry records 0.1.1 with commit 2, while the
        // pushed message uses 0.1.2.
        assertEquals("0.1.1/2", entry.getString("version"));
        assertEquals(message, entry.getString("changelog"));
        assertTrue(entry.has("timestamp") && entry.has("createdat"), entry.toString());
        assertEquals("feat@0.1.2(ui): " + message, repo.pushedMessage());
    }

    @Test
    void stopsBeforeWritingAnything() throws Exception {
        TestRepo repo = new TestRepo(tmp);
        assertTrue(repo.java("", "-Dos.name=Linux", MAIN, "feat", "ui", "x").contains("Error: 暂不支持该系统 - Linux"));
        repo.assertStopsBeforeWriting(MAC, MAIN, "feat", "ui", "x");
    }

    @Test
    void finishesWhenGitPrintsMoreThanAPipeHolds() throws Exception {
        TestRepo repo = new TestRepo(tmp);
        repo.makeGitPrintMoreThanAPipeHolds();

        repo.java("y\n", MAC, MAIN, "feat", "ui", "big");

        assertEquals("feat@0.1.2(ui): big", repo.pushedMessage());
    }
}
