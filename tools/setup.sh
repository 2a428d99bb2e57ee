#!/bin/bash
# Installs Debian's aapt, framework-res and RabbitMQ when missing, and starts the broker.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res rabbitmq-server >/dev/null
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  # A fresh node each start: every test's device leaves a durable queue behind, and recovering
  # hundreds of them can outlast the file handles and stall the boot.
  rm -rf /tmp/velvalin-rabbitmq
  RABBITMQ_MNESIA_BASE=/tmp/velvalin-rabbitmq rabbitmq-server -detached
fi
for i in $(seq 90); do rabbitmqctl -q await_startup --timeout 5 >/dev/null 2>&1 && exit 0; sleep 1; done
echo "RabbitMQ did not start" >&2; exit 1
