#!/usr/bin/env bash
# Stand-in for the server side that commands the device: publishes one command in the iotevent
# envelope to /<productKey>/<deviceName>/get on the stand-in broker.
# Usage: stubs/send-command.sh EVENTNAME [EVENTDATA] [EVENTID]   (PRODUCT_KEY, DEVICE_NAME: pk, dev)
# Watch the answers: mosquitto_sub -h 127.0.0.1 -p 8883 --cafile stubs/broker.crt -t /pk/dev/update -v
set -eu
name=$1; data=${2:-}; id=${3:-SRV-$(date +%s%N)}
data=${data//\\/\\\\}; data=${data//\"/\\\"}
msg="{\"iotevent\":{\"eventid\":\"$id\",\"eventsrcid\":\"$id\",\"eventsenderid\":\"server\",\"eventseq\":\"1\",\"eventname\":\"$name\",\"eventtimestamp\":\"$(date +%s%3N)\",\"eventdata\":\"$data\"}}"
mosquitto_pub -h 127.0.0.1 -p 8883 --cafile "$(dirname "$0")/broker.crt" -q 1 \
    -t "/${PRODUCT_KEY:-pk}/${DEVICE_NAME:-dev}/get" -m "$msg"
