#!/bin/sh
# Stand-in for Zookeeper's zkServer.sh in a stand-in container (not Zookeeper): see stubs/container/software.
exec "$(dirname "$0")/software" "$(basename "$0")" "$@"
