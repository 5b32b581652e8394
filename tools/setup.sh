#!/usr/bin/env bash
# One-time setup of a machine: Debian's aapt and the API 29 framework resources it links against,
# and the stand-ins for the board's GPIO tools at the paths that co.ixnoza.hal.Gpio runs.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
fi
mkdir -p /system/bin
install -m 755 stubs/bin/gpioset stubs/bin/gpioget /system/bin/
