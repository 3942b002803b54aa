#!/bin/sh
# Test browser: notes each URL that the client hands to the system browser.
echo "$1" >> target/browser.log
