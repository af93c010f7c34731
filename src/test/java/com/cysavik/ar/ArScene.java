package com.cysavik.ar;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.cysavik.ar.game.ArContent;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.ar.game.ArPlaceable;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the GL thread would do for an AR screen, for tests: the scene itself (libGDX on a GL
 * surface) does not run on the JVM, so no frame is drawn; a test speaks for the scene through the
 * callbacks the screen gave it (model ready, state changed).
 */
final class ArScene {

    private ArScene() {
    }

    /** Work handed to the GL thread since noFrames(), in order (never run). */
    static final List<Runnable> glWork = new ArrayList<>();

    /** A libGDX host that takes work for the GL thread and, as no frame is drawn, never runs it. */
    static void noFrames() {
        glWork.clear();
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[]{Application.class}, (proxy, method, args) -> {
                    if (method.getName().equals("postRunnable")) {
                        glWork.add((Runnable) args[0]);
                    }
                    return null;
                });
    }

    /**
     * What the GL thread leaves in a slot once it has drawn content there (a text panel, a
     * picture, a video): a holder that carries that content.
     */
    @SuppressWarnings("unchecked")
    static void holds(ArGameRenderer renderer, int key, ArContent content) throws Exception {
        Field holders = ArGameRenderer.class.getDeclaredField("arHolders");
        holders.setAccessible(true);
        ((Map<Integer, ArPlaceable>) holders.get(renderer)).put(key, (ArPlaceable) Proxy.newProxyInstance(
                ArPlaceable.class.getClassLoader(), new Class<?>[]{ArPlaceable.class},
                (proxy, method, args) -> method.getName().equals("getContent") ? content : null));
    }

    /**
     * What the renderer's create() sets up apart from GL (which needs a surface): no content in
     * its holders yet and no animation chosen.
     */
    static void created(ArGameRenderer renderer) throws Exception {
        Field holders = ArGameRenderer.class.getDeclaredField("arHolders");
        holders.setAccessible(true);
        holders.set(renderer, new TreeMap<>());
        renderer.animationNames = new ArrayList<>();
    }

    /** The callbacks a screen handed to its scene renderer. */
    static ArGameRenderer.ArStateCallbacks callbacksOf(ArGameRenderer renderer) throws Exception {
        Field f = ArGameRenderer.class.getDeclaredField("callbacks");
        f.setAccessible(true);
        return (ArGameRenderer.ArStateCallbacks) f.get(renderer);
    }
}
