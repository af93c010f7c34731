package com.cysavik.ar;

import com.badlogic.gdx.Files;

/**
 * Files where every lookup and path returns null; callers must null-check every handle.
 */
public final class NoOpFiles implements Files {

    @Override
    public final com.badlogic.gdx.c.a_2 a(String fileName) {
        return null;
    }

    @Override
    public final com.badlogic.gdx.c.a_2 a(String path, FileType type) {
        return null;
    }

    @Override
    public final String a() {
        return null;
    }

    @Override
    public final com.badlogic.gdx.c.a_2 b(String file) {
        return null;
    }

    @Override
    public final String b() {
        return null;
    }

    @Override
    public final com.badlogic.gdx.c.a_2 c(String file) {
        return null;
    }
}
