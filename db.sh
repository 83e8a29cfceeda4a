#!/usr/bin/env bash
# Starts this machine's PostgreSQL (cluster 15/main) and gives it the role, database and tables
# that src/main/resources/application.properties names. Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")"
props=src/main/resources/application.properties
dbpath=$(sed -n 's/^app.dbpath=//p' $props)
dbname=${dbpath##*/}
dbuser=$(sed -n 's/^app.dbuser=//p' $props)
dbpass=$(sed -n 's/^app.dbpass=//p' $props)

[ -x /usr/lib/postgresql/15/bin/postgres ] || { apt-get update && apt-get install -y postgresql; }
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
[ "$(pg -c "SELECT 1 FROM pg_roles WHERE rolname = '$dbuser'")" = 1 ] ||
	pg -c "CREATE ROLE \"$dbuser\" LOGIN PASSWORD '$dbpass'"
[ "$(pg -c "SELECT 1 FROM pg_database WHERE datname = '$dbname'")" = 1 ] ||
	pg -c "CREATE DATABASE \"$dbname\" OWNER \"$dbuser\""
PGPASSWORD=$dbpass PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U "$dbuser" -d "$dbname" -f src/main/resources/schema.sql
