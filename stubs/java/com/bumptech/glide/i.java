// Stand-in for Glide's RequestBuilder under the short name the app uses; wraps a real RequestBuilder.
package com.bumptech.glide;

import android.widget.ImageView;

import com.bumptech.glide.f.b_2;
import com.bumptech.glide.f.f;
import com.bumptech.glide.f.g;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.a_2;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.p;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public final class i<T> {
    private RequestBuilder<T> builder;

    i(RequestBuilder<T> builder) {
        this.builder = builder;
    }

    public i<T> a(String model) {
        builder = builder.load(model);
        return this;
    }

    public i<T> a(g options) {
        builder = builder.apply(options);
        return this;
    }

    public i<T> a(final f<T> listener) {
        builder = builder.listener(new RequestListener<T>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
                return listener.onLoadFailed(e == null ? null : new p(e), model,
                        new com.bumptech.glide.f.a.h<>(target), isFirstResource);
            }

            @Override
            public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource,
                                           boolean isFirstResource) {
                return listener.onResourceReady(resource, model, new com.bumptech.glide.f.a.h<>(target),
                        a_2.valueOf(dataSource.name()), isFirstResource);
            }
        });
        return this;
    }

    public void a(ImageView view) {
        builder.into(view);
    }

    public b_2<T> c() {
        return new b_2<>(builder.submit());
    }
}
