#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it when it does not answer,
# then creates the database and user that config/database.cfg names and loads the schema.
# Safe to run again. Needs root, or sudo.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cfg="$here/config/database.cfg"
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo
get() { sed -n "s/^$1=//p" "$cfg" | tr -d '\r'; }
url=$(get url)
user=$(get user)
password=$(get password)
db=${url##*/}
db=${db%%\?*}

if [ ! -x /usr/sbin/mariadbd ]; then
    $sudo apt-get update -q
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q mariadb-server
fi
if ! $sudo mariadb-admin ping >/dev/null 2>&1; then
    $sudo service mariadb start
fi
$sudo mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
SQL
$sudo mariadb "$db" < "$here/src/main/resources/schema.sql"
