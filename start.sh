#!/usr/bin/env bash
# Starts JustWrite with the stand-in servers from stubs/ (licence server, update feed, dictionary
# downloads) on this machine's loopback address, and points the program at them with system
# properties. Builds the jar first if there is none. Any arguments are passed to java as options,
# e.g. ./start.sh -Djustwrite.home=/tmp/jw
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)}"
if [ ! -f target/justwrite.jar ]; then
  npm ci --no-audit --no-fund
  mvn -B -q package -DskipTests
fi
stubs=$(mktemp -d)
trap 'kill $(jobs -p) 2>/dev/null; rm -rf "$stubs"' EXIT
node stubs/licence-server.js > "$stubs/licence" &
node stubs/update-feed.js "${JUSTWRITE_STUB_VERSION:-2.2.0}" target/justwrite.jar > "$stubs/update" &
node stubs/dictionary-cdn.js > "$stubs/dictionaries" &
value() { until grep -q "^$2=" "$stubs/$1" 2>/dev/null; do sleep 0.1; done; sed -n "s/^$2=//p" "$stubs/$1"; }
"$JAVA_HOME/bin/java" \
  -Djustwrite.polarApi="$(value licence api)" \
  -Djustwrite.polarBenefits=stand-in-benefit \
  -Djustwrite.updateUrl="$(value update url)" \
  -Djustwrite.updateKey="$(value update key)" \
  -Djustwrite.dictionaryUrl="$(value dictionaries base)" \
  "$@" -jar target/justwrite.jar
