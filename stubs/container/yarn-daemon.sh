#!/bin/sh
# Stand-in for Hadoop's yarn-daemon.sh in a stand-in container (not Hadoop): see stubs/container/software.
exec "$(dirname "$0")/software" "$(basename "$0")" "$@"
