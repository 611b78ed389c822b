#!/bin/sh
# Starts the Eclipse 2023-12 workbench (Equinox, the platform bundles from Maven Central, the
# project's plug-ins) with a workspace, under Xvfb when there is no display; or, with "headless APP
# ARGS...", the same platform running application APP without a display.
#   ide/workbench/run.sh                       the IDE application org.eclipse.ui.ide.workbench
#   ide/workbench/run.sh headless APP ARGS...  e.g. APP=ide_headless_utils.etpdeploy
# WORKSPACE (default ide/workbench/target/workspace) is the workspace directory. SHOT=file.png
# takes a screenshot SHOT_AFTER seconds (default 40) after the start and then stops the workbench.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
WB=$ROOT/ide/workbench
WS=${WORKSPACE:-$WB/target/workspace}
APP=org.eclipse.ui.ide.workbench
if [ "$1" = headless ]; then APP=$2; shift 2; fi
mvn -B -q -f "$ROOT/pom.xml" -DskipTests install -pl ide/com.welbenex.ecd.core,ide/com.welbenex.ecd.debug.core,ide/com.welbenex.ecd.ui,ide/com.welbenex.ecd.debug.ui,ide/com.welbenex.ece,ide/ide_headless_utils -am
mvn -B -q -f "$WB/pom.xml" package
java "$WB/Assemble.java" "$WB/target/plugins" "$WB/target/configuration" "$APP"
mkdir -p "$WS"
set -- java -Xmx2g -jar "$WB"/target/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration "file:$WB/target/configuration/" -data "$WS" -application "$APP" -nosplash -consoleLog "$@"
if [ "$APP" != org.eclipse.ui.ide.workbench ]; then exec "$@"; fi
if [ -n "$SHOT" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" sh -c '"$@" & pid=$!; sleep '"${SHOT_AFTER:-40}"'; import -window root '"$SHOT"'; kill $pid' sh "$@"
elif [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" "$@"
else
  exec "$@"
fi
