package io.github.quatenia.mvp2005;

public final class R {
    private R() {}
}
