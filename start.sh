#!/bin/bash
# The start command (README): ./start.sh [--sdcard] [uri] [step ...]
# Boots the app under Robolectric: the launcher's intent, or a VIEW intent with the uri; each step
# (click <id or text>, menu <id>, back, wait <ms>, intent <uri or package/class>) is one argument. --sdcard: the device has an SD card.
cd "$(dirname "$0")" || exit 1
sdcard=false
if [ "$1" = --sdcard ]; then sdcard=true; shift; fi
uri=
case "$1" in *" "*) ;; *:*) uri=$1; shift ;; esac
steps=$(IFS=';'; echo "$*")
exec mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.uri="$uri" -Dstart.steps="$steps" -Dstart.sdcard=$sdcard
