/*
 * Stateless Dagger factory kept as one shared instance; each get calls
 * ChatterModule.provideFilterSubject, so it returns a new subject that starts with an empty
 * string.
 */
package com.cysavik.domain_layer.chatter;

public final class ChatterFilterSubjectProvider implements dagger.internal.Factory {
    private static final ChatterFilterSubjectProvider INSTANCE = new ChatterFilterSubjectProvider();

    public static ChatterFilterSubjectProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return (io.reactivex.subjects.Subject<String>) dagger.internal.Preconditions.checkNotNull(ChatterModule.provideFilterSubject(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
