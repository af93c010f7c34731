/*
 * Abstract GlowShape base for renderables: subclasses supply onReady, while canDraw and load by
 * default accept any input and return true without doing any work.
 */
package com.cysavik.ar.game;

import com.badlogic.gdx.math.Matrix4;

import java.io.FileNotFoundException;

abstract class ArBaseRenderable extends GlowShape  {

    ArBaseRenderable(Matrix4 transform) {
        super(transform);
    }

    public abstract void onReady();

    public boolean canDraw(com.badlogic.gdx.files.FileHandle arContent) throws FileNotFoundException {
        return true;
    }

    public boolean load(String source) {
        return true;
    }
}
