#!/bin/sh
# Stand-in for the desktop's browser and default application: runs the given command in a D-Bus
# session whose default handler for http/https links, video/mp4 and image/jpeg is stub-opener,
# which only records each URI (in $STUB_OPENER_LOG when set). Needs Debian's gvfs, gvfs-backends
# and dbus. Example: stubs/with-opener.sh mvn javafx:run
here=$(cd "$(dirname "$0")" && pwd)
export XDG_DATA_HOME="$here/opener/share"
export XDG_CONFIG_HOME="$here/opener/config"
export PATH="$here/opener/bin:$PATH"
exec dbus-run-session -- "$@"
