/*
 * Stand-in for androidx.profileinstaller.ProfileInstallerInitializer: only the type is used
 * (ProbeStartupTask's constructor for the startup chain).
 */
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
