# The stand-in box's tools, which busybox's shell would pass over for its own applets.
mount() { /bin/mount "$@"; }
umount() { /bin/umount "$@"; }
df() { /bin/df "$@"; }
wget() { /bin/wget "$@"; }
