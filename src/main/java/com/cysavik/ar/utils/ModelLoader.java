/*
 * Loads libGDX 3D models through one AssetManager and delivers them through RxJava streams to
 * caller-supplied success and error consumers. loadModel queues a single asset, blocks on the
 * application's common pool until waiting is cleared, then finishes loading on the render thread.
 * loadModels loads a base model with an idle or fall animation, loads the named files on a private
 * single-thread executor, and copies an item's first animation onto the base model. All
 * subscriptions go into one CompositeDisposable, and dispose cancels them before clearing the
 * asset manager on the executor.
 */
package com.cysavik.ar.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.badlogic.gdx.graphics.g3d.Model;
import com.cysavik.app.CysavikApp;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.reactivestreams.Publisher;

public class ModelLoader {

    public static final String DEFAULT_NAME = "a";
    public com.badlogic.gdx.assets.AssetManager assets;
    /**
     * waitUntilReady sets this to true and polls it on a pool thread, so its stream stays blocked
     * until a different thread sets it false; volatile makes that write visible to the polling
     * loop.
     */
    public volatile boolean waiting;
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
        // contains with identity true compares by reference, so the same Animation object is never
        // added twice; first() requires animModel to hold at least one animation.
        if (!cysavikModel.animations.contains(animModel.animations.first(), true)) {
            cysavikModel.animations.add(animModel.animations.first());
        }
        return cysavikModel;
    }

    private static SingleSource<Model> firstItem(List<Model> items) throws Exception {
        // When the list is empty, get(0) throws IndexOutOfBoundsException, which loadModels turns
        // into a resume with the base model.
        return Single.just(items.get(0));
    }

    private Publisher loadBaseModels(boolean isFly) throws Exception {
        // Both loads are queued, and finishLoading blocks the calling thread until both are in the
        // manager, so loadAnimatedModel can read them synchronously. The emitted value only
        // signals that loading is done.
        assets.load("cysavik_base_model.g3db", Model.class);
        assets.load(pickAnimationFile(isFly), Model.class);
        assets.finishLoading();
        return Flowable.just(Flowable.empty());
    }

    public final void loadModel(String name,
                                io.reactivex.functions.Consumer<Model> onSuccess,
                                io.reactivex.functions.Consumer<Throwable> onError,
                                @Nullable LoadProgress progress) {
        this.progress = progress;
        new StringBuilder("loadCysavikModel start ").append(name).append(" thread").append(Thread.currentThread().getName());

        // With no subscribeOn, the deferred queueing runs on the caller's thread at subscribe
        // time; the pool thread then waits, and the render thread runs finishLoading and the
        // lookup. The name is used as given, with no extension appended.
        disposables.add(Flowable.<String>defer(() -> loadModelDeferred(name))
                .observeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                .map(this::waitUntilReady)
                .observeOn(Schedulers.from(mainThreadExecutor))
                .map(this::finishLoadingAssets)
                .flatMap((Function<? super String, Publisher<? extends Model>>) this::getModel)
                .subscribe(onSuccess, onError));
    }

    private Publisher<String> loadModelDeferred(String name) throws Exception {
        new StringBuilder("loadCysavikModel defer start ").append(name)
                .append(" thread ").append(Thread.currentThread()
                .getName());

        new StringBuilder("loadModel start name ").append(name).append(" thread ").append(Thread.currentThread().getName());
        assets.load(name, Model.class);
        new StringBuilder("loadModel finish name ").append(name).append(" thread ").append(Thread.currentThread().getName());

        return Flowable.just(name);
    }

    private String waitUntilReady(String modelName) throws Exception {
        waiting = true;
        while (waiting) Thread.sleep(100L);
        return modelName;
    }

    private String finishLoadingAssets(String modelName) throws Exception {
        new StringBuilder("loadModelByName assets.finishLoading() thread ")
                .append(Thread.currentThread().getName());
        // This runs on the render thread via mainThreadExecutor; once it returns, assets.get can
        // return the model.
        assets.finishLoading();
        return modelName;
    }

    private Flowable<Model> loadModelFiles(String... names) {
        // Null or empty input yields an empty stream rather than an error. Otherwise names are
        // emitted on the single-thread executor, so files load and finish one at a time in array
        // order, and models are handed downstream on the render thread.
        return names == null || names.length == 0
               ? Flowable.empty()
               : Flowable.<String>defer(() -> Flowable.fromArray(names))
                       .subscribeOn(Schedulers.from(executor))
                       .flatMap((Function<String, Publisher<String>>) name -> {
                           String file = loadModelFile(name);
                           // A failed file becomes an empty inner stream, so it is dropped and the
                           // remaining names still load.
                           return file == null ? Flowable.<String>empty() : Flowable.just(file);
                       })
                       .filter((Predicate<? super String>) ModelLoader::isNotNull)
                       .flatMap((Function<? super String, Publisher<? extends Model>>) this::getModel)
                       .observeOn(Schedulers.from(mainThreadExecutor));
    }

    private static boolean isNotNull(String file) throws Exception {
        return file != null;
    }

    /**
     * The .g3db extension is appended here, so "chair" becomes "chair.g3db". Failures are logged
     * and return null, and loadModelFiles then drops that name rather than ending the
     * stream.
     */
    private String loadModelFile(String modelName) throws Exception {
        final String fileName = modelName + ".g3db";
        try {
            new StringBuilder("loadModel start name ").append(fileName).append(" thread ").append(Thread.currentThread().getName());
            assets.load(fileName, Model.class);
            assets.finishLoading();
            new StringBuilder("loadModel finish name ").append(fileName).append(" thread ").append(Thread.currentThread().getName());
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static com.badlogic.gdx.utils.Array materialsOf(Model modelInstance) throws Exception {
        return modelInstance.animations;
    }

    /**
     * Loads a single file named modelName plus ".g3db", then maps it through materialsOf. A file
     * that fails to load ends the stream with an error.
     */
    public final Flowable<com.badlogic.gdx.utils.Array<com.badlogic.gdx.graphics.g3d.model.Animation>> getMaterials(String modelName) {
        // switchIfEmpty turns "no model emitted" into the error, which covers a file whose load
        // failed and was dropped.
        return loadModelFiles(new String[]{modelName})
                .switchIfEmpty(Flowable.error(new java.io.FileNotFoundException(modelName + ".g3db")))
                .map(ModelLoader::materialsOf);
    }

    private static Model invokeAnimated(boolean isFly, Model modelInstance, Model animation) throws Exception {
        new StringBuilder("invokeCysavikModel zip isFly ").append(isFly)
                .append(" ").append(Thread.currentThread().getName());

        if (!modelInstance.animations.contains(animation.animations.first(), true)) {
            modelInstance.animations.add(animation.animations.first());
        }
        // Sets a default BlendingAttribute on the first material, so the model must have at least
        // one material and the animation model at least one animation.
        modelInstance.materials.get(0).set(new com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute());
        return modelInstance;
    }

    public final void unloadModel(@NonNull String name) {
        new StringBuilder("unloadModelByName start name ").append(name).append(" thread ")
                .append(Thread.currentThread().getName());
        // The name must match the key used when loading: loadModels stores item "chair" under
        // "chair.g3db", while loadModel uses its name unchanged.
        assets.unload(name);
        new StringBuilder("unloadModelByName finish name ").append(name).append(" thread ")
                .append(Thread.currentThread().getName());
    }

    private Flowable<Model> getModel(String fileName) {
        new StringBuilder("invokeModel name ").append(fileName).append(" thread ")
                .append(Thread.currentThread().getName());
        // assets.get only succeeds for an asset whose loading has finished, and every caller
        // reaches this point after finishLoading.
        return Flowable.just(assets.get(fileName, Model.class));
    }

    public final void dispose() {
        disposables.dispose();

        // shutdown still lets the already submitted clearCache task run, so the manager is cleared
        // and disposed on the executor thread after any load that thread was running.
        executor.execute(this::clearCache);
        executor.shutdown();
        mainThreadExecutor = null;
    }

    private void clearCache() {
        assets.clear();
        assets.dispose();
    }

    private Publisher loadAnimatedModel(boolean isFly, Flowable load) throws Exception {
        new StringBuilder("invokeCysavikModel isFly ")
                .append(isFly).append(" start ")
                .append(Thread.currentThread().getName());

        // loadBaseModels already loaded both files; zip pairs the single base model with the
        // single animation model and emits one merged model.
        return Flowable.zip(getModel("cysavik_base_model.g3db"), getModel(pickAnimationFile(isFly)),
                   (cysavikModel, animModel) -> invokeAnimated(isFly, cysavikModel, animModel));
    }

    @NonNull
    private static String pickAnimationFile(boolean isFly) {
        // isFly true selects the fall animation file, otherwise the idle one; loadBaseModels and
        // loadAnimatedModel both call this, so they agree on the name.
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

        Flowable<Model> loadBase = Flowable
                .<Flowable>defer(() -> loadBaseModels(isFly))
                .observeOn(Schedulers.from(mainThreadExecutor)).flatMap((Function<Flowable, Publisher<Model>>) load -> loadAnimatedModel(
                        isFly, load));

        // zip pairs elements in order, so with one base model only the first successfully loaded
        // item is merged; a null list gives an empty stream.
        Flowable<Model> zip = Flowable.zip(loadBase, items == null ?
                                   Flowable.<Model>empty() :
                                   loadModelFiles(items.toArray(new String[items.size()])), ModelLoader::mergeModels);

        // toList collects zero or one merged model. An empty list, from null or empty items or
        // from every file failing, makes firstItem throw, which triggers the fallback.
        Single<Model> merged = zip.toList().flatMap(ModelLoader::firstItem);

        // on error, resume with the base model stream
        Single<Model> fallback = loadBase.singleOrError();
        disposables.add(merged.onErrorResumeNext(fallback)
                              .subscribe(onSuccess, onError));
    }

    /**
     * Carries progress for a load: the BehaviorSubject starts at 0 and replays its latest value to
     * each new subscriber.
     */
    public static final class LoadProgress {
        public int maxValue = 100;
        public float threshold = 0.01f;
        public io.reactivex.subjects.BehaviorSubject<Integer> subject = io.reactivex.subjects.BehaviorSubject.createDefault(0);
        public float speed;
        public int current;

        public final void publish(int value) {
            subject.onNext(value);
        }

        /**
         * The strategy decides what happens when values are published faster than the subscriber
         * requests them; e.g. LATEST keeps only the newest.
         */
        public final Flowable<Integer> progressStream(BackpressureStrategy mode) {
            return subject.toFlowable(mode);
        }
    }
}
