#!/usr/bin/env bash
# bash tool.sh gap <type> <module> <message>: runs target/gap.jar in the current directory
if [ "$1" = "gap" ]; then
    shift
    exec java -jar "$(dirname "$0")/target/gap.jar" "$@"
fi
