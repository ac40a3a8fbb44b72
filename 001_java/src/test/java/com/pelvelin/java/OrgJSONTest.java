/*
 * Runs OrgJSON in a child JVM and checks that it prints a JSON object holding an array, indented
 * by four spaces per level, followed by its emptiness and null checks.
 */
package com.pelvelin.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrgJSONTest {
    @Test
    void printsObjectArrayAndChecks(@TempDir Path tmp) throws Exception {
        String out = new TestRepo(tmp).java("", "com.pelvelin.java.OrgJSON");
        assertTrue(out.contains("\"max.score\": 100"), out);
        assertTrue(out.contains("is empty?: no\nis max.score null?: no\nis avg.score null?: yes\n"), out);
        assertTrue(out.contains("\"jsonArray\": [\n        \"jsonArray first value\",\n        \"jsonArray second value\"\n    ]"), out);
    }
}
