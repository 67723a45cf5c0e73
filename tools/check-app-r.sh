#!/usr/bin/env bash
# check-app-r.sh HAND_WRITTEN_R.java AAPT_R.txt
# Fails when a resource id fixed in a hand-written R.java differs from the id aapt assigned
# (pin such ids with res/values/public.xml). Only plain "int" fields are compared.
set -euo pipefail
hand="$1"; txt="$2"; bad=0; n=0
while read -r cls name val; do
  want=$(awk -v c="$cls" -v n="$name" '$1=="int" && $2==c && $3==n {print $4}' "$txt")
  n=$((n+1))
  if [ -z "$want" ]; then echo "R.$cls.$name: not a resource of the app any more" >&2; bad=1
  elif [ $((want)) -ne $((val)) ]; then printf 'R.%s.%s: hand-written 0x%08x, aapt gave 0x%08x\n' "$cls" "$name" $((val)) $((want)) >&2; bad=1; fi
done < <(awk '
  /(public )?static final class [a-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") { c=$(i+1); sub(/[{].*/,"",c) } }
  /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
     line=$0; sub(/.*static (final )?int /,"",line); split(line, a, /[ =;]+/); print c, a[1], a[2] }' "$hand")
[ $bad -eq 0 ] || { echo "hand-written R.java disagrees with aapt (see above)" >&2; exit 1; }
echo "[android-prepare] hand-written R.java: $n ids agree with aapt"
