package com.cysavik.ar;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.cysavik.ar.game.ArGameRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * What the GL thread would do for an AR screen, for tests: the scene's libGDX runs on the JVM
 * (headless natives), on a GL that draws nothing and answers the queries the scene makes. A test
 * plays the GL thread: it creates the scene, runs the work handed to it (frame()), and speaks for
 * the scene through the callbacks the screen gave it (model ready, state changed).
 * It serves the AR screens and the camera editor's AR tabs, whose scene is also handed work from
 * other threads (the model loader's).
 */
public final class ArScene {

    private ArScene() {
    }

    /** Work handed to the GL thread since noFrames() or the last frame(), in order. */
    static final List<Runnable> glWork = java.util.Collections.synchronizedList(new ArrayList<>());

    /** A libGDX host that takes work for the GL thread and runs it only when a test calls frame(). */
    public static void noFrames() {
        GdxNativesLoader.load();
        glWork.clear();
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[]{Application.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "postRunnable": glWork.add((Runnable) args[0]); return null;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "getType": return Application.ApplicationType.HeadlessDesktop;
                        default: return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        Gdx.graphics = new MockGraphics();
        Gdx.input = new MockInput();
        Gdx.files = new HeadlessFiles();
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
                new Class<?>[]{GL20.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().matches("glGet(Integerv|Shaderiv|Programiv)")) {
                        // unit and size limits; shaders compile and link, with no attributes or uniforms
                        int name = (Integer) args[args.length - 2];
                        ((IntBuffer) args[args.length - 1]).put(0, method.getName().equals("glGetIntegerv") ? 16
                                : name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? 1 : 0);
                    }
                    return type == int.class ? 1 : type == boolean.class ? false : type == float.class ? 0f
                            : type == String.class ? "" : null;
                });
    }

    /** What the GL thread does once the scene's surface is made: the renderer's create(). */
    public static void created(ArGameRenderer renderer) {
        renderer.create();
    }

    /** What the GL thread does before it draws a frame: the work handed to it since the last. */
    static void frame() {
        List<Runnable> work;
        synchronized (glWork) {
            work = new ArrayList<>(glWork);
            glWork.clear();
        }
        work.forEach(Runnable::run);
    }

    /** What the GL thread does frame after frame until the work handed to it (and by it) runs out. */
    public static void frames() {
        for (int i = 0; i < 100 && !glWork.isEmpty(); i++) {
            frame();
        }
    }

    /** The callbacks a screen handed to its scene renderer. */
    public static ArGameRenderer.ArStateCallbacks callbacksOf(ArGameRenderer renderer) throws Exception {
        Field f = ArGameRenderer.class.getDeclaredField("callbacks");
        f.setAccessible(true);
        return (ArGameRenderer.ArStateCallbacks) f.get(renderer);
    }

    /** The scene renderer of an AR panel (the camera editor's AR tabs), null while it has none. */
    public static ArGameRenderer sceneOf(ArPanel<?> panel) {
        return ((ARViewImpl<?>) panel).gameController;
    }
}
