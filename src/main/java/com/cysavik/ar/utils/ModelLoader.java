package com.cysavik.ar.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.badlogic.gdx.graphics.g3d.Model;
import com.cysavik.app.CysavikApp;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Single;
import io.reactivex.ae;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.b.q;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.flowable.w;
import io.reactivex.internal.operators.single.SingleResumeNext;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.reactivestreams.Publisher;

/**
 * Each call to loadModel or loadModels replaces the shared progress field, so only the latest
 * caller's LoadProgress is kept.
 */
public class ModelLoader {

    public static final String DEFAULT_NAME = "a";
    public com.badlogic.gdx.assets.AssetManager assets;
    public boolean waiting;
    @Nullable
    public LoadProgress progress;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ExecutorService executor;
    private MainThreadExecutor mainThreadExecutor;

    public ModelLoader() {
        disposables = new io.reactivex.disposables.CompositeDisposable();
        executor = Executors.newSingleThreadExecutor();
        mainThreadExecutor = new MainThreadExecutor();
        assets = new com.badlogic.gdx.assets.AssetManager();
    }

    /**
     * Returns the same instance passed as cysavikModel, so the base model is the object that
     * reaches onSuccess.
     */
    private static Model mergeModels(Model cysavikModel, Model animModel) throws Exception {
        cysavikModel.c_3.a(animModel.c_3.c());
        return cysavikModel;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    private static ae firstItem(List<Model> items) throws Exception {
        return aa.a(items.get(0));
    }

    private Publisher loadBaseModels(boolean isFly) throws Exception {
        assets.b("cysavik_base_model.g3db", Model.class);
        assets.b(pickAnimationFile(isFly), Model.class);
        assets.b();
        return g.a(g.b());
    }

    public final void loadModel(String name,
                                io.reactivex.functions.Consumer<Model> onSuccess,
                                io.reactivex.functions.Consumer<Throwable> onError,
                                @Nullable LoadProgress progress) {
        this.progress = progress;
        new StringBuilder("loadCysavikModel start ").append(name).append(" thread").append(Thread.currentThread().getName());

        disposables.a(g.<String>a(() -> loadModelDeferred(name))
                .a(io.reactivex.e.a_2.a(CysavikApp.getInstance().commonPool))
                .c(this::waitUntilReady)
                .a(io.reactivex.e.a_2.a(mainThreadExecutor))
                .c(this::finishLoadingAssets)
                .a((Function<? super String, Publisher<? extends Model>>) this::getModel)
                .a(onSuccess, onError));
    }

    private Publisher loadModelDeferred(String name) throws Exception {
        new StringBuilder("loadCysavikModel defer start ").append(name)
                .append(" thread ").append(Thread.currentThread()
                .getName());

        new StringBuilder("loadModel start name ").append(name).append(" thread ").append(Thread.currentThread().getName());
        assets.b(name, Model.class);
        new StringBuilder("loadModel finish name ").append(name).append(" thread ").append(Thread.currentThread().getName());

        return g.a(name);
    }

    /**
     * Blocks the calling thread, checking every 100 ms. It returns only after another thread sets
     * waiting back to false.
     */
    private String waitUntilReady(String s) throws Exception {
        waiting = true;
        while (waiting) Thread.sleep(100L);
        return s;
    }

    private String finishLoadingAssets(String modelName) throws Exception {
        new StringBuilder("loadModelByName assets.finishLoading() thread ")
                .append(Thread.currentThread().getName());
        assets.b();
        return modelName;
    }

    /**
     * A null or empty names array takes the short branch and never uses the executor.
     */
    private Flowable<Model> loadModelFiles(String... names) {
        return names == null || names.length == 0
               ? g.b()
               : g.<String>a(() -> g.a(names))
                       .b(io.reactivex.e.a_2.a(executor))
                       .c(this::loadModelFile)
                       .a((q<? super String>) ModelLoader::isNotNull)
                       .a((Function<? super String, Publisher<? extends Model>>) this::getModel)
                       .a(io.reactivex.e.a_2.a(mainThreadExecutor));
    }

    private static boolean isNotNull(String s) throws Exception {
        return s != null;
    }

    /**
     * The .g3db extension is appended here, so "chair" becomes "chair.g3db". Failures are logged
     * and return null, and the isNotNull filter then drops that name rather than ending the
     * stream.
     */
    private String loadModelFile(String modelName) throws Exception {
        final String fileName = modelName + ".g3db";
        try {
            new StringBuilder("loadModel start name ").append(fileName).append(" thread ").append(Thread.currentThread().getName());
            assets.b(fileName, Model.class);
            assets.b();
            new StringBuilder("loadModel finish name ").append(fileName).append(" thread ").append(Thread.currentThread().getName());
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static com.badlogic.gdx.utils.Array materialsOf(Model modelInstance) throws Exception {
        return modelInstance.c_3;
    }

    /**
     * Loads a single file named modelName plus ".g3db", then maps it through materialsOf.
     */
    public final Flowable<com.badlogic.gdx.utils.Array<com.badlogic.gdx.graphics.g3d.model.Animation>> getMaterials(String modelName) {
        return loadModelFiles(new String[]{modelName}).c(ModelLoader::materialsOf);
    }

    private static Model invokeAnimated(boolean isFly, Model modelInstance, Model animation) throws Exception {
        new StringBuilder("invokeCysavikModel zip isFly ").append(isFly)
                .append(" ").append(Thread.currentThread().getName());

        modelInstance.c_3.a(animation.c_3.c());
        modelInstance.a.a(0).a(new com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute((byte) 0));
        return modelInstance;
    }

    /**
     * loadModel passes the name through unchanged, while loadModelFile adds ".g3db". Pass the same
     * string that was used when the model was loaded.
     */
    public final void unloadModel(@NonNull String name) {
        new StringBuilder("unloadModelByName start name ").append(name).append(" thread ")
                .append(Thread.currentThread().getName());
        assets.b(name);
        new StringBuilder("unloadModelByName finish name ").append(name).append(" thread ")
                .append(Thread.currentThread().getName());
    }

    private Flowable<Model> getModel(String fileName) {
        new StringBuilder("invokeModel name ").append(fileName).append(" thread ")
                .append(Thread.currentThread().getName());
        return g.a(assets.a(fileName, Model.class));
    }

    /**
     * Disposing the subscriptions first keeps the chains from queuing more work. clearCache goes
     * onto the single-thread executor before shutdown, so it runs after any loads already queued
     * there, and shutdown still lets it finish.
     */
    public final void dispose() {
        disposables.a();

        executor.execute(this::clearCache);
        executor.shutdown();
        mainThreadExecutor = null;
    }

    private void clearCache() {
        assets.d();
    }

    private Publisher loadAnimatedModel(boolean isFly, Flowable load) throws Exception {
        new StringBuilder("invokeCysavikModel isFly ")
                .append(isFly).append(" start ")
                .append(Thread.currentThread().getName());

        return g.b(getModel("cysavik_base_model.g3db"), getModel(pickAnimationFile(isFly)),
                   (cysavikModel, animModel) -> invokeAnimated(isFly, cysavikModel, animModel));
    }

    @NonNull
    private static String pickAnimationFile(boolean isFly) {
        // isFly selects the fall animation; otherwise the idle animation is used.
        return isFly ? "fall_down.g3db" : "idle_one.g3db";
    }

    public final void loadModels(List<String> items,
                                 boolean isFly,
                                 io.reactivex.functions.Consumer<Model> onSuccess,
                                 io.reactivex.functions.Consumer<Throwable> onError,
                                 @Nullable LoadProgress progress) {

        this.progress = progress;
        new StringBuilder("loadModelWithAnimations ").append(items);

        new StringBuilder("loadCysavikModel start ").append(Thread.currentThread().getName());

        Flowable<Model> loadBase = g
                .<Flowable>a(() -> loadBaseModels(isFly))
                .a(io.reactivex.e.a_2.a(mainThreadExecutor)).a((Function<Flowable, Publisher<Model>>) load -> loadAnimatedModel(
                        isFly, load));

        Flowable<Model> zip = g.a(loadBase, items == null ?
                                   g.b() :
                                   loadModelFiles(items.toArray(new String[items.size()])), ModelLoader::mergeModels);

        // An empty result list throws in firstItem, and that error goes to the fallback below.
        Single merged = zip.i().a(ModelLoader::firstItem);

        // on error, resume with the base model stream
        Single fallback = io.reactivex.d.a_2.a(new w(loadBase));
        io.reactivex.internal.functions.a_2.a(fallback, "resumeSingleInCaseOfError is null");
        Function resumeFunction = Functions.b(fallback);
        io.reactivex.internal.functions.a_2.a(resumeFunction, "resumeFunctionInCaseOfError is null");
        disposables.a(io.reactivex.d.a_2.a(new SingleResumeNext(merged, resumeFunction))
                              .a(onSuccess, onError));
    }

    /**
     * Defaults: maxValue 100, threshold 0.01. publish forwards each value to subject unchanged.
     */
    public static final class LoadProgress {
        public int maxValue = 100;
        public float threshold = 0.01f;
        public io.reactivex.subjects.a_2<Integer> subject = io.reactivex.subjects.a_2.a(0);
        public float speed;
        public int current;

        public final void publish(int value) {
            subject.onNext(value);
        }

        public final Flowable<Integer> progressStream(BackpressureStrategy mode) {
            return subject.toFlowable(mode);
        }
    }
}
