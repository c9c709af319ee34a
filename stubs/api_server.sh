#!/bin/sh
# Stand-in for the app's API server, which can't be had here. It serves a folder (the first
# argument, else the current one) on the port of the api_url setting in
# src/main/res/values/strings.xml, handing on to python3's http.server. The folder holds
# experiences/<id>, each experience's JSON, beside any files that its resources' URLs name.
port=$(sed -n 's|.*name="api_url">http://localhost:\([0-9]*\)/.*|\1|p' "$(dirname "$0")/../src/main/res/values/strings.xml")
exec python3 -m http.server "$port" --directory "${1:-.}"
