#!/usr/bin/env bash
# Stand-in download server: builds the stand-in launcher.jar into target/served/, beside the
# installer's own runtime jars as libraries, then serves that folder on PORT (default 8023).
set -e
cd "$(dirname "$0")/.."
port=${1:-8023}
served=target/served
mkdir -p $served/libraries target/bootstrap
javac -d target/bootstrap stubs/ovh/leszczu8023/crystal/Bootstrap.java
jar cf $served/launcher.jar -C target/bootstrap .
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=$served/libraries
exec java stubs/downloadserver/DownloadServer.java $served "$port"
