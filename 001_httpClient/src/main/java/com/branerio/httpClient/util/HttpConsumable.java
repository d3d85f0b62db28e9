package com.branerio.httpClient.util;

/**
 * Marker for what is handed to {@link BIHttpConsumer#consume}: requests, responses and websocket
 * message events.
 */
public interface HttpConsumable
{
}
