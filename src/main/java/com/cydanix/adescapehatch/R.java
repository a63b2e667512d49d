package com.cydanix.adescapehatch;

public final class R
{
    private R() {}
}
