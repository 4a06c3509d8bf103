#!/bin/sh
# Writes the R classes of the AAR libraries from their R.txt, as the Android build would.
n=0
for d in target/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  o=target/r/$(echo "$p" | tr . /)
  mkdir -p "$o"
  n=$(awk -v p="$p" -v n="$n" -v o="$o/R.java" '
    BEGIN { print "package " p "; public final class R {" > o }
    $2 != t { if (t) print "}" > o; t = $2; print "public static final class " t " {" > o }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i }
    $1 == "int" && t != "styleable" { v = sprintf("0x%x", 2113929216 + ++n) }
    { print "public static " $1 " " $3 " = " v ";" > o }
    END { print "}}" > o; print n }' "$d/R.txt")
done
