#!/bin/bash
# svy-setup.sh — установщик «Моего сервера» в простейшей рабочей форме.
# Ставит Xray (берёт уже установленный, иначе скачивает выпуск для Linux с GitHub проекта XTLS),
# пишет его конфиг — вход VLESS + Reality (xtls-rprx-vision) — и запускает узел: службой systemd,
# где она есть, иначе в фоне; проверяет, что порт слушается. Последней строкой печатает JSON
# с "ready" и параметрами ссылки (адрес, порт, uuid, открытый ключ, short id, SNI, система).
# Повторный запуск безопасен: uuid и ключи берутся из уже записанного конфига.
# При ошибке последняя строка — {"ready":false,"error":"…"}.

fail() {
    printf '{"ready":false,"error":"%s"}\n' "$1"
    exit 1
}

umask 077
os=""
if [ -r /etc/os-release ]; then
    . /etc/os-release
    os="${PRETTY_NAME:-}"
fi
os="${os//\\/}"
os="${os//\"/}"

command -v openssl >/dev/null 2>&1 || fail "На сервере нет openssl — без него не посчитать ключ Reality."

# Адрес — тот, на который пришло SSH-подключение; без него — первый адрес сервера.
host="$(echo "${SSH_CONNECTION:-}" | awk '{print $3}')"
[ -n "$host" ] || host="$(hostname -I 2>/dev/null | awk '{print $1}')"
[ -n "$host" ] || fail "Не удалось узнать адрес сервера."

dir=/usr/local/etc/svyaz
conf="$dir/config.json"
pidfile=/run/svyaz-xray.pid
systemd=false
[ -d /run/systemd/system ] && systemd=true

# Xray: уже установленный или выпуск с GitHub в /usr/local/bin.
PATH="$PATH:/usr/local/bin"
xray="$(command -v xray)"
if [ -n "$xray" ]; then
    echo "Xray уже установлен: $xray"
else
    case "$(uname -m)" in
        x86_64|amd64) zip=Xray-linux-64.zip ;;
        aarch64|arm64) zip=Xray-linux-arm64-v8a.zip ;;
        *) fail "Не удалось получить Xray: процессор $(uname -m) установщик не знает." ;;
    esac
    need=""
    for tool in curl unzip; do command -v "$tool" >/dev/null 2>&1 || need="$need $tool"; done
    if [ -n "$need" ]; then
        echo "Ставлю$need…"
        { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need; } >/dev/null 2>&1 \
            || fail "Не удалось получить Xray: не ставится$need. Проверьте, что сервер выходит в интернет, и повторите."
    fi
    echo "Скачиваю Xray ($zip)…"
    tmp="$(mktemp -d)"
    trap 'rm -rf "$tmp"' EXIT
    curl -fsSL --connect-timeout 20 --retry 2 -o "$tmp/xray.zip" \
            "https://github.com/XTLS/Xray-core/releases/latest/download/$zip" \
        || fail "Не удалось получить Xray: github.com не отдал $zip. Проверьте, что сервер выходит в интернет, и повторите."
    unzip -oq "$tmp/xray.zip" xray -d "$tmp" && install -m 755 "$tmp/xray" /usr/local/bin/xray \
        || fail "Не удалось получить Xray: архив $zip не распаковался."
    xray=/usr/local/bin/xray
fi

# Повторный запуск: uuid, закрытый ключ и short id — из конфига прежнего узла, ссылка на телефоне остаётся верной.
uuid=""; key=""; sid=""
if [ -r "$conf" ]; then
    uuid="$(sed -n 's/.*"id": "\([^"]*\)".*/\1/p' "$conf")"
    key="$(sed -n 's/.*"privateKey": "\([^"]*\)".*/\1/p' "$conf")"
    sid="$(sed -n 's/.*"shortIds": \["\([^"]*\)"\].*/\1/p' "$conf")"
fi
[ -n "$uuid" ] || uuid="$(cat /proc/sys/kernel/random/uuid)"
[ -n "$sid" ] || sid="$(openssl rand -hex 8)"
# Закрытый ключ X25519 — последние 32 байта DER, в base64url без '=' (так его читает Xray).
[ -n "$key" ] || key="$(openssl genpkey -algorithm X25519 -outform DER | tail -c 32 | base64 | tr '+/' '-_' | tr -d '=\n')"
# Открытый ключ (pbk) — из закрытого: DER-обёртка X25519 вокруг его 32 байт, openssl выводит открытый.
pbk="$( { printf '\x30\x2e\x02\x01\x00\x30\x05\x06\x03\x2b\x65\x6e\x04\x22\x04\x20'; printf '%s=' "$key" | tr '_-' '/+' | base64 -d; } \
    | openssl pkey -inform DER -pubout -outform DER 2>/dev/null | tail -c 32 | base64 | tr '+/' '-_' | tr -d '=\n')"
[ ${#pbk} -eq 43 ] || fail "openssl не посчитал открытый ключ Reality."
sni="www.microsoft.com"

# Прежний узел останавливаем, чтобы его порт не считался чужим.
if $systemd; then
    systemctl stop svyaz-xray >/dev/null 2>&1
elif [ -r "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null; then
    sleep 1
fi

# Порт узла — 443, а если его уже кто-то слушает — 8443.
port=443
taken=false
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    port=8443
    taken=true
    (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null && fail "Порты 443 и 8443 заняты другими программами — освободите один и повторите."
fi

mkdir -p "$dir"
cat >"$conf" <<EOF
{
  "log": {"loglevel": "warning"},
  "inbounds": [{
    "port": $port,
    "protocol": "vless",
    "settings": {
      "clients": [{"id": "$uuid", "flow": "xtls-rprx-vision"}],
      "decryption": "none"
    },
    "streamSettings": {
      "network": "tcp",
      "security": "reality",
      "realitySettings": {
        "dest": "$sni:443",
        "serverNames": ["$sni"],
        "privateKey": "$key",
        "shortIds": ["$sid"]
      }
    }
  }],
  "outbounds": [{"protocol": "freedom"}]
}
EOF

if $systemd; then
    cat >/etc/systemd/system/svyaz-xray.service <<EOF
[Unit]
Description=Svyaz node (Xray, VLESS + Reality)
After=network-online.target
Wants=network-online.target

[Service]
ExecStart=$xray run -c $conf
Restart=on-failure

[Install]
WantedBy=multi-user.target
EOF
    systemctl daemon-reload && systemctl enable svyaz-xray >/dev/null 2>&1 && systemctl restart svyaz-xray \
        || fail "systemd не запустил узел (служба svyaz-xray)."
else
    setsid "$xray" run -c "$conf" >"$dir/xray.log" 2>&1 </dev/null &
    echo $! >"$pidfile"
fi

up=false
for i in $(seq 20); do
    sleep 0.5
    if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then up=true; break; fi
done
if ! $up; then
    if $systemd; then journalctl -u svyaz-xray -n 5 --no-pager 2>/dev/null; else tail -n 5 "$dir/xray.log"; fi
    fail "Xray не открыл порт $port — причина в строках выше. Исправьте и повторите: второй запуск ничего не ломает."
fi

echo "Узел запущен: $host:$port"
printf '{"ready":true,"host":"%s","port":%d,"uuid":"%s","pbk":"%s","sid":"%s","sni":"%s","os":"%s","port443taken":%s}\n' \
    "$host" "$port" "$uuid" "$pbk" "$sid" "$sni" "$os" "$taken"
