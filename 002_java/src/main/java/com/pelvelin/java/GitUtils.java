/*
 * Bumps a development commit counter in version.json, appends an entry to changelog.json, then
 * commits, pulls and pushes with git through the shell. main checks the arguments, requires
 * version.json, stops when git status -s prints nothing, and asks for confirmation on standard
 * input. Only after a "y" does it rewrite both JSON files, before git add runs, so the commit
 * includes them. Every git step goes through executeBashCommand, which runs the command under
 * /bin/sh and returns its standard output lines.
 */
package com.pelvelin.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GitUtils {
    public static void main(String[] args) throws Exception {
        // The first three arguments are type, module and the first message word, and any further
        // words are joined with single spaces; for example "feat core fix login bug" gives type
        // feat, module core and message "fix login bug".
        if (args.length < 3) {
            System.out.println("命令示例:");
            System.out.println("$ bash tool.sh gap <type> <module> <message>");
            System.out.println("$ java -cp library -jar gap.jar <type> <module> <message>");
            return;
        }

        Iterator<String> args_iterator = Arrays.asList(args).iterator();
        String type = args_iterator.next();
        String module = args_iterator.next();
        StringBuffer messages = new StringBuffer(args_iterator.next());
        while (args_iterator.hasNext()) {
            messages.append(" " + args_iterator.next());
        }

        File version_file = new File("version.json");
        if (!version_file.exists()) {
            System.out.println("请配置 version.json:");
            System.out.println("{\n" +
                    "  \"name\": \"gap版本文档\",\n" +
                    "  \"major:description\": \"产品版本\",\n" +
                    "  \"minor:description\": \"业务版本\",\n" +
                    "  \"tiny:description\": \"线上版本，每次发布上线时 +1\",\n" +
                    "  \"commit:description\": \"开发版本，每次 commit 时 +1\",\n" +
                    "  \"major\": 0,\n" +
                    "  \"minor\": 1,\n" +
                    "  \"tiny\": 1,\n" +
                    "  \"commit\": 1,\n" +
                    "  \"pro_mini_version\": \"0.1.1\",\n" +
                    "  \"pro_version\": \"0.1.1/1\",\n" +
                    "  \"dev_version\": \"0.1.1\"\n" +
                    "}");
            return;
        }

        ArrayList<String> changes = executeBashCommand("检测本地代码调整", "git status -s");
        // git status -s prints one line per changed path, so an empty list means nothing to
        // commit; because standard error is discarded, a failing git also lands here and exits.
        if (changes.size() == 0) {
            System.out.println ("本地代码没有调整，退出 `git auto push` 操作！");
            return;
        }

        FileReader vf_fr = new FileReader(version_file);
        JSONObject version_object = (JSONObject) new JSONTokener(vf_fr).nextValue();
        vf_fr.close();
        int major = version_object.getInt("major");
        int minor = version_object.getInt("minor");
        int tiny = version_object.getInt("tiny");
        int commit = version_object.getInt("commit");
        commit += 1;

        String dev_version = String.format("%d.%d.%d", major, minor, commit);
        String pro_version = String.format("%d.%d.%d/%d", major, minor, tiny, commit);
        String commit_message = String.format("%s@%s(%s): %s", type, dev_version, module, messages);
        // single-quoted so the shell takes the message literally
        String commit_action = String.format("git commit -m '%s'", commit_message.replace("'", "'\\''"));
        Scanner scanner = new Scanner(System.in);
        System.out.print(String.format("1. 本地代码如上调整\n2. 提交内容: %s\n是否操作(y/n)?", commit_message));
        // next() reads one whitespace-separated token, so only an exact "y" continues; any other
        // answer leaves both JSON files untouched.
        if (!scanner.next().equals("y")) {
            System.out.println("退出操作");
            return;
        }

        // 更新 changelog.json
        File changelog_file = new File("changelog.json");
        JSONArray versions_array;
        JSONObject changelog_object = new JSONObject();
        if (changelog_file.exists()) {
            FileReader cl_fr = new FileReader(changelog_file);
            changelog_object = (JSONObject) new JSONTokener(cl_fr).nextValue();
            cl_fr.close();
            // An existing changelog must already hold a "versions" array, or getJSONArray throws
            // before anything is written.
            versions_array = changelog_object.getJSONArray("versions");
        } else {
            changelog_file.createNewFile();
            versions_array = new JSONArray();
        }

        // 添加版本到 "versions"
        HashMap<String, String> version = new HashMap<String, String>();
        version.put("version", pro_version);
        version.put("changelog", messages.toString());
        // org.json stores the map as a JSON object with keys version and changelog, appended after
        // earlier entries.
        versions_array.put(version);

        changelog_object.put("versions", versions_array);
        FileWriter cl_fw = new FileWriter(changelog_file.getAbsoluteFile());
        BufferedWriter cl_bw = new BufferedWriter(cl_fw);
        changelog_object.write(cl_bw);
        cl_bw.close();

        // 更新 version.json
        version_object.put("commit", commit);
        // major, minor, tiny and pro_mini_version are written back unchanged.
        version_object.put("pro_version", pro_version);
        version_object.put("dev_version", dev_version);

        FileWriter vf_fw = new FileWriter(version_file.getAbsoluteFile());
        BufferedWriter vf_bw = new BufferedWriter(vf_fw);
        version_object.write(vf_bw);
        vf_bw.close();

        // 自动 push 代码至服务器
        executeBashCommand("添加当前修改的文件", "git add .");
        executeBashCommand("commit 当前修改", commit_action);
        // This changes the user's global git configuration, not just this repository.
        executeBashCommand("调整配置，允许 pull 时无需进入编辑模式", "git config --global core.mergeoptions --no-edit");
        // No exit status is checked, so each later command runs even if an earlier one failed, for
        // example push after a failed pull.
        executeBashCommand("从服务器 pull 代码", "git pull");
        executeBashCommand("查看当前代码状态", "git status -s");
        executeBashCommand("提交当前 commit 至服务器", "git push");
    }

    /**
     * Echoes the title and command, then prints and collects each standard output line; it returns
     * only after the process exits.
     */
    public static ArrayList<String> executeBashCommand(String title, String command) throws Exception {
        System.out.println("\n## " + title);
        System.out.println("\n$ " + command);

        String[] cmd = {"/bin/sh", "-c", command};
        // Standard error is discarded, as nothing reads it and a full pipe would block the command.
        Process ps = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();

        InputStream in = ps.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        ArrayList<String> list = new ArrayList<String>();

        String line;
        while ((line = br.readLine()) != null) {
            list.add(line);
            System.out.println(line);
        }
        // wait only after draining the output so a full pipe cannot block the process
        ps.waitFor();
        System.out.println("");

        // Lines are returned without terminators, and the process exit code is ignored.
        return list;
    }
}
