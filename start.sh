#!/bin/sh
# Builds the program and starts the launcher in MicroEmulator's window with the JAD.
# Without a display, run it as: xvfb-run -a ./start.sh
# Record stores and the emulator's file system (drive E:) live under target/mehome.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p target/mehome/.microemulator/filesystem/E: target/mehome/.microemulator/filesystem/c
exec java -Duser.home=target/mehome -Dsupports.mediacapabilities=imageencoding,imagepostprocessing -Dsupports.video.capture=true \
	-cp "$(cat target/classpath.txt):target/elte-stubs.jar" org.microemu.app.Main \
	--device org.microemu.device.vibra.VibraDevice --rms file --appclassloader relaxed --appclasspath target/elte.jar elte.elte_2 \
	--propertiesjad target/elte.jad "$@"
