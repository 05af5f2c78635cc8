#!/bin/bash
# The start command (README): ./start.sh [--sdcard] [uri] [step ...]
# Boots the app under Robolectric: the launcher's intent, or a VIEW intent with the uri; each step
# is one argument, passed on whole (one a line): click <id or text>, longclick <id or text>,
# menu <id>, type <text>, back, wait <ms>, intent <uri or package/class>, notification <title>.
# --sdcard: the device has an SD card.
cd "$(dirname "$0")" || exit 1
sdcard=false
if [ "$1" = --sdcard ]; then sdcard=true; shift; fi
uri=
case "$1" in *" "*) ;; *:*) uri=$1; shift ;; esac
steps=$(printf '%s\n' "$@")
exec mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.uri="$uri" -Dstart.steps="$steps" -Dstart.sdcard=$sdcard
