#!/usr/bin/env bash
# The start: the server stand-in (if it isn't running on $PUERTO) and then the app from Splash
# under Robolectric (src/test/java/.../Arranque.java). Usage: ./arrancar.sh [DRAWER_TITLE]
set -e
cd "$(dirname "$0")"
PUERTO=${PUERTO:-8080}
mkdir -p target
if ! curl -s -o /dev/null "http://127.0.0.1:$PUERTO/"; then
  python3 stubs/servidor/servidor.py --port "$PUERTO" > target/servidor.log 2>&1 &
  sleep 1
fi
mvn -q -B test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false \
  -Dvarela.servidor="http://127.0.0.1:$PUERTO/" -Dtitulo="$1" 2>/dev/null | grep -v '^\[' || true
