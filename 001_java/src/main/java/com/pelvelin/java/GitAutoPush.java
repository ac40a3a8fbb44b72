/*
 * Runs a command-line commit helper: it takes a commit type, module and message, bumps the commit
 * counter kept in version.json, appends an entry to changelog.json, then runs git add, commit,
 * pull, status and push in the current directory. main does every check and file update in a fixed
 * order, and each shell step goes through executeBashCommand, which echoes the command and its
 * output. Nothing is written to disk until the user answers y. Both JSON files are rewritten
 * before git add, so the version bump lands in the same commit.
 */
package com.pelvelin.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GitAutoPush {
    public static void main(String[] args) throws Exception {
        String osName = System.getProperty("os.name");
        String osname = osName.toLowerCase();

        // The version request is checked before the argument count, so a single "version" argument
        // works even though every other run needs at least three arguments.
        if (args.length == 1 && "version".equals(args[0])) {
            System.out.println(String.format("System:  %s\nVersion: 0.1.2", osName));
            return;
        }

        if (args.length < 3) {
            System.out.println("命令示例:");
            System.out.println("$ bash tool.sh gap <type> <module> <message>");
            System.out.println("$ java -cp library -jar GitAutoPush.jar <type> <module> <message>");
            return;
        }

        // The match is a substring test on the lowercased OS name, so any name containing "mac" or
        // "windows" passes and every other system stops here.
        if (!(osname.indexOf("mac") >= 0 || osname.indexOf("windows") >= 0)) {
            System.out.println("Error: 暂不支持该系统 - " + osName);
            return;
        }

        Iterator<String> argsIterator = Arrays.asList(args).iterator();

        // Arguments after the third are joined with single spaces, e.g. "feat core fix login bug"
        // gives type feat, module core and message "fix login bug".
        String commitType = argsIterator.next();
        String commitModule = argsIterator.next();
        StringBuffer commitMessage = new StringBuffer(argsIterator.next());
        while (argsIterator.hasNext()) {
            commitMessage.append(" " + argsIterator.next());
        }

        // The file is looked up relative to the working directory. If it is absent, a template is
        // printed and the run ends before any git command.
        File versionFile = new File("version.json");
        if (!versionFile.exists()) {
            System.out.println("请配置 version.json:");
            System.out.println("{\n    \"name\": \"gap版本文档\",\n    \"major:description\": \"产品版本\",\n    \"minor:description\": \"业务版本\",\n    \"tiny:description\": \"线上版本，每次发布上线时 +1\",\n    \"commit:description\": \"开发版本，每次 commit 时 +1\",\n    \"major\": 0,\n    \"minor\": 1,\n    \"tiny\": 1,\n    \"commit\": 1,\n    \"pro_mini_version\": \"0.1.1\",\n    \"pro_version\": \"0.1.1/1\",\n    \"dev_version\": \"0.1.1\"\n}");
            return;
        }

        // git status
        ArrayList<String> lines = executeBashCommand(osname, "检测本地代码调整","git status -s");
        // Empty short-status output means nothing changed, so the run stops without touching
        // either JSON file.
        if (lines.size() == 0) {
            System.out.println("本地代码没有调整，退出 `git auto push` 操作！");
            return;
        }

        // version.json
        FileReader fileReader = new FileReader(versionFile);
        JSONTokener jsonTokener = new JSONTokener(fileReader);
        // The cast assumes the top-level value is an object; any other JSON value makes it throw.
        JSONObject versionJSON = (JSONObject) jsonTokener.nextValue();
        fileReader.close();

        int versionMajor, versionMinor, versionTiny, versionCommit;
        versionMajor = versionJSON.getInt("major");
        versionMinor = versionJSON.getInt("minor");
        versionTiny = versionJSON.getInt("tiny");
        versionCommit = versionJSON.getInt("commit");
        // The bump exists only in memory until the confirmation below passes; an answer other than
        // y leaves version.json unchanged.
        versionCommit += 1;

        String devVersion = String.format("%d.%d.%d", versionMajor, versionMinor, versionCommit);
        String proVersion = String.format("%d.%d.%d/%d", versionMajor, versionMinor, versionTiny, versionCommit);
        String gapRawMessage = String.format("%s@%s(%s): %s", commitType, devVersion, commitModule, commitMessage);
        // escape characters the shell would interpret inside double quotes
        String gapShellMessage = osname.indexOf("windows") >= 0
                ? gapRawMessage
                : gapRawMessage.replaceAll("([\\\\\"$`])", "\\\\$1");
        // The escaped text is wrapped in double quotes, e.g. a message containing a"b becomes a\"b
        // inside the quotes on non-Windows systems.
        String gapMessage = String.format("git commit -m \"%s\"", gapShellMessage);

        Scanner scanner = new Scanner(System.in);
        System.out.print(String.format("1. 本地代码如上调整\n2. 提交内容: %s\n是否操作(y/n)?", gapRawMessage));
        String yesOrNo = scanner.next();
        // scanner.next reads one whitespace-delimited token, and only an exact lowercase "y"
        // continues.
        if (!yesOrNo.equals("y")) {
            System.out.println("退出操作");
            return;
        }

        // changelog.json
        File changelogFile = new File("changelog.json");
        JSONObject changelogJSON = new JSONObject();
        JSONArray changelogVersions;
        if (changelogFile.exists()) {
            fileReader = new FileReader(changelogFile);
            jsonTokener = new JSONTokener(fileReader);
            changelogJSON = (JSONObject) jsonTokener.nextValue();
            fileReader.close();
            // An existing changelog must hold a "versions" array, or getJSONArray throws before
            // anything is written.
            changelogVersions = changelogJSON.getJSONArray("versions");
        } else {
            // The empty file created here is overwritten in full below.
            changelogFile.createNewFile();
            changelogVersions = new JSONArray();
        }

        HashMap<String, String> changelog = new HashMap<String, String>();
        changelog.put("version", proVersion);
        changelog.put("changelog", commitMessage.toString());
        changelog.put("timestamp", Long.toString(System.currentTimeMillis()));
        changelog.put("createdat", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The new entry goes to the end of the array, so entries stay in commit order. The
        // timestamp is stored as a string of epoch milliseconds.
        changelogVersions.put(changelog);
        changelogJSON.put("versions", changelogVersions);

        FileWriter fileWriter = new FileWriter(changelogFile.getAbsoluteFile());
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        changelogJSON.write(bufferedWriter, 4, 0);
        bufferedWriter.close();

        // version.json
        versionJSON.put("commit", versionCommit);
        versionJSON.put("pro_version", proVersion);
        versionJSON.put("dev_version", devVersion);

        fileWriter = new FileWriter(versionFile.getAbsoluteFile());
        bufferedWriter = new BufferedWriter(fileWriter);
        versionJSON.write(bufferedWriter, 4, 0);
        bufferedWriter.close();

        // git add ...
        executeBashCommand(osname, "添加当前修改的文件","git add .");
        // git commit ...
        executeBashCommand(osname, "commit 当前修改", gapMessage);
        // git config --global core.mergeoptions --no-edit
        executeBashCommand(osname, "调整配置，允许 pull 时无需进入编辑模式", "git config --global core.mergeoptions --no-edit");
        // git pull
        executeBashCommand(osname, "从服务器 pull 代码", "git pull");
        // git status -s
        executeBashCommand(osname, "查看当前代码状态", "git status -s");
        // git push
        executeBashCommand(osname, "提交当前 commit 至服务器","git push");
    }

    /**
     * Prints the prompt and command, runs the command through the platform shell, then echoes and
     * collects each stdout line. The exit status is never read, so a caller sees only the output
     * lines and later steps in main run regardless of an earlier command's result.
     */
    public static ArrayList<String> executeBashCommand(String osname, String prompt, String bashCommand) throws Exception {
        System.out.println(String.format("\n## %s\n$ %s", prompt, bashCommand));

        // /bin/sh is the default, used for the macOS case allowed by main; Windows swaps in cmd
        // /c.
        String [] cmds = {"/bin/sh", "-c", bashCommand};
        if (osname.indexOf("windows") >= 0) {
            cmds = new String [] {"cmd", "/c", bashCommand};
        }

        // The whole string goes to the shell, so quotes and escapes in it are interpreted there.
        // Standard error is discarded, as nothing reads it and a full pipe would block the command.
        Process pro =  new ProcessBuilder(cmds).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        InputStream in = pro.getInputStream();
        BufferedReader read = new BufferedReader(new InputStreamReader(in));
        ArrayList<String> lines = new ArrayList<String>();
        String line;
        while ((line = read.readLine()) != null) {
            lines.add(line) ;
            System.out.println(line);
        }
        // wait only after draining the output so a full pipe cannot block the process
        pro.waitFor();
        // Prints a blank line to separate one step's output from the next prompt.
        System.out.println("");

        return lines;
    }
}
