package com.cyrevik.ali_jaber;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoded images use ARGB_8888, the 32-bit format, in place of the library default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
