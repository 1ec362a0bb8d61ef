#!/bin/sh
# Installs (if missing) and starts a local PostgreSQL server on 127.0.0.1:5432 with the test
# user, password and database that ConnectionChooserTest reads (PG_USER/PG_PASSWORD/PG_DATABASE).
set -e
USER_NAME=${PG_USER:-designer}
PASSWORD=${PG_PASSWORD:-designer}
DATABASE=${PG_DATABASE:-designer}
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VERSION main" || pg_createcluster "$VERSION" main
pg_ctlcluster "$VERSION" main start >/dev/null 2>&1 || true
for i in 1 2 3 4 5 6 7 8 9 10; do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
pg_isready -h 127.0.0.1
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
SELECT 'CREATE ROLE $USER_NAME LOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$USER_NAME') \gexec
ALTER ROLE $USER_NAME WITH LOGIN PASSWORD '$PASSWORD';
SELECT 'CREATE DATABASE $DATABASE OWNER $USER_NAME' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = '$DATABASE') \gexec
SQL
