#!/usr/bin/env bash
# Builds and starts the back end with PostgreSQL up; arguments are key=value pairs. JAVA_OPTS are
# passed to the JVM (e.g. "$(cat .standins/jvm.args)" to reach the Azure stand-ins).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B -q package -DskipTests
exec java ${JAVA_OPTS:-} -cp "target/classes:target/lib/*" ros.ROS "$@"
