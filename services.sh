#!/usr/bin/env bash
# Installs where missing, and starts, the two result stores on this machine: MariaDB standing in for
# MySQL, and ClickHouse, both from Debian's packages; then creates the database and the user that
# icu.wuhufly.utils.WriteUtils names. Run as root, from anywhere.
set -eu
if ! command -v mariadbd >/dev/null || ! command -v clickhouse-server >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq mariadb-server clickhouse-server curl >/dev/null
fi

service mariadb start
mariadb -e "create database if not exists shtd_result default character set utf8mb4;
  create user if not exists 'spark'@'localhost' identified by 'spark';
  grant all on shtd_result.* to 'spark'@'localhost';"

if ! curl -s http://127.0.0.1:8123/ >/dev/null; then
  nohup su -s /bin/sh clickhouse -c 'clickhouse-server --config=/etc/clickhouse-server/config.xml' \
    >/dev/null 2>&1 &
  for i in $(seq 60); do curl -s http://127.0.0.1:8123/ >/dev/null && break; sleep 1; done
fi
curl -sS http://127.0.0.1:8123/ --data-binary 'create database if not exists shtd_result'
