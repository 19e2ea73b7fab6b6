package com.appyet.view.observablescrollview;

/** The direction of the last gesture: UP moves the content up, towards its end. */
public enum ScrollState { STOP, UP, DOWN }
