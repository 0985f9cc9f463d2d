#!/bin/bash
# Builds the plug-in with its stand-ins and runs it in a real Eclipse workbench.
#   ./run.sh start [TARGET_FILE]   the workbench with the Expressions and Registers views on a simulated target
#   ./run.sh test                  the same workbench with the tests fragment: prints "N passed, N failed"
set -euo pipefail
TARGET_ARG=${2:+$(realpath "$2")}
cd "$(dirname "$0")"
ROOT=$PWD
RT=$ROOT/target/runtime
APP=com.ti.ccstudio.leru.stubs.ide
MODE=${1:-}
case "$MODE" in
	start|test) ;;
	*) echo "usage: $0 start [TARGET_FILE] | $0 test" >&2; exit 2;;
esac

# Maven quietly, without the colour codes its quiet mode still prints.
mvnq() {
	mvn -B -q "$@" 2>&1 | sed 's/\x1b\[[0-9;]*m//g'
}

build() {
	# A stand-in package missing from Export-Package would only fail at run time.
	local p
	for p in $(find stubs/src/main/java -name '*.java' -printf '%h\n' | sort -u | sed 's|stubs/src/main/java/||; s|/|.|g'); do
		grep -qE "[ :]$p,?\$" stubs/META-INF/MANIFEST.MF || { echo "stubs/META-INF/MANIFEST.MF does not export $p" >&2; exit 1; }
	done
	mvnq -N -f platform.xml install
	mvnq -f stubs/pom.xml install
	mvnq install
	if [ "$MODE" = test ]; then mvnq -f tests/pom.xml clean package; fi
}

# Wraps a plain jar as a bundle: wrap JAR BSN VERSION EXPORTS
wrap() {
	local p=$RT/wrap.bnd
	printf '%s\n' "Bundle-SymbolicName: $2" "Bundle-Version: $3" "Export-Package: $4" \
		'Import-Package: *;resolution:=optional' '-noextraheaders: true' '-nouses: true' '-noimportjava: true' '-noee: true' >"$p"
	java -jar "$RT/tools/biz.aQute.bnd-7.1.0.jar" wrap -f -b "$2" -v "$3" -p "$p" -o "$RT/bundles/$2-$3.jar" "$RT/jars/$1" >/dev/null
	rm "$RT/jars/$1" "$p"
}

