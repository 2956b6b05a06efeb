package com.lanrorio.plugins.background.job;

public final class R {
    private R() {}
}
