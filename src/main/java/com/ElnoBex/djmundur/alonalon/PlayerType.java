package com.ElnoBex.djmundur.alonalon;

/**
 * How the sections play their tracks: streamed by the AudioService.
 */
public enum PlayerType { STREAM }
