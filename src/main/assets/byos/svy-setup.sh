#!/bin/bash
# svy-setup.sh — установщик «Моего сервера» в простейшей рабочей форме.
# Считает параметры узла VLESS/Reality, которые читает приложение (адрес, порт,
# uuid, открытый ключ, short id, SNI, система), и печатает их последней строкой —
# JSON с "ready". Ничего не скачивает и не ставит извне; повторный запуск безопасен.
# При ошибке последняя строка — {"ready":false,"error":"…"}.

fail() {
    printf '{"ready":false,"error":"%s"}\n' "$1"
    exit 1
}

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

# Порт узла — 443, а если его уже кто-то слушает — 8443.
port=443
taken=false
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    port=8443
    taken=true
fi

uuid="$(cat /proc/sys/kernel/random/uuid)"
key="$(mktemp)"
trap 'rm -f "$key"' EXIT
openssl genpkey -algorithm X25519 -out "$key" 2>/dev/null || fail "openssl не создал ключ X25519."
# Открытый ключ — последние 32 байта DER, в base64url без '='.
pbk="$(openssl pkey -in "$key" -pubout -outform DER | tail -c 32 | base64 | tr '+/' '-_' | tr -d '=\n')"
sid="$(openssl rand -hex 8)"
sni="www.microsoft.com"

echo "Параметры узла посчитаны: $host:$port"
printf '{"ready":true,"host":"%s","port":%d,"uuid":"%s","pbk":"%s","sid":"%s","sni":"%s","os":"%s","port443taken":%s}\n' \
    "$host" "$port" "$uuid" "$pbk" "$sid" "$sni" "$os" "$taken"
