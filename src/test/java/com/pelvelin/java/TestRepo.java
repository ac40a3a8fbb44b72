package com.pelvelin.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper shared by both parts: a temporary bare repository with one pushed commit that holds
 * version.json {major 0, minor 1, tiny 1, commit 1}, its clone to work in, and the programs run
 * there as a user runs them, in a child JVM with HOME pointed at the temporary folder.
 */
final class TestRepo {
    final Path home;
    final Path bare;
    final Path work;

    TestRepo(Path home) throws Exception {
        this.home = home;
        bare = home.resolve("bare.git");
        work = home.resolve("work");
        exec(home, "", "git", "init", "--bare", bare.toString());
        exec(home, "", "git", "clone", bare.toString(), work.toString());
        Files.writeString(work.resolve("version.json"), "{\"major\": 0, \"minor\": 1, \"tiny\": 1, \"commit\": 1}");
        exec(work, "", "git", "add", ".");
        exec(work, "", "git", "commit", "-m", "init");
        exec(work, "", "git", "push", "-u", "origin", "HEAD");
    }

    /** Runs java on the test classpath in the clone: JVM options, main class and arguments as given. */
    String java(String input, String... command) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(command));
        return exec(work, input, cmd.toArray(new String[0]));
    }

    /**
     * The guards both programs share, given the JVM options, main class and three arguments: fewer
     * arguments print the usage, a clean tree, answer n and a missing version.json each print their
     * message, and neither JSON file is written.
     */
    void assertStopsBeforeWriting(String... command) throws Exception {
        Path versionFile = work.resolve("version.json");
        String version = Files.readString(versionFile);

        assertTrue(java("", Arrays.copyOf(command, command.length - 1)).contains("命令示例:"));
        assertTrue(java("", command).contains("本地代码没有调整"));

        Files.writeString(work.resolve("a.txt"), "change");
        assertTrue(java("n\n", command).contains("退出操作"));
        assertEquals(version, Files.readString(versionFile));
        assertFalse(Files.exists(work.resolve("changelog.json")));

        Files.delete(versionFile);
        assertTrue(java("", command).contains("请配置 version.json:"));
    }

    /**
     * Makes git print more than a pipe holds: 2,000 untracked files with 50-character names (about
     * 108 KB from `git status -s`) and 1,000 new tags on the remote (about 126 KB that `git pull`
     * writes to standard error).
     */
    void makeGitPrintMoreThanAPipeHolds() throws Exception {
        StringBuilder tags = new StringBuilder();
        String head = exec(work, "", "git", "rev-parse", "HEAD").trim();
        for (int i = 0; i < 2000; i++) {
            Files.createFile(work.resolve(String.format("%050d", i)));
        }
        for (int i = 0; i < 1000; i++) {
            tags.append(String.format("create refs/tags/%050d %s\n", i, head));
        }
        exec(home, tags.toString(), "git", "--git-dir", bare.toString(), "update-ref", "--stdin");
    }

    /**
     * After one confirmed run: version.json holds commit 2, dev_version 0.1.2 and pro_version
     * 0.1.1/2, and changelog.json holds one entry, which is returned.
     */
    JSONObject assertBumpedAndLoggedOnce() throws Exception {
        JSONObject version = new JSONObject(Files.readString(work.resolve("version.json")));
        assertEquals(2, version.getInt("commit"));
        assertEquals("0.1.2", version.getString("dev_version"));
        assertEquals("0.1.1/2", version.getString("pro_version"));
        JSONArray versions = new JSONObject(Files.readString(work.resolve("changelog.json"))).getJSONArray("versions");
        assertEquals(1, versions.length());
        return versions.getJSONObject(0);
    }

    /** The bare repository's newest commit message. */
    String pushedMessage() throws Exception {
        return exec(home, "", "git", "--git-dir", bare.toString(), "log", "-1", "--format=%B").trim();
    }

    /** Runs a command in dir with input on its standard input; fails if it takes over a minute. */
    String exec(Path dir, String input, String... command) throws Exception {
        File out = Files.createTempFile(home, "out", ".txt").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(out);
        Map<String, String> env = builder.environment();
        env.put("HOME", home.toString());
        env.put("LC_ALL", "C.UTF-8");
        env.put("GIT_AUTHOR_NAME", "Test");
        env.put("GIT_AUTHOR_EMAIL", "test@example.com");
        env.put("GIT_COMMITTER_NAME", "Test");
        env.put("GIT_COMMITTER_EMAIL", "test@example.com");
        Process process = builder.start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(exited, "timed out");
        return Files.readString(out.toPath());
    }
}
