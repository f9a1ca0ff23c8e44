#!/usr/bin/env bash
# Builds and runs the tests with PostgreSQL and the stand-ins up.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
bash scripts/standins.sh
mvn -B -q test "-Dazure.jvm.args=$(cat .standins/jvm.args)"
