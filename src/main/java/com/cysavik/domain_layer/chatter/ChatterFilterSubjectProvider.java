package com.cysavik.domain_layer.chatter;

public final class ChatterFilterSubjectProvider implements dagger.a.b_2 {
    private static final ChatterFilterSubjectProvider INSTANCE = new ChatterFilterSubjectProvider();

    public static ChatterFilterSubjectProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return (io.reactivex.subjects.c<String>) dagger.a.e.a(ChatterModule.provideFilterSubject(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
