/*
 * Runs GitUtils in a child JVM against a temporary clone and checks a confirmed commit and push,
 * the shared guards, and a run where git output overflows a pipe, with no os.name option passed.
 */
package com.pelvelin.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitUtilsTest {
    static final String MAIN = "com.pelvelin.java.GitUtils";

    @TempDir
    Path tmp;

    @Test
    void bumpsVersionLogsChangeAndPushes() throws Exception {
        TestRepo repo = new TestRepo(tmp);
        Files.writeString(repo.work.resolve("a.txt"), "change");
        String message = "it's \"done\" $HOME";

        repo.java("y\n", MAIN, "fix", "core", message);

        // The entry has only changelog and version keys and no timestamps, and embedded quotes
        // appear escaped in the JSON text.
        assertEquals("{\"changelog\":\"" + message.replace("\"", "\\\"") + "\",\"version\":\"0.1.1/2\"}",
                repo.assertBumpedAndLoggedOnce().toString());
        assertEquals("fix@0.1.2(core): " + message, repo.pushedMessage());
    }

    @Test
    void stopsBeforeWritingAnything() throws Exception {
        // Passes only the main class and arguments, with no JVM option.
        new TestRepo(tmp).assertStopsBeforeWriting(MAIN, "fix", "core", "x");
    }

    @Test
    void finishesWhenGitPrintsMoreThanAPipeHolds() throws Exception {
        TestRepo repo = new TestRepo(tmp);
        repo.makeGitPrintMoreThanAPipeHolds();

        repo.java("y\n", MAIN, "fix", "core", "big");

        assertEquals("fix@0.1.2(core): big", repo.pushedMessage());
    }
}
