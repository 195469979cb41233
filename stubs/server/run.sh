#!/bin/sh
# Builds and starts the stub server: a replacement for the real file-sharing server, for tests
# and tries on this machine (see stubs/server/README.md). JDK only: javac + java.
# Usage: stubs/server/run.sh --port N --users FILE [--seed DIR] [--branding DIR] [--lool]
#        [--no-comments] [--port-file FILE] [--quiet]
# The certificate and the trust store go to stubs/server/target/tls (truststore.p12, PKCS12,
# password changeit).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT="$HERE/target/classes"
mkdir -p "$OUT"
javac -nowarn -encoding UTF-8 -d "$OUT" "$HERE"/src/stubserver/*.java
exec java -Djava.awt.headless=true -Dstubserver.tlsDir="$HERE/target/tls" -cp "$OUT" stubserver.StubServer "$@"
