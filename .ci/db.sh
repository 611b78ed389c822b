#!/bin/bash
# Starts PostgreSQL on localhost:5432 with the role and database the tests use (welbenex/welbenex).
set -e
if ! command -v pg_ctlcluster >/dev/null || [ ! -d /usr/lib/postgresql ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main >/dev/null
pg_ctlcluster "$ver" main start 2>/dev/null || true
for i in $(seq 1 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='welbenex'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"create role welbenex login password 'welbenex' createdb\""
su postgres -c "psql -qtAc \"select 1 from pg_database where datname='welbenex'\"" | grep -q 1 ||
  su postgres -c "createdb -O welbenex welbenex"
# MariaDB on localhost:3306 with the user and database welbenex/welbenex.
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (setsid /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadbd.log 2>&1 &)
  for i in $(seq 1 30); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot -e "create database if not exists welbenex; create user if not exists 'welbenex'@'localhost' identified by 'welbenex';
  create user if not exists 'welbenex'@'127.0.0.1' identified by 'welbenex';
  grant all on welbenex.* to 'welbenex'@'localhost'; grant all on welbenex.* to 'welbenex'@'127.0.0.1'; flush privileges;"
