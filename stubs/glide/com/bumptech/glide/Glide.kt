// Stand-in for the image loader's entry point; plain: it loads nothing.
package com.bumptech.glide

import android.content.Context

object Glide {
    @JvmStatic
    fun with(context: Context): RequestManager = RequestManager()
}

class RequestManager