# The platform's jars (again only when platform.xml changed): bundles as they are, the plain jars wrapped, what is no bundle left out.
resolve() {
	local sum
	sum=$(md5sum <platform.xml)
	[ "$(cat "$RT/.done" 2>/dev/null)" = "$sum" ] && return
	rm -rf "$RT"
	mkdir -p "$RT/jars" "$RT/tools" "$RT/bundles"
	mvnq -f platform.xml dependency:copy-dependencies -DoutputDirectory="$RT/jars"
	for a in biz.aQute.bnd:biz.aQute.bnd:7.1.0 junit:junit:4.13.2 org.hamcrest:hamcrest-core:1.3; do
		mvnq -f platform.xml dependency:copy -Dartifact=$a -DoutputDirectory="$RT/tools"
	done
	mv "$RT/tools/junit-4.13.2.jar" "$RT/tools/hamcrest-core-1.3.jar" "$RT/jars/"
	local b=1.17.0
	wrap batik-css-1.17.jar org.apache.batik.css $b "*;version=$b"
	wrap batik-util-1.17.jar org.apache.batik.util $b "*;version=$b"
	wrap batik-i18n-1.17.jar org.apache.batik.i18n $b "*;version=$b"
	wrap batik-constants-1.17.jar org.apache.batik.constants $b "*;version=$b"
	wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0 "*;version=2.9.0"
	wrap commons-logging-1.0.4.jar org.apache.commons.logging 1.0.4 "*;version=1.0.4"
	wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.1 \
		"org.w3c.css.sac*;version=1.3.1,org.w3c.dom.svg;version=1.1.0,org.w3c.dom.smil;version=1.0.1"
	wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0 "*;version=1.3.0"
	wrap junit-4.13.2.jar org.junit 4.13.2 "junit.*;org.junit*;version=4.13.2"
	wrap hamcrest-core-1.3.jar org.hamcrest.core 1.3.0 "org.hamcrest*;version=1.3.0"
	for j in "$RT"/jars/*.jar; do
		if unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep '^Bundle-SymbolicName' >/dev/null; then mv "$j" "$RT/bundles/"; fi
	done
	echo "$sum" >"$RT/.done"
}

# config.ini for an app folder: configure DIR BUNDLE_JAR...
configure() {
	local dir=$1 list="" j name start
	shift
	mkdir -p "$dir/configuration"
	for j in "$RT"/bundles/*.jar "$@"; do
		name=$(basename "$j")
		case "$name" in
			org.eclipse.osgi-3*|org.eclipse.equinox.launcher-*) continue;;
			org.junit-*|org.hamcrest.core-*) [ "$MODE" = test ] || continue;;
		esac
		case "$name" in
			org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start;;
			org.eclipse.core.runtime-*) start=@4:start;;
			*) start="";;
		esac
		list="$list${list:+,}reference:file:$j$start"
	done
	cat >"$dir/configuration/config.ini" <<-EOF
		osgi.bundles=$list
		osgi.bundles.defaultStartLevel=4
		osgi.framework=file:$(ls "$RT"/bundles/org.eclipse.osgi-3.22.0.jar)
		eclipse.application=$APP
		eclipse.consoleLog=true
		osgi.instance.area=file:$dir/workspace
		osgi.user.area=file:$dir/user
	EOF
}

# Launches the workbench in DIR on TARGET; under Xvfb when there is no display.
launch() {
	local dir=$1 target=$2
	local cmd=(java -Dleru.target="$target" -jar "$(ls "$RT"/bundles/org.eclipse.equinox.launcher-*.jar)"
		-install "$dir" -configuration "file:$dir/configuration/" -nosplash -consoleLog -clean -clearPersistedState -target "$target")
	if [ -z "${DISPLAY:-}" ]; then cmd=(xvfb-run -a -s "-screen 0 1280x1024x24" "${cmd[@]}"); fi
	if [ "$MODE" = test ]; then timeout 600 "${cmd[@]}"; else "${cmd[@]}"; fi
}

build
resolve
PLUGINS=("$ROOT/stubs/target/com.ti.ccstudio.leru.stubs-1.0.0.jar" "$ROOT/target/com.ti.ccstudio.leru-1.0.0.jar")
if [ "$MODE" = start ]; then
	TARGET=${TARGET_ARG:-$ROOT/stubs/example.target}
	[ -f "$TARGET" ] || { echo "no such target file: $TARGET" >&2; exit 2; }
	configure "$ROOT/target/ide" "${PLUGINS[@]}"
	launch "$ROOT/target/ide" "$TARGET"
	exit
fi

# Tests: a fresh workspace and a copy of the example target (tests may edit it).
DIR=$ROOT/target/ide-test
rm -rf "$DIR"
mkdir -p "$DIR"
cp stubs/example.target "$DIR/test.target"
configure "$DIR" "${PLUGINS[@]}" "$ROOT/tests/target/com.ti.ccstudio.leru.tests-1.0.0.jar"
set +e
launch "$DIR" "$DIR/test.target" 2>&1 | tee "$DIR/test.log"
rc=${PIPESTATUS[0]}
set -e
line=$(grep -E '^[0-9]+ passed, [0-9]+ failed(, [0-9]+ skipped)?$' "$DIR/test.log" | tail -1 || true)
if [ "$rc" = 124 ]; then echo "the tests timed out" >&2; exit 1; fi
if [ -z "$line" ]; then echo "no test result line (exit code $rc)" >&2; exit 1; fi
if [ "$rc" != 0 ] || ! [[ "$line" =~ \ 0\ failed(,|$) ]]; then exit 1; fi
