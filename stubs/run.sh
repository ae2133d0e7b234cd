#!/usr/bin/env bash
# Starts the stand-ins in this folder (Envoy, the ticket server, the master server, the dispenser
# services, the web apps, the scanner's pty pair) and then the kiosk on them. Bills: append a value to
# /tmp/kiosk/ttyS0, the acceptor's port /dev/ttyS0. Codes: write a line to /tmp/kiosk/scanner-in.
# Camera: CAMERA_IMAGE=<image file> shows the camera that picture. Logs: /tmp/kiosk/*.log, logs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
FX=$(tr ':' '\n' < target/classpath.txt | grep '/org/openjfx/' | paste -sd:)
mkdir -p /tmp/kiosk
touch /tmp/kiosk/ttyS0
if [ ! -f /home/kioskuser/kioskConf.json ]; then
    mkdir -p /home/kioskuser
    cp stubs/kioskConf.json /home/kioskuser/kioskConf.json
fi
export SERVER_IP=127.0.0.2 ATM_MACHINE_ID=KIOSK-0001
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" stubs.EnvoyServer Envoy 1 100 > /tmp/kiosk/envoy.log 2>&1 &
java -cp "$CP" stubs.TicketServer > /tmp/kiosk/tms.log 2>&1 &
java -cp "$CP" stubs.MasterServer > /tmp/kiosk/master.log 2>&1 &
java -cp "$CP" stubs.DispenserServices > /tmp/kiosk/dispensers.log 2>&1 &
java -cp "$CP" stubs.WebApps > /tmp/kiosk/webapps.log 2>&1 &
socat pty,raw,echo=0,link=/tmp/kiosk/scanner0 pty,raw,echo=0,link=/tmp/kiosk/scanner-in &
sleep 3
AGENT=()
if [ -n "${CAMERA_IMAGE:-}" ]; then
    printf 'Premain-Class: stubs.CameraAgent\n' > target/camera-agent.mf
    jar cfm target/camera-agent.jar target/camera-agent.mf -C target/classes stubs/CameraAgent.class
    AGENT=("-javaagent:target/camera-agent.jar=$CAMERA_IMAGE")
fi
KIOSK=(java "${AGENT[@]}" --module-path "$FX" --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing
       --add-exports java.desktop/sun.swing=ALL-UNNAMED -cp "$CP" main.Main Max=1 Res=1920x1080 Port=0 name=Envoy)
if [ -n "${DISPLAY:-}" ]; then "${KIOSK[@]}"; else xvfb-run -a -s "-screen 0 1920x1080x24" "${KIOSK[@]}"; fi
