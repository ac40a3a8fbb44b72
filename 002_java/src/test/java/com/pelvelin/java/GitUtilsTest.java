package com.pelvelin.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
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

        JSONObject version = new JSONObject(Files.readString(repo.work.resolve("version.json")));
        assertEquals(2, version.getInt("commit"));
        assertEquals("0.1.2", version.getString("dev_version"));
        assertEquals("0.1.1/2", version.getString("pro_version"));
        JSONArray versions = new JSONObject(Files.readString(repo.work.resolve("changelog.json"))).getJSONArray("versions");
        assertEquals(1, versions.length());
        assertEquals("{\"changelog\":\"" + message.replace("\"", "\\\"") + "\",\"version\":\"0.1.1/2\"}",
                versions.getJSONObject(0).toString());
        assertEquals("fix@0.1.2(core): " + message, repo.pushedMessage());
    }

    @Test
    void stopsBeforeWritingAnything() throws Exception {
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
