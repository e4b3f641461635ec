#!/usr/bin/env bash
# Stand-in for the outside servers (the domain lookup service, the CDN manifest and the site): serves the files
# of stubs/site on 127.0.0.1:8089, where the app's settings (src/main/res/values/settings.xml) point.
exec python3 -m http.server 8089 --bind 127.0.0.1 --directory "$(dirname "$0")/site"
