/*
 * Stand-in for libstagefright, the device's media library. It is empty: VideoJob loads it before
 * libndk1, and off the device there is nothing in it to call. libndk1 does its codec work through
 * FFmpeg instead.
 */
