#!/usr/bin/env bash
# Paso de la construccion (lo llama Maven en generate-sources): abre las AAR que
# dejo copy-dependencies en target/aar, pone sus clases en target/classes y, con
# el aapt de Debian, genera R.java de la app y de cada AAR mas el fichero de
# recursos que lee Robolectric (target/recursos.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/lstar/res/values"

recursos=()
paquetes=()
for aar in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    [ -d "$d/res" ] || continue
    # aapt no acepta <id name="x"/> en values
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    recursos+=(-S "$d/res")
    paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # estas dos R ya estan en src/main/java
    case "$paquete" in
        androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;;
        *) paquetes+=("$paquete") ;;
    esac
done

# framework-res.apk (API 29) no tiene android:lStar (API 31), que usa core 1.9.0:
# un segundo include lo declara con el id que tiene en android-all 15.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar/lstar.apk" 2>/dev/null

# los avisos "entry index beyond type entryCount" del include de lStar no afectan
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    -J "$T/generated-sources/r" -F "$T/recursos.ap_" 2> >(grep -v 'beyond type entryCount' >&2)
