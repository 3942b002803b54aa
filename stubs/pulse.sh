#!/bin/sh
# STAND-IN sound card: PulseAudio from Debian's packages (pulseaudio, libasound2-plugins) with a
# null sink as the speaker and, as the microphone, the monitor of a second null sink that a 1 kHz
# sine plays into, both made the defaults, so that Java Sound finds "default [default]" for
# playback and capture, paced in real time. (module-sine-source would hand its sound out in 2 s
# bursts: its latency is fixed.)
pulseaudio --check 2>/dev/null || pulseaudio --daemonize=yes --exit-idle-time=-1 --system=false -n \
	--load="module-null-sink sink_name=speaker" \
	--load="module-null-sink sink_name=microphone" \
	--load="module-sine sink=microphone frequency=1000" \
	--load="module-native-protocol-unix"
for i in 1 2 3 4 5 6 7 8 9 10; do pactl info >/dev/null 2>&1 && break; sleep 1; done
pactl set-default-sink speaker
pactl set-default-source microphone.monitor
