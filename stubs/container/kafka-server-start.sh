#!/bin/sh
# Stand-in for Kafka's kafka-server-start.sh in a stand-in container (not Kafka): see stubs/container/software.
exec "$(dirname "$0")/software" "$(basename "$0")" "$@"
