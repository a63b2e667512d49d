package com.cydanix.prefclearance;

public final class R {
    private R() {}
}
