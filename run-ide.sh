#!/bin/bash
# Starts the assembled IDE with the plug-in (after `./mvnw verify` built ide/target/eclipse).
# usage: ./run-ide.sh [-data <workspace>] [other Eclipse args]   (JAVA_OPTS for -D... / -Xmx)
here=$(cd "$(dirname "$0")" && pwd)
home=$here/ide/target/eclipse
exec "${JAVA:-java}" $JAVA_OPTS -jar "$home/plugins/org.eclipse.equinox.launcher.jar" \
     -install "$home" -configuration "$home/configuration" -consoleLog "$@"
