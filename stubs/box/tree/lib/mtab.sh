# Shared by the stand-in box's tools: the mount table /etc/mtab holds one "DEV DIR TYPE" a line.
MTAB=/etc/mtab

# canon PATH: the absolute path, links resolved in its folder and the last part kept as it is
canon() {
	d=$(cd "$(dirname "$1")" 2>/dev/null && pwd -P) || return 1
	echo "${d%/}/$(basename "$1")"
}

# mounted PATH: the table's line whose device or mount point is PATH
mounted() {
	awk -v p="$1" '$1 == p || $2 == p' $MTAB | head -n 1
}
