#!/bin/bash
# Makes the stand-ins' keys at build time: target/stubs/web.p12 is the web API stand-in's TLS key (a SAN for
# each name it answers) and the tests' trust store; target/stubs/host.p12 is the streaming-host stand-in's own.
set -e
d=target/stubs
mkdir -p $d
names=dns:backend.example,dns:crm.example,dns:billing.example,dns:wallet-api.example,dns:portal.example
names=$names,dns:service.example,dns:site.example,dns:www.service.example,dns:localhost,ip:127.0.0.1
[ -f $d/web.p12 ] || keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext SAN=$names -keystore $d/web.p12 -storetype PKCS12 -storepass changeit -keypass changeit
[ -f $d/host.p12 ] || keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=StreamHost \
  -keystore $d/host.p12 -storetype PKCS12 -storepass changeit -keypass changeit
