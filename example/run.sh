#!/usr/bin/env bash
# Starts one node of the example in its folder: example/run.sh master|slave
set -euo pipefail
node=${1:-}
[ "$node" = master ] || [ "$node" = slave ] || { echo "usage: $0 master|slave" >&2; exit 1; }
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
if [ ! -f "$here/keystore.jks" ]; then
    keytool -genkeypair -alias redundancy -keyalg RSA -keysize 2048 -validity 3650 -dname CN=redundancy \
        -storetype JKS -keystore "$here/keystore.jks" -storepass changeit -keypass changeit
fi
"$root/setup-db.sh"
if [ ! -f "$root/target/classpath" ]; then
    (cd "$root" && mvn -B -q package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath)
fi
cd "$here/$node"
if [ "$node" = master ]; then
    bash enable_floating_ip.sh
fi
exec java -cp "$root/target/classes:$(cat "$root/target/classpath")" example.Switch
