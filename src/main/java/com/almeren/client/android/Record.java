package com.almeren.client.android;

/**
 * Marker interface for the record types.
 */
interface Record {}
