#!/usr/bin/env bash
# Unpacks the support-library AARs (Maven puts no AAR on a class path) and makes R and the
# resource APK with aapt; see ../shared/build-notes.md.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
res=()
pkgs=()
for scope in main test; do
	out=$t/classes
	[ $scope = test ] && out=$t/test-classes
	mkdir -p $out
	for aar in $t/aar/$scope/*.aar; do
		d=${aar%.aar}
		rm -rf "$d"
		unzip -q -o "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d $out
		done
		if [ $scope = main ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
			res+=(-S "$d/res")
			pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
		fi
	done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
