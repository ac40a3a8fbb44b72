#!/usr/bin/env bash
# bash tool.sh gap <type> <module> <message>: runs target/GitAutoPush.jar in the current directory
if [ "$1" = "gap" ]; then
    shift
    exec java -jar "$(dirname "$0")/target/GitAutoPush.jar" "$@"
fi
