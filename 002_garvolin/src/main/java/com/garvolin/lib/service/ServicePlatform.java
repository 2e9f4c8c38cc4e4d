/*
 * Platform kinds that a BaseServiceProvider reports through getPlatform.
 */
package com.garvolin.lib.service;

public enum ServicePlatform {DEFAULT, ANDROID, DESKTOP };
