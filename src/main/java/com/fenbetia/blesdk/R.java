package com.fenbetia.blesdk;

public final class R {
    private R() {}
}
